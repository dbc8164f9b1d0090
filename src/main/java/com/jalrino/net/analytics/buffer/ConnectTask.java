/*
 * Runs after the Buffer sign-in. doInBackground fetches the Buffer profiles with the stored token
 * into BufferCache.entries. onPostExecute, on the UI thread, takes the queued items from
 * BufferCache.pendingItems and starts one retweet task for each retweet among them.
 */
package com.jalrino.net.analytics.buffer;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.net.api.buffer.BufferAPI;
import com.jalrino.net.services.buffer.BufferCache;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects Buffer after its sign-in returned a token: reads the Buffer profiles, then sends the
 * retweets that waited for the sign-in.
 */
public class ConnectTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "ConnectTask";

	private final Activity activity;
	private final BridavikPreferences prefs;

	public ConnectTask(Activity activity, BridavikPreferences prefs) {
		this.activity = activity;
		this.prefs = prefs;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			List<BufferAPI.BufferProfile> profiles = BufferAPI.refreshProfiles(prefs.getBufferAccessToken());
			// The entries are cleared only after refreshProfiles has returned, so a failed fetch
			// leaves the old entries in place.
			BufferCache.entries.clear();
			BufferCache.entries.addAll(profiles);
			return true;
		} catch (Exception e) {
			UCLogger.e(TAG, "connecting Buffer failed", e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean connected) {
		List<Object> pending = new ArrayList<Object>(BufferCache.pendingItems);
		// The queue is emptied before the result is checked, so after a failed connect the waiting
		// items are dropped, not retried.
		BufferCache.pendingItems.clear();
		if (!connected) {
			Toast.makeText(activity, "Buffer could not be connected.", Toast.LENGTH_SHORT).show();
			return;
		}
		for (Object item : pending) {
			// Only retweet parameters are sent; any other queued item is discarded.
			if (item instanceof BufferAPI.RetweetViaBufferParams) {
				new BufferAPI.RetweetViaBufferTask(activity).execute((BufferAPI.RetweetViaBufferParams) item);
			}
		}
	}
}
