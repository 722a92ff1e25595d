/*
 * Stacks two TextViews, a larger black one over a dark grey one; callers fill them through the
 * getters, as the site list does with a site's name and address in the tests.
 */
package com.zennenor.android.rasmobile.activity.view.list;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list row of two lines: a main text over a smaller one.
 */
public class TwoLineRow extends LinearLayout {

	private final TextView text1;
	private final TextView text2;

	public TwoLineRow(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setPadding(24, 16, 24, 16);
		text1 = new TextView(context);
		text1.setTextSize(18);
		text1.setTextColor(Color.BLACK);
		text2 = new TextView(context);
		text2.setTextColor(Color.DKGRAY);
		addView(text1);
		addView(text2);
	}

	public TextView getText1() {
		return text1;
	}

	public TextView getText2() {
		return text2;
	}
}
