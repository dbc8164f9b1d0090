package com.jalrino.net;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.bridavik.net.ImageBuilder;
import com.bridavik.net.ImageCache2;

/**
 * Downloads a picture through the app's image cache (ImageCache2) and hands it back on the UI
 * thread.
 */
public final class ImageDownloader {

	/** Told on the UI thread how a download ended. */
	public interface Callback {
		void onImageLoaded(String url, Bitmap bitmap);

		void onImageFailed(String url);
	}

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private ImageDownloader() {
	}

	/** options may be null: the picture comes at its own size. */
	public static void download(final String url, ImageRequestOptions options, final Callback callback) {
		ImageBuilder builder = null;
		if (options != null && options.width > 0 && options.height > 0) {
			builder = new ImageBuilder().setWidthAndHeights(options.width, options.height).setMakeThumb(true);
		}
		ImageCache2.getPicture(url, builder, new ImageCache2.ImageCacheListener() {
			@Override
			public void pictureDownloaded(final Bitmap imageBitmap, String imagePath, String key) {
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						if (imageBitmap != null) {
							callback.onImageLoaded(url, imageBitmap);
						} else {
							callback.onImageFailed(url);
						}
					}
				});
			}

			@Override
			public void pictureDownloadedFailed() {
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						callback.onImageFailed(url);
					}
				});
			}
		});
	}
}
