/*
 * Drives a home-screen widget that shows the image of one camera from a site. Platform callbacks
 * and the widget's own click broadcasts arrive in onReceive, are decoded into WidgetRequest
 * objects, and handleRequest queues the matching work on one shared background TaskThread.
 * updateWidget redraws only the title, the click targets and the refresh button, while
 * updateWidgetImage also picks a bitmap from the stored image state. Each widget's chosen camera
 * and its state live in WidgetCameraStore. The static updating flag, guarded by lock, admits one
 * image refresh or camera change at a time until a Done request clears it on the task thread.
 */
package com.zennenor.android.widgetx;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zennenor.android.idismobile.R;
import com.zennenor.android.rasmobile.MainApp;
import com.zennenor.android.rasmobile.activity.BackwardNavigation;
import com.zennenor.android.rasmobile.activity.SplashActivity;
import com.zennenor.android.rasmobile.data.DataManager;
import com.zennenor.android.rasmobile.data.SiteManager;
import com.zennenor.android.rasmobile.util.NetworkState;
import com.zennenor.android.rasmobile.util.TaskThread;
import com.zennenor.android.redx.RDateTime;
import com.zennenor.android.widgetx.data.WidgetCameraInfo;
import com.zennenor.android.widgetx.data.WidgetCameraStore;
import com.zennenor.android.widgetx.data.WidgetImageCache;
import com.zennenor.android.widgetx.image.CameraImageLoader;
import com.zennenor.android.widgetx.image.WidgetBitmaps;
import com.zennenor.android.widgetx.image.WidgetSessionManager;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class MainWidgetProvider extends AppWidgetProvider {

	static public final String logTag = MainWidgetProvider.class.getSimpleName();

	/**
	 * Single worker thread created and started in the static initializer and shared by every
	 * widget; postTask hands it each request's work, so callbacks on the caller's thread do not
	 * wait on network or store access.
	 */
	private static TaskThread taskThread = null;

	/**
	 * Guards updating, which is set while an UpdateImage or RequestChangeCamera request is in
	 * progress; a second request of either kind arriving meanwhile is dropped, not queued.
	 */
	private static final Object lock;
	private static boolean updating;

	static {
		// Started once when the class loads, so every later postTask has a running thread to post
		// to.
		taskThread = new TaskThread();
		taskThread.start();
		lock = new Object();
		updating = false;
	}

	/**
	 * Lazily initializes the two data singletons; each is initialized only when it reports that it
	 * is not, so every task can call this before it reads sites.
	 */
	private static void initServices(Context context) {
		if (!DataManager.getInstance().isInitialized()) {
			DataManager.getInstance().initialize(context);
		}
		if (!SiteManager.getInstance().isInitialized()) {
			SiteManager.getInstance().initialize(context);
		}
	}

	/**
	 * Rebuilds the text part of the widget without touching the image: title, click targets and
	 * refresh-button visibility. A fresh RemoteViews replaces the old one, so every click intent
	 * must be attached again here, each kept distinct per widget by the widget id in its action
	 * and in its request code. Being static synchronized, it shares the class monitor with
	 * updateWidgetImage and refreshCameraImage.
	 */
	public synchronized static void updateWidget(Context context, ComponentName componentName, AppWidgetManager appWidgetManager, int appWidgetId) {

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

		// 상단 - Site & Camera 정보 (Change Camera)
		PendingIntent onClickUp = PendingIntent.getBroadcast(context, appWidgetId, WidgetRequest.createIntent(context, MainWidgetProvider.class, WidgetRequest.Action.RequestChangeCamera, appWidgetId),
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widgetViewUp, onClickUp);

		// 중단 - 이미지 (Update Image)
		PendingIntent onClickMiddle = PendingIntent
				.getBroadcast(context, appWidgetId, WidgetRequest.createIntent(context, MainWidgetProvider.class, WidgetRequest.Action.UpdateImage, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widgetViewMiddle, onClickMiddle);
		views.setOnClickPendingIntent(R.id.widgetImageViewFrame, onClickMiddle);

		// 하단 - 런처 아이콘 (Launch app)
		PendingIntent onClickDown = PendingIntent.getBroadcast(context, appWidgetId, WidgetRequest.createIntent(context, MainWidgetProvider.class, WidgetRequest.Action.LaunchApp, appWidgetId),
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widgetViewDownImageButton, onClickDown);

		// 선택한 카메라 정보를 설정함
		WidgetCameraInfo watchedCameraInfo = WidgetCameraStore.getInstance().get(context, appWidgetId);
		// With no stored camera for this id, the title keeps its layout text and only the click
		// targets are set.
		if (watchedCameraInfo != null) {

			String siteInfoText = "";
			// A camera with an empty name is labelled by its zero-based index plus one, e.g. index
			// 2 of site Lobby gives "Lobby " followed by the RS_CAM string and 3.
			if (!watchedCameraInfo.getCameraName().isEmpty()) {
				siteInfoText = watchedCameraInfo.getSiteName() + " " + watchedCameraInfo.getCameraName();
			} else {
				siteInfoText = watchedCameraInfo.getSiteName() + " " + context.getString(R.string.RS_CAM) + (watchedCameraInfo.getCameraIndex() + 1);
			}

			views.setTextViewText(R.id.widgetViewUp, siteInfoText);

			// The refresh button is hidden while a load is running and shown again once the stored
			// info says loading is over.
			int refreshButtonVisible = watchedCameraInfo.isLoading() ? View.GONE : View.VISIBLE;
			views.setViewVisibility(R.id.widgetRefresh, refreshButtonVisible);
		}

		// Update the widget with changed setting information
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Same as updateWidget, but also hides the loading indicator, shows the image frame with a
	 * bitmap chosen from the stored image state, and writes the status text.
	 */
	public synchronized static void updateWidgetImage(Context context, ComponentName componentName, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

		// 상단 - Site & Camera 정보 (Change Camera)
		PendingIntent onClickUp = PendingIntent.getBroadcast(context, appWidgetId, WidgetRequest.createIntent(context, MainWidgetProvider.class, WidgetRequest.Action.RequestChangeCamera, appWidgetId),
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widgetViewUp, onClickUp);

		// 중단 - 이미지
		PendingIntent onClickMiddle = PendingIntent
				.getBroadcast(context, appWidgetId, WidgetRequest.createIntent(context, MainWidgetProvider.class, WidgetRequest.Action.UpdateImage, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widgetViewMiddle, onClickMiddle);
		views.setOnClickPendingIntent(R.id.widgetImageViewFrame, onClickMiddle);

		// 하단 - 런처 아이콘
		PendingIntent onClickDown = PendingIntent.getBroadcast(context, appWidgetId, WidgetRequest.createIntent(context, MainWidgetProvider.class, WidgetRequest.Action.LaunchApp, appWidgetId),
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widgetViewDownImageButton, onClickDown);

		// 선택한 카메라 정보를 설정함
		WidgetCameraInfo watchedCameraInfo = WidgetCameraStore.getInstance().get(context, appWidgetId);
		if (watchedCameraInfo != null) {

			String siteInfoText = "";
			if (!watchedCameraInfo.getCameraName().isEmpty()) {
				siteInfoText = watchedCameraInfo.getSiteName() + " " + watchedCameraInfo.getCameraName();
			} else {
				siteInfoText = watchedCameraInfo.getSiteName() + " " + context.getString(R.string.RS_CAM) + (watchedCameraInfo.getCameraIndex() + 1);
			}

			views.setTextViewText(R.id.widgetViewUp, siteInfoText);

			Bitmap image;

			// Image state 0 shows the standby picture, 1 the cached image for this widget, 2 the
			// error picture, and any other value the default picture.
			switch (watchedCameraInfo.getImageState()) {
				case 0:
					image = WidgetBitmaps.getStandbyImage(context);
					break;
				case 1:
					image = WidgetImageCache.getInstance().getImage(appWidgetId);
					break;
				case 2:
					image = WidgetBitmaps.getErrorImage(context);
					break;
				default:
					image = WidgetBitmaps.getDefaultImage(context);
			}

			// State 1 with nothing cached for this widget, or any helper returning null, falls
			// back to the default picture, so the image view is never given null.
			if (image == null) {
				image = WidgetBitmaps.getDefaultImage(context);
			}

			int refreshButtonVisible = watchedCameraInfo.isLoading() ? View.GONE : View.VISIBLE;
			views.setViewVisibility(R.id.widgetRefresh, refreshButtonVisible);

			views.setViewVisibility(R.id.widgetLoadingImage, View.GONE);
			views.setViewVisibility(R.id.widgetImageViewFrame, View.VISIBLE);
			views.setImageViewBitmap(R.id.widgetImageViewFrame, image);
			views.setTextViewText(R.id.widgetOSDStatus, WidgetCameraInfo.getStatusText(context, watchedCameraInfo.getStatus()));

			int visibility = !watchedCameraInfo.isLoading() ? View.VISIBLE : View.GONE;
			views.setViewVisibility(R.id.widgetRefresh, visibility);
		}

		// Update the widget with changed setting information
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Dispatches a decoded request. The work of each action runs on the task thread through
	 * postTask; only the flag check for UpdateImage and RequestChangeCamera and the first-start
	 * initialization run on the caller's thread. A null request or a null action does nothing.
	 */
	public static void handleRequest(WidgetRequest request, Context context) {
		if (request == null || request.action == null) {
			return;
		}

		Runnable task = null;

		switch (request.action) {
			// Done clears the updating flag from the task thread; the early exits of an image
			// refresh or camera change send it so the next tap is accepted.
			case Done:
				postTask(new Runnable() {

					@Override
					public void run() {
						synchronized (lock) {
							updating = false;
						}
					}
				});
				break;
			// Redraws the text and click targets of the single widget named in the request.
			case PerformUpdate: {
				task = new Runnable() {

					@Override
					public void run() {
						ComponentName componentName = new ComponentName(context, MainWidgetProvider.class);
						updateWidget(context, componentName, AppWidgetManager.getInstance(context), request.widgetId);
					}
				};
				postTask(task);
			}
				break;
			// Redraws the image views of every widget id the manager lists for this provider.
			case ChangeOrientation: {
				task = new Runnable() {

					@Override
					public void run() {
						ComponentName componentName = new ComponentName(context, MainWidgetProvider.class);
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
						for (int appWidgetId : appWidgetManager.getAppWidgetIds(componentName)) {
							updateWidgetImage(context, componentName, appWidgetManager, appWidgetId);
						}
					}
				};
				postTask(task);
			}
				break;
			case UpdateImage: {

				// Claims the flag; a tap that arrives while another refresh or camera change holds
				// it is ignored.
				synchronized (lock) {
					if (updating) {
						return;
					} else {
						updating = true;
					}
				}

				// check if the application is initialized
				if (!MainApp.isInitialized()) {
					// On a first start only the application is initialized and the flag released;
					// the tap itself loads nothing, so a second tap is needed to fetch an image.
					MainApp.initialize(context.getApplicationContext());
					handleRequest(new WidgetRequest(WidgetRequest.Action.Done, 0), context);
					return;
				}

				task = new Runnable() {

					@Override
					public void run() {

						// Power-save mode is checked only on Android M and later; in that mode a
						// message is shown and the flag released without loading.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
							if (powerManager.isPowerSaveMode()) {
								Log.e(logTag, "The widget cannot run on Power Save Mode");
								Toast.makeText(context, context.getString(R.string.RS_WIDGET_CANNOT_RUN_ON_POWER_SAVING_MODE), Toast.LENGTH_SHORT).show();
								handleRequest(new WidgetRequest(WidgetRequest.Action.Done, request.widgetId), context);
								return;
							}
						}

						initServices(context);

						// refreshCameraImage sends Done itself on each of its early exits.
						refreshCameraImage(context, request.widgetId);
					}
				};
				postTask(task);
			}
				break;
			// Opens the app's splash screen on the watched site and camera; this action neither
			// checks nor sets the updating flag.
			case LaunchApp:
				task = new Runnable() {

					@Override
					public void run() {
						initServices(context);

						// 선택한 카메라 정보를 설정함
						WidgetCameraInfo watchedCameraInfo = WidgetCameraStore.getInstance().get(context, request.widgetId);

						if (watchedCameraInfo == null) {
							Log.v(logTag, "something wrong");
							return;
						}

						// A stored site name that SiteManager no longer resolves shows a message
						// instead of launching.
						if (SiteManager.getInstance().getSite(watchedCameraInfo.getSiteName()) == null) {
							Toast.makeText(context, context.getString(R.string.RS_WIDGET_IPC_FAIL_INFO_NULL), Toast.LENGTH_SHORT).show();
							return;
						}

						Bundle bundle = new Bundle();
						bundle.putString("WATCH_SITENAME", watchedCameraInfo.getSiteName());
						bundle.putInt("WATCH_CAMERA", watchedCameraInfo.getCameraIndex());
						// Stored as the enum ordinal, so the reading side must map it back using
						// the same enum order.
						bundle.putInt("BACKWARD_ACTIVITY_DESTINATION", BackwardNavigation.Destination.ANDROID_LAUNCHER.ordinal());

						Intent intent = new Intent(context, SplashActivity.class);
						intent.putExtras(bundle);
						intent.setAction(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						// NEW_TASK is required to start an activity from a receiver context;
						// CLEAR_TOP with SINGLE_TOP reuses a splash instance already on top
						// instead of stacking another.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						context.startActivity(intent);
					}
				};
				postTask(task);
				break;
			// Claims the flag as UpdateImage does, but without the first-start check.
			case RequestChangeCamera:
				synchronized (lock) {
					if (updating) {
						return;
					} else {
						updating = true;
					}
				}

				task = new Runnable() {

					@Override
					public void run() {

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
							if (powerManager.isPowerSaveMode()) {
								Log.e(logTag, "The widget cannot run on Power Save Mode");
								Toast.makeText(context, context.getString(R.string.RS_WIDGET_CANNOT_RUN_ON_POWER_SAVING_MODE), Toast.LENGTH_SHORT).show();
								handleRequest(new WidgetRequest(WidgetRequest.Action.Done, request.widgetId), context);
								return;
							}
						}

						initServices(context);

						WidgetCameraInfo watchedCameraInfo = WidgetCameraStore.getInstance().get(context, request.widgetId);

						if (watchedCameraInfo == null) {
							Log.v(logTag, "something wrong");
							handleRequest(new WidgetRequest(WidgetRequest.Action.Done, request.widgetId), context);
							return;
						}

						if (SiteManager.getInstance().getSite(watchedCameraInfo.getSiteName()) == null) {
							Toast.makeText(context, context.getString(R.string.RS_WIDGET_IPC_FAIL_INFO_NULL), Toast.LENGTH_SHORT).show();
							handleRequest(new WidgetRequest(WidgetRequest.Action.Done, request.widgetId), context);
							return;
						}

						// Opens WidgetTransparentActivity with the widget id and the current site
						// and camera; after this succeeds the flag stays set when the task ends.
						Intent intent = new Intent(context, WidgetTransparentActivity.class);
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, watchedCameraInfo.getWidgetId());
						intent.putExtra("WATCH_SITENAME", watchedCameraInfo.getSiteName());
						intent.putExtra("WATCH_CAMERA", watchedCameraInfo.getCameraIndex());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(intent);
					}
				};
				postTask(task);
				break;
			case Unknown:
			default:
				break;
		}
	}

	/**
	 * Request carried in an intent action string made of the action key followed by the widget id,
	 * e.g. UpdateImage for widget 7 gives
	 * "com.zennenor.android.widgetx.MainWidgetProvider$WidgetRequest.UpdateImage7".
	 */
	public static class WidgetRequest {

		public enum Action {
			Unknown, RequestChangeCamera, UpdateImage, LaunchApp, ChangeOrientation, PerformUpdate, Done;

			/**
			 * Prefix shared by every action string of this kind; the class name keeps it apart
			 * from platform actions such as ACTION_APPWIDGET_UPDATE.
			 */
			protected final String getKey() {
				return WidgetRequest.class.getName() + "." + name();
			}
		}

		/**
		 * Values left when decoding finds no matching key: Unknown, which handleRequest ignores,
		 * and widget id -1.
		 */
		public Action action = Action.Unknown;
		public int widgetId = -1;

		protected WidgetRequest() {
		}

		public WidgetRequest(Action action, int widgetId) {
			this.action = action;
			this.widgetId = widgetId;
		}

		/**
		 * Tries each action key as a prefix in enum order and parses the rest as the widget id;
		 * since no action name is a prefix of another, at most one key matches. A null intent
		 * gives the default request, and a suffix that is not an integer makes parseInt throw.
		 */
		public static WidgetRequest fromIntent(Intent intent) {
			WidgetRequest request = new WidgetRequest();
			if (intent == null) {
				return request;
			}
			String action = intent.getAction();
			for (Action a : Action.values()) {
				String key = a.getKey();
				if (action.startsWith(key)) {
					request.action = a;
					request.widgetId = Integer.parseInt(action.substring(key.length()));
					break;
				}
			}

			return request;
		}

		/**
		 * Builds the explicit broadcast that fromIntent parses back; the widget id in the action
		 * keeps the PendingIntents of different widgets from replacing each other under
		 * FLAG_UPDATE_CURRENT.
		 */
		public static final Intent createIntent(Context context, Class<?> clz, Action action, int widgetId) {
			Intent intent = new Intent(context, clz);
			intent.setAction(action.getKey() + widgetId);
			return intent;
		}

		@Override
		public String toString() {
			return String.format(Locale.getDefault(), "[%d] action = %s", widgetId, action.name());
		}
	}

	/**
	 * Every action handleRequest dispatches reaches the shared task thread through here.
	 */
	public static void postTask(Runnable task) {
		taskThread.post(task);
	}

	/**
	 * Runs on the task thread for UpdateImage: redraws the title, checks the stored camera and its
	 * site, then asks CameraImageLoader for an image if a network is up. On a non-negative result
	 * it returns without touching the flag or the stored state.
	 */
	private synchronized static void refreshCameraImage(Context context, final int id) {
		ComponentName componentName = new ComponentName(context, MainWidgetProvider.class);
		// Redraws first, so the title and refresh button match the stored info before any network
		// work starts.
		updateWidget(context, componentName, AppWidgetManager.getInstance(context), id);

		WidgetCameraInfo watchedCameraInfo = WidgetCameraStore.getInstance().get(context, id);

		if (watchedCameraInfo == null) {
			Log.v(logTag, "something wrong");
			handleRequest(new WidgetRequest(WidgetRequest.Action.Done, id), context);
			return;
		}

		if (SiteManager.getInstance().getSite(watchedCameraInfo.getSiteName()) == null) {
			Toast.makeText(context, context.getString(R.string.RS_WIDGET_IPC_FAIL_INFO_NULL), Toast.LENGTH_SHORT).show();
			handleRequest(new WidgetRequest(WidgetRequest.Action.Done, id), context);
			return;
		}

		int refreshResult = -1;

		// With no Wi-Fi, mobile or Ethernet connection no request is made and refreshResult stays
		// -1, so the widget is reset below as after a failed request.
		if (NetworkState.isWifiConnected() || NetworkState.isMobileConnected() || NetworkState.isEthernetConnected()) {
			refreshResult = CameraImageLoader.getInstance().requestImage(context, id, watchedCameraInfo.getSiteName(), watchedCameraInfo.getCameraIndex());
		}

		// No network, or a negative result from requestImage, puts the widget back to standby, not
		// loading, redraws it and releases the flag.
		if (refreshResult < 0) {
			watchedCameraInfo.setImageState(0);
			watchedCameraInfo.setLoading(false);
			watchedCameraInfo.setUpdateTime(new RDateTime());
			WidgetCameraStore.getInstance().put(context, id, watchedCameraInfo);
			updateWidgetImage(context, componentName, AppWidgetManager.getInstance(context), id);
			handleRequest(new WidgetRequest(WidgetRequest.Action.Done, id), context);
		}
	}

	/**
	 * A size change redraws only the text and click targets; the image is not redrawn here.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle widgetInfo) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, widgetId, widgetInfo);

		widgetInfo.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		widgetInfo.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

		ComponentName componentName = new ComponentName(context, MainWidgetProvider.class);
		updateWidget(context, componentName, appWidgetManager, widgetId);
	}

	/**
	 * Drops the stored state of the removed widgets, then closes all sessions and cancels all
	 * loads for every widget, not only the deleted ones, and releases the flag so a later refresh
	 * is not blocked.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		for (int appWidgetId : appWidgetIds) {
			WidgetCameraStore.getInstance().remove(context, appWidgetId);
		}

		WidgetSessionManager.getInstance().closeAll();
		CameraImageLoader.getInstance().cancelAll();

		synchronized (lock) {
			updating = false;
		}
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		// Redraws the image views of every widget id still held in the store; the TreeSet visits
		// them in ascending order.
		Set<Integer> ids = new TreeSet<Integer>();
		WidgetCameraStore.getInstance().getWidgetIds(context, ids);

		if (!ids.isEmpty()) {
			ComponentName componentName = new ComponentName(context, MainWidgetProvider.class);
			for (Integer id : ids) {
				updateWidgetImage(context, componentName, AppWidgetManager.getInstance(context), id);
			}
		}
	}

	/**
	 * Platform widget actions are left to the base class, which calls the matching on* method;
	 * boot completion resets the stored state; any other action is decoded as one of this widget's
	 * own requests.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		final String action = intent.getAction();
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_BIND) || action.equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE) || action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				|| action.equals(AppWidgetManager.ACTION_APPWIDGET_DISABLED) || action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED) || action.equals(AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED)
				|| action.equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) || action.equals(AppWidgetManager.ACTION_APPWIDGET_PICK) || action.equals(AppWidgetManager.ACTION_APPWIDGET_RESTORED)
				|| action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {

			// do nothing
		} else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

			// After a reboot every stored widget is put back to standby and not loading, with a
			// new update time, then redrawn.
			Set<Integer> ids = new TreeSet<Integer>();
			WidgetCameraStore.getInstance().getWidgetIds(context, ids);

			if (!ids.isEmpty()) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName componentName = new ComponentName(context, MainWidgetProvider.class);
				for (Integer id : ids) {
					WidgetCameraInfo cameraInfo = WidgetCameraStore.getInstance().get(context, id);
					cameraInfo.setImageState(0);
					cameraInfo.setLoading(false);
					cameraInfo.setUpdateTime(new RDateTime());
					WidgetCameraStore.getInstance().put(context, id, cameraInfo);
					updateWidget(context, componentName, appWidgetManager, id);
				}
			}
		} else {
			// Click broadcasts built by WidgetRequest.createIntent land here.
			handleRequest(WidgetRequest.fromIntent(intent), context);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
		super.onRestored(context, oldWidgetIds, newWidgetIds);
	}

	/**
	 * Each id passed in gets only its text and click targets redrawn; images are left as they are.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		ComponentName componentName = new ComponentName(context, MainWidgetProvider.class);
		for (int appWidgetId : appWidgetIds) {
			updateWidget(context, componentName, appWidgetManager, appWidgetId);
		}
	}
}
