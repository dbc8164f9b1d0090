package com.bridavik.net.image.util;

import android.os.Build;

/**
 * Platform version checks.
 */
public final class Utils {

	private Utils() {
	}

	/** Android 3.0 or later. */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
