/*
 * Lets the user pick a site for a widget being configured. It lists SiteManager's sites and, on a
 * tap, opens WidgetTransparentActivity for that site with request code 100, whose result decides
 * what this screen returns to the widget host. finish reports cancelled for any widget id not yet
 * in WidgetCameraStore. On creation it stops running widget sessions and loads and sends Done, and
 * on destroy it sends Done again, so the provider's updating flag is cleared both times.
 */
package com.zennenor.android.widgetx;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zennenor.android.idismobile.R;
import com.zennenor.android.rasmobile.activity.BaseActivity;
import com.zennenor.android.rasmobile.activity.theme.ThemeColors;
import com.zennenor.android.rasmobile.activity.view.TitleLabel;
import com.zennenor.android.rasmobile.activity.view.list.TwoLineRow;
import com.zennenor.android.rasmobile.data.DataManager;
import com.zennenor.android.rasmobile.data.SiteInfo;
import com.zennenor.android.rasmobile.data.SiteManager;
import com.zennenor.android.rasmobile.util.DeviceUtil;
import com.zennenor.android.widgetx.data.WidgetCameraStore;
import com.zennenor.android.widgetx.image.CameraImageLoader;
import com.zennenor.android.widgetx.image.WidgetSessionManager;

import java.util.List;

public class WidgetSiteListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	// Tag
	private final static String logTag = WidgetSiteListActivity.class.getSimpleName();

	// components required
	private ListView listView = null;
	private SiteListAdapter adapter = null;
	/**
	 * Id of the widget being configured, read from the launch extras; it stays
	 * INVALID_APPWIDGET_ID if none was passed, and result intents carry whatever value it holds.
	 */
	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void refresh() {
	}

	@Override
	protected void onTitleLeftButtonClicked() {
		super.onTitleLeftButtonClicked();
	}

	@Override
	protected void onTitleRightButtonClicked() {
		super.onTitleRightButtonClicked();
	}

	@Override
	public void onStateChanged(int debugState, Bundle err) {
	}

	@Override
	protected int getTitleBackgroundResource() {
		return R.drawable.common_title_addedit;
	}

	@Override
	public boolean useTitleMenu() {
		return false;
	}

	@Override
	protected void initLayout() {
	}

	@Override
	protected ViewGroup createTitleView() {
		TitleLabel label = new TitleLabel(this);
		label.setId(11210100);
		label.setText(getString(R.string.RS_WIDGET_SETTINGS));

		return label;
	}

	/**
	 * Adapter over the list given to setSites; getCount reads that list directly, so setSites must
	 * be called before the adapter is attached.
	 */
	private class SiteListAdapter extends BaseAdapter {

		private List<SiteInfo> sites = null;

		public void setSites(List<SiteInfo> sites) {
			this.sites = sites;
		}

		@Override
		public int getCount() {
			return sites.size();
		}

		@Override
		public Object getItem(int position) {
			return sites.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A row is created only when no view is recycled; its background colour is set once then,
		 * and the text is refilled for every position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineRow row = null;
			if (convertView == null) {
				row = new TwoLineRow(WidgetSiteListActivity.this);
				convertView = row;
				convertView.setBackgroundColor(ThemeColors.getColor(11211400));
			}

			SiteInfo si = sites.get(position);
			row = (TwoLineRow) convertView;
			row.getText1().setText(si.getName());
			row.getText2().setText(si.getAddress());

			return convertView;
		}
	}

	/**
	 * Request code 100 is the site pick started in onItemClick. RESULT_OK returns the widget id as
	 * OK to the host, result code 101 returns cancelled, and any other result leaves this screen
	 * open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 100:
				switch (resultCode) {
					case Activity.RESULT_OK:
						Intent i = new Intent();
						i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
						setResult(Activity.RESULT_OK, i);
						finish();
						break;
					case 101:
						setResult(Activity.RESULT_CANCELED);
						finish();
						break;
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Phones are locked to portrait; tablets keep rotation.
		if (!DeviceUtil.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Both data singletons must be ready before the site list is read below.
		if (!DataManager.getInstance().isInitialized()) {
			DataManager.getInstance().initialize(this);
		}

		if (!SiteManager.getInstance().isInitialized()) {
			SiteManager.getInstance().initialize(this);
		}

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setBackgroundColor(Color.WHITE);
		setContentView(linearLayout);

		listView = new ListView(this);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setDivider(getResources().getDrawable(R.drawable.mint_list_divider));
		listView.setDividerHeight(2);
		listView.setBackgroundColor(ThemeColors.getColor(11212000));
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		linearLayout.addView(listView);

		List<SiteInfo> sites = SiteManager.getInstance().getSites();

		adapter = new SiteListAdapter();
		adapter.setSites(sites);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// On Android M and later the screen closes at once in power-save mode, and finish reports
		// the widget as cancelled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (powerManager.isPowerSaveMode()) {
				Log.e(logTag, "The widget cannot run on Power Save Mode");
				Toast.makeText(this, getString(R.string.RS_WIDGET_CANNOT_RUN_ON_POWER_SAVING_MODE), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// With no sites there is nothing to pick, so the screen closes.
		if (SiteManager.getInstance().isEmpty()) {
			Toast.makeText(WidgetSiteListActivity.this, getString(R.string.RS_WIDGET_IPC_FAIL_INFO_EMPTY), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// A new widget is refused when the store already counts six or more.
		if (WidgetCameraStore.getInstance().getCount() >= 6) {
			Toast.makeText(this, R.string.RS_WIDGET_NUMBER_OF_WIDGET_EXCEEDED, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Stops the sessions and image loads of every widget and clears the updating flag, so a
		// refresh still running cannot hold the flag while this widget is set up.
		WidgetSessionManager.getInstance().closeAll();
		CameraImageLoader.getInstance().cancelAll();
		MainWidgetProvider.handleRequest(new MainWidgetProvider.WidgetRequest(MainWidgetProvider.WidgetRequest.Action.Done, 0), this);
	}

	@Override
	public void finish() {
		// A widget id that never reached the store is reported as cancelled, before finish hands
		// the result to the host.
		if (!WidgetCameraStore.getInstance().contains(this, widgetId)) {
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_CANCELED, resultValue);
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the flag again when the screen goes away, whatever result it returned.
		MainWidgetProvider.handleRequest(new MainWidgetProvider.WidgetRequest(MainWidgetProvider.WidgetRequest.Action.Done, widgetId), this);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the tapped site's name is passed on; the transparent screen gets no camera index
		// from here.
		SiteInfo si = (SiteInfo) adapter.getItem(position);
		if (si != null) {
			Intent intent = new Intent(this, WidgetTransparentActivity.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			intent.putExtra("WATCH_SITENAME", si.getName());
			startActivityForResult(intent, 100);
		}

	}
}
