package com.bridavik.helper;

import com.jalrino.util.DisplayMetricsHolder;

/** Converts density-independent pixels to the screen's pixels. */
public final class DisplayUnitConversionHelper {

	private DisplayUnitConversionHelper() {
	}

	public static int dpToPx(int dp) {
		return Math.round(dp * DisplayMetricsHolder.density);
	}
}
