package com.bridavik.net.api.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.Handler;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.solronex.net.api.twitter.TwitterException;

import org.apache.http.client.methods.HttpPost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * A photo host: it uploads a photo, scaled down by the compression level, for an account and
 * returns what the host answers (a media id or a link).
 */
public abstract class PhotoProvider {

	/** Flickr's application key and secret; this build has none. */
	static final String FLICKR_API_KEY = "YOUR_FLICKR_API_KEY";
	static final String FLICKR_API_SECRET = "";

	protected AndroidHttpClient httpClient;
	protected HttpPost httpPost;
	/** 0 keeps the photo's size; each level up makes its longer side smaller. */
	protected int compressionLevel;
	protected final TwitterAccount account;
	protected final boolean needsOAuth;

	/** Told how an upload goes; calls come off the main thread. */
	public interface OnPhotoUploadListener {
		void onProgress(int progress);

		void onPhotoUploadComplete(String result);

		void onError(String message, Exception e);
	}

	public PhotoProvider(TwitterAccount account, int intelligentResize, boolean needsOAuth) {
		this.account = account;
		this.compressionLevel = intelligentResize;
		this.needsOAuth = needsOAuth;
	}

	/**
	 * The host for a service name: "flickr" is Flickr, "twitpic" TwitPic, "native_video" Twitter's
	 * video upload, anything else Twitter's own photo upload.
	 */
	public static PhotoProvider getInstance(TwitterAccount account, String name, int quality, boolean oauth) {
		if ("flickr".equalsIgnoreCase(name)) {
			return new FlickrAPI(account, quality, FLICKR_API_SECRET, FLICKR_API_KEY);
		}
		if ("twitpic".equals(name)) {
			return new TwitPicAPI(account, quality, oauth);
		}
		if ("native_video".equals(name)) {
			return new com.bridavik.net.api.video.NativeVideo(account, quality, oauth);
		}
		return new NativeImage(account, quality, oauth);
	}

	public abstract String uploadPhoto(TwitterAccount account, String filePath, Activity context, BridavikPreferences twitprefs,
			Handler uploadHandler, String status, Map<String, String> prefs, OnPhotoUploadListener listener)
			throws TwitterException, IOException;

	public abstract String uploadPhoto(TwitterAccount account, String filePath, Activity context, BridavikPreferences twitprefs,
			Handler uploadHandler, String status, Map<String, String> prefs, OnPhotoUploadListener listener,
			boolean showLocation, double longitude, double latitude, String mentions, long replyId)
			throws TwitterException, IOException;

	/** What the upload's answer says: the media id or link. */
	public abstract String parseResponse(String response);

	public String parseResponseOAUTH(String response) {
		return parseResponse(response);
	}

	public String getServiceDomainName() {
		return null;
	}

	public String getServiceName() {
		return null;
	}

	/** The longest side of an uploaded photo for a compression level. */
	static int maxSideFor(int level) {
		return level <= 0 ? Integer.MAX_VALUE : Math.max(480, 2560 - 320 * level);
	}

	/** The photo at the path (a "file://" prefix allowed) scaled to the compression level, or null. */
	protected Bitmap getBitmapToPost(Activity context, String filePath, int quality) {
		String path = filePath.replace("file://", "");
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int maxSide = maxSideFor(quality);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		int longer = Math.max(bounds.outWidth, bounds.outHeight);
		while (longer / (options.inSampleSize * 2) >= maxSide) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer > maxSide) {
			float scale = (float) maxSide / longer;
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
		}
		return bitmap;
	}

	/** Writes the bitmap as a JPEG into a new file of the app's cache folder. */
	protected File saveBitmapToTemporaryJPGFile(Activity context, Bitmap bitmap) {
		try {
			File file = File.createTempFile("upload", ".jpg", context.getCacheDir());
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
			}
			return file;
		} catch (IOException e) {
			throw new TwitterException(e);
		}
	}
}
