/*
 * Drives the whole add-and-use path once and prints what the widget ends up showing: it fills the
 * database from system properties, runs the site list and camera list as the launcher's configure
 * step would, hands the camera result back, then taps the image twice and reads the drawn views.
 */
package com.zennenor.android.widgetx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennenor.android.idismobile.R;
import com.zennenor.android.rasmobile.data.DataManager;
import com.zennenor.android.rasmobile.data.SiteInfo;
import com.zennenor.android.widgetx.MainWidgetProvider.WidgetRequest;
import com.zennenor.android.widgetx.data.WidgetCameraInfo;
import com.zennenor.android.widgetx.data.WidgetCameraStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the launcher's part for one widget, with Robolectric as the host. Sites come from
 * -Dsites="NAME=HOST:PORT=CAMERA,CAMERA;..." and the choice from -Dpick="NAME,CAMERA_INDEX".
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DataManager.getInstance().initialize(app);
		for (String site : System.getProperty("sites").split(";")) {
			// Limit -1 keeps empty fields, so "Site=h:1=,Gate" gives an unnamed camera 0 and
			// camera 1 named Gate.
			String[] parts = site.split("=", -1);
			WidgetJobsTest.addSite(parts[0], parts[1], parts[2].split(",", -1));
		}
		// pick[1] is the 0-based position in the camera list.
		String[] pick = System.getProperty("pick").split(",");

		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MainWidgetProvider.class, R.layout.widget);
		// Rebuilds the views on every update instead of reapplying to the old ones, so getViewFor
		// shows the last drawing.
		shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
		Intent configure = new Intent(app, WidgetSiteListActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		WidgetSiteListActivity siteList = Robolectric.buildActivity(WidgetSiteListActivity.class, configure).setup().get();
		ListView sites = WidgetJobsTest.findList(siteList);
		// Clicks each site whose name matches; names are unique in the table, so at most one.
		for (int i = 0; i < sites.getCount(); i++) {
			if (((SiteInfo) sites.getItemAtPosition(i)).getName().equals(pick[0])) {
				shadowOf(sites).performItemClick(i);
			}
		}
		// The site list starts the camera list for a result; that intent is turned into a real
		// activity here.
		Intent cameraList = shadowOf(siteList).getNextStartedActivityForResult().intent;
		WidgetTransparentActivity cameras = Robolectric.buildActivity(WidgetTransparentActivity.class, cameraList).setup().get();
		shadowOf(WidgetJobsTest.findList(cameras)).performItemClick(Integer.parseInt(pick[1]));
		// Passes the camera screen's result code back to the site list, which sets its own result
		// from it.
		shadowOf(siteList).receiveResult(cameraList, shadowOf(cameras).getResultCode(), null);
		// -1 is Activity.RESULT_OK.
		System.out.println("configure result: " + (shadowOf(siteList).getResultCode() == -1 ? "OK" : "cancelled"));

		// Two taps, since the first tap in a fresh process leaves the widget at standby, as
		// tapImageLoadsFrame shows; settle waits out each load.
		for (int tap = 0; tap < 2; tap++) {
			new MainWidgetProvider().onReceive(app, WidgetRequest.createIntent(app, MainWidgetProvider.class, WidgetRequest.Action.UpdateImage, id));
			WidgetJobsTest.settle();
		}

		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
		WidgetCameraInfo info = WidgetCameraStore.getInstance().get(app, id);
		System.out.println("label: " + ((TextView) widget.findViewById(R.id.widgetViewUp)).getText());
		System.out.println("status: " + ((TextView) widget.findViewById(R.id.widgetOSDStatus)).getText());
		Bitmap shown = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widgetImageViewFrame)).getDrawable()).getBitmap();
		// Image state 0, 1 or 2 picks the printed name; the size is that of the bitmap actually
		// drawn.
		System.out.println("image: " + new String[] { "standby", "frame", "error" }[info.getImageState()] + " " + shown.getWidth() + "x" + shown.getHeight());
	}
}
