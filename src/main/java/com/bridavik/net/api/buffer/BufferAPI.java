package com.bridavik.net.api.buffer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.activity.BufferAccessActivity;
import com.jalrino.model.twitter.Tweet;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The Buffer API: the user's Buffer profiles (one per linked social account), and queueing a
 * retweet in the Buffer of the profile linked to the Twitter account.
 */
public final class BufferAPI {

	static final String TAG = "BufferAPI";
	public static final String API_URL = "https://api.bufferapp.com/1/";

	private static volatile List<BufferProfile> profiles = Collections.emptyList();

	private BufferAPI() {
	}

	/** A Buffer profile: the social account Buffer posts to. */
	public static final class BufferProfile {
		public final String id;
		public final String service;
		public final String serviceId;
		public final String serviceUsername;

		BufferProfile(JSONObject json) {
			id = json.optString("id");
			service = json.optString("service");
			serviceId = json.optString("service_id");
			serviceUsername = json.optString("service_username");
		}
	}

	/** Reads the user's profiles from Buffer into the cache, and returns them. */
	public static List<BufferProfile> refreshProfiles(String accessToken) throws IOException, JSONException {
		JSONArray array = new JSONArray(HttpTransport.httpGetString(API_URL + "profiles.json",
				HttpTransport.asMap("access_token", accessToken), null));
		List<BufferProfile> list = new ArrayList<BufferProfile>();
		for (int i = 0; i < array.length(); i++) {
			list.add(new BufferProfile(array.getJSONObject(i)));
		}
		profiles = Collections.unmodifiableList(list);
		return profiles;
	}

	/** The cached profile linked to the Twitter account, or null. */
	public static BufferProfile getCachedBufferProfileForAccount(TwitterAccount account) {
		if (account == null) {
			return null;
		}
		for (BufferProfile profile : profiles) {
			if ("twitter".equals(profile.service) && String.valueOf(account.getUserId()).equals(profile.serviceId)) {
				return profile;
			}
		}
		return null;
	}

	/** Offers to connect Buffer; yes opens Buffer's sign-in. */
	public static void showBufferDialog(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.buffer_connect_title).setMessage(R.string.buffer_connect_message)
				.setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivityForResult(new Intent(activity, BufferAccessActivity.class), BufferAccessActivity.REQUEST_CODE);
					}
				}).setNegativeButton(R.string.alert_dialog_n_no, null).show();
	}

	/** The tweet and the account whose Buffer profile queues the retweet. */
	public static final class RetweetViaBufferParams {
		final Tweet tweet;
		final TwitterAccount account;

		public RetweetViaBufferParams(Tweet tweet, TwitterAccount account) {
			this.tweet = tweet;
			this.account = account;
		}
	}

	/** Queues "RT @author: text" in the account's Buffer and says whether it worked. */
	public static final class RetweetViaBufferTask extends AsyncTask<RetweetViaBufferParams, Void, Boolean> {
		private final Activity activity;

		public RetweetViaBufferTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(RetweetViaBufferParams... params) {
			RetweetViaBufferParams p = params[0];
			BufferProfile profile = getCachedBufferProfileForAccount(p.account);
			if (profile == null) {
				return false;
			}
			String token = BridavikApplication.getInstance().getPrefs().getBufferAccessToken();
			Map<String, String> form = HttpTransport.asMap("access_token", token, "profile_ids[]", profile.id,
					"text", "RT @" + p.tweet.getUserScreenName() + ": " + p.tweet.getText());
			HttpTransport.HttpReturnCode code = new HttpTransport.HttpReturnCode();
			try {
				String body = HttpTransport.httpPost(API_URL + "updates/create.json", form, null, code);
				return code.getReturncode() < 300 && new JSONObject(body).optBoolean("success");
			} catch (IOException e) {
				UCLogger.e(TAG, "buffer retweet failed", e);
			} catch (JSONException e) {
				UCLogger.e(TAG, "buffer retweet failed", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean done) {
			Toast.makeText(activity, done ? R.string.buffer_retweet_queued : R.string.buffer_retweet_failed, Toast.LENGTH_SHORT).show();
		}
	}
}
