package com.jalrino.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.jalrino.activity.SendTweet;

/**
 * Small image helpers of the composer.
 */
public final class ImageUtils {

	private ImageUtils() {
	}

	/** The bitmap turned clockwise by the degrees (0, 90, 180 or 270). */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Frees the thumbnail kept for an attachment that is no longer shown. */
	public static void removeCache(SendTweet.MediaModel media) {
		Bitmap image = media.getImage();
		if (image != null && !image.isRecycled()) {
			image.recycle();
		}
	}
}
