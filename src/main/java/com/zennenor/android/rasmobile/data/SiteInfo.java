/*
 * Holds what SiteManager reads for one site row; the camera list is kept as passed, not copied,
 * and a widget's camera index is a position in it.
 */
package com.zennenor.android.rasmobile.data;

import java.util.List;

/**
 * A registered site: its name, its recorder's address (host:port) and its cameras' names, in the
 * order of their numbers from 0. A name may be empty.
 */
public class SiteInfo {

	private final String name;
	private final String address;
	private final List<String> cameras;

	public SiteInfo(String name, String address, List<String> cameras) {
		this.name = name;
		this.address = address;
		this.cameras = cameras;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public List<String> getCameras() {
		return cameras;
	}
}
