/*
 * Lists the site's camera labels with single choice and checks the widget's current camera. A
 * click stores the widget's new camera, redraws its image through MainWidgetProvider and finishes
 * with RESULT_OK; every exit passes through onDestroy, which posts Done to the provider.
 */
package com.zennenor.android.widgetx;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zennenor.android.idismobile.R;
import com.zennenor.android.rasmobile.activity.theme.ThemeColors;
import com.zennenor.android.rasmobile.data.SiteManager;
import com.zennenor.android.widgetx.data.WidgetCameraInfo;
import com.zennenor.android.widgetx.data.WidgetCameraStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera list of one site (WATCH_SITENAME) over a transparent screen. Picking a camera stores
 * it as the widget's and returns RESULT_OK; leaving without a pick returns 101.
 */
public class WidgetTransparentActivity extends Activity implements AdapterView.OnItemClickListener {

	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private String siteName = null;
	private List<String> cameras = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else, so back or any finish without a pick reports 101.
		setResult(101);

		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		siteName = getIntent().getStringExtra("WATCH_SITENAME");
		// Kept so a click maps its position straight to the stored camera name.
		cameras = SiteManager.getInstance().getSite(siteName).getCameras();

		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < cameras.size(); i++) {
			// An empty name shows RS_CAM plus the 1-based position, so the unnamed second camera
			// reads "CAM 2".
			labels.add(cameras.get(i).isEmpty() ? getString(R.string.RS_CAM) + (i + 1) : cameras.get(i));
		}

		ListView listView = new ListView(this);
		listView.setBackgroundColor(ThemeColors.getColor(11212000));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
		// WATCH_CAMERA is a 0-based camera index, the same as the list position.
		listView.setItemChecked(getIntent().getIntExtra("WATCH_CAMERA", -1), true);
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The new record starts from defaults: standby, not loading, normal status, stamped now;
		// the widget's old image state is overwritten.
		WidgetCameraStore.getInstance().put(this, widgetId, new WidgetCameraInfo(widgetId, siteName, position, cameras.get(position)));
		MainWidgetProvider.updateWidgetImage(this, new ComponentName(this, MainWidgetProvider.class), AppWidgetManager.getInstance(this), widgetId);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the flag that a RequestChangeCamera tap set.
		MainWidgetProvider.handleRequest(new MainWidgetProvider.WidgetRequest(MainWidgetProvider.WidgetRequest.Action.Done, widgetId), this);
	}
}
