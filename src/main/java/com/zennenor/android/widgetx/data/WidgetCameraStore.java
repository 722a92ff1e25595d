/*
 * Maps each widget id to one row of the widget table, copying WidgetCameraInfo fields in and out,
 * so every get builds a new object and a change counts only after put. Every call but getCount
 * first sets up DataManager from the given context.
 */
package com.zennenor.android.widgetx.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zennenor.android.rasmobile.data.DataManager;
import com.zennenor.android.redx.RDateTime;

import java.util.Set;

/**
 * Each widget's camera, kept in the app's database so that it outlives the process.
 */
public class WidgetCameraStore {

	private static WidgetCameraStore instance = null;

	public static synchronized WidgetCameraStore getInstance() {
		if (instance == null) {
			instance = new WidgetCameraStore();
		}
		return instance;
	}

	/**
	 * Lets a widget callback in a fresh process reach the database before any screen has opened
	 * it.
	 */
	private static SQLiteDatabase db(Context context) {
		if (!DataManager.getInstance().isInitialized()) {
			DataManager.getInstance().initialize(context);
		}
		return DataManager.getInstance().getDatabase();
	}

	/**
	 * Gives null when the widget has no stored camera.
	 */
	public WidgetCameraInfo get(Context context, int widgetId) {
		try (Cursor c = db(context).query("widget", new String[] { "site", "camera", "camera_name", "image_state", "loading", "status", "update_time" }, "id = ?",
				new String[] { String.valueOf(widgetId) }, null, null, null)) {
			// No row for this id.
			if (!c.moveToFirst()) {
				return null;
			}
			WidgetCameraInfo info = new WidgetCameraInfo(widgetId, c.getString(0), c.getInt(1), c.getString(2));
			info.setImageState(c.getInt(3));
			// Stored as 1 or 0; any non-zero value reads back as true.
			info.setLoading(c.getInt(4) != 0);
			info.setStatus(c.getInt(5));
			info.setUpdateTime(new RDateTime(c.getLong(6)));
			return info;
		}
	}

	public void put(Context context, int widgetId, WidgetCameraInfo info) {
		ContentValues values = new ContentValues();
		values.put("id", widgetId);
		values.put("site", info.getSiteName());
		values.put("camera", info.getCameraIndex());
		values.put("camera_name", info.getCameraName());
		values.put("image_state", info.getImageState());
		values.put("loading", info.isLoading() ? 1 : 0);
		values.put("status", info.getStatus());
		values.put("update_time", info.getUpdateTime().getTime());
		// Replace on conflict makes put an insert-or-overwrite of the whole row keyed by id; the
		// key comes from the widgetId argument, not from info.
		db(context).insertWithOnConflict("widget", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void remove(Context context, int widgetId) {
		db(context).delete("widget", "id = ?", new String[] { String.valueOf(widgetId) });
	}

	public boolean contains(Context context, int widgetId) {
		// Reads the whole row just to test presence.
		return get(context, widgetId) != null;
	}

	public void getWidgetIds(Context context, Set<Integer> ids) {
		try (Cursor c = db(context).query("widget", new String[] { "id" }, null, null, null, null, null)) {
			while (c.moveToNext()) {
				// Adds to the caller's set, so ids already in it stay and repeats collapse.
				ids.add(c.getInt(0));
			}
		}
	}

	/**
	 * Counts the stored widgets. DataManager must be initialized.
	 */
	public int getCount() {
		return (int) DatabaseUtils.queryNumEntries(DataManager.getInstance().getDatabase(), "widget");
	}
}
