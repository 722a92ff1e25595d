/*
 * Its ordinal travels as an intent extra that SplashActivity turns back into a value.
 */
package com.zennenor.android.rasmobile.activity;

/**
 * Where the app goes when its first screen is left.
 */
public class BackwardNavigation {

	public enum Destination {
		ANDROID_LAUNCHER
	}
}
