/*
 * The thread must be started before the first post, since the handler is built from getLooper on
 * that first call and reused for every later task.
 */
package com.zennenor.android.rasmobile.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One worker thread with its own Looper; posted tasks run on it one after another.
 */
public class TaskThread extends HandlerThread {

	private Handler handler = null;

	public TaskThread() {
		super(TaskThread.class.getSimpleName());
	}

	public synchronized void post(Runnable task) {
		if (handler == null) {
			handler = new Handler(getLooper());
		}
		handler.post(task);
	}
}
