package com.solronex.helper;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Facts about the device's screen.
 */
public final class DeviceHelper {

	private DeviceHelper() {
	}

	/** The width of the activity's display in pixels. */
	public static int getWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
}
