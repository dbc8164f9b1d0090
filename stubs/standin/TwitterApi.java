/*
 * Stand-in for Twitter's REST API v1.1 (api.twitter.com, with its OAuth 1.0a sign-in, and
 * upload.twitter.com), answering from in-memory state for tests and the start run; not part of the app.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.TwitterJson.View;
import standin.TwitterState.ApiError;
import standin.TwitterState.DirectMessage;
import standin.TwitterState.Media;
import standin.TwitterState.Place;
import standin.TwitterState.RequestToken;
import standin.TwitterState.Token;
import standin.TwitterState.Tweet;
import standin.TwitterState.TwitterList;
import standin.TwitterState.User;

import static standin.TwitterJson.arr;
import static standin.TwitterJson.map;
import static standin.TwitterJson.obj;
import static standin.TwitterJson.put;
import static standin.TwitterJson.str;

/**
 * Host handler for api.twitter.com and upload.twitter.com. Sign-in is "plain" OAuth 1.0a: any
 * consumer key, no signature check, but an OAuth parameter sent twice (header, query and form
 * body counted together) is refused as its signature would be; every /1.1/ call needs an access
 * token issued by {@link TwitterState} and counts against that token's rate limit.
 */
final class TwitterApi implements Host {

	/** Returned by an endpoint that has already sent its answer. */
	private static final Object SENT = new Object();
	private static final Pattern STATUS_URL =
			Pattern.compile("https?://(?:www\\.|mobile\\.)?twitter\\.com/\\w+/status(?:es)?/(\\d+)(?:[/?#].*)?");
	private static final Pattern GEOCODE = Pattern.compile("\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*,\\s*([\\d.]+)\\s*(km|mi)\\s*");
	/** Endpoints shown by application/rate_limit_status; all share the token's one counter. */
	private static final String[] RESOURCES = {"account/verify_credentials", "application/rate_limit_status",
			"blocks/ids", "blocks/list", "direct_messages/events/list", "direct_messages/events/show", "favorites/list",
			"followers/ids", "followers/list", "friends/ids", "friends/list", "friendships/lookup", "friendships/show",
			"geo/id/:place_id", "geo/reverse_geocode", "geo/search", "lists/list", "lists/members", "lists/ownerships",
			"lists/show", "lists/statuses", "lists/subscribers", "lists/subscriptions", "mutes/users/ids",
			"saved_searches/list", "search/tweets", "statuses/home_timeline", "statuses/lookup",
			"statuses/mentions_timeline", "statuses/retweeters/ids", "statuses/retweets_of_me", "statuses/retweets/:id", "statuses/show/:id",
			"statuses/user_timeline", "trends/available", "trends/closest", "trends/place", "users/lookup",
			"users/profile_banner", "users/search", "users/show", "users/suggestions", "users/suggestions/:slug"};

	private final TwitterState state;
	private final TwitterJson json;

	TwitterApi(TwitterState state) {
		this.state = state;
		this.json = new TwitterJson(state);
	}

	@Override
	public boolean handle(Exchange ex) throws IOException {
		synchronized (state) {
			try {
				if (ex.host.equals("api.twitter.com") && ex.path.startsWith("/oauth/")) {
					return oauth(ex);
				}
				if (!ex.path.startsWith("/1.1/") || !ex.path.endsWith(".json")) {
					return false;
				}
				Token token = authenticate(ex);
				String endpoint = ex.path.substring("/1.1/".length(), ex.path.length() - ".json".length());
				Object answer;
				if (ex.host.equals("upload.twitter.com")) {
					answer = endpoint.equals("media/upload") ? upload(ex, token.userId) : null;
				} else {
					answer = route(ex, token, endpoint);
				}
				if (answer == null) {
					return false;
				} else if (answer != SENT) {
					ex.sendJson(200, answer);
				}
			} catch (ApiError e) {
				ex.sendError(e.status, e.code, e.getMessage());
			}
			return true;
		}
	}

	// ---- OAuth 1.0a sign-in -----------------------------------------------------------------------

	/**
	 * The oauth_ parameters among those the signature covers (RFC 5849 3.4.1.3.1). One sent twice
	 * is counted twice in the signature base string, which then matches no signature the client
	 * made: refused with Twitter's answer to a bad signature.
	 */
	private static Map<String, String> oauthParams(Exchange ex) {
		Map<String, String> oauth = new LinkedHashMap<>();
		for (String[] pair : ex.signatureParams()) {
			if (pair[0].startsWith("oauth_") && oauth.put(pair[0], pair[1]) != null) {
				throw new ApiError(401, 32, "Could not authenticate you.");
			}
		}
		return oauth;
	}

	private boolean oauth(Exchange ex) throws IOException {
		Map<String, String> oauth = oauthParams(ex);
		switch (ex.path) {
			case "/oauth/request_token": {
				String callback = oauth.getOrDefault("oauth_callback", "oob");
				RequestToken token = state.newRequestToken(callback);
				ex.sendText(200, "text/plain", "oauth_token=" + token.token + "&oauth_token_secret=" + token.secret
						+ "&oauth_callback_confirmed=true");
				return true;
			}
			case "/oauth/authorize":
			case "/oauth/authenticate": {
				RequestToken token = state.requestToken(ex.param("oauth_token", ""));
				if (token == null) {
					throw new ApiError(401, 89, "Invalid or expired token.");
				}
				ex.sendText(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
						+ "<meta name=\"viewport\" content=\"width=device-width\"><title>Authorize application</title></head>"
						+ "<body><h1>Authorize this application to use your account?</h1>"
						+ "<form id=\"oauth_form\" method=\"get\" action=\"/api.twitter.com/oauth/authorize/allow\">"
						+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token.token + "\">"
						+ "<p><label>Username <input type=\"text\" id=\"username_or_email\" name=\"screen_name\"></label></p>"
						+ "<p><label>Password <input type=\"password\" id=\"password\" name=\"password\"></label></p>"
						+ "<p><input type=\"submit\" id=\"allow\" value=\"Authorize app\"></p></form></body></html>");
				return true;
			}
			case "/oauth/authorize/allow": {
				String token = ex.param("oauth_token", "");
				// The password field from the sign-in page is never read here, so any existing
				// screen name is authorized without a password check; Twitter checks the account's
				// credentials before it grants access.
				String verifier = state.authorize(token, ex.param("screen_name", ""));
				String callback = state.requestToken(token).callback;
				if (callback == null || callback.equals("oob")) {
					ex.sendText(200, "text/html", "<!DOCTYPE html><html><body><p>Enter this PIN in the app:</p>"
							+ "<code id=\"oauth_pin\">" + verifier + "</code></body></html>");
				} else {
					ex.redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + Exchange.encode(token)
							+ "&oauth_verifier=" + Exchange.encode(verifier));
				}
				return true;
			}
			case "/oauth/access_token": {
				String token = oauth.getOrDefault("oauth_token", "");
				String verifier = oauth.getOrDefault("oauth_verifier", "");
				Token access = state.accessToken(token, verifier);
				ex.sendText(200, "text/plain", "oauth_token=" + Exchange.encode(access.token)
						+ "&oauth_token_secret=" + Exchange.encode(access.secret) + "&user_id=" + access.userId
						+ "&screen_name=" + Exchange.encode(state.user(access.userId).screenName));
				return true;
			}
			default:
				return false;
		}
	}

	/** The caller's token, counted against its rate limit; sets the x-rate-limit-* headers. */
	private Token authenticate(Exchange ex) {
		String accessToken = oauthParams(ex).get("oauth_token");
		if (accessToken == null) {
			throw new ApiError(400, 215, "Bad Authentication data.");
		}
		Token token = state.token(accessToken);
		if (token == null) {
			throw new ApiError(401, 89, "Invalid or expired token.");
		}
		boolean allowed = state.consumeCall(token);
		ex.setHeader("x-rate-limit-limit", Integer.toString(TwitterState.RATE_LIMIT));
		ex.setHeader("x-rate-limit-remaining", Integer.toString(token.remaining));
		ex.setHeader("x-rate-limit-reset", Long.toString(token.resetAt / 1000));
		if (!allowed) {
			throw new ApiError(429, 88, "Rate limit exceeded");
		}
		return token;
	}

	// ---- routing ----------------------------------------------------------------------------------

	/** Answers one /1.1/ endpoint (path without ".json"); null when unknown. */
	private Object route(Exchange ex, Token token, String endpoint) throws IOException {
		long me = token.userId;
		View view = new View(me, "extended".equals(ex.param("tweet_mode")), ex.boolParam("include_entities", true),
				ex.boolParam("include_my_retweet", false), ex.boolParam("trim_user", false));
		boolean stringIds = ex.boolParam("stringify_ids", false);
		Function<Long, Object> idJson = value -> stringIds ? str(value) : value;
		Function<Long, Object> userJson = value -> json.user(state.user(value), me);
		switch (endpoint) {
			case "account/verify_credentials":
				return json.user(state.user(me), me);
			case "account/update_profile":
				return updateProfile(ex, me);
			case "account/update_profile_image":
				state.user(me).profileImage = bytes(ex, "image");
				return json.user(state.user(me), me);
			case "account/update_profile_banner": {
				User self = state.user(me);
				self.banner = bytes(ex, "banner");
				self.bannerVersion = Math.max(self.bannerVersion + 1, System.currentTimeMillis() / 1000);
				ex.send(201, null, null);
				return SENT;
			}
			case "statuses/home_timeline":
				return json.tweets(page(ex, homeTimeline(ex, me), 20, 200), view);
			case "statuses/mentions_timeline":
				return json.tweets(page(ex, mentions(me), 20, 200), view);
			case "statuses/retweets_of_me":
				return json.tweets(page(ex, retweetsOfMe(me), 20, 100), view);
			case "statuses/user_timeline":
				return json.tweets(page(ex, userTimeline(ex, me), 20, 200), view);
			case "statuses/show":
				return json.tweet(state.requireTweet(longId(ex, "id", 144)), view);
			case "statuses/lookup":
				return lookupTweets(ex, view);
			case "statuses/update":
				return json.tweet(update(ex, me), view);
			case "statuses/retweeters/ids": {
				List<Long> ids = new ArrayList<>();
				for (Tweet retweet : state.retweetsOf(state.original(state.requireTweet(longId(ex, "id", 144))).id)) {
					ids.add(retweet.userId);
				}
				return cursor(ex, "ids", ids, 100, 100, idJson);
			}
			case "favorites/list":
				return json.tweets(page(ex, state.favouritesOf(user(ex, me).id), 20, 200), view);
			case "favorites/create":
				return json.tweet(state.favorite(me, longId(ex, "id", 144)), view);
			case "favorites/destroy":
				return json.tweet(state.unfavorite(me, longId(ex, "id", 144)), view);
			case "users/show":
				return json.user(user(ex, 0), me);
			case "users/lookup":
				return lookupUsers(ex, me);
			case "users/search":
				return searchUsers(ex, me);
			case "users/report_spam":
				return onUser(ex, me, state::reportSpam);
			case "users/suggestions":
				return suggestionCategories();
			case "users/profile_banner":
				return banner(user(ex, 0));
			case "friendships/create":
				return onUser(ex, me, state::follow);
			case "friendships/destroy":
				return onUser(ex, me, state::unfollow);
			case "friendships/show":
				return relationship(user(ex, "source_id", "source_screen_name", me), user(ex, "target_id", "target_screen_name", 0));
			case "friendships/lookup":
				return friendshipLookup(ex, me);
			case "followers/ids":
				return cursor(ex, "ids", state.followerIds(user(ex, me).id), 5000, 5000, idJson);
			case "followers/list":
				return cursor(ex, "users", state.followerIds(user(ex, me).id), 20, 200, userJson);
			case "friends/ids":
				return cursor(ex, "ids", state.friendIds(user(ex, me).id), 5000, 5000, idJson);
			case "friends/list":
				return cursor(ex, "users", state.friendIds(user(ex, me).id), 20, 200, userJson);
			case "blocks/create":
				return onUser(ex, me, state::block);
			case "blocks/destroy":
				return onUser(ex, me, state::unblock);
			case "blocks/ids":
				return cursor(ex, "ids", state.blockedIds(me), 5000, 5000, idJson);
			case "blocks/list":
				return cursor(ex, "users", state.blockedIds(me), 20, 200, userJson);
			case "mutes/users/create":
				return onUser(ex, me, state::mute);
			case "mutes/users/destroy":
				return onUser(ex, me, state::unmute);
			case "mutes/users/ids":
				return cursor(ex, "ids", state.mutedIds(me), 5000, 5000, idJson);
			case "direct_messages/events/list":
				return messageEvents(ex, me);
			case "direct_messages/events/new":
				return obj("event", json.event(newMessageEvent(ex, me)));
			case "direct_messages/events/show":
				return obj("event", json.event(ownMessage(ex, me)));
			case "direct_messages/events/destroy":
				state.deleteMessage(me, ownMessage(ex, me).id);
				ex.send(204, null, null);
				return SENT;
			case "direct_messages":
			case "direct_messages/sent": {
				List<DirectMessage> messages = state.messagesOf(me);
				messages.removeIf(m -> (endpoint.endsWith("sent") ? m.senderId : m.recipientId) != me);
				return map(page(ex, messages, m -> m.id, 20, 200), m -> json.message(m, me));
			}
			case "direct_messages/new":
				return json.message(state.sendMessage(me, user(ex, 0).id, require(ex, "text"), 0), me);
			case "direct_messages/destroy":
				return json.message(state.deleteMessage(me, longId(ex, "id", 34)), me);
			case "lists/list": {
				long owner = user(ex, me).id;
				List<TwitterList> lists = visible(state.listsOwnedBy(owner), me);
				lists.addAll(visible(state.listsSubscribedBy(owner), me));
				return map(lists, list -> json.list(list, me));
			}
			case "lists/ownerships":
				return cursor(ex, "lists", visible(state.listsOwnedBy(user(ex, me).id), me), 20, 1000, l -> json.list(l, me));
			case "lists/subscriptions":
				return cursor(ex, "lists", visible(state.listsSubscribedBy(user(ex, me).id), me), 20, 1000, l -> json.list(l, me));
			case "lists/statuses": {
				TwitterList list = list(ex, me);
				boolean retweets = ex.boolParam("include_rts", true);
				List<Tweet> tweets = state.tweets();
				tweets.removeIf(tweet -> !list.members.contains(tweet.userId) || !retweets && tweet.isRetweet());
				return json.tweets(page(ex, tweets, 20, 200), view);
			}
			case "lists/members":
				return cursor(ex, "users", reversed(list(ex, me).members), 20, 5000, userJson);
			case "lists/subscribers":
				return cursor(ex, "users", reversed(list(ex, me).subscribers), 20, 5000, userJson);
			case "lists/members/create":
				return onList(ex, me, list -> state.addListMember(me, list.id, user(ex, 0).id));
			case "lists/members/destroy":
				return onList(ex, me, list -> state.removeListMember(me, list.id, user(ex, 0).id));
			case "lists/subscribers/create":
				return onList(ex, me, list -> state.subscribe(me, list.id));
			case "lists/subscribers/destroy":
				return onList(ex, me, list -> state.unsubscribe(me, list.id));
			case "lists/create":
				return json.list(state.createList(me, require(ex, "name"), "private".equals(ex.param("mode")),
						ex.param("description", "")), me);
			case "lists/destroy":
				return json.list(state.deleteList(me, list(ex, me).id), me);
			case "lists/show":
				return json.list(list(ex, me), me);
			case "search/tweets":
				return searchTweets(ex, me, view);
			case "saved_searches/list":
				return map(state.savedSearchesOf(me), json::savedSearch);
			case "saved_searches/create":
				return json.savedSearch(state.saveSearch(me, require(ex, "query")));
			case "trends/available": {
				List<Place> places = state.places();
				places.add(0, null);
				return map(places, json::location);
			}
			case "trends/place":
				return trends(longId(ex, "id", 34));
			case "trends/closest":
				return arr(json.location(state.nearestPlace(coordinate(ex, "lat"), coordinate(ex, "long"))));
			case "geo/search":
				return geoSearch(ex);
			case "geo/reverse_geocode":
				return places(ex, "reverse_geocode", state.placesAt(coordinate(ex, "lat"), coordinate(ex, "long")));
			case "application/rate_limit_status":
				return rateLimitStatus(ex, token);
			default:
				return routeWithId(ex, me, endpoint, view);
		}
	}

	/** Endpoints with an id in the path, like statuses/destroy/:id. */
	private Object routeWithId(Exchange ex, long me, String endpoint, View view) {
		int slash = endpoint.lastIndexOf('/');
		if (slash < 0) {
			return null;
		}
		String name = endpoint.substring(0, slash);
		String value = endpoint.substring(slash + 1);
		switch (name) {
			case "statuses/show":
				return json.tweet(state.requireTweet(parseId(value, 144)), view);
			case "statuses/destroy":
				return json.tweet(state.deleteTweet(me, parseId(value, 144)), view);
			case "statuses/retweet":
				return json.tweet(state.retweet(me, parseId(value, 144)), view);
			case "statuses/unretweet":
				return json.tweet(state.unretweet(me, parseId(value, 144)), view);
			case "statuses/retweets": {
				Tweet original = state.original(state.requireTweet(parseId(value, 144)));
				return json.tweets(page(ex, state.retweetsOf(original.id), 100, 100), view);
			}
			case "saved_searches/destroy":
				return json.savedSearch(state.deleteSavedSearch(me, parseId(value, 34)));
			case "geo/id": {
				Place place = state.place(value);
				if (place == null) {
					throw new ApiError(404, 34, TwitterState.NO_PAGE);
				}
				return json.place(place);
			}
			case "users/suggestions":
				return suggestions(value, me);
			default:
				return null;
		}
	}

	// ---- parameters -------------------------------------------------------------------------------

	private static String require(Exchange ex, String name) {
		String value = ex.param(name);
		if (value == null || value.isEmpty()) {
			throw new ApiError(400, 38, name + " parameter is missing.");
		}
		return value;
	}

	private static long longId(Exchange ex, String name, int notFoundCode) {
		return parseId(require(ex, name), notFoundCode);
	}

	private static long parseId(String value, int notFoundCode) {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new ApiError(404, notFoundCode, notFoundCode == 144 ? "No status found with that ID." : TwitterState.NO_PAGE);
		}
	}

	private static double coordinate(Exchange ex, String name) {
		try {
			return Double.parseDouble(require(ex, name));
		} catch (NumberFormatException e) {
			throw new ApiError(400, 3, "Invalid coordinates.");
		}
	}

	/** Bytes of a multipart file part, or of a base64 parameter. */
	private static byte[] bytes(Exchange ex, String name) {
		Exchange.Part part = ex.part(name);
		if (part != null && part.fileName != null) {
			return part.data;
		}
		try {
			return Base64.getMimeDecoder().decode(require(ex, name));
		} catch (IllegalArgumentException e) {
			throw new ApiError(400, 324, "Image data is not valid base64.");
		}
	}

	/** The user named by user_id or screen_name, or {@code fallback} (if not 0) when neither is given. */
	private User user(Exchange ex, long fallback) {
		return user(ex, "user_id", "screen_name", fallback);
	}

	private User user(Exchange ex, String idParam, String nameParam, long fallback) {
		String id = ex.param(idParam, "");
		String name = ex.param(nameParam, "");
		if (!id.isEmpty()) {
			return state.requireUser(parseId(id, 34));
		} else if (!name.isEmpty()) {
			User user = state.userByScreenName(name);
			if (user == null) {
				throw new ApiError(404, 34, TwitterState.NO_PAGE);
			}
			return user;
		} else if (fallback != 0) {
			return state.user(fallback);
		}
		throw new ApiError(400, 38, idParam + " or " + nameParam + " parameter is missing.");
	}

	/** The list named by list_id, or by slug with owner_screen_name or owner_id. */
	private TwitterList list(Exchange ex, long me) {
		long id = ex.longParam("list_id", 0);
		if (id == 0 && ex.param("slug") != null) {
			TwitterList list = state.list(user(ex, "owner_id", "owner_screen_name", 0).id, ex.param("slug"));
			id = list == null ? -1 : list.id;
		}
		return state.visibleList(me, id);
	}

	/** Applies {@code action} to the list named by the parameters; answers that list. */
	private JSONObject onList(Exchange ex, long me, Consumer<TwitterList> action) {
		TwitterList list = list(ex, me);
		action.accept(list);
		return json.list(list, me);
	}

	private List<TwitterList> visible(List<TwitterList> lists, long me) {
		lists.removeIf(list -> list.isPrivate && list.ownerId != me);
		return lists;
	}

	private static List<Long> reversed(List<Long> ids) {
		List<Long> result = new ArrayList<>(ids);
		java.util.Collections.reverse(result);
		return result;
	}

	// ---- paging -----------------------------------------------------------------------------------

	private static List<Tweet> page(Exchange ex, List<Tweet> newestFirst, int defaultCount, int maxCount) {
		return page(ex, newestFirst, tweet -> tweet.id, defaultCount, maxCount);
	}

	/** since_id (exclusive), max_id (inclusive) and count over items ordered newest first. */
	private static <T> List<T> page(Exchange ex, List<T> newestFirst, ToLongFunction<T> id, int defaultCount, int maxCount) {
		long sinceId = ex.longParam("since_id", 0);
		long maxId = ex.longParam("max_id", 0);
		int count = Math.max(1, Math.min(maxCount, ex.intParam("count", defaultCount)));
		List<T> result = new ArrayList<>();
		for (T item : newestFirst) {
			long itemId = id.applyAsLong(item);
			if (result.size() < count && itemId > sinceId && (maxId <= 0 || itemId <= maxId)) {
				result.add(item);
			}
		}
		return result;
	}

	/** Twitter's cursor paging: {key: [...], next_cursor, previous_cursor}; a cursor encodes an offset. */
	private static <T> JSONObject cursor(Exchange ex, String key, List<T> items, int defaultCount, int maxCount,
			Function<T, Object> render) {
		long cursor = ex.longParam("cursor", -1);
		int start = cursor == -1 || cursor == 0 ? 0 : (int) Math.min(items.size(), Math.abs(cursor));
		int count = Math.max(1, Math.min(maxCount, ex.intParam("count", defaultCount)));
		int end = Math.min(items.size(), start + count);
		JSONArray page = new JSONArray();
		for (T item : items.subList(start, end)) {
			page.put(render.apply(item));
		}
		long next = end < items.size() ? end : 0;
		long previous = start == 0 ? 0 : start <= count ? -1 : -(start - count);
		return obj(key, page, "next_cursor", next, "next_cursor_str", str(next),
				"previous_cursor", previous, "previous_cursor_str", str(previous));
	}

	// ---- account and statuses ---------------------------------------------------------------------

	private JSONObject updateProfile(Exchange ex, long me) {
		User user = state.user(me);
		if (ex.param("name") != null) {
			user.name = ex.param("name");
		}
		if (ex.param("url") != null) {
			user.url = ex.param("url").isEmpty() ? null : ex.param("url");
		}
		if (ex.param("location") != null) {
			user.location = ex.param("location");
		}
		if (ex.param("description") != null) {
			user.description = ex.param("description");
		}
		return json.user(user, me);
	}

	/** The caller's tweets and those of accounts it follows, without blocked or muted accounts. */
	private List<Tweet> homeTimeline(Exchange ex, long me) {
		boolean excludeReplies = ex.boolParam("exclude_replies", false);
		List<Tweet> result = state.tweets();
		result.removeIf(tweet -> tweet.userId != me && !state.follows(me, tweet.userId) || state.hides(me, tweet)
				|| excludeReplies && tweet.inReplyToStatusId != 0);
		return result;
	}

	private List<Tweet> mentions(long me) {
		String name = state.user(me).screenName;
		List<Tweet> result = state.tweets();
		result.removeIf(tweet -> tweet.isRetweet() || state.hides(me, tweet) || !mentions(tweet, name));
		return result;
	}

	/** The user's own tweets that others retweeted, newest first. */
	private List<Tweet> retweetsOfMe(long me) {
		List<Tweet> result = state.tweetsBy(me);
		result.removeIf(tweet -> tweet.isRetweet() || state.retweetsOf(tweet.id).isEmpty());
		return result;
	}

	private static boolean mentions(Tweet tweet, String screenName) {
		for (TwitterState.Entity entity : TwitterState.entities(tweet.text)) {
			if (entity.kind.equals("mention") && entity.value.equalsIgnoreCase(screenName)) {
				return true;
			}
		}
		return false;
	}

	private List<Tweet> userTimeline(Exchange ex, long me) {
		User user = user(ex, me);
		if (user.isProtected && user.id != me && !state.follows(me, user.id)) {
			throw new ApiError(401, 179, "Sorry, you are not authorized to see this status.");
		}
		boolean retweets = ex.boolParam("include_rts", true);
		boolean excludeReplies = ex.boolParam("exclude_replies", false);
		List<Tweet> result = state.tweetsBy(user.id);
		result.removeIf(tweet -> !retweets && tweet.isRetweet() || excludeReplies && tweet.inReplyToStatusId != 0);
		return result;
	}

	private Object lookupTweets(Exchange ex, View view) {
		boolean map = ex.boolParam("map", false);
		JSONObject byId = new JSONObject();
		JSONArray found = new JSONArray();
		for (String value : require(ex, "id").split(",")) {
			Tweet tweet;
			try {
				tweet = state.tweet(Long.parseLong(value.trim()));
			} catch (NumberFormatException e) {
				tweet = null;
			}
			if (tweet != null) {
				found.put(json.tweet(tweet, view));
			}
			put(byId, value.trim(), tweet == null ? null : json.tweet(tweet, view));
		}
		return map ? obj("id", byId) : found;
	}

	private Tweet update(Exchange ex, long me) {
		List<Long> mediaIds = new ArrayList<>();
		for (String value : ex.param("media_ids", "").split(",")) {
			if (!value.trim().isEmpty()) {
				mediaIds.add(parseIdOr(value, 400, 324, "The validation of media ids failed."));
			}
		}
		String text = mediaIds.isEmpty() ? require(ex, "status") : ex.param("status", "");
		long replyTo = ex.longParam("in_reply_to_status_id", 0);
		if (replyTo != 0 && ex.boolParam("auto_populate_reply_metadata", false) && state.tweet(replyTo) != null) {
			text = replyMentions(me, state.original(state.tweet(replyTo)), ex.param("exclude_reply_user_ids", ""), text) + text;
		}
		long quoted = 0;
		String attachment = ex.param("attachment_url");
		if (attachment != null && !attachment.isEmpty()) {
			Matcher matcher = STATUS_URL.matcher(attachment);
			if (!matcher.matches() || state.tweet(Long.parseLong(matcher.group(1))) == null) {
				throw new ApiError(400, 44, "attachment_url parameter is invalid.");
			}
			quoted = Long.parseLong(matcher.group(1));
		}
		Double latitude = ex.param("lat") == null ? null : coordinate(ex, "lat");
		Double longitude = ex.param("long") == null ? null : coordinate(ex, "long");
		return state.postTweet(me, text, replyTo, quoted, latitude, longitude, ex.param("place_id"), mediaIds);
	}

	private static long parseIdOr(String value, int status, int code, String message) {
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new ApiError(status, code, message);
		}
	}

	/** "@author @mentioned " for a reply, leaving out the caller, excluded ids and names already in the text. */
	private String replyMentions(long me, Tweet repliedTo, String excluded, String text) {
		List<String> names = new ArrayList<>();
		names.add(state.user(repliedTo.userId).screenName);
		for (TwitterState.Entity entity : TwitterState.entities(repliedTo.text)) {
			if (entity.kind.equals("mention") && state.userByScreenName(entity.value) != null) {
				names.add(state.userByScreenName(entity.value).screenName);
			}
		}
		StringBuilder prefix = new StringBuilder();
		for (String name : names) {
			User user = state.userByScreenName(name);
			boolean excludedUser = ("," + excluded.replace(" ", "") + ",").contains("," + user.id + ",");
			String mention = "@" + name.toLowerCase(Locale.ROOT);
			if (user.id != me && !excludedUser && !text.toLowerCase(Locale.ROOT).matches("(?s).*" + mention + "\\b.*")
					&& !prefix.toString().toLowerCase(Locale.ROOT).contains(mention + " ")) {
				prefix.append('@').append(name).append(' ');
			}
		}
		return prefix.toString();
	}

	/** Applies {@code action(caller, user)} to the user named by user_id or screen_name; answers that user. */
	private JSONObject onUser(Exchange ex, long me, BiConsumer<Long, Long> action) {
		User target = user(ex, 0);
		action.accept(me, target.id);
		return json.user(target, me);
	}

	// ---- users and friendships --------------------------------------------------------------------

	private JSONArray lookupUsers(Exchange ex, long me) {
		List<Long> ids = lookupIds(ex);
		if (ids.isEmpty()) {
			throw new ApiError(404, 17, "No user matches for specified terms.");
		}
		return json.users(ids, me);
	}

	/** Existing users named by the comma-separated user_id and screen_name parameters. */
	private List<Long> lookupIds(Exchange ex) {
		List<Long> ids = new ArrayList<>();
		for (String value : ex.param("user_id", "").split(",")) {
			User user = value.trim().isEmpty() ? null : state.user(parseIdOr(value, 404, 17, "No user matches for specified terms."));
			if (user != null && !ids.contains(user.id)) {
				ids.add(user.id);
			}
		}
		for (String value : ex.param("screen_name", "").split(",")) {
			User user = state.userByScreenName(value.trim());
			if (user != null && !ids.contains(user.id)) {
				ids.add(user.id);
			}
		}
		return ids;
	}

	private JSONArray searchUsers(Exchange ex, long me) {
		String query = require(ex, "q").trim().toLowerCase(Locale.ROOT);
		String bare = query.startsWith("@") ? query.substring(1) : query;
		List<Long> ids = new ArrayList<>();
		state.users().stream().filter(user -> user.screenName.toLowerCase(Locale.ROOT).contains(bare)
				|| user.name.toLowerCase(Locale.ROOT).contains(query)).forEach(user -> ids.add(user.id));
		int count = Math.max(1, Math.min(20, ex.intParam("count", 20)));
		int start = Math.min(ids.size(), (Math.max(1, ex.intParam("page", 1)) - 1) * count);
		return json.users(ids.subList(start, Math.min(ids.size(), start + count)), me);
	}

	private JSONArray suggestionCategories() {
		Map<String, Integer> sizes = new LinkedHashMap<>();
		for (User user : state.users()) {
			if (user.suggestionSlug != null) {
				sizes.merge(user.suggestionSlug, 1, Integer::sum);
			}
		}
		return map(sizes.entrySet(), entry -> obj("name", categoryName(entry.getKey()), "slug", entry.getKey(),
				"size", entry.getValue()));
	}

	private JSONObject suggestions(String slug, long me) {
		List<Long> ids = new ArrayList<>();
		state.users().stream().filter(user -> slug.equals(user.suggestionSlug)).forEach(user -> ids.add(user.id));
		if (ids.isEmpty()) {
			throw new ApiError(404, 34, TwitterState.NO_PAGE);
		}
		return obj("name", categoryName(slug), "slug", slug, "size", ids.size(), "users", json.users(ids, me));
	}

	private static String categoryName(String slug) {
		String name = slug.replace('-', ' ');
		return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	private static JSONObject banner(User user) {
		String[][] sizes = {{"ipad", "626", "313"}, {"ipad_retina", "1252", "626"}, {"web", "520", "260"},
				{"web_retina", "1040", "520"}, {"mobile", "320", "160"}, {"mobile_retina", "640", "320"},
				{"300x100", "300", "100"}, {"600x200", "600", "200"}, {"1500x500", "1500", "500"}};
		JSONObject json = new JSONObject();
		for (String[] size : sizes) {
			put(json, size[0], obj("w", Integer.parseInt(size[1]), "h", Integer.parseInt(size[2]),
					"url", user.bannerUrl() + "/" + size[0]));
		}
		return obj("sizes", json);
	}

	private JSONObject relationship(User source, User target) {
		long s = source.id;
		long t = target.id;
		return obj("relationship", obj(
				"source", obj("id", s, "id_str", str(s), "screen_name", source.screenName,
						"following", state.follows(s, t), "followed_by", state.follows(t, s),
						"following_requested", state.followRequested(s, t), "following_received", state.followRequested(t, s),
						"live_following", false, "notifications_enabled", false,
						"can_dm", state.follows(t, s) && !state.blocks(t, s), "blocking", state.blocks(s, t),
						"blocked_by", state.blocks(t, s), "muting", state.mutes(s, t), "want_retweets", true,
						"all_replies", false, "marked_spam", false),
				"target", obj("id", t, "id_str", str(t), "screen_name", target.screenName,
						"following", state.follows(t, s), "followed_by", state.follows(s, t),
						"following_requested", state.followRequested(t, s), "following_received", state.followRequested(s, t))));
	}

	private JSONArray friendshipLookup(Exchange ex, long me) {
		JSONArray array = new JSONArray();
		for (long id : lookupIds(ex)) {
			User user = state.user(id);
			List<String> connections = new ArrayList<>();
			boolean[] has = {state.follows(me, id), state.followRequested(me, id), state.follows(id, me),
					state.blocks(me, id), state.mutes(me, id), true};
			String[] names = {"following", "following_requested", "followed_by", "blocking", "muting", "none"};
			for (int i = 0; i < names.length && (i < names.length - 1 || connections.isEmpty()); i++) {
				if (has[i]) {
					connections.add(names[i]);
				}
			}
			array.put(obj("name", user.name, "screen_name", user.screenName, "id", id, "id_str", str(id),
					"connections", arr(connections)));
		}
		return array;
	}

	// ---- direct messages --------------------------------------------------------------------------

	private JSONObject messageEvents(Exchange ex, long me) {
		List<DirectMessage> messages = state.messagesOf(me);
		int start = (int) Math.min(messages.size(), Math.max(0, ex.longParam("cursor", 0)));
		int count = Math.max(1, Math.min(50, ex.intParam("count", 20)));
		int end = Math.min(messages.size(), start + count);
		JSONArray events = new JSONArray();
		for (DirectMessage message : messages.subList(start, end)) {
			events.put(json.event(message));
		}
		JSONObject answer = obj("events", events);
		if (end < messages.size()) {
			put(answer, "next_cursor", Integer.toString(end));
		}
		return answer;
	}

	private DirectMessage newMessageEvent(Exchange ex, long me) {
		try {
			JSONObject create = new JSONObject(new String(ex.body, StandardCharsets.UTF_8))
					.getJSONObject("event").getJSONObject("message_create");
			long recipient = Long.parseLong(create.getJSONObject("target").getString("recipient_id"));
			JSONObject data = create.getJSONObject("message_data");
			JSONObject attachment = data.optJSONObject("attachment");
			long mediaId = attachment == null ? 0 : Long.parseLong(attachment.getJSONObject("media").getString("id"));
			if (state.user(recipient) == null) {
				throw new ApiError(404, 34, TwitterState.NO_PAGE);
			}
			return state.sendMessage(me, recipient, data.optString("text", ""), mediaId);
		} catch (JSONException | NumberFormatException e) {
			throw new ApiError(400, 214, "event.message_create: " + e.getMessage());
		}
	}

	/** The DM named by the id parameter, if the caller sent or received it. */
	private DirectMessage ownMessage(Exchange ex, long me) {
		DirectMessage message = state.message(longId(ex, "id", 34));
		if (message == null || message.senderId != me && message.recipientId != me) {
			throw new ApiError(404, 34, TwitterState.NO_PAGE);
		}
		return message;
	}

	// ---- search, trends, geo ----------------------------------------------------------------------

	private JSONObject searchTweets(Exchange ex, long me, View view) {
		String geocode = ex.param("geocode");
		// With a geocode the query may be empty: every tweet near the point (the nearby search).
		String query = geocode != null ? ex.param("q", "") : require(ex, "q");
		Matcher matcher = GEOCODE.matcher(geocode == null ? "" : geocode);
		if (geocode != null && !matcher.matches()) {
			throw new ApiError(400, 195, "Missing or invalid url parameter.");
		}
		List<Tweet> found = state.search(query);
		found.removeIf(tweet -> state.hides(me, tweet) || geocode != null && !near(tweet, matcher));
		int count = Math.max(1, Math.min(100, ex.intParam("count", 15)));
		List<Tweet> page = page(ex, found, 15, 100);
		long maxId = page.isEmpty() ? 0 : page.get(0).id;
		// The completed_in value is always 0.001 here. On Twitter it reports how long the search
		// actually took.
		JSONObject metadata = obj("completed_in", 0.001, "max_id", maxId, "max_id_str", str(maxId),
				"query", Exchange.encode(query), "count", count,
				"since_id", ex.longParam("since_id", 0), "since_id_str", str(ex.longParam("since_id", 0)),
				"refresh_url", "?since_id=" + maxId + "&q=" + Exchange.encode(query) + "&include_entities=1");
		Tweet last = page.isEmpty() ? null : page.get(page.size() - 1);
		if (last != null && page.size() == count && found.indexOf(last) < found.size() - 1) {
			put(metadata, "next_results", "?max_id=" + (last.id - 1) + "&q=" + Exchange.encode(query)
					+ "&count=" + count + "&include_entities=1");
		}
		return obj("statuses", json.tweets(page, view), "search_metadata", metadata);
	}

	/** Whether the tweet's coordinates lie within a geocode "lat,long,N(km|mi)". */
	private static boolean near(Tweet tweet, Matcher geocode) {
		double radiusKm = Double.parseDouble(geocode.group(3)) * (geocode.group(4).equals("mi") ? 1.609344 : 1);
		return tweet.latitude != null && tweet.longitude != null && TwitterState.distanceKm(Double.parseDouble(geocode.group(1)),
				Double.parseDouble(geocode.group(2)), tweet.latitude, tweet.longitude) <= radiusKm;
	}

	private JSONArray trends(long woeid) {
		JSONArray trends = new JSONArray();
		for (Map.Entry<String, Integer> entry : state.trends(woeid).entrySet()) {
			if (trends.length() < 50) {
				String name = "#" + entry.getKey();
				trends.put(obj("name", name, "url", "http://twitter.com/search?q=" + Exchange.encode(name),
						"promoted_content", null, "query", Exchange.encode(name), "tweet_volume", entry.getValue()));
			}
		}
		Place place = state.placeByWoeid(woeid);
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String now = iso.format(new Date());
		return arr(obj("trends", trends, "as_of", now, "created_at", now, "locations",
				arr(obj("name", place == null ? "Worldwide" : place.name, "woeid", woeid))));
	}

	private JSONObject geoSearch(Exchange ex) {
		List<Place> found;
		String query = ex.param("query", "").toLowerCase(Locale.ROOT);
		if (!query.isEmpty()) {
			found = state.places();
			found.removeIf(place -> !(place.name + "\n" + place.fullName).toLowerCase(Locale.ROOT).contains(query));
		} else if (ex.param("lat") != null) {
			found = state.placesAt(coordinate(ex, "lat"), coordinate(ex, "long"));
		} else {
			throw new ApiError(400, 38, "query or lat and long parameters are missing.");
		}
		return places(ex, "search", found);
	}

	private JSONObject places(Exchange ex, String type, List<Place> places) {
		JSONArray array = new JSONArray();
		for (Place place : places) {
			if (array.length() < ex.intParam("max_results", 20)) {
				array.put(json.place(place));
			}
		}
		JSONObject params = new JSONObject();
		for (Map.Entry<String, String> entry : ex.params().entrySet()) {
			put(params, entry.getKey(), entry.getValue());
		}
		return obj("query", obj("params", params, "type", type, "url", "https://api.twitter.com" + ex.path),
				"result", obj("places", array));
	}

	private JSONObject rateLimitStatus(Exchange ex, Token token) {
		String families = "," + ex.param("resources", "") + ",";
		JSONObject resources = new JSONObject();
		for (String resource : RESOURCES) {
			String family = resource.substring(0, resource.indexOf('/'));
			if (families.equals(",,") || families.contains("," + family + ",")) {
				JSONObject group = resources.optJSONObject(family);
				if (group == null) {
					group = new JSONObject();
					put(resources, family, group);
				}
				put(group, "/" + resource, obj("limit", TwitterState.RATE_LIMIT, "remaining", token.remaining,
						"reset", token.resetAt / 1000));
			}
		}
		return obj("rate_limit_context", obj("access_token", token.token), "resources", resources);
	}

	// ---- media upload -----------------------------------------------------------------------------

	private JSONObject upload(Exchange ex, long me) {
		// The command parameter is never read, so only the one-request upload is handled, with the
		// bytes either in a media file part or in a base64 media_data parameter. A chunked
		// INIT/APPEND/FINALIZE sequence, which Twitter's media/upload supports, fails here. An
		// INIT call, for example, sends no media, so it falls through to the check for the
		// media_data parameter and is refused as missing.
		Exchange.Part part = ex.part("media");
		byte[] data;
		String type = null;
		if (part != null) {
			data = part.data;
			type = part.contentType;
		} else {
			data = bytes(ex, "media_data");
		}
		Media media = state.addMedia(me, data, type);
		JSONObject answer = obj("media_id", media.id, "media_id_string", str(media.id), "size", data.length,
				"expires_after_secs", 86400);
		if (media.type.equals("video")) {
			put(answer, "video", obj("video_type", media.contentType));
		} else {
			put(answer, "image", obj("image_type", media.contentType, "w", media.width, "h", media.height));
		}
		return answer;
	}
}
