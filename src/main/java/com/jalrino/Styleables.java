package com.jalrino;

/**
 * Attribute sets read from layouts by the app's own views.
 */
public final class Styleables {

	private Styleables() {
	}

	/** CheckedContentView: index 0 whether it starts checked, index 1 the check indicator drawable. */
	public static final int[] CheckedImageView = {android.R.attr.checked, android.R.attr.checkMark};
}
