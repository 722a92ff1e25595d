/*
 * requestImage runs on the caller's thread: it checks the site and the stored widget, marks the
 * widget loading, redraws it and hands the network work to a cached thread pool. load then fetches
 * the frame through WidgetSessionManager, caches the bitmap, writes the outcome to the widget row,
 * redraws the image and posts Done to MainWidgetProvider. loads holds the futures so cancelAll can
 * stop them.
 */
package com.zennenor.android.widgetx.image;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.zennenor.android.rasmobile.data.SiteInfo;
import com.zennenor.android.rasmobile.data.SiteManager;
import com.zennenor.android.redx.RDateTime;
import com.zennenor.android.widgetx.MainWidgetProvider;
import com.zennenor.android.widgetx.data.WidgetCameraInfo;
import com.zennenor.android.widgetx.data.WidgetCameraStore;
import com.zennenor.android.widgetx.data.WidgetImageCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads a camera's current frame from its site's recorder, off the caller's thread.
 */
public class CameraImageLoader {

	static public final String logTag = CameraImageLoader.class.getSimpleName();

	private static CameraImageLoader instance = null;

	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Set<Future<?>> loads = new HashSet<Future<?>>();

	public static synchronized CameraImageLoader getInstance() {
		if (instance == null) {
			instance = new CameraImageLoader();
		}
		return instance;
	}

	/**
	 * Marks the widget loading and starts the load. Returns at once: 0 when the load started,
	 * -1 when the widget or its site is unknown. The load ends by redrawing the widget and posting
	 * Done.
	 */
	public synchronized int requestImage(final Context context, final int widgetId, String siteName, final int cameraIndex) {
		final SiteInfo site = SiteManager.getInstance().getSite(siteName);
		WidgetCameraInfo info = WidgetCameraStore.getInstance().get(context, widgetId);
		if (site == null || info == null) {
			return -1;
		}
		info.setLoading(true);
		// Saved before the redraw so the drawn widget shows the loading state.
		WidgetCameraStore.getInstance().put(context, widgetId, info);
		MainWidgetProvider.updateWidget(context, new ComponentName(context, MainWidgetProvider.class), AppWidgetManager.getInstance(context), widgetId);

		// Drops finished futures so the set keeps only loads that may still run.
		loads.removeIf(load -> load.isDone());
		loads.add(executor.submit(new Runnable() {

			@Override
			public void run() {
				load(context, widgetId, site.getAddress(), cameraIndex);
			}
		}));
		return 0;
	}

	private void load(Context context, int widgetId, String address, int cameraIndex) {
		Bitmap image = null;
		// Starts as no connection; a 404 changes it to no camera, and only a decoded bitmap makes
		// it normal.
		int status = WidgetCameraInfo.STATUS_NO_CONNECTION;
		try {
			HttpURLConnection session = WidgetSessionManager.getInstance().open(address, cameraIndex);
			try {
				if (session.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					status = WidgetCameraInfo.STATUS_NO_CAMERA;
				} else {
					try (InputStream in = session.getInputStream()) {
						// decodeStream gives null for a body that is not an image, which then ends
						// as a failed load with the no-connection status.
						image = BitmapFactory.decodeStream(in);
					}
				}
			} finally {
				// Unregisters and disconnects whether the read succeeded or threw.
				WidgetSessionManager.getInstance().close(session);
			}
		} catch (IOException e) {
			Log.e(logTag, "camera " + cameraIndex + " at " + address + ": " + e);
		}

		// Read again after the network work, so a widget deleted meanwhile gets no row written and
		// no redraw.
		WidgetCameraInfo info = WidgetCameraStore.getInstance().get(context, widgetId);
		if (info != null) {
			if (image != null) {
				WidgetImageCache.getInstance().putImage(widgetId, image);
				status = WidgetCameraInfo.STATUS_NORMAL;
			}
			// Example: a 404 leaves image null, so state 2 with status 2; an unreachable recorder
			// gives state 2 with status 1.
			info.setImageState(image != null ? 1 : 2);
			info.setStatus(status);
			info.setLoading(false);
			info.setUpdateTime(new RDateTime());
			WidgetCameraStore.getInstance().put(context, widgetId, info);
			MainWidgetProvider.updateWidgetImage(context, new ComponentName(context, MainWidgetProvider.class), AppWidgetManager.getInstance(context), widgetId);
		}
		// Reached after success and after an IOException alike, and for a deleted widget too.
		MainWidgetProvider.handleRequest(new MainWidgetProvider.WidgetRequest(MainWidgetProvider.WidgetRequest.Action.Done, widgetId), context);
	}

	/**
	 * Stops the running loads; one that was already reading ends as a failed load.
	 */
	public synchronized void cancelAll() {
		for (Future<?> load : loads) {
			// A future not yet started is cancelled before it runs, so its load never starts and
			// posts no Done.
			load.cancel(true);
		}
		loads.clear();
	}
}
