package com.bridavik.net.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bridavik.net.NetworkManager;
import com.jalrino.net.cache.ImageCache;
import com.solronex.helper.UCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * An ImageWorker that downloads pictures over HTTP into the files of the ImageCache, once, and
 * decodes them scaled down to the size asked for.
 */
public class ImageFetcher extends ImageWorker {

	private static final String TAG = "ImageFetcher";

	private final int imageSize;

	/** imageSize: the size, in pixels, that loadImage(url, view) decodes for. */
	public ImageFetcher(Context context, int imageSize) {
		super(context);
		this.imageSize = imageSize;
	}

	public void loadImage(String url, ImageView imageView) {
		loadImage(url, imageSize, imageView, 0);
	}

	public void loadImage(String url, int size, ImageView imageView) {
		loadImage(url, size, imageView, 0);
	}

	@Override
	protected Bitmap processBitmap(String url, int size) {
		ImageCache cache = getImageCache();
		File file = cache != null ? cache.getDiskCacheFile(url)
				: new File(context.getCacheDir(), "fetcher_" + Integer.toHexString(url.hashCode()));
		if (file.length() > 0) {
			file.setLastModified(System.currentTimeMillis());
		} else if (!download(url, file)) {
			return null;
		}
		Bitmap bitmap = decodeSampledBitmap(file.getPath(), size, size);
		if (cache == null) {
			file.delete();
		}
		return bitmap;
	}

	/** Writes what url answers into file; false (and no file) when it fails. */
	private static boolean download(String url, File file) {
		File partial = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
		HttpURLConnection connection = null;
		try {
			file.getParentFile().mkdirs();
			connection = NetworkManager.openConnection(url);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				UCLogger.w(TAG, "HTTP " + connection.getResponseCode() + " for " + url);
				return false;
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, read);
				}
			}
			return partial.renameTo(file);
		} catch (IOException e) {
			UCLogger.w(TAG, "Download failed for " + url + ": " + e);
			partial.delete();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Decodes the file at the largest power-of-two reduction that still covers width x height. */
	static Bitmap decodeSampledBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		if (width > 0 && height > 0) {
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
