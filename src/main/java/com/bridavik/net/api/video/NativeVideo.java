/*
 * Uploads a local video file in one signed multipart POST to the native upload URL and returns the
 * media id read from the JSON answer. The short uploadPhoto overload forwards to the long one with
 * no location, no mentions and no reply id. The long one reports progress 0, then percentages
 * worked out from the transport's byte counts, then 100 and completion with an empty string.
 * totalSize is the file length that the progress callback divides by.
 */
package com.bridavik.net.api.video;

import android.app.Activity;
import android.os.Handler;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.image.NativeImage;
import com.bridavik.net.api.image.PhotoProvider;
import com.jalrino.BridavikApplication;
import com.solronex.net.HttpTransport;
import com.solronex.net.ProgressListener;
import com.solronex.net.api.twitter.TwitterException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads a video to Twitter's own media host (provider "native_video"); the answer is the media
 * id that a tweet or direct message then carries.
 */
public class NativeVideo extends PhotoProvider {

	/**
	 * Starts at 1 and is held at least 1 below, so the percentage never divides by zero, even for
	 * an empty or missing file, whose length is 0.
	 */
	private long totalSize = 1;

	public NativeVideo(TwitterAccount account, int intelligentResize, boolean needsOAuth) {
		super(account, intelligentResize, needsOAuth);
	}

	@Override
	public String uploadPhoto(TwitterAccount account, String filePath, Activity context, BridavikPreferences twitprefs,
			Handler uploadHandler, String status, Map<String, String> prefs, PhotoProvider.OnPhotoUploadListener listener)
			throws TwitterException, IOException {
		return uploadPhoto(account, filePath, context, twitprefs, uploadHandler, status, prefs, listener, false, 0, 0, "", -1);
	}

	@Override
	public String uploadPhoto(TwitterAccount account, String filePath, Activity context, BridavikPreferences twitprefs,
			Handler uploadHandler, String status, Map<String, String> prefs, final PhotoProvider.OnPhotoUploadListener listener,
			boolean showLocation, double longitude, double latitude, String mParsedMentions, long replyID)
			throws TwitterException, IOException {
		if (listener != null) {
			listener.onProgress(0);
		}
		File video = new File(filePath.replace("file://", ""));
		totalSize = Math.max(1, video.length());
		ProgressListener progress = new ProgressListener() {
			@Override
			public void transferred(long num) {
				if (listener != null) {
					// For example, 2,500,000 of 10,000,000 bytes sent gives 25.
					listener.onProgress((int) (num * 100 / totalSize));
				}
			}
		};
		String answer = BridavikApplication.getApp().getCachedApi().getTwitterApi().signedHttpPostFileMultipart(
				NativeImage.NATIVE_UPLOAD_URL, null, null, video, "media", "video/mp4", new HttpTransport.HttpReturnCode(), progress);
		if (listener != null) {
			listener.onProgress(100);
			listener.onPhotoUploadComplete("");
		}
		return parseResponse(answer);
	}

	@Override
	public String parseResponse(String json) {
		try {
			// Any parse failure, including a missing media_id_string, is rethrown as a
			// TwitterException.
			return new JSONObject(json).getString("media_id_string");
		} catch (Exception e) {
			throw new TwitterException(e);
		}
	}

	@Override
	public String parseResponseOAUTH(String json) {
		return parseResponse(json);
	}

	@Override
	public String getServiceDomainName() {
		return "video.twimg.com";
	}

	@Override
	public String getServiceName() {
		return "twitter";
	}
}
