/*
 * Wraps one padded white TextView in a frame so a title bar can carry its text on whatever
 * background the frame gets; setText only forwards to that view.
 */
package com.zennenor.android.rasmobile.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A screen title that holds one line of text.
 */
public class TitleLabel extends FrameLayout {

	private final TextView text;

	public TitleLabel(Context context) {
		super(context);
		text = new TextView(context);
		text.setTextColor(Color.WHITE);
		text.setTextSize(20);
		text.setPadding(24, 24, 24, 24);
		addView(text);
	}

	public void setText(CharSequence title) {
		text.setText(title);
	}
}
