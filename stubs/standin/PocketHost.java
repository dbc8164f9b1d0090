/*
 * Stand-in for Pocket's OAuth and add API (getpocket.com), kept in memory for tests and the start
 * run; not part of the app.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OAuth flow as Pocket runs it: POST {@code /v3/oauth/request} (consumer_key, redirect_uri)
 * gives a request code; the user's browser opens {@code /auth/authorize?request_token=&redirect_uri=},
 * where the signed-in Pocket user (see {@link #setUser}) allows the app and is sent on to the
 * redirect URI; POST {@code /v3/oauth/authorize} (consumer_key, code) then gives
 * {@code access_token} and {@code username}. POST {@code /v3/add} (JSON url, access_token,
 * consumer_key, tweet_id) saves a link for the token's user. Answers follow the X-Accept header
 * (form or JSON); refusals are 403 with an X-Error header, as Pocket sends them.
 */
public final class PocketHost implements Host {

	/** One link saved to Pocket. */
	public static final class Item {
		public final String url;
		public final String tweetId;

		Item(String url, String tweetId) {
			this.url = url;
			this.tweetId = tweetId;
		}
	}

	private String user = "reader";
	/** request code -> the user who allowed it, or "" while not allowed yet. */
	private final Map<String, String> codes = new LinkedHashMap<>();
	private final Map<String, String> tokens = new LinkedHashMap<>();
	private final Map<String, List<Item>> items = new LinkedHashMap<>();

	@Override
	public synchronized boolean handle(Exchange ex) throws IOException {
		switch (ex.path) {
			case "/v3/oauth/request": {
				if (!checkConsumerKey(ex)) {
					return true;
				}
				String code = UUID.randomUUID().toString();
				codes.put(code, "");
				answer(ex, TwitterJson.obj("code", code));
				return true;
			}
			case "/auth/authorize": {
				String code = ex.param("request_token", "");
				if (!codes.containsKey(code)) {
					refuse(ex, 403, "Invalid request token");
					return true;
				}
				codes.put(code, user);
				ex.redirect(ex.param("redirect_uri", ""));
				return true;
			}
			case "/v3/oauth/authorize": {
				if (!checkConsumerKey(ex)) {
					return true;
				}
				String code = ex.param("code", "");
				String allowedBy = codes.get(code);
				if (allowedBy == null || allowedBy.isEmpty()) {
					refuse(ex, 403, "User rejected code.");
					return true;
				}
				codes.remove(code);
				String token = UUID.randomUUID().toString();
				tokens.put(token, allowedBy);
				answer(ex, TwitterJson.obj("access_token", token, "username", allowedBy));
				return true;
			}
			case "/v3/add": {
				JSONObject body = jsonBody(ex);
				String owner = tokens.get(body.optString("access_token"));
				if (body.optString("consumer_key").isEmpty() || owner == null) {
					refuse(ex, 401, "Invalid access token");
					return true;
				}
				String url = body.optString("url");
				if (url.isEmpty()) {
					refuse(ex, 400, "Missing url");
					return true;
				}
				items.computeIfAbsent(owner, k -> new ArrayList<>()).add(new Item(url, body.optString("tweet_id")));
				ex.sendJson(200, TwitterJson.obj("item", TwitterJson.obj("normal_url", url, "status", 0), "status", 1));
				return true;
			}
			default:
				return false;
		}
	}

	/** The Pocket user who allows the app on the authorize page. */
	public synchronized void setUser(String username) {
		user = username;
	}

	/** The links saved for the user, oldest first. */
	public synchronized List<Item> items(String username) {
		return new ArrayList<>(items.getOrDefault(username, new ArrayList<>()));
	}

	private static boolean checkConsumerKey(Exchange ex) throws IOException {
		String key = ex.param("consumer_key");
		if (key == null || key.isEmpty()) {
			key = jsonBody(ex).optString("consumer_key");
		}
		if (key.isEmpty()) {
			refuse(ex, 403, "Missing consumer key.");
			return false;
		}
		return true;
	}

	private static JSONObject jsonBody(Exchange ex) {
		String type = ex.header("Content-Type");
		if (type == null || !type.toLowerCase().startsWith("application/json")) {
			return new JSONObject();
		}
		try {
			return new JSONObject(new String(ex.body, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/** Sends the values as JSON or as a form, whichever X-Accept asks for. */
	private static void answer(Exchange ex, JSONObject values) throws IOException {
		String accept = ex.header("X-Accept");
		if (accept != null && accept.startsWith("application/json")) {
			ex.sendJson(200, values);
			return;
		}
		StringBuilder form = new StringBuilder();
		for (String key : values.keySet()) {
			form.append(form.length() > 0 ? "&" : "").append(Exchange.encode(key)).append('=')
					.append(Exchange.encode(values.optString(key)));
		}
		ex.sendText(200, "application/x-www-form-urlencoded", form.toString());
	}

	private static void refuse(Exchange ex, int status, String error) throws IOException {
		ex.setHeader("X-Error", error);
		ex.sendText(status, "text/plain", status + (status == 403 ? " Forbidden" : status == 401 ? " Unauthorized" : " Bad Request"));
	}
}
