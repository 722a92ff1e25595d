/*
 * Reads the system configuration rather than an activity's, so it needs no context.
 */
package com.zennenor.android.rasmobile.util;

import android.content.res.Resources;

public class DeviceUtil {

	/**
	 * A device whose smallest screen width is 600dp or more counts as a tablet.
	 */
	public static boolean isTablet() {
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
	}
}
