package com.bridavik.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.InstapaperAPI;
import com.bridavik.net.api.PocketAPI;
import com.jalrino.BridavikApplication;

/**
 * Saves links to the read-later service (Instapaper or Pocket) chosen for one Twitter account,
 * or, without an account, the one chosen in the settings. A service's sign-in is stored under a
 * prefix of the account's id, so each account keeps its own.
 */
public class ReadLaterHelper {

	public static final String SERVICE_INSTAPAPER = "Instapaper";
	public static final String SERVICE_POCKET = "Pocket";

	/** What became of a request to a read-later service. */
	public interface OnServiceResultListener {
		void onSuccess();

		void onFailed(Exception e);
	}

	private final TwitterAccount account;

	public ReadLaterHelper(TwitterAccount account) {
		this.account = account;
		usePrefix();
	}

	/** Points both services at this account's stored sign-in. */
	private void usePrefix() {
		String prefix = account == null ? "" : account.getAccountId() + "_";
		InstapaperAPI.prefPrefix(prefix);
		PocketAPI.prefPrefix(prefix);
	}

	public String getActiveService() {
		return account != null ? account.getReadLaterService() : BridavikApplication.getApp().getPrefs().getReadLaterService();
	}

	/** True when the service's sign-in is stored. */
	public boolean hasCredentials(String service) {
		SharedPreferences preferences = BridavikPreferences.getSharedPreferences(BridavikApplication.getApp());
		usePrefix();
		return SERVICE_POCKET.equalsIgnoreCase(service) ? PocketAPI.hasCredentials(preferences) : InstapaperAPI.hasCredentials(preferences);
	}

	/**
	 * Sends the link (found in the tweet tweetId) to the active service, off the UI thread; the
	 * listener hears the result on the main thread.
	 */
	public void addToReadLater(final Context context, final long tweetId, final String url, final OnServiceResultListener caller) {
		final Handler main = new Handler(Looper.getMainLooper());
		final OnServiceResultListener listener = caller == null ? null : new OnServiceResultListener() {
			@Override
			public void onSuccess() {
				main.post(caller::onSuccess);
			}

			@Override
			public void onFailed(final Exception e) {
				main.post(() -> caller.onFailed(e));
			}
		};
		final String service = getActiveService();
		final SharedPreferences preferences = BridavikPreferences.getSharedPreferences(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					usePrefix();
					if (SERVICE_POCKET.equalsIgnoreCase(service)) {
						PocketAPI.addUrl(context, preferences, url, tweetId, listener);
					} else {
						InstapaperAPI.addUrl(preferences, url);
						if (listener != null) {
							listener.onSuccess();
						}
					}
				} catch (Exception e) {
					if (listener != null) {
						listener.onFailed(e);
					}
				}
			}
		}).start();
	}
}
