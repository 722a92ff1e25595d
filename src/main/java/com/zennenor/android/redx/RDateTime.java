/*
 * Immutable timestamp; the no-argument constructor captures the current wall-clock time.
 */
package com.zennenor.android.redx;

/**
 * A date and time in milliseconds since the epoch.
 */
public class RDateTime {

	private final long time;

	public RDateTime() {
		this(System.currentTimeMillis());
	}

	public RDateTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}
}
