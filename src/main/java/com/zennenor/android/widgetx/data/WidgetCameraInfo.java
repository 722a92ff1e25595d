/*
 * Mutable record for one widget: a fixed camera choice plus image state, a loading flag, a status
 * code and the time of the last result. WidgetCameraStore copies every field to a table row and
 * back; CameraImageLoader sets loading before a load and the result after it.
 */
package com.zennenor.android.widgetx.data;

import android.content.Context;

import com.zennenor.android.idismobile.R;
import com.zennenor.android.redx.RDateTime;

/**
 * The camera that one widget shows, and the state of its image: 0 standby, 1 the cached frame,
 * 2 error.
 */
public class WidgetCameraInfo {

	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_NO_CONNECTION = 1;
	/**
	 * CameraImageLoader sets 1 when the recorder cannot be reached or sends no image, and 2 when
	 * it answers 404.
	 */
	public static final int STATUS_NO_CAMERA = 2;

	private final int widgetId;
	private final String siteName;
	private final int cameraIndex;
	private final String cameraName;
	/**
	 * A new record starts at standby, not loading, with normal status, stamped at creation.
	 */
	private int imageState = 0;
	private boolean loading = false;
	private int status = STATUS_NORMAL;
	private RDateTime updateTime = new RDateTime();

	public WidgetCameraInfo(int widgetId, String siteName, int cameraIndex, String cameraName) {
		this.widgetId = widgetId;
		this.siteName = siteName;
		this.cameraIndex = cameraIndex;
		this.cameraName = cameraName;
	}

	/**
	 * The text of the widget's status line: empty for a normal frame, else what failed.
	 */
	public static String getStatusText(Context context, int status) {
		// Any other code, such as an unknown stored value, also gives an empty line.
		switch (status) {
			case STATUS_NO_CONNECTION:
				return context.getString(R.string.RS_WIDGET_STATUS_NO_CONNECTION);
			case STATUS_NO_CAMERA:
				return context.getString(R.string.RS_WIDGET_STATUS_NO_CAMERA);
			default:
				return "";
		}
	}

	public int getWidgetId() {
		return widgetId;
	}

	public String getSiteName() {
		return siteName;
	}

	public int getCameraIndex() {
		return cameraIndex;
	}

	public String getCameraName() {
		return cameraName;
	}

	public int getImageState() {
		return imageState;
	}

	public void setImageState(int imageState) {
		this.imageState = imageState;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public RDateTime getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(RDateTime updateTime) {
		this.updateTime = updateTime;
	}
}
