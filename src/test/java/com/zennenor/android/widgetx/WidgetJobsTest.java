/*
 * Runs the widget's provider, configure screens and loader inside Robolectric against a recorder
 * process started once for the class. Each test begins in freshProcess, which resets singletons
 * and the in-flight flag by reflection, reopens the database and registers two sites: Site on the
 * live recorder with cameras Camera, an unnamed one and Gone, and Yard at a port nothing listens
 * on. Helpers put widgets straight into the store, deliver provider intents on the test thread,
 * and wait on the provider's task thread through drain and settle.
 */
package com.zennenor.android.widgetx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennenor.android.idismobile.R;
import com.zennenor.android.rasmobile.MainApp;
import com.zennenor.android.rasmobile.activity.SplashActivity;
import com.zennenor.android.rasmobile.activity.view.list.TwoLineRow;
import com.zennenor.android.rasmobile.data.DataManager;
import com.zennenor.android.rasmobile.data.SiteManager;
import com.zennenor.android.widgetx.MainWidgetProvider.WidgetRequest.Action;
import com.zennenor.android.widgetx.data.WidgetCameraInfo;
import com.zennenor.android.widgetx.data.WidgetCameraStore;
import com.zennenor.android.widgetx.data.WidgetImageCache;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The widget's jobs, driven as the launcher drives them, against the recorder stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

	static Process recorder;
	static String recorderAddress;
	/**
	 * A port found free and then released, so connecting to it is expected to be refused.
	 */
	static String deadAddress;

	Application app;
	AppWidgetManager manager;
	ShadowAppWidgetManager widgets;
	/**
	 * One provider object serves every tap in a test, since onReceive is called on it directly.
	 */
	MainWidgetProvider provider = new MainWidgetProvider();

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, released again when the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void startRecorder() throws Exception {
		int port = freePort();
		recorderAddress = "127.0.0.1:" + port;
		deadAddress = "127.0.0.1:" + freePort();
		// Starts Recorder.java with the JDK's single-file source launcher from the running JVM,
		// passing the port and 2 as arguments.
		recorder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Recorder.java", String.valueOf(port), "2").start();
		// Blocks until the recorder writes its first line of output, so no test runs before that.
		new BufferedReader(new InputStreamReader(recorder.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopRecorder() {
		recorder.destroy();
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// A null target sets a static field; setAccessible reaches private ones.
		field.set(null, value);
	}

	/** A fresh process: nothing initialized, no request in flight. */
	@Before
	public void freshProcess() throws Exception {
		// Closes the previous test's connection before its helper is dropped below.
		if (DataManager.getInstance().isInitialized()) {
			DataManager.getInstance().getDatabase().close();
		}
		setStatic(MainApp.class, "context", null);
		setStatic(DataManager.class, "instance", null);
		setStatic(SiteManager.class, "instance", null);
		setStatic(WidgetImageCache.class, "instance", null);
		// Clears the provider's in-flight flag so no test starts with a request marked running.
		setStatic(MainWidgetProvider.class, "updating", false);
		app = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(app);
		widgets = shadowOf(manager);
		// Rebuilds the views on each update so view lookups see the last drawing.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		DataManager.getInstance().initialize(app);
		// Camera positions are 0 Camera, 1 unnamed and 2 Gone; Yard's address has no listener.
		addSite("Site", recorderAddress, "Camera", "", "Gone");
		addSite("Yard", deadAddress, "Gate");
	}

	static void addSite(String name, String address, String... cameras) {
		// Plain SQL skips SiteManager, which rereads on every query, so new rows show at once.
		DataManager.getInstance().getDatabase().execSQL("INSERT INTO site VALUES (?, ?)", new Object[] { name, address });
		for (int i = 0; i < cameras.length; i++) {
			// Numbers follow argument order from 0, matching the camera index a widget stores.
			DataManager.getInstance().getDatabase().execSQL("INSERT INTO camera VALUES (?, ?, ?)", new Object[] { name, i, cameras[i] });
		}
	}

	int widget(String site, int camera, String name) {
		int id = widgets.createWidget(MainWidgetProvider.class, R.layout.widget);
		// Stores the record directly, skipping the configure screens, so the widget starts at
		// standby with normal status.
		WidgetCameraStore.getInstance().put(app, id, new WidgetCameraInfo(id, site, camera, name));
		return id;
	}

	void tap(Action action, int id) {
		// Builds the request intent with WidgetRequest.createIntent and delivers it to onReceive
		// on the test thread.
		provider.onReceive(app, MainWidgetProvider.WidgetRequest.createIntent(app, MainWidgetProvider.class, action, id));
	}

	/** Waits until the task thread has run all it was given. */
	static void drain() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		// Tasks run one after another in post order, so the latch opens only after everything
		// posted earlier has run.
		MainWidgetProvider.postTask(latch::countDown);
		// Fails after 10 seconds instead of hanging.
		assertTrue(latch.await(10, TimeUnit.SECONDS));
	}

	/** Waits until no request is in flight. */
	static void settle() throws Exception {
		Field updating = MainWidgetProvider.class.getDeclaredField("updating");
		updating.setAccessible(true);
		long end = System.currentTimeMillis() + 10000;
		do {
			// Drains again on each pass, since a load in the pool can post more work after a drain
			// returns; stops once the flag is clear or 10 seconds have passed.
			drain();
		} while ((Boolean) updating.get(null) && System.currentTimeMillis() < end);
	}

	View view(int id, int viewId) {
		return widgets.getViewFor(id).findViewById(viewId);
	}

	String text(int id, int viewId) {
		return ((TextView) view(id, viewId)).getText().toString();
	}

	String imageSize(int id) {
		// The frame view holds a BitmapDrawable, so its size tells which bitmap was drawn.
		Bitmap image = ((BitmapDrawable) ((ImageView) view(id, R.id.widgetImageViewFrame)).getDrawable()).getBitmap();
		return image.getWidth() + "x" + image.getHeight();
	}

	int imageState(int id) {
		return WidgetCameraStore.getInstance().get(app, id).getImageState();
	}

	void toast(int text) {
		// Only the most recent toast is compared.
		assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
	}

	void setState(int id, int imageState, boolean loading) {
		// Read, change, write back: get gives a copy, so changes count only after put.
		WidgetCameraInfo info = WidgetCameraStore.getInstance().get(app, id);
		info.setImageState(imageState);
		info.setLoading(loading);
		WidgetCameraStore.getInstance().put(app, id, info);
	}

	void setPowerSaveMode(boolean on) {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(on);
	}

	ActivityController<WidgetSiteListActivity> siteList(int id) {
		Intent intent = new Intent(app, WidgetSiteListActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// setup runs create, start and resume, so a refusal already shows as isFinishing.
		return Robolectric.buildActivity(WidgetSiteListActivity.class, intent).setup();
	}

	static ListView findList(Activity activity) {
		return (ListView) findViewByClass(activity.getWindow().getDecorView(), ListView.class);
	}

	static View findViewByClass(View view, Class<?> type) {
		// Depth-first in child order; the first match wins and null means none in the tree.
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findViewByClass(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void addWidget() {
		int id = widgets.createWidget(MainWidgetProvider.class, R.layout.widget);
		WidgetSiteListActivity siteList = siteList(id).get();
		ListView sites = findList(siteList);
		// Sites come sorted by name, Site then Yard; row 1 shows Yard's name over its address.
		assertEquals(2, sites.getCount());
		TwoLineRow row = (TwoLineRow) sites.getAdapter().getView(1, null, sites);
		assertEquals("Yard", row.getText1().getText().toString());
		assertEquals(deadAddress, row.getText2().getText().toString());

		shadowOf(sites).performItemClick(0);
		Intent pick = shadowOf(siteList).getNextStartedActivityForResult().intent;
		assertEquals("Site", pick.getStringExtra("WATCH_SITENAME"));
		WidgetTransparentActivity cameras = Robolectric.buildActivity(WidgetTransparentActivity.class, pick).setup().get();
		ListView list = findList(cameras);
		// Camera 1 has an empty name, so its label comes from its 1-based position.
		assertEquals("CAM 2", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
		shadowOf(list).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(cameras).getResultCode());
		// The widget's label is redrawn at the click, before the site list has the result.
		assertEquals("Site Camera", text(id, R.id.widgetViewUp));

		shadowOf(siteList).receiveResult(pick, shadowOf(cameras).getResultCode(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(siteList).getResultCode());
		// The result carries the widget id back, as a configure screen's result must for the host
		// to keep the widget.
		assertEquals(id, shadowOf(siteList).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(siteList.isFinishing());
	}

	@Test
	public void addWidgetRefusals() {
		int id = widgets.createWidget(MainWidgetProvider.class, R.layout.widget);
		ActivityController<WidgetSiteListActivity> siteList = siteList(id);
		shadowOf(findList(siteList.get())).performItemClick(0);
		Intent pick = shadowOf(siteList.get()).getNextStartedActivityForResult().intent;
		WidgetTransparentActivity cameras = Robolectric.buildActivity(WidgetTransparentActivity.class, pick).setup().get();
		// Back before a pick leaves result 101, so the site list ends cancelled and nothing is
		// stored.
		cameras.onBackPressed();
		shadowOf(siteList.get()).receiveResult(pick, shadowOf(cameras).getResultCode(), null);
		siteList.destroy();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(siteList.get()).getResultCode());
		assertFalse(WidgetCameraStore.getInstance().contains(app, id));

		// With six stored widgets the site list refuses at once.
		for (int i = 0; i < 6; i++) {
			widget("Site", 0, "Camera");
		}
		assertTrue(siteList(id).get().isFinishing());
		toast(R.string.RS_WIDGET_NUMBER_OF_WIDGET_EXCEEDED);

		// Power save mode alone also makes it refuse.
		setPowerSaveMode(true);
		assertTrue(siteList(id).get().isFinishing());
		toast(R.string.RS_WIDGET_CANNOT_RUN_ON_POWER_SAVING_MODE);
		setPowerSaveMode(false);

		// With no sites registered it refuses with the empty-info toast.
		DataManager.getInstance().getDatabase().delete("site", null, null);
		assertTrue(siteList(id).get().isFinishing());
		toast(R.string.RS_WIDGET_IPC_FAIL_INFO_EMPTY);
	}

	@Test
	public void redrawOnHostCalls() throws Exception {
		int named = widget("Site", 0, "Camera");
		int unnamed = widget("Site", 1, "");
		// onUpdate labels each widget from its record: a named camera shows its name, an unnamed
		// one CAM and its 1-based position.
		provider.onUpdate(app, manager, new int[] { named, unnamed });
		assertEquals("Site Camera", text(named, R.id.widgetViewUp));
		assertEquals("Site CAM 2", text(unnamed, R.id.widgetViewUp));
		assertEquals(View.VISIBLE, view(named, R.id.widgetRefresh).getVisibility());
		// A stored loading flag hides the refresh button on the next redraw, with no load running
		// at all.
		setState(named, 0, true);
		tap(Action.PerformUpdate, named);
		drain();
		assertEquals(View.GONE, view(named, R.id.widgetRefresh).getVisibility());

		// Image state: 0 standby, 1 the cached frame, 1 with nothing cached and any other state the
		// default image, 2 error.
		String[] sizes = { "96x72", "10x20", "64x48", "80x60", "64x48" };
		int[] ids = new int[sizes.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = widget("Site", 0, "Camera");
			// States 0, 1, 1, 2 and 7 pair with the sizes above; only ids[1] gets a cached frame,
			// so ids[2] falls back to the default.
			setState(ids[i], new int[] { 0, 1, 1, 2, 7 }[i], false);
		}
		WidgetImageCache.getInstance().putImage(ids[1], Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888));
		// onEnabled redraws every stored widget, none of them passed in.
		provider.onEnabled(app);
		for (int i = 0; i < ids.length; i++) {
			assertEquals(sizes[i], imageSize(ids[i]));
		}
		// onUpdate and a ChangeOrientation tap must draw the same images again.
		provider.onUpdate(app, manager, ids);
		tap(Action.ChangeOrientation, ids[0]);
		drain();
		for (int i = 0; i < ids.length; i++) {
			assertEquals(sizes[i], imageSize(ids[i]));
		}
	}

	@Test
	public void tapImageLoadsFrame() throws Exception {
		int id = widget("Site", 1, "");
		// The first tap in a fresh process sets up MainApp but leaves the widget at standby.
		tap(Action.UpdateImage, id);
		settle();
		assertTrue(MainApp.isInitialized());
		assertEquals(0, imageState(id));

		tap(Action.UpdateImage, id);
		settle();
		assertEquals(1, imageState(id));
		// 160x120 is the recorder's frame, unlike any resource image.
		assertEquals("160x120", imageSize(id));
		assertEquals(View.GONE, view(id, R.id.widgetLoadingImage).getVisibility());
		assertEquals(View.VISIBLE, view(id, R.id.widgetRefresh).getVisibility());
		assertEquals("", text(id, R.id.widgetOSDStatus));
	}

	@Test
	public void tapImageFailuresAndFlag() throws Exception {
		MainApp.initialize(app);
		int missing = widget("Site", 2, "Gone");
		int dead = widget("Yard", 0, "Gate");
		// Both taps go out before settling: the first starts a load, and the second, made while it
		// is in flight, leaves dead at standby.
		tap(Action.UpdateImage, missing);
		tap(Action.UpdateImage, dead);
		settle();
		// Camera 2 answers 404: error image with the no-camera text.
		assertEquals("80x60", imageSize(missing));
		assertEquals(app.getString(R.string.RS_WIDGET_STATUS_NO_CAMERA), text(missing, R.id.widgetOSDStatus));
		assertEquals(0, imageState(dead));
		tap(Action.UpdateImage, dead);
		settle();
		assertEquals("80x60", imageSize(dead));
		// Nothing listens at deadAddress, so the connection fails and the no-connection text
		// shows.
		assertEquals(app.getString(R.string.RS_WIDGET_STATUS_NO_CONNECTION), text(dead, R.id.widgetOSDStatus));

		int id = widget("Site", 0, "Camera");
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the tap loads nothing; the old network is put back after.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tap(Action.UpdateImage, id);
		settle();
		assertEquals(0, imageState(id));
		shadowOf(connectivity).setActiveNetworkInfo(network);

		// Power save mode refuses with a toast and starts no load.
		setPowerSaveMode(true);
		tap(Action.UpdateImage, id);
		settle();
		toast(R.string.RS_WIDGET_CANNOT_RUN_ON_POWER_SAVING_MODE);
		assertEquals(0, imageState(id));
		setPowerSaveMode(false);

		tap(Action.UpdateImage, id);
		settle();
		assertEquals(1, imageState(id));

		// Removing the widget's site makes the next tap fail with the info-null toast.
		DataManager.getInstance().getDatabase().delete("site", "name = ?", new String[] { "Site" });
		tap(Action.UpdateImage, id);
		settle();
		toast(R.string.RS_WIDGET_IPC_FAIL_INFO_NULL);
	}

	@Test
	public void tapLabelChangesCamera() throws Exception {
		MainApp.initialize(app);
		int id = widget("Site", 0, "Camera");
		// RequestChangeCamera opens the camera screen with the widget's current camera as
		// WATCH_CAMERA.
		tap(Action.RequestChangeCamera, id);
		drain();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(0, intent.getIntExtra("WATCH_CAMERA", -1));
		ActivityController<WidgetTransparentActivity> cameras = Robolectric.buildActivity(WidgetTransparentActivity.class, intent).setup();
		shadowOf(findList(cameras.get())).performItemClick(1);
		// Destroying the screen posts Done, which lets the UpdateImage below start a load.
		cameras.destroy();
		assertEquals("Site CAM 2", text(id, R.id.widgetViewUp));

		tap(Action.UpdateImage, id);
		settle();
		assertEquals(1, imageState(id));
	}

	@Test
	public void tapAppIconOpensApp() throws Exception {
		int id = widget("Site", 1, "");
		tap(Action.LaunchApp, id);
		// LaunchApp opens SplashActivity with the widget's site and camera, and the splash
		// initializes MainApp.
		drain();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		assertEquals("Site CAM 2", ((TextView) findViewByClass(splash.getWindow().getDecorView(), TextView.class)).getText().toString());
		assertTrue(MainApp.isInitialized());

		DataManager.getInstance().getDatabase().delete("site", null, null);
		// With the site gone, LaunchApp only toasts and starts nothing.
		tap(Action.LaunchApp, id);
		drain();
		toast(R.string.RS_WIDGET_IPC_FAIL_INFO_NULL);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void rebootResetsWidgets() throws Exception {
		int id = widget("Site", 0, "Camera");
		setState(id, 2, true);
		// Boot completed resets every stored widget to standby and not loading, and redraws it
		// with refresh shown.
		provider.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		WidgetCameraInfo info = WidgetCameraStore.getInstance().get(app, id);
		assertEquals(0, info.getImageState());
		assertFalse(info.isLoading());
		assertEquals(View.VISIBLE, view(id, R.id.widgetRefresh).getVisibility());
	}

	@Test
	public void deleteWidget() throws Exception {
		MainApp.initialize(app);
		int kept = widget("Site", 0, "Camera");
		int deleted = widget("Site", 1, "");
		tap(Action.RequestChangeCamera, kept);
		drain();
		assertTrue(shadowOf(app).getNextStartedActivity() != null);
		// No Done comes between the two RequestChangeCamera taps, yet after onDeleted the second
		// still opens the camera screen, and the kept widget's record survives.
		provider.onDeleted(app, new int[] { deleted });
		assertFalse(WidgetCameraStore.getInstance().contains(app, deleted));
		assertTrue(WidgetCameraStore.getInstance().contains(app, kept));
		tap(Action.RequestChangeCamera, kept);
		drain();
		assertTrue(shadowOf(app).getNextStartedActivity() != null);
	}
}
