package com.bridavik.net.api.twitter;

import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.model.twitter.User;
import com.jalrino.net.api.net.ApiConfig;
import com.jalrino.net.oauth.DefaultOAuthSigner;
import com.jalrino.net.oauth.OAuthSigner;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;
import com.solronex.net.oauth.OauthClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Twitter REST API v1.1 client. Calls are made for the account set with setAccount, signed
 * with OAuth 1.0a; answers become the app's models, and refusals become TwitterException.
 */
public class TwitterApiWrapper {

	static final String TAG = "TwitterApiWrapper";

	public static final String API_URL = "https://" + TwitterAccount.TWITTER_API_ENDPOINT_11 + "/";
	public static final String OAUTH_URL = "https://api.twitter.com/oauth/";

	private static final int TIMEOUT_MILLIS = 30000;

	/** What the server last said of the rate limit: calls left, calls allowed, reset (epoch s). */
	public static volatile int server_rate_limit = -1;
	public static volatile int server_rate_max = -1;
	public static volatile long server_rate_reset = 0;

	private final OAuthSigner signer;
	private TwitterAccount account;

	public TwitterApiWrapper() {
		this(new DefaultOAuthSigner());
	}

	public TwitterApiWrapper(OAuthSigner signer) {
		this.signer = signer;
	}

	public synchronized void setAccount(TwitterAccount account) {
		this.account = account;
		ApiConfig.currentAccount = account;
	}

	public synchronized TwitterAccount getAccount() {
		return account;
	}

	/** True while the server says no calls are left before the reset time. */
	public boolean isRateLimited() {
		return server_rate_limit == 0 && server_rate_reset * 1000L > System.currentTimeMillis();
	}

	public int getRateLimitStatus() {
		return server_rate_limit;
	}

	public User verifyCredentials() {
		return new User(object(get("account/verify_credentials.json", null)));
	}

	public User show(String screenName) {
		return new User(object(get("users/show.json", params("screen_name", screenName))));
	}

	@SuppressWarnings("unchecked")
	public List<Tweet> getHomeTimeline(long sinceId, long maxId, int count) {
		return Tweet.parseTweets(get("statuses/home_timeline.json", pageParams(sinceId, maxId, count)), accountId());
	}

	@SuppressWarnings("unchecked")
	public List<Tweet> getMentions(long sinceId, long maxId, int count) {
		return Tweet.parseTweets(get("statuses/mentions_timeline.json", pageParams(sinceId, maxId, count)), accountId());
	}

	public Tweet getTweet(long id) {
		return tweet(get("statuses/show.json", params("id", String.valueOf(id), "include_my_retweet", "true")));
	}

	/**
	 * Posts a status; inReplyToStatusId is left out when it is 0 or less.
	 */
	public Tweet updateStatus(String status, long inReplyToStatusId) {
		Map<String, String> params = params("status", status);
		if (inReplyToStatusId > 0) {
			params.put("in_reply_to_status_id", String.valueOf(inReplyToStatusId));
		}
		return tweet(post("statuses/update.json", params));
	}

	// --- requests ---

	protected String get(String path, Map<String, String> params) {
		return request("GET", API_URL + path, params, getAccount());
	}

	protected String post(String path, Map<String, String> params) {
		return request("POST", API_URL + path, params, getAccount());
	}

	/**
	 * Makes a signed request and returns the body of a successful answer. A refusal becomes a
	 * TwitterException with Twitter's error code; a failed connection one with reason
	 * REASON_CONNECTION.
	 */
	public String request(String method, String url, Map<String, String> params, OauthClient client) {
		String query = formEncode(params);
		boolean isGet = "GET".equals(method);
		HttpURLConnection connection = null;
		try {
			connection = NetworkManager.openConnection(isGet && query.length() > 0 ? url + "?" + query : url);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Authorization", signer.authorize(method, url, params, client));
			if (!isGet) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			readRateLimit(connection);
			String body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			if (status >= 400) {
				throw error(status, body);
			}
			return body;
		} catch (IOException e) {
			UCLogger.e(TAG, method + " " + url + " failed", e);
			throw new TwitterException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	static TwitterException error(int status, String body) {
		int code = -1;
		String message = "HTTP " + status;
		try {
			JSONObject json = new JSONObject(body);
			JSONArray errors = json.optJSONArray("errors");
			if (errors != null && errors.length() > 0) {
				code = errors.getJSONObject(0).optInt("code", -1);
				message = errors.getJSONObject(0).optString("message", message);
			} else if (json.has("error")) {
				message = json.getString("error");
			}
		} catch (JSONException e) {
			// not JSON: keep the status as the message
		}
		return new TwitterException(status, code, message);
	}

	private static void readRateLimit(HttpURLConnection connection) {
		String remaining = connection.getHeaderField("x-rate-limit-remaining");
		if (remaining == null) {
			return;
		}
		try {
			server_rate_limit = Integer.parseInt(remaining);
			server_rate_max = Integer.parseInt(connection.getHeaderField("x-rate-limit-limit"));
			server_rate_reset = Long.parseLong(connection.getHeaderField("x-rate-limit-reset"));
		} catch (NumberFormatException e) {
			UCLogger.w(TAG, "bad rate limit headers");
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	static String formEncode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(DefaultOAuthSigner.encode(e.getKey())).append('=').append(DefaultOAuthSigner.encode(e.getValue()));
			}
		}
		return sb.toString();
	}

	/** Name/value pairs, in order. */
	protected static Map<String, String> params(String... namesAndValues) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			params.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return params;
	}

	private static Map<String, String> pageParams(long sinceId, long maxId, int count) {
		Map<String, String> params = params("count", String.valueOf(count), "include_entities", "true");
		if (sinceId > 0) {
			params.put("since_id", String.valueOf(sinceId));
		}
		if (maxId > 0) {
			params.put("max_id", String.valueOf(maxId));
		}
		return params;
	}

	private int accountId() {
		TwitterAccount current = getAccount();
		return current == null ? 0 : current.getAccountId();
	}

	private static JSONObject object(String body) {
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	private static Tweet tweet(String body) {
		try {
			return Tweet.fromJson(new JSONObject(body));
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}
}
