/*
 * Keeps one bitmap per widget id behind this object's lock; nothing here removes entries, and
 * getImage gives null for a widget with no frame, which the tests see drawn as the default image.
 */
package com.zennenor.android.widgetx.data;

import android.graphics.Bitmap;
import android.util.SparseArray;

/**
 * The last frame of each widget, in memory.
 */
public class WidgetImageCache {

	private static WidgetImageCache instance = null;

	private final SparseArray<Bitmap> images = new SparseArray<Bitmap>();

	public static synchronized WidgetImageCache getInstance() {
		if (instance == null) {
			instance = new WidgetImageCache();
		}
		return instance;
	}

	public synchronized Bitmap getImage(int widgetId) {
		return images.get(widgetId);
	}

	public synchronized void putImage(int widgetId, Bitmap image) {
		images.put(widgetId, image);
	}
}
