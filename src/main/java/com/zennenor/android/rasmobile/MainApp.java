/*
 * Keeps one process-wide application context for static helpers such as NetworkState; getContext
 * gives null until initialize runs, and initialize stores the application context, never the
 * caller's own.
 */
package com.zennenor.android.rasmobile;

import android.content.Context;

/**
 * Holds the application context once the app is initialized, for the parts that have no context.
 */
public class MainApp {

	private static Context context = null;

	public static boolean isInitialized() {
		return context != null;
	}

	public static void initialize(Context context) {
		MainApp.context = context.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
