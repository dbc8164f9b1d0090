package com.jalrino.util;

/**
 * The screen density, read once when the app starts.
 */
public final class DisplayMetricsHolder {

	public static float density = 1f;

	private DisplayMetricsHolder() {
	}
}
