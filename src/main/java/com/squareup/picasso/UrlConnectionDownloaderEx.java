/*
 * A Picasso Downloader that opens HTTP connections through NetworkManager, turns off caching on
 * each one, and fails on status codes of 300 and above. On success it returns the body stream,
 * always flagged as not loaded from cache. A static, lock-guarded helper can install the platform
 * HttpResponseCache once per process, reusing one that is already installed.
 */
package com.squareup.picasso;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;

import com.bridavik.net.NetworkManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
 public class UrlConnectionDownloaderEx implements Downloader {
	/**
	 * Header field telling where the response was served from.
	 */
	static final String RESPONSE_SOURCE_HEADER = "X-Android-Response-Source";
	/** Lazily created on demand. */
	static volatile Object responseCache;

	private final Context context;
	private static final Object lock = new Object();

	public UrlConnectionDownloaderEx(Context context) {
		// Only the application context is kept, so the downloader never holds on to an Activity.
		this.context = context.getApplicationContext();
	}

	protected HttpURLConnection openConnection(Uri path) throws IOException {
		return NetworkManager.openConnection(path.toString());
	}

	@Override
	public Response load(Uri uri, int networkPolicy) throws IOException {
		HttpURLConnection connection = openConnection(uri);
		// With caching off, any installed HttpResponseCache is not consulted for these requests.
		connection.setUseCaches(false);
		int responseCode = connection.getResponseCode();
		// Any code of 300 or above disconnects first and then throws. The status code and message
		// form the exception text, for example "404 Not Found".
		if (responseCode >= 300) {
			connection.disconnect();
			throw new ResponseException(responseCode + " "
					+ connection.getResponseMessage(), networkPolicy,
					responseCode);
		}

		Utils.parseResponseSourceHeader(connection
				.getHeaderField(RESPONSE_SOURCE_HEADER));

		// responses are always reported as not loaded from the cache
		return new Response((connection.getInputStream()), false);
	}

	@Override
	public void shutdown() {
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static void installCacheIfNeeded(Context context) {
		// DCL + volatile should be safe after Java 5.
		if (responseCache == null) {
			try {
				synchronized (lock) {
					if (responseCache == null) {
						// If installing throws IOException, the exception is swallowed and
						// responseCache stays null, so the next call tries again.
						responseCache = ResponseCacheIcs.installCache(context);
					}
				}
			} catch (IOException ignored) {
				// Not fatal.
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static class ResponseCacheIcs {
		static Object installCache(Context context) throws IOException {

			File cacheDir = Utils.createDefaultCacheDir(context);


			// An HttpResponseCache already installed in the process is reused; otherwise a new one
			// is installed in Utils' default directory with a size that Utils computes from that
			// directory.
			HttpResponseCache rp = HttpResponseCache.getInstalled();
			if(rp == null)
				return HttpResponseCache.install(cacheDir,
						Utils.calculateDiskCacheSize(cacheDir));
			else
				return rp;

		}
	}
}
