/*
 * Serves sites through one private query that reads the matching site rows sorted by name and, for
 * each, that site's camera names sorted by number. initialize must run first; it sets up
 * DataManager when needed and keeps its writable database.
 */
package com.zennenor.android.rasmobile.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered sites, read from the app's database each time, since the app's other screens
 * register them.
 */
public class SiteManager {

	private static SiteManager instance = null;

	private SQLiteDatabase db = null;

	public static synchronized SiteManager getInstance() {
		if (instance == null) {
			instance = new SiteManager();
		}
		return instance;
	}

	public boolean isInitialized() {
		return db != null;
	}

	public synchronized void initialize(Context context) {
		if (!DataManager.getInstance().isInitialized()) {
			DataManager.getInstance().initialize(context);
		}
		db = DataManager.getInstance().getDatabase();
	}

	public List<SiteInfo> getSites() {
		return query(null, null);
	}

	/**
	 * Gives null when no site has this name.
	 */
	public SiteInfo getSite(String name) {
		List<SiteInfo> sites = query("name = ?", new String[] { name });
		// Name is the site table's primary key, so the list holds at most one site.
		return sites.isEmpty() ? null : sites.get(0);
	}

	public boolean isEmpty() {
		return getSites().isEmpty();
	}

	private List<SiteInfo> query(String selection, String[] args) {
		List<SiteInfo> sites = new ArrayList<SiteInfo>();
		try (Cursor c = db.query("site", new String[] { "name", "address" }, selection, args, null, null, "name")) {
			while (c.moveToNext()) {
				List<String> cameras = new ArrayList<String>();
				// One camera query runs per site row; list positions follow the number order, so
				// numbers 0 and 2 end up at positions 0 and 1.
				try (Cursor cc = db.query("camera", new String[] { "name" }, "site = ?", new String[] { c.getString(0) }, null, null, "number")) {
					while (cc.moveToNext()) {
						// A NULL name becomes an empty string, which screens show as a numbered
						// CAM label.
						cameras.add(cc.isNull(0) ? "" : cc.getString(0));
					}
				}
				sites.add(new SiteInfo(c.getString(0), c.getString(1), cameras));
			}
		}
		return sites;
	}
}
