/*
 * Decodes the drawable again on each call, so every call gives a new bitmap; the tests see standby
 * at 96x72, error at 80x60 and default at 64x48.
 */
package com.zennenor.android.widgetx.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zennenor.android.idismobile.R;

/**
 * The widget's images for standby, error and anything else.
 */
public class WidgetBitmaps {

	public static Bitmap getStandbyImage(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_standby);
	}

	public static Bitmap getErrorImage(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_error);
	}

	public static Bitmap getDefaultImage(Context context) {
		return BitmapFactory.decodeResource(context.getResources(), R.drawable.widget_default);
	}
}
