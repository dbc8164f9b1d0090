package com.bridavik.helper;

import android.content.Context;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.jalrino.BridavikApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;

/**
 * Client of the app's own sync service, which keeps for each account a device registration (the
 * session id stored in the account), the account's friends and blocked users (for the push
 * notifications it sends) and its notification settings. Every call is a form POST answered with
 * JSON; a refused or failed call throws IOException.
 */
public class BridavikSyncAPI {

	public static final String SYNC_URL = "https://sync.bridavik.com/1/";

	/** Registers the device for the account (or renews it) and stores the session id given back. */
	public static void doUpdateOrRegisterDevice(Context context, BridavikApplication application, TwitterAccount account)
			throws IOException {
		JSONObject answer = post("device/register", "user_id", String.valueOf(account.getUserId()), "screen_name",
				account.getUsername(), "push_token", String.valueOf(account.getRegistrationToken()), "session_id",
				String.valueOf(account.getSyncSessionId()));
		String session = answer.optString("session_id", "");
		if (session.length() == 0) {
			throw new IOException("sync service: no session id");
		}
		account.setSyncSessionId(session);
		AccountManager.getInstance().updateAccount(account);
	}

	/** Tells the service that the account blocks the user, or with unblock that it no longer does. */
	public static void setBlock(TwitterAccount account, long userId, boolean unblock) throws IOException {
		post(unblock ? "blocks/destroy" : "blocks/create", "session_id", session(account), "user_id", String.valueOf(userId));
	}

	/** Replaces the account's blocked users at the service. */
	public static void updateBlocking(TwitterAccount account, Collection<Long> blockedIds) throws IOException {
		post("blocks/update", "session_id", session(account), "ids", join(blockedIds));
	}

	/** Replaces the account's friends (the users it follows) at the service. */
	public static void saveFriendsList(TwitterAccount account, TwitterApiWrapper.UserIdsResult friends) throws IOException {
		post("friends/update", "session_id", session(account), "ids", join(friends.getAllIdsList()));
	}

	/** The account's notification settings kept at the service. */
	public static JSONObject doGetSettingsFromBridavikSyncService(TwitterAccount account) throws IOException {
		return post("settings/show", "session_id", session(account));
	}

	/** Stores the notification settings (name to value) at the service; null stores nothing. */
	public static void doSaveSettingsToBridavikSyncService(TwitterAccount account, Map<String, Object> config)
			throws IOException, JSONException {
		if (config == null) {
			return;
		}
		String[] params = new String[2 + config.size() * 2];
		params[0] = "session_id";
		params[1] = session(account);
		int i = 2;
		for (Map.Entry<String, Object> entry : config.entrySet()) {
			params[i++] = entry.getKey();
			params[i++] = String.valueOf(entry.getValue());
		}
		post("settings/update", params);
	}

	/** The account's session id, registering the device first when it has none. */
	private static String session(TwitterAccount account) throws IOException {
		if (!account.hasSyncSessionId()) {
			BridavikApplication app = BridavikApplication.getApp();
			doUpdateOrRegisterDevice(app, app, account);
		}
		return account.getSyncSessionId();
	}

	private static String join(Collection<Long> ids) {
		StringBuilder sb = new StringBuilder();
		for (Long id : ids) {
			sb.append(sb.length() > 0 ? "," : "").append(id);
		}
		return sb.toString();
	}

	private static JSONObject post(String endpoint, String... namesAndValues) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = NetworkManager.openConnection(SYNC_URL + endpoint + ".json");
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			String body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			if (status >= 400) {
				throw new IOException("sync service: HTTP " + status + " " + body);
			}
			return new JSONObject(body.length() == 0 ? "{}" : body);
		} catch (JSONException e) {
			throw new IOException("sync service: not JSON", e);
		} finally {
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
