package com.solronex.helper;

import android.graphics.Bitmap;

/**
 * Scales pictures down for thumbnails.
 */
public final class ThumbnailUtilsHelper {

	private ThumbnailUtilsHelper() {
	}

	/**
	 * The bitmap scaled to fit inside width x height, keeping its proportions; a bitmap that fits
	 * already is returned as it is.
	 */
	public static Bitmap createTumbnail(Bitmap bitmap, int width, int height) {
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		if (scale >= 1f) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}
}
