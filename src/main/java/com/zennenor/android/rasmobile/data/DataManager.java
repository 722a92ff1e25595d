/*
 * Lazily builds one shared SQLiteOpenHelper: initialize must run before getDatabase, and the first
 * getDatabase creates the site, camera and widget tables. SiteManager and WidgetCameraStore call
 * initialize on demand and then work on the same database.
 */
package com.zennenor.android.rasmobile.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite database: the registered sites, their cameras and the widgets' cameras.
 */
public class DataManager {

	private static DataManager instance = null;

	private SQLiteOpenHelper helper = null;

	public static synchronized DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	public boolean isInitialized() {
		return helper != null;
	}

	public synchronized void initialize(Context context) {
		// Each call replaces the helper, so callers test isInitialized first; holding the
		// application context keeps no activity alive through the helper.
		helper = new SQLiteOpenHelper(context.getApplicationContext(), "idismobile.db", null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE site (name TEXT PRIMARY KEY, address TEXT)");
				db.execSQL("CREATE TABLE camera (site TEXT, number INTEGER, name TEXT)");
				// id is the primary key, so the widget table holds at most one row per widget id.
				db.execSQL("CREATE TABLE widget (id INTEGER PRIMARY KEY, site TEXT, camera INTEGER, camera_name TEXT, image_state INTEGER, loading INTEGER, status INTEGER, update_time INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public SQLiteDatabase getDatabase() {
		return helper.getWritableDatabase();
	}
}
