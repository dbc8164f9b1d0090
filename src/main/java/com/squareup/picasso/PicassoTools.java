/*
 * Static helpers around one shared Picasso instance and its CustomLruCache. getPicasso builds
 * Picasso lazily, wiring in that cache and a UrlConnectionDownloaderEx. downloadMedia looks up a
 * URL's bitmap in the same cache and saves it to external storage. clear drops the cached entries
 * for one URI. Both of those find entries through keys built by getKey.
 */
package com.squareup.picasso;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.net.ImageCache2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class PicassoTools  {
	/**
	 * Created on first use by getCache and shared by Picasso, downloadMedia and the clear methods.
	 */
	private static CustomLruCache lruCache;
    private static volatile Picasso picasso = null;
    private static final int KEY_PADDING = 50;


    private static CustomLruCache getCache() {
    	if(lruCache == null) {
    		lruCache = new CustomLruCache(BridavikApplication.getApp().getApplicationContext());
    	}
    	return lruCache;
    }

	public static void downloadMedia(Activity context, String url) {

		String key = getKey(Uri.parse(url));
		if (key != null ) {

			// Only a bitmap that is already in the memory cache is saved; nothing is fetched here,
			// so an uncached URL does nothing at all.
			Bitmap bitmap = getCache().get(key);
			if (bitmap != null) {
				// When getExternalStorageDirectory returns null, the DIRECTORY_DOWNLOADS name
				// becomes a relative prefix of the path instead.
				String dirPath = "" + (Environment.getExternalStorageDirectory() != null ? Environment.getExternalStorageDirectory() : Environment.DIRECTORY_DOWNLOADS) + "/Pictures/Bridavik/";
				File dir = new File(dirPath);
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}

				// The file name is a hash of the full URL, so the same URL always maps to the same
				// file, which lets the check below detect an earlier save.
				File myFile = new File(dirPath + ImageCache2.getStringHash(url) + ".jpg");
				// An existing non-empty file counts as already saved: the user gets a toast and
				// nothing is written.
				if (myFile != null && myFile.exists() && myFile.length() > 0) {
					String alreadyCopied = CrashAvoidanceHelper.getString(context,
							R.string.dialog_error_already_copied);
					Toast
							.makeText(context,
									alreadyCopied, Toast.LENGTH_SHORT)
							.show();

					return;
				}
				try {
					myFile.createNewFile();

					FileOutputStream fos = new FileOutputStream(myFile);
					bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
					fos.flush();
					fos.close();
					fos.flush();
					fos.close();
					// The media scan makes the new file visible to gallery apps; its completion
					// callback does nothing.
					MediaScannerConnection.scanFile(context,
							new String[] { myFile.getPath() }, null,
							new MediaScannerConnection.OnScanCompletedListener() {

								@Override
								public void onScanCompleted(String path,
										Uri uri) {
								}
							});
					String copyOk = CrashAvoidanceHelper.getString(context, R.string.dialog_copy_ok);
					Toast.makeText(context, copyOk, Toast.LENGTH_SHORT)
							.show();

				} catch (Exception e) {
					e.printStackTrace();
					Log.e("PicassoTools", "error copying file", e);

					 String errorCpy =CrashAvoidanceHelper.getString(context,
							  R.string.dialog_error_copy);
					Toast.makeText(context, errorCpy, Toast.LENGTH_SHORT).show();
				}

			}
		}
	}

	/**
	 * Double-checked locking on the volatile field, so concurrent first calls build exactly one
	 * Picasso.
	 */
	public static  Picasso getPicasso() {

		if (picasso == null) {
			synchronized (PicassoTools.class) {
				if (picasso == null) {
					UrlConnectionDownloaderEx downloader = new UrlConnectionDownloaderEx(
							BridavikApplication.getApp()
									.getApplicationContext());

					picasso = new Picasso.Builder(
							BridavikApplication.getApp().getApplicationContext())
							.memoryCache(getCache())
							.downloader(downloader)
							.build();
				}
			}
		}
		return picasso;
	}



    public static void clear(Uri uri) {
        synchronized(PicassoTools.class) {
            getCache().remove(getKey(uri));
        }
    }

    public static void clearCache() {
    	getCache().clear();
    }

    public static void clearCache(Context c) {
    	getCache().clear();
    }

	/*
	 * Builds the memory cache key for an image request.
	 */
	private static String getKey(Uri uri) {
		return getKey(uri, null, 0, 0, false, false, null);
	}

	/**
	 * The layout is the URI text (or resourceId when uri is null) and a newline, then an optional
	 * "resize:WxH" line, then centerCrop or centerInside (centerCrop wins if both are set), then
	 * one line per transformation key. For example, uri "a" with 100×50 and centerCrop gives
	 * "a\nresize:100x50\ncenterCrop\n".
	 */
	private static String getKey(Uri uri, Integer resourceId, int targetWidth,
			int targetHeight, boolean centerCrop, boolean centerInside,
			List<Transformation> transformations) {

		StringBuilder builder = new StringBuilder();
		if (uri != null) {
			String path = uri.toString();
			// KEY_PADDING reserves room for the suffixes, so later appends rarely need to grow the
			// buffer.
			builder.ensureCapacity(path.length() + KEY_PADDING);
			builder.append(path);
		} else {
			builder.ensureCapacity(KEY_PADDING);
			builder.append(resourceId);
		}
		builder.append('\n');

		// The resize line appears only when the width is non-zero; a height given alone is not
		// recorded.
		if (targetWidth != 0) {
			builder.append("resize:").append(targetWidth).append('x')
					.append(targetHeight).append('\n');
		}
		if (centerCrop) {
			builder.append("centerCrop\n");
		} else if (centerInside) {
			builder.append("centerInside\n");
		}

		if (transformations != null) {
			for (int i = 0, count = transformations.size(); i < count; i++) {
				builder.append(transformations.get(i).key()).append('\n');
			}
		}

		return builder.toString();
	}
}
