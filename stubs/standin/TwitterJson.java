/*
 * Stand-in for the JSON shapes of Twitter's REST API v1.1 (users, tweets, entities, DM events,
 * lists, places), rendered from the in-memory state for tests and the start run; not part of the app.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;

import standin.TwitterState.DirectMessage;
import standin.TwitterState.Entity;
import standin.TwitterState.Media;
import standin.TwitterState.Place;
import standin.TwitterState.SavedSearch;
import standin.TwitterState.Tweet;
import standin.TwitterState.TwitterList;
import standin.TwitterState.User;

/** Renders state objects in Twitter's v1.1 JSON format, as seen by one caller. */
final class TwitterJson {

	/** How the caller asked for tweets. */
	static final class View {
		final long viewer;
		final boolean extended;
		final boolean entities;
		final boolean myRetweet;
		final boolean trimUser;

		View(long viewer, boolean extended, boolean entities, boolean myRetweet, boolean trimUser) {
			this.viewer = viewer;
			this.extended = extended;
			this.entities = entities;
			this.myRetweet = myRetweet;
			this.trimUser = trimUser;
		}
	}

	/** Tweets longer than this many characters are truncated unless tweet_mode=extended. */
	private static final int COMPAT_LENGTH = 140;

	private final TwitterState state;

	TwitterJson(TwitterState state) {
		this.state = state;
	}

	// ---- small builders -------------------------------------------------------------------------

	/** A JSONObject from alternating keys and values; null values become JSON null. */
	static JSONObject obj(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			put(object, (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}

	static JSONObject put(JSONObject object, String key, Object value) {
		try {
			return object.put(key, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static JSONArray arr(Object... values) {
		return new JSONArray(Arrays.asList(values));
	}

	static JSONArray arr(Collection<?> values) {
		return new JSONArray(values);
	}

	/** A JSONArray of the rendered items. */
	static <T> JSONArray map(Collection<T> items, Function<T, Object> render) {
		JSONArray array = new JSONArray();
		for (T item : items) {
			array.put(render.apply(item));
		}
		return array;
	}

	static String str(long id) {
		return Long.toString(id);
	}

	/** Twitter's date format, e.g. "Wed Aug 27 13:08:45 +0000 2008". */
	static String date(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	// ---- users ----------------------------------------------------------------------------------

	JSONObject user(User user, long viewer) {
		JSONArray urls = new JSONArray();
		if (user.url != null && !user.url.isEmpty()) {
			urls.put(url(user.url, user.url, 0, user.url.length()));
		}
		JSONArray description = new JSONArray();
		for (Entity entity : TwitterState.entities(user.description)) {
			if (entity.kind.equals("url")) {
				description.put(url(user.description, entity.value, entity.start, entity.end));
			}
		}
		String image = user.profileImageUrl();
		// default_profile is fixed at true and notifications at false in this stub, whereas the
		// real API reports them from the user's actual settings.
		return obj("id", user.id, "id_str", str(user.id), "name", user.name, "screen_name", user.screenName,
				"location", user.location, "description", user.description,
				"url", user.url == null || user.url.isEmpty() ? null : user.url,
				"entities", obj("url", obj("urls", urls), "description", obj("urls", description)),
				"protected", user.isProtected, "verified", user.verified,
				"followers_count", state.followerIds(user.id).size(), "friends_count", state.friendIds(user.id).size(),
				"listed_count", state.listsContaining(user.id).size(), "favourites_count", state.favouritesOf(user.id).size(),
				"statuses_count", state.tweetsBy(user.id).size(), "created_at", date(user.createdAt),
				"utc_offset", null, "time_zone", null, "geo_enabled", true, "lang", null,
				"profile_image_url", image.replace("https://", "http://"), "profile_image_url_https", image,
				"profile_banner_url", user.bannerUrl(), "default_profile", true,
				"default_profile_image", user.profileImage == null,
				"following", viewer != user.id && state.follows(viewer, user.id),
				"follow_request_sent", state.followRequested(viewer, user.id), "notifications", false);
	}

	JSONArray users(Collection<Long> ids, long viewer) {
		return map(ids, id -> user(state.user(id), viewer));
	}

	// ---- tweets ---------------------------------------------------------------------------------

	JSONArray tweets(List<Tweet> tweets, View view) {
		return map(tweets, tweet -> tweet(tweet, view));
	}

	JSONObject tweet(Tweet tweet, View view) {
		return tweet(tweet, view, true);
	}

	private JSONObject tweet(Tweet tweet, View view, boolean withQuote) {
		Tweet original = state.original(tweet);
		User author = state.user(tweet.userId);
		String text = tweet.text;
		boolean truncated = false;
		if (!view.extended && text.codePointCount(0, text.length()) > COMPAT_LENGTH) {
			String link = "https://twitter.com/i/web/status/" + tweet.id;
			int cut = text.offsetByCodePoints(0, COMPAT_LENGTH - 2 - link.length());
			for (Entity entity : TwitterState.entities(text)) {
				if (entity.start < cut && entity.end > cut) {
					cut = entity.start;
				}
			}
			// The real API ends a compatibility-truncated text with a t.co link; this stub appends
			// the plain status URL instead.
			text = text.substring(0, cut).trim() + "\u2026 " + link;
			truncated = true;
		}
		List<Media> media = new ArrayList<>();
		for (long id : original.mediaIds) {
			media.add(state.media(id));
		}
		String mediaPage = "https://twitter.com/" + state.user(original.userId).screenName + "/status/" + original.id;
		JSONObject json = obj("created_at", date(tweet.createdAt), "id", tweet.id, "id_str", str(tweet.id),
				view.extended ? "full_text" : "text", text);
		if (view.extended) {
			put(json, "display_text_range", arr(displayStart(tweet), text.codePointCount(0, text.length())));
		}
		put(json, "truncated", truncated);
		if (view.entities) {
			put(json, "entities", entities(text, media.isEmpty() ? media : media.subList(0, 1), mediaPage));
			if (!media.isEmpty()) {
				put(json, "extended_entities", obj("media", mediaEntities(text, media, mediaPage)));
			}
		}
		User replyUser = state.user(tweet.inReplyToUserId);
		put(json, "source", tweet.source);
		put(json, "in_reply_to_status_id", tweet.inReplyToStatusId == 0 ? null : tweet.inReplyToStatusId);
		put(json, "in_reply_to_status_id_str", tweet.inReplyToStatusId == 0 ? null : str(tweet.inReplyToStatusId));
		put(json, "in_reply_to_user_id", replyUser == null ? null : replyUser.id);
		put(json, "in_reply_to_user_id_str", replyUser == null ? null : str(replyUser.id));
		put(json, "in_reply_to_screen_name", replyUser == null ? null : replyUser.screenName);
		put(json, "user", view.trimUser ? obj("id", author.id, "id_str", str(author.id)) : user(author, view.viewer));
		boolean located = tweet.latitude != null && tweet.longitude != null;
		put(json, "geo", located ? obj("type", "Point", "coordinates", arr(tweet.latitude, tweet.longitude)) : null);
		put(json, "coordinates", located ? obj("type", "Point", "coordinates", arr(tweet.longitude, tweet.latitude)) : null);
		Place place = tweet.placeId == null ? null : state.place(tweet.placeId);
		put(json, "place", place == null ? null : place(place));
		put(json, "contributors", null);
		Tweet quoted = original.quotedStatusId == 0 ? null : state.tweet(original.quotedStatusId);
		put(json, "is_quote_status", original.quotedStatusId != 0);
		if (original.quotedStatusId != 0) {
			put(json, "quoted_status_id", original.quotedStatusId);
			put(json, "quoted_status_id_str", str(original.quotedStatusId));
			if (quoted != null && withQuote) {
				put(json, "quoted_status", tweet(quoted, view, false));
			}
		}
		if (tweet.isRetweet()) {
			put(json, "retweeted_status", tweet(original, view, true));
		}
		put(json, "retweet_count", state.retweetsOf(original.id).size());
		put(json, "favorite_count", state.favoriteCount(original.id));
		put(json, "favorited", state.isFavorited(view.viewer, original.id));
		Tweet mine = state.retweetBy(view.viewer, original.id);
		put(json, "retweeted", mine != null);
		if (view.myRetweet && mine != null) {
			put(json, "current_user_retweet", obj("id", mine.id, "id_str", str(mine.id)));
		}
		if (!media.isEmpty()) {
			put(json, "possibly_sensitive", false);
		}
		put(json, "lang", tweet.lang);
		return json;
	}

	/** Where a reply's own text starts, after its leading @mentions (in code points). */
	private static int displayStart(Tweet tweet) {
		if (tweet.inReplyToStatusId == 0) {
			return 0;
		}
		int start = 0;
		for (Entity entity : TwitterState.entities(tweet.text)) {
			if (!entity.kind.equals("mention") || !tweet.text.substring(start, entity.start).trim().isEmpty()) {
				break;
			}
			start = entity.end;
		}
		while (start < tweet.text.length() && tweet.text.charAt(start) == ' ') {
			start++;
		}
		return tweet.text.codePointCount(0, start);
	}

	/** Entities of a text: hashtags, mentions of existing users, URLs, and media when given. */
	JSONObject entities(String text, List<Media> media, String mediaPage) {
		JSONArray hashtags = new JSONArray();
		JSONArray mentions = new JSONArray();
		JSONArray urls = new JSONArray();
		for (Entity entity : TwitterState.entities(text)) {
			JSONArray indices = indices(text, entity.start, entity.end);
			if (entity.kind.equals("hashtag")) {
				hashtags.put(obj("text", entity.value, "indices", indices));
			} else if (entity.kind.equals("url")) {
				urls.put(url(text, entity.value, entity.start, entity.end));
			} else {
				User user = state.userByScreenName(entity.value);
				if (user != null) {
					mentions.put(obj("screen_name", user.screenName, "name", user.name, "id", user.id,
							"id_str", str(user.id), "indices", indices));
				}
			}
		}
		// symbols is always an empty array here, while the real API lists each $cashtag found in
		// the text.
		JSONObject json = obj("hashtags", hashtags, "symbols", new JSONArray(), "user_mentions", mentions, "urls", urls);
		if (!media.isEmpty()) {
			put(json, "media", mediaEntities(text, media, mediaPage));
		}
		return json;
	}

	private JSONArray mediaEntities(String text, List<Media> media, String page) {
		int end = text.codePointCount(0, text.length());
		return map(media, item -> mediaEntity(item, page + "/" + item.type + "/" + (media.indexOf(item) + 1), end));
	}

	/** A media entity; the stand-in does not add a link to the text, so its indices mark the end. */
	JSONObject mediaEntity(Media media, String expandedUrl, int textEnd) {
		String url = "https://pbs.twimg.com/media/" + media.id + ".jpg";
		int w = media.width > 0 ? media.width : 1280;
		int h = media.height > 0 ? media.height : 720;
		// In the real API, url is the t.co link in the tweet text; this stub repeats the expanded
		// page link there.
		JSONObject json = obj("id", media.id, "id_str", str(media.id), "indices", arr(textEnd, textEnd),
				"media_url", url.replace("https://", "http://"), "media_url_https", url,
				"url", expandedUrl, "display_url", "pic.twitter.com/" + Long.toString(media.id, 36),
				"expanded_url", expandedUrl, "type", media.type,
				"sizes", obj("thumb", obj("w", 150, "h", 150, "resize", "crop"), "small", size(w, h, 680),
						"medium", size(w, h, 1200), "large", size(w, h, 2048)));
		if (media.type.equals("video")) {
			// This stub gives a single fixed-bitrate MP4 variant, while the real API usually lists
			// several variants, including other bitrates and a streaming playlist.
			put(json, "video_info", obj("aspect_ratio", arr(w, h), "variants", arr(obj("bitrate", 832000,
					"content_type", media.contentType, "url", "https://video.twimg.com/ext_tw_video/" + media.id + "/vid.mp4"))));
		}
		return json;
	}

	private static JSONObject size(int w, int h, int max) {
		double scale = Math.min(1.0, (double) max / Math.max(w, h));
		return obj("w", (int) Math.round(w * scale), "h", (int) Math.round(h * scale), "resize", "fit");
	}

	private static JSONObject url(String text, String url, int start, int end) {
		String display = url.replaceFirst("^https?://(www\\.)?", "");
		if (display.length() > 26) {
			display = display.substring(0, 25) + "\u2026";
		}
		// Both url and expanded_url hold the original link here, whereas the real API puts a t.co
		// short link in url and the original address only in expanded_url.
		return obj("url", url, "expanded_url", url, "display_url", display, "indices", indices(text, start, end));
	}

	/** Twitter's indices count code points. */
	private static JSONArray indices(String text, int start, int end) {
		return arr(text.codePointCount(0, start), text.codePointCount(0, end));
	}

	// ---- direct messages ------------------------------------------------------------------------

	/** A DM as an event of the direct_messages/events API. */
	JSONObject event(DirectMessage message) {
		Media media = message.mediaId == 0 ? null : state.media(message.mediaId);
		List<Media> attached = new ArrayList<>();
		JSONObject data = obj("text", message.text, "entities", entities(message.text, attached, ""));
		if (media != null) {
			String page = "https://twitter.com/messages/media/" + message.id;
			put(data, "attachment", obj("type", "media", "media", mediaEntity(media, page, message.text.codePointCount(0, message.text.length()))));
		}
		return obj("type", "message_create", "id", str(message.id), "created_timestamp", str(message.createdAt),
				"message_create", obj("target", obj("recipient_id", str(message.recipientId)),
						"sender_id", str(message.senderId), "message_data", data));
	}

	/** A DM in the older direct_messages format. */
	JSONObject message(DirectMessage message, long viewer) {
		User sender = state.user(message.senderId);
		User recipient = state.user(message.recipientId);
		return obj("id", message.id, "id_str", str(message.id), "text", message.text,
				"created_at", date(message.createdAt),
				"sender", user(sender, viewer), "sender_id", sender.id, "sender_id_str", str(sender.id),
				"sender_screen_name", sender.screenName,
				"recipient", user(recipient, viewer), "recipient_id", recipient.id, "recipient_id_str", str(recipient.id),
				"recipient_screen_name", recipient.screenName,
				"entities", entities(message.text, new ArrayList<Media>(), ""));
	}

	// ---- lists, saved searches, places ----------------------------------------------------------

	JSONObject list(TwitterList list, long viewer) {
		User owner = state.user(list.ownerId);
		return obj("id", list.id, "id_str", str(list.id), "name", list.name, "slug", list.slug,
				"uri", "/" + owner.screenName + "/lists/" + list.slug, "full_name", "@" + owner.screenName + "/" + list.slug,
				"description", list.description, "mode", list.isPrivate ? "private" : "public",
				"member_count", list.members.size(), "subscriber_count", list.subscribers.size(),
				"created_at", date(list.createdAt), "following", list.subscribers.contains(viewer),
				"user", user(owner, viewer));
	}

	JSONObject savedSearch(SavedSearch search) {
		return obj("id", search.id, "id_str", str(search.id), "query", search.query, "name", search.query,
				"position", null, "created_at", date(search.createdAt));
	}

	JSONObject place(Place place) {
		return obj("id", place.id, "url", "https://api.twitter.com/1.1/geo/id/" + place.id + ".json",
				"place_type", place.placeType, "name", place.name, "full_name", place.fullName,
				"country_code", place.countryCode, "country", place.country, "contained_within", new JSONArray(),
				"bounding_box", obj("type", "Polygon", "coordinates", arr(arr(arr(place.west, place.south),
						arr(place.east, place.south), arr(place.east, place.north), arr(place.west, place.north)))),
				"attributes", new JSONObject());
	}

	/** A trend location; null means worldwide. */
	JSONObject location(Place place) {
		if (place == null) {
			return obj("name", "Worldwide", "woeid", TwitterState.WORLDWIDE, "country", "", "countryCode", null,
					"parentid", 0, "placeType", obj("code", 19, "name", "Supername"), "url", "http://where.yahooapis.com/v1/place/1");
		}
		// Every non-worldwide location gets the fixed place type Town here, whereas the real API
		// reports each location's own type, such as Country.
		return obj("name", place.name, "woeid", place.woeid, "country", place.country, "countryCode", place.countryCode,
				"parentid", TwitterState.WORLDWIDE, "placeType", obj("code", 7, "name", "Town"),
				"url", "http://where.yahooapis.com/v1/place/" + place.woeid);
	}
}
