package com.jalrino.net.sync;

import android.os.AsyncTask;

import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.BridavikSyncAPI;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.fragments.base.TimelineState;
import com.solronex.helper.UCLogger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The sync point: where an account last left its home timeline, shared through the app's sync
 * service, so that another device opens the timeline there. This task reads it once a day.
 */
public class SyncPointTask extends AsyncTask<SyncParams, Void, Boolean> {

	private static final String TAG = "SyncPointTask";
	/** The timeline the sync point is kept for (the home timeline's fragment tag). */
	public static final String TIMELINE = "TAB_TIMELINE";

	@Override
	protected Boolean doInBackground(SyncParams... params) {
		SyncParams p = params[0];
		boolean ok = fetch(p.preferences, p.account);
		p.preferences.setLastSyncPointCheck(p.account, System.currentTimeMillis());
		return ok;
	}

	/**
	 * Reads the account's sync point; when it is newer than where this device left the timeline,
	 * the timeline will open there. False when the service could not be asked.
	 */
	public static boolean fetch(BridavikPreferences prefs, TwitterAccount account) {
		try {
			JSONObject settings = BridavikSyncAPI.doGetSettingsFromBridavikSyncService(account);
			JSONObject point = settings.optJSONObject("sync_point");
			if (point != null && point.optLong("message_id") > 0) {
				TwitterApiPlus api = TwitterApiPlus.getInstance();
				TimelineState local = api.getTimelineState(TIMELINE, account.getAccountId());
				long timestamp = point.optLong("timestamp");
				if (local == null || local.getTimestamp() < timestamp) {
					long id = point.optLong("message_id");
					api.saveTimelineState(TIMELINE, timestamp, id, account.getAccountId(), 0, id);
				}
			}
			prefs.setLastSyncTime(account, System.currentTimeMillis());
			return true;
		} catch (Exception e) {
			UCLogger.e(TAG, "reading the sync point failed", e);
			return false;
		}
	}

	/** Stores where this device left the account's timeline as its sync point. */
	public static boolean put(BridavikPreferences prefs, TwitterAccount account) {
		TimelineState local = TwitterApiPlus.getInstance().getTimelineState(TIMELINE, account.getAccountId());
		if (local == null) {
			return false;
		}
		Map<String, Object> point = new HashMap<String, Object>();
		point.put("sync_message_id", local.getMessageId());
		point.put("sync_timestamp", local.getTimestamp());
		try {
			BridavikSyncAPI.doSaveSettingsToBridavikSyncService(account, point);
			prefs.setLastSyncTime(account, System.currentTimeMillis());
			return true;
		} catch (Exception e) {
			UCLogger.e(TAG, "storing the sync point failed", e);
			return false;
		}
	}
}
