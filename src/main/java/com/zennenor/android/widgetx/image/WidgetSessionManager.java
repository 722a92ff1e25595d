/*
 * open builds a connection to a recorder and records it, while close and closeAll disconnect and
 * forget it, so closeAll can cut every request still running, including ones another thread is
 * reading.
 */
package com.zennenor.android.widgetx.image;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * The open connections to the sites' recorders. A recorder answers GET /camera/N with camera N's
 * current frame, or 404 for a camera it does not have.
 */
public class WidgetSessionManager {

	private static WidgetSessionManager instance = null;

	private final Set<HttpURLConnection> sessions = new HashSet<HttpURLConnection>();

	public static synchronized WidgetSessionManager getInstance() {
		if (instance == null) {
			instance = new WidgetSessionManager();
		}
		return instance;
	}

	/**
	 * Opens a request for one camera's frame at a recorder's host:port.
	 */
	public synchronized HttpURLConnection open(String address, int cameraIndex) throws IOException {
		// openConnection does not connect yet; the request goes out when the caller first asks for
		// the response.
		HttpURLConnection session = (HttpURLConnection) new URL("http://" + address + "/camera/" + cameraIndex).openConnection();
		// Connecting, and each read, give up after 5 seconds with an IOException.
		session.setConnectTimeout(5000);
		session.setReadTimeout(5000);
		sessions.add(session);
		return session;
	}

	public synchronized void close(HttpURLConnection session) {
		sessions.remove(session);
		session.disconnect();
	}

	public synchronized void closeAll() {
		for (HttpURLConnection session : sessions) {
			session.disconnect();
		}
		sessions.clear();
	}
}
