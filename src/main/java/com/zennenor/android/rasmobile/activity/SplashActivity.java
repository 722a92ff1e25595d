/*
 * Initializes MainApp, then fills one text view from the launching intent: the watched site and
 * camera when WATCH_SITENAME is present, the app name otherwise. Back then either sends the task
 * behind or closes the screen as usual.
 */
package com.zennenor.android.rasmobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zennenor.android.idismobile.R;
import com.zennenor.android.rasmobile.MainApp;

/**
 * The app's start screen. Opened from a widget, it shows the site and camera named by the extras
 * WATCH_SITENAME and WATCH_CAMERA, and going back returns to the launcher.
 */
public class SplashActivity extends Activity {

	private BackwardNavigation.Destination destination = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApp.initialize(getApplicationContext());

		TextView text = new TextView(this);
		text.setTextSize(20);
		text.setPadding(32, 32, 32, 32);
		setContentView(text);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("WATCH_SITENAME")) {
			// The camera extra counts from 0 and shows from 1: site Site with WATCH_CAMERA 1 reads
			// "Site CAM 2".
			text.setText(extras.getString("WATCH_SITENAME") + " " + getString(R.string.RS_CAM) + (extras.getInt("WATCH_CAMERA") + 1));
			// A missing destination extra reads as 0, the ordinal of ANDROID_LAUNCHER.
			destination = BackwardNavigation.Destination.values()[extras.getInt("BACKWARD_ACTIVITY_DESTINATION")];
		} else {
			text.setText(R.string.app_name);
		}
	}

	@Override
	public void onBackPressed() {
		if (destination == BackwardNavigation.Destination.ANDROID_LAUNCHER) {
			moveTaskToBack(true);
		} else {
			// Without a widget's extras, destination stays null and back finishes the screen.
			super.onBackPressed();
		}
	}
}
