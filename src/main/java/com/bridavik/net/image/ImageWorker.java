package com.bridavik.net.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.jalrino.net.cache.ImageCache;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads bitmaps off the UI thread into ImageViews or listeners, through the app's ImageCache:
 * the memory cache is asked on the UI thread, everything else runs in a background task.
 * Subclasses say how a bitmap is made from its url in {@link #processBitmap(String, int)}.
 */
public abstract class ImageWorker {

	/** Told on the UI thread how a load without an ImageView ended. */
	public interface ImageListener {
		void onLoaded(Bitmap bitmap);

		void onFail();
	}

	protected final Context context;
	private ImageCache imageCache;
	private int loadingImage;
	private volatile boolean exitTasksEarly = false;
	/** The task that is loading the picture each view waits for; a newer load replaces it. */
	private final Map<ImageView, BitmapWorkerTask> pending = new WeakHashMap<>();

	protected ImageWorker(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Shown while a view waits for its picture. */
	public void setLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void setImageCache(ImageCache imageCache) {
		this.imageCache = imageCache;
	}

	protected ImageCache getImageCache() {
		return imageCache;
	}

	/**
	 * While true (the screen is paused), running tasks stop before the network and hand nothing
	 * back.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
	}

	/** Trims the files of the cache to its size, in the background. */
	public void flushCache() {
		final ImageCache cache = imageCache;
		if (cache != null) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					cache.flush();
				}
			});
		}
	}

	public void clearMemoryCache() {
		if (imageCache != null) {
			imageCache.clearMemoryCache();
		}
	}

	/**
	 * Shows the picture at url in the view, decoded for size pixels; placeholder (or the loading
	 * image when 0) stands in until it arrives.
	 */
	public void loadImage(String url, int size, ImageView imageView, int placeholder) {
		if (url == null || imageView == null) {
			return;
		}
		String key = cacheKey(url, size);
		BitmapWorkerTask previous = pending.remove(imageView);
		if (previous != null && !previous.key.equals(key)) {
			previous.cancel(false);
		}
		Bitmap bitmap = imageCache == null ? null : imageCache.getBitmapFromMemCache(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		int waiting = placeholder != 0 ? placeholder : loadingImage;
		if (waiting != 0) {
			imageView.setImageResource(waiting);
		}
		BitmapWorkerTask task = new BitmapWorkerTask(url, size, imageView, null);
		pending.put(imageView, task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Loads the picture at url for size pixels and hands it to the listener. */
	public void loadImage(String url, int size, ImageListener listener) {
		Bitmap bitmap = imageCache == null || url == null ? null : imageCache.getBitmapFromMemCache(cacheKey(url, size));
		if (bitmap != null) {
			listener.onLoaded(bitmap);
			return;
		}
		if (url == null) {
			listener.onFail();
			return;
		}
		new BitmapWorkerTask(url, size, null, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** One url decoded for different sizes is kept once per size. */
	static String cacheKey(String url, int size) {
		return url + "#" + size;
	}

	/**
	 * Makes the bitmap for url, decoded for size pixels, on a background thread; null when it
	 * can't be had.
	 */
	protected abstract Bitmap processBitmap(String url, int size);

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		final String url;
		final int size;
		final String key;
		final ImageView imageView;
		final ImageListener listener;

		BitmapWorkerTask(String url, int size, ImageView imageView, ImageListener listener) {
			this.url = url;
			this.size = size;
			this.key = cacheKey(url, size);
			this.imageView = imageView;
			this.listener = listener;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (isCancelled() || exitTasksEarly) {
				return null;
			}
			Bitmap bitmap = processBitmap(url, size);
			if (bitmap != null && imageCache != null) {
				imageCache.addBitmapToMemCache(key, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (exitTasksEarly) {
				bitmap = null;
			}
			if (imageView != null) {
				// A view that was handed another url meanwhile keeps that one.
				if (pending.get(imageView) == this) {
					pending.remove(imageView);
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			} else if (bitmap != null) {
				listener.onLoaded(bitmap);
			} else {
				listener.onFail();
			}
		}
	}
}
