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
	private static final int SEARCH_PAGE_SIZE = 50;
	private static final int FAVORITES_PAGE_SIZE = 50;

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

	/**
	 * The account's limits as application/rate_limit_status gives them: family -> endpoint ->
	 * {limit, remaining, reset (epoch s)}.
	 */
	public JSONObject getRateLimits() {
		return object(get("application/rate_limit_status.json", null)).optJSONObject("resources");
	}

	public User verifyCredentials() {
		return new User(object(get("account/verify_credentials.json", null)));
	}

	public User show(String screenName) {
		return new User(object(get("users/show.json", params("screen_name", screenName))));
	}

	public User show(long userId) {
		return new User(object(get("users/show.json", params("user_id", String.valueOf(userId)))));
	}

	/**
	 * The URL of the user's profile banner in the smallest size at least width pixels wide (the
	 * widest when none is), or null when the user has no banner.
	 */
	public String getProfileBackgroundUrl(String screenName, int width) {
		String body;
		try {
			body = get("users/profile_banner.json", params("screen_name", screenName));
		} catch (TwitterException e) {
			if (e.getReason() == TwitterException.REASON_NOT_FOUND) {
				return null;
			}
			throw e;
		}
		JSONObject sizes = object(body).optJSONObject("sizes");
		if (sizes == null) {
			return null;
		}
		String best = null;
		int bestWidth = 0;
		for (java.util.Iterator<String> names = sizes.keys(); names.hasNext(); ) {
			JSONObject size = sizes.optJSONObject(names.next());
			int w = size.optInt("w");
			boolean fits = w >= width;
			boolean bestFits = bestWidth >= width;
			if (best == null || (fits && (!bestFits || w < bestWidth)) || (!fits && !bestFits && w > bestWidth)) {
				best = size.optString("url");
				bestWidth = w;
			}
		}
		return best;
	}

	@SuppressWarnings("unchecked")
	public List<Tweet> getHomeTimeline(long sinceId, long maxId, int count) {
		return Tweet.parseTweets(get("statuses/home_timeline.json", pageParams(sinceId, maxId, count)), accountId());
	}

	@SuppressWarnings("unchecked")
	public List<Tweet> getMentions(long sinceId, long maxId, int count) {
		return Tweet.parseTweets(get("statuses/mentions_timeline.json", pageParams(sinceId, maxId, count)), accountId());
	}

	/** The account's own tweets that others retweeted (statuses/retweets_of_me), newest first. */
	@SuppressWarnings("unchecked")
	public List<Tweet> getRetweetsOfMe(long sinceId, long maxId, int count) {
		return Tweet.parseTweets(get("statuses/retweets_of_me.json", pageParams(sinceId, maxId, count)), accountId());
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

	/**
	 * Posts a status with what the composer attaches: a reply target (0 or less: none), the
	 * coordinates when hasLocation, a place id, the ids of uploaded media, the URL of a quoted tweet
	 * and the ids of users left out of a reply; null or empty values are left out.
	 */
	public Tweet updateStatus(String status, long inReplyToStatusId, boolean hasLocation, double latitude, double longitude,
			String placeId, List<String> mediaIds, String attachmentUrl, String excludeReplyUserIds) {
		Map<String, String> params = params("status", status);
		if (inReplyToStatusId > 0) {
			params.put("in_reply_to_status_id", String.valueOf(inReplyToStatusId));
		}
		if (hasLocation) {
			params.put("lat", String.valueOf(latitude));
			params.put("long", String.valueOf(longitude));
			params.put("display_coordinates", "true");
		}
		putIfSet(params, "place_id", placeId);
		if (mediaIds != null && !mediaIds.isEmpty()) {
			params.put("media_ids", android.text.TextUtils.join(",", mediaIds));
		}
		putIfSet(params, "attachment_url", attachmentUrl);
		if (excludeReplyUserIds != null && excludeReplyUserIds.length() > 0) {
			params.put("auto_populate_reply_metadata", "true");
			params.put("exclude_reply_user_ids", excludeReplyUserIds);
		}
		return tweet(post("statuses/update.json", params));
	}

	private static void putIfSet(Map<String, String> params, String name, String value) {
		if (value != null && value.length() > 0) {
			params.put(name, value);
		}
	}

	/** The places at a point (geo/reverse_geocode), nearest first. */
	@SuppressWarnings("unchecked")
	public List<com.jalrino.model.twitter.Place> getPlaces(double latitude, double longitude) {
		return com.jalrino.model.twitter.Place.parsePlaces(get("geo/reverse_geocode.json",
				params("lat", String.valueOf(latitude), "long", String.valueOf(longitude))));
	}

	/** The places found around a point (geo/search). */
	@SuppressWarnings("unchecked")
	public List<com.jalrino.model.twitter.Place> searchPlaces(double latitude, double longitude) {
		return com.jalrino.model.twitter.Place.parsePlaces(get("geo/search.json",
				params("lat", String.valueOf(latitude), "long", String.valueOf(longitude))));
	}

	/**
	 * POSTs a file as multipart/form-data (the file in the part partName, then the params), signed
	 * for the current account, and returns the body of the answer; the status goes into
	 * returnCode and the bytes sent to the progress listener, when given. A refusal becomes a
	 * TwitterException as in request.
	 */
	public String signedHttpPostFileMultipart(String url, Map<String, String> params, Map<String, String> headers,
			java.io.File file, String partName, String mimeType, com.solronex.net.HttpTransport.HttpReturnCode returnCode,
			com.solronex.net.ProgressListener progress) {
		String boundary = "----bridavik" + System.currentTimeMillis();
		HttpURLConnection connection = null;
		try {
			connection = NetworkManager.openConnection(url);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Authorization", signer.authorize("POST", url, null, getAccount()));
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					connection.setRequestProperty(h.getKey(), h.getValue());
				}
			}
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = connection.getOutputStream();
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + partName + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new java.io.FileInputStream(file);
			byte[] buffer = new byte[8192];
			long sent = 0;
			try {
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					sent += n;
					if (progress != null) {
						progress.transferred(sent);
					}
				}
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes("UTF-8"));
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
							+ e.getValue() + "\r\n").getBytes("UTF-8"));
				}
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			if (returnCode != null) {
				returnCode.setReturncode(status);
			}
			String body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			if (status >= 400) {
				throw error(status, body);
			}
			return body;
		} catch (IOException e) {
			UCLogger.e(TAG, "POST " + url + " failed", e);
			throw new TwitterException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// --- tweet actions: retweet, favourite, delete, report, follow, block, replies, favourites ---

	/** Retweets the tweet for the account (null keeps the current one) and returns the retweet. */
	public Tweet sendReTweet(TwitterAccount account, long id) {
		if (account != null) {
			setAccount(account);
		}
		return tweet(post("statuses/retweet/" + id + ".json", params("include_entities", "true")));
	}

	/** Deletes one of the account's own tweets and returns it. */
	public Tweet destroyTweet(long id) {
		return tweet(post("statuses/destroy/" + id + ".json", null));
	}

	/** Reports the user (the author of a tweet) as spam, which also blocks them. */
	public User reportTweet(long userId) {
		return new User(object(post("users/report_spam.json", params("user_id", String.valueOf(userId)))));
	}

	public Tweet createFavorite(long id) {
		return tweet(post("favorites/create.json", params("id", String.valueOf(id), "include_entities", "true")));
	}

	public Tweet destroyFavorite(long id) {
		return tweet(post("favorites/destroy.json", params("id", String.valueOf(id), "include_entities", "true")));
	}

	/**
	 * The tweets a user liked: those newer than id, or with loadMore those from id on down (the
	 * caller passes the oldest shown id minus one). An id of 0 or less asks for the newest.
	 */
	@SuppressWarnings("unchecked")
	public List<Tweet> getFavorites(String screenName, long id, boolean loadMore) {
		Map<String, String> params = loadMore ? pageParams(0, id, FAVORITES_PAGE_SIZE) : pageParams(id, 0, FAVORITES_PAGE_SIZE);
		params.put("screen_name", screenName);
		return Tweet.parseTweets(get("favorites/list.json", params), accountId());
	}

	/**
	 * The replies to a tweet, newest first: the recent tweets to its author (search) that answer
	 * this tweet.
	 */
	@SuppressWarnings("unchecked")
	public List<Tweet> getRelated(long id) {
		Tweet tweet = getTweet(id);
		List<Tweet> found = Tweet.parseStatuses(get("search/tweets.json", params("q", "to:" + tweet.getUserScreenName(),
				"since_id", String.valueOf(id), "count", "100", "result_type", "recent", "include_entities", "true")));
		List<Tweet> replies = new java.util.ArrayList<Tweet>();
		for (Tweet reply : found) {
			if (reply.inReplyToStatusId == id) {
				replies.add(reply);
			}
		}
		return replies;
	}

	/**
	 * How the source user stands to the target (friendships/show): 0 neither follows, 1 the source
	 * follows the target, 2 the target follows the source, 3 both; 4 the source's follow request is
	 * pending, 5 pending while the target follows the source.
	 */
	public int isFriendship(String source, String target) {
		JSONObject relation = object(get("friendships/show.json", params("source_screen_name", source,
				"target_screen_name", target))).optJSONObject("relationship").optJSONObject("source");
		boolean followedBy = relation.optBoolean("followed_by");
		if (relation.optBoolean("following_requested")) {
			return followedBy ? 5 : 4;
		}
		return (relation.optBoolean("following") ? 1 : 0) + (followedBy ? 2 : 0);
	}

	/** Follows a user given by screen name, or by id when all digits; returns that user. */
	public User befriend(String userNameOrId) {
		return new User(object(post("friendships/create.json", userParams(userNameOrId))));
	}

	public User breakFriendship(String screenName) {
		return new User(object(post("friendships/destroy.json", params("screen_name", screenName))));
	}

	public User blockUser(String screenName) {
		return new User(object(post("blocks/create.json", params("screen_name", screenName))));
	}

	public User unblockUser(String screenName) {
		return new User(object(post("blocks/destroy.json", params("screen_name", screenName))));
	}

	private static Map<String, String> userParams(String userNameOrId) {
		return userNameOrId.matches("\\d+") ? params("user_id", userNameOrId) : params("screen_name", userNameOrId);
	}

	// --- profiles, followers, friendships, direct messages ---

	/** The user's tweets, newest first; sinceId and maxId are left out when 0 or less. */
	@SuppressWarnings("unchecked")
	public List<Tweet> getUserTimeline(String screenName, long sinceId, long maxId, int count, boolean includeRetweets) {
		Map<String, String> params = pageParams(sinceId, maxId, count);
		params.put("screen_name", screenName);
		params.put("include_rts", String.valueOf(includeRetweets));
		params.put("tweet_mode", "extended");
		return Tweet.parseTweets(get("statuses/user_timeline.json", params), accountId());
	}

	/** Up to count of the user's tweets for the profile's media gallery; maxId 0 = the newest. */
	public List<Tweet> getUserTimelineforProfile(String screenName, int count, long maxId, boolean includeRetweets) {
		return getUserTimeline(screenName, 0, maxId, count, includeRetweets);
	}

	/** The users with the given ids (users/lookup takes at most 100 a call). */
	public List<User> lookupUsers(java.util.Collection<Long> ids) {
		List<User> users = new java.util.ArrayList<User>();
		List<Long> all = new java.util.ArrayList<Long>(ids);
		for (int from = 0; from < all.size(); from += 100) {
			StringBuilder csv = new StringBuilder();
			for (Long id : all.subList(from, Math.min(all.size(), from + 100))) {
				csv.append(csv.length() > 0 ? "," : "").append(id);
			}
			users.addAll(User.parseList(get("users/lookup.json", params("user_id", csv.toString(), "include_entities", "false"))));
		}
		return users;
	}

	/** One page of a cursored user list: the users and the cursor of the next page (0 at the end). */
	public static class UserPage {
		public final List<User> users;
		public final long nextCursor;

		public UserPage(List<User> users, long nextCursor) {
			this.users = users;
			this.nextCursor = nextCursor;
		}
	}

	/** A page of the user's followers; cursor -1 asks for the first page. */
	public UserPage getFollowersList(String screenName, long cursor) {
		return userPage(get("followers/list.json", params("screen_name", screenName, "cursor", String.valueOf(cursor), "count", "200")));
	}

	/** A page of the users the user follows; cursor -1 asks for the first page. */
	public UserPage getFriendsList(String screenName, long cursor) {
		return userPage(get("friends/list.json", params("screen_name", screenName, "cursor", String.valueOf(cursor), "count", "200")));
	}

	private static UserPage userPage(String body) {
		JSONObject json = object(body);
		List<User> users = new java.util.ArrayList<User>();
		JSONArray array = json.optJSONArray("users");
		for (int i = 0; array != null && i < array.length(); i++) {
			users.add(new User(array.optJSONObject(i), null));
		}
		return new UserPage(users, json.optLong("next_cursor", 0));
	}

	/** How the source user and the target user stand to each other (friendships/show). */
	public static class Relationship {
		/** The source follows the target. */
		public boolean following;
		/** The target follows the source. */
		public boolean followedBy;
		/** The source asked to follow the (protected) target. */
		public boolean followingRequested;
		public boolean blocking;
		public boolean muting;
	}

	public Relationship showFriendship(long sourceId, long targetId) {
		JSONObject source = object(get("friendships/show.json", params("source_id", String.valueOf(sourceId),
				"target_id", String.valueOf(targetId)))).optJSONObject("relationship").optJSONObject("source");
		Relationship relationship = new Relationship();
		relationship.following = source.optBoolean("following");
		relationship.followedBy = source.optBoolean("followed_by");
		relationship.followingRequested = source.optBoolean("following_requested");
		relationship.blocking = source.optBoolean("blocking");
		relationship.muting = source.optBoolean("muting");
		return relationship;
	}

	/** The account's relationship to each of the users named in the comma-separated list. */
	public java.util.ArrayList<com.bridavik.model.twitter.FriendshipLookupStatus> lookupFriendships(String screenNames) {
		java.util.ArrayList<com.bridavik.model.twitter.FriendshipLookupStatus> statuses = new java.util.ArrayList<com.bridavik.model.twitter.FriendshipLookupStatus>();
		try {
			JSONArray array = new JSONArray(get("friendships/lookup.json", params("screen_name", screenNames)));
			for (int i = 0; i < array.length(); i++) {
				statuses.add(com.bridavik.model.twitter.FriendshipLookupStatus.fromJson(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
		return statuses;
	}

	/** Changes the account's profile; a null field is left as it is. */
	public User updateProfile(String name, String url, String location, String description) {
		Map<String, String> params = params();
		String[] fields = {"name", name, "url", url, "location", location, "description", description};
		for (int i = 0; i < fields.length; i += 2) {
			if (fields[i + 1] != null) {
				params.put(fields[i], fields[i + 1]);
			}
		}
		return new User(object(post("account/update_profile.json", params)));
	}

	/** Replaces the account's profile picture with the image (GIF, JPEG or PNG bytes). */
	public User updateProfileImage(byte[] image) {
		return new User(object(post("account/update_profile_image.json",
				params("image", android.util.Base64.encodeToString(image, android.util.Base64.NO_WRAP)))));
	}

	/** One page of the account's direct messages, newest first, and the cursor of the next (null at the end). */
	public static class DirectMessagePage {
		public final List<com.jalrino.model.twitter.DirectMessage> messages;
		public final String nextCursor;

		public DirectMessagePage(List<com.jalrino.model.twitter.DirectMessage> messages, String nextCursor) {
			this.messages = messages;
			this.nextCursor = nextCursor;
		}
	}

	/** A page of direct_messages/events/list; cursor null asks for the newest. */
	public DirectMessagePage getDirectMessages(String cursor, int count) {
		Map<String, String> params = params("count", String.valueOf(count));
		if (cursor != null) {
			params.put("cursor", cursor);
		}
		JSONObject json = object(get("direct_messages/events/list.json", params));
		JSONArray events = json.optJSONArray("events");
		List<JSONObject> list = new java.util.ArrayList<JSONObject>();
		for (int i = 0; events != null && i < events.length(); i++) {
			list.add(events.optJSONObject(i));
		}
		return new DirectMessagePage(directMessages(list), json.optString("next_cursor", null));
	}

	/**
	 * Sends a direct message with the media uploaded before: a media id (Twitter's own upload) is
	 * attached, a URL (another photo host) is added to the text. The sent message is returned as
	 * the account's outgoing message.
	 */
	public com.jalrino.model.twitter.DirectMessage sendDirectMessage(TwitterAccount account, long recipientId, String text, String media) {
		setAccount(account);
		boolean mediaId = media != null && media.matches("\\d+");
		String body = media == null || media.length() == 0 || mediaId ? text
				: (text == null || text.length() == 0 ? media : text + " " + media);
		try {
			JSONObject data = new JSONObject().put("text", body == null ? "" : body);
			if (mediaId) {
				data.put("attachment", new JSONObject().put("type", "media").put("media", new JSONObject().put("id", media)));
			}
			JSONObject create = new JSONObject()
					.put("target", new JSONObject().put("recipient_id", String.valueOf(recipientId)))
					.put("message_data", data);
			JSONObject event = new JSONObject().put("event", new JSONObject().put("type", "message_create").put("message_create", create));
			JSONObject answer = object(requestJson("POST", API_URL + "direct_messages/events/new.json", null, event.toString()));
			return directMessages(java.util.Collections.singletonList(answer.getJSONObject("event"))).get(0);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/** Deletes the direct message with the given id. */
	public void destroyDirectMessage(long id) {
		requestJson("DELETE", API_URL + "direct_messages/events/destroy.json", params("id", String.valueOf(id)), null);
	}

	/**
	 * The OAuth Echo headers with which an upload host checks the account against Twitter
	 * (verify_credentials), for uploads made outside Twitter's API.
	 */
	public Map<String, String> getSignatureHeadersMap(TwitterAccount account) {
		String verifyUrl = API_URL + "account/verify_credentials.json";
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("X-Auth-Service-Provider", verifyUrl);
		headers.put("X-Verify-Credentials-Authorization", signer.authorize("GET", verifyUrl, null, account));
		return headers;
	}

	/**
	 * Turns message_create events into the app's direct messages, with the names and pictures of
	 * both sides looked up (users/lookup).
	 */
	private List<com.jalrino.model.twitter.DirectMessage> directMessages(List<JSONObject> events) {
		java.util.Set<Long> ids = new java.util.LinkedHashSet<Long>();
		for (JSONObject event : events) {
			JSONObject create = event.optJSONObject("message_create");
			if (create != null) {
				ids.add(idOf(create, "sender_id"));
				ids.add(idOf(create.optJSONObject("target"), "recipient_id"));
			}
		}
		Map<Long, User> users = new java.util.HashMap<Long, User>();
		if (!ids.isEmpty()) {
			for (User user : lookupUsers(ids)) {
				users.put(user.id, user);
			}
		}
		TwitterAccount current = getAccount();
		long me = current == null ? 0 : current.getUserId();
		List<com.jalrino.model.twitter.DirectMessage> messages = new java.util.ArrayList<com.jalrino.model.twitter.DirectMessage>();
		for (JSONObject event : events) {
			JSONObject create = event.optJSONObject("message_create");
			if (create == null || !"message_create".equals(event.optString("type", "message_create"))) {
				continue;
			}
			long senderId = idOf(create, "sender_id");
			long recipientId = idOf(create.optJSONObject("target"), "recipient_id");
			JSONObject data = create.optJSONObject("message_data");
			String text = data == null ? "" : data.optString("text", "");
			User sender = users.get(senderId);
			User recipient = users.get(recipientId);
			messages.add(new com.jalrino.model.twitter.DirectMessage(idOf(event, "id"), new com.jalrino.ui.StringUrlSpan(text, null),
					idOf(event, "created_timestamp"), sender == null ? null : sender.name, sender == null ? null : sender.screenName,
					sender == null ? null : sender.profileImageUrl, senderId, accountId(), false, senderId == me,
					recipient == null ? null : recipient.screenName, recipientId, recipient == null ? null : recipient.name,
					recipient == null ? null : recipient.profileImageUrl));
		}
		return messages;
	}

	/**
	 * A 64-bit id that the answer gives as a string (as the direct_messages/events calls do):
	 * read exactly, not through a double as JSONObject.optLong reads strings. 0 when absent.
	 */
	private static long idOf(JSONObject json, String name) {
		Object value = json == null ? null : json.opt(name);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value == null ? 0 : Long.parseLong(value.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * A signed request whose parameters go in the query and whose body, if any, is JSON (the
	 * direct_messages/events calls). Errors as in request.
	 */
	String requestJson(String method, String url, Map<String, String> query, String jsonBody) {
		String queryString = formEncode(query);
		return send(method, queryString.length() > 0 ? url + "?" + queryString : url,
				signer.authorize(method, url, query, getAccount()), "application/json", jsonBody);
	}


	// --- lists, search, trends, saved searches, ids, suggestions ---

	/** The lists the user owns and subscribes to (lists/list). */
	public com.bridavik.model.twitter.TwitterListArray getUserLists(String screenName) {
		try {
			return com.bridavik.model.twitter.TwitterList.parseList(new JSONArray(get("lists/list.json", params("screen_name", screenName))), 0);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/**
	 * A page of the lists the user owns (lists/ownerships); cursor -1 asks for the first page. Each
	 * list carries the cursor of the next page in current_cursor (0 after the last page).
	 */
	public com.bridavik.model.twitter.TwitterListArray userLists(String screenName, long cursor) {
		JSONObject json = object(get("lists/ownerships.json", params("screen_name", screenName, "cursor", String.valueOf(cursor), "count", "100")));
		try {
			JSONArray lists = json.optJSONArray("lists");
			return com.bridavik.model.twitter.TwitterList.parseList(lists != null ? lists : new JSONArray(), json.optLong("next_cursor", 0));
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/** The tweets of a list (by id, or by slug and owner without one), newest first; sinceId and maxId
	 * are left out when 0 or less. */
	@SuppressWarnings("unchecked")
	public List<Tweet> getListStatuses(com.bridavik.model.twitter.TwitterList list, long sinceId, long maxId, int count) {
		Map<String, String> params = pageParams(sinceId, maxId, count);
		params.putAll(list.id != 0 ? params("list_id", String.valueOf(list.id))
				: params("slug", list.slug, "owner_screen_name", list.getListowner()));
		return Tweet.parseTweets(get("lists/statuses.json", params), accountId());
	}

	/**
	 * Recent tweets matching the query. An id of 0 asks for the newest; otherwise appending asks for
	 * those up to id (max_id) and refreshing for those from id on
	 * (since_id id - 1, as since_id leaves its own out).
	 */
	public List<Tweet> searchTwitter(String query, long id, boolean appending) {
		Map<String, String> params = params("q", query, "result_type", "recent", "count", String.valueOf(SEARCH_PAGE_SIZE),
				"include_entities", "true");
		if (id != 0) {
			params.put(appending ? "max_id" : "since_id", String.valueOf(appending ? id : id - 1));
		}
		return searchTweets(params);
	}

	/** Recent tweets within radiusKm of the point, matching the query when it is not empty. */
	public List<Tweet> searchNearby(String query, double latitude, double longitude, int radiusKm, long maxId) {
		Map<String, String> params = params("q", query == null ? "" : query, "geocode", latitude + "," + longitude + "," + radiusKm + "km",
				"result_type", "recent", "count", String.valueOf(SEARCH_PAGE_SIZE), "include_entities", "true");
		if (maxId > 0) {
			params.put("max_id", String.valueOf(maxId));
		}
		return searchTweets(params);
	}

	@SuppressWarnings("unchecked")
	private List<Tweet> searchTweets(Map<String, String> params) {
		JSONArray statuses = object(get("search/tweets.json", params)).optJSONArray("statuses");
		return Tweet.parseTweets(statuses != null ? statuses.toString() : "[]", accountId());
	}

	/** A page (from 1) of the users matching the query. */
	public List<User> searchUsers(String query, int page) {
		return User.parseList(get("users/search.json", params("q", query, "page", String.valueOf(page), "count", "20")));
	}

	/** The places trends are known for: worldwide first, then countries, then cities. */
	public List<com.solronex.model.twitter.TrendingLocation> getLocationsForTrends() {
		List<com.solronex.model.twitter.TrendingLocation> locations = new java.util.ArrayList<com.solronex.model.twitter.TrendingLocation>();
		try {
			JSONArray array = new JSONArray(get("trends/available.json", null));
			for (int i = 0; i < array.length(); i++) {
				locations.add(com.solronex.model.twitter.TrendingLocation.fromJson(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
		java.util.Collections.sort(locations);
		return locations;
	}

	/** The trends of a place, each as a Tweet whose text is the trend's name (or query). */
	public List<Tweet> getTrends(long woeid) {
		List<Tweet> trends = new java.util.ArrayList<Tweet>();
		try {
			JSONArray places = new JSONArray(get("trends/place.json", params("id", String.valueOf(woeid))));
			JSONArray array = places.length() > 0 ? places.getJSONObject(0).optJSONArray("trends") : null;
			for (int i = 0; array != null && i < array.length(); i++) {
				String name = array.getJSONObject(i).optString("name");
				trends.add(new Tweet(i + 1, 0, new com.jalrino.ui.StringUrlSpan(name, null), array.length() - i, true, null, false,
						name, name, null, null, accountId(), false, 0, null, 0, 0, 0, false, false, 0, null, name));
			}
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
		return trends;
	}

	/** The account's saved searches: id to query, in the server's order. */
	public Map<Long, String> getSavedSearches() {
		Map<Long, String> searches = new LinkedHashMap<Long, String>();
		try {
			JSONArray array = new JSONArray(get("saved_searches/list.json", null));
			for (int i = 0; i < array.length(); i++) {
				JSONObject search = array.getJSONObject(i);
				searches.put(search.getLong("id"), search.getString("query"));
			}
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
		return searches;
	}

	/** Saves the query for the account and returns the saved search's id. */
	public long createSavedSearch(String query) {
		return object(post("saved_searches/create.json", params("query", query))).optLong("id");
	}

	public void destroySavedSearch(long id) {
		post("saved_searches/destroy/" + id + ".json", null);
	}

	/** The ids of a cursored id list (followers/ids, friends/ids, blocks/ids), read page by page. */
	public static class UserIdsResult {
		private final long[] ids;
		private int next;

		public UserIdsResult(long[] ids) {
			this.ids = ids;
		}

		public long[] getAllIds() {
			return ids;
		}

		public List<Long> getAllIdsList() {
			List<Long> list = new java.util.ArrayList<Long>(ids.length);
			for (long id : ids) {
				list.add(id);
			}
			return list;
		}

		/** The next n ids not yet handed out; an empty array at the end. */
		public long[] getIds(int n) {
			int end = Math.min(ids.length, next + n);
			long[] page = java.util.Arrays.copyOfRange(ids, next, end);
			next = end;
			return page;
		}

		public int getSize() {
			return ids.length;
		}
	}

	/** The ids of the user's followers: the page at cursor. */
	public UserIdsResult getFollowersIds(long cursor, String screenName) {
		return userIds("followers/ids.json", params("screen_name", screenName), cursor, false);
	}

	/** The ids of the users the user follows: the page at cursor, or with all every page from it. */
	public UserIdsResult getFriendsIds(long cursor, String screenName, boolean all) {
		return userIds("friends/ids.json", params("screen_name", screenName), cursor, all);
	}

	/** The ids of the users the account blocks: the page at cursor, or with all every page from it. */
	public UserIdsResult getBlocksIds(long cursor, boolean all) {
		return userIds("blocks/ids.json", params(), cursor, all);
	}

	private UserIdsResult userIds(String path, Map<String, String> params, long cursor, boolean all) {
		List<Long> ids = new java.util.ArrayList<Long>();
		do {
			params.put("cursor", String.valueOf(cursor));
			params.put("count", "5000");
			JSONObject json = object(get(path, params));
			JSONArray array = json.optJSONArray("ids");
			for (int i = 0; array != null && i < array.length(); i++) {
				ids.add(array.optLong(i));
			}
			cursor = json.optLong("next_cursor", 0);
		} while (all && cursor != 0);
		long[] result = new long[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return new UserIdsResult(result);
	}

	/** The users with the given ids (cursor is not used: users/lookup is not cursored). */
	public List<User> getMultipleUsers(long[] ids, long cursor, boolean includeEntities) {
		List<Long> list = new java.util.ArrayList<Long>(ids.length);
		for (long id : ids) {
			list.add(id);
		}
		return getMultipleUsers(list, cursor, includeEntities);
	}

	public List<User> getMultipleUsers(List<Long> ids, long cursor, boolean includeEntities) {
		return lookupUsers(ids);
	}

	/** The categories of suggested users (users/suggestions). */
	public List<com.jalrino.model.twitter.Suggestion> getSuggested() {
		return com.jalrino.model.twitter.Suggestion.parseList(get("users/suggestions.json", null));
	}

	/** The answer of users/suggestions/:slug: the category with its users. */
	public String getSuggestedUsers(String slug) {
		return get("users/suggestions/" + slug + ".json", null);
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
		return send(method, isGet && query.length() > 0 ? url + "?" + query : url, signer.authorize(method, url, params, client),
				"application/x-www-form-urlencoded", isGet ? null : query);
	}

	/** Sends a request with its Authorization header and body (none when null); errors as in request. */
	private String send(String method, String address, String authorization, String contentType, String body) {
		HttpURLConnection connection = null;
		try {
			connection = NetworkManager.openConnection(address);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Authorization", authorization);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			readRateLimit(connection);
			String answer = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			if (status >= 400) {
				throw error(status, answer);
			}
			return answer;
		} catch (IOException e) {
			UCLogger.e(TAG, method + " " + address + " failed", e);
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

	/** The parameters as a query or form body; the oauth_ ones go in the Authorization header only. */
	static String formEncode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getKey().startsWith("oauth_")) {
					continue;
				}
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
