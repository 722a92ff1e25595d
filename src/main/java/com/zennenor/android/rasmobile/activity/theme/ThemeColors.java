/*
 * Maps a colour key to an ARGB value; a key not listed gives opaque black.
 */
package com.zennenor.android.rasmobile.activity.theme;

/**
 * The app's colours, by key.
 */
public class ThemeColors {

	public static int getColor(int key) {
		switch (key) {
			case 11211400: // list row
				return 0xFFFFFFFF;
			case 11212000: // list background
				return 0xFFE0F2F1;
			default:
				return 0xFF000000;
		}
	}
}
