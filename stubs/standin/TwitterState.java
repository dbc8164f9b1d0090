/*
 * Stand-in for the data behind Twitter's REST API v1.1 (users, tweets, follows, favourites,
 * blocks, mutes, direct messages, lists, saved searches, media, places), held in memory for
 * tests and the start run; not part of the app.
 */
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory state of the stand-in Twitter. Tests set it up and read it back through these
 * methods; {@link TwitterApi} computes every HTTP answer from it. All methods synchronize on
 * this object; lists handed out are copies, newest first unless said otherwise.
 */
public final class TwitterState {

	/** Calls one access token may make in a rate-limit window. */
	public static final int RATE_LIMIT = 900;
	/** Length of a rate-limit window. */
	public static final long RATE_WINDOW_MILLIS = 15 * 60 * 1000L;
	/** Longest tweet, in characters; every URL counts as {@link #URL_LENGTH}. */
	public static final int MAX_TWEET_LENGTH = 280;
	public static final int URL_LENGTH = 23;
	/** The "where on earth" id of the worldwide trend location. */
	public static final long WORLDWIDE = 1;

	static final String NO_PAGE = "Sorry, that page does not exist.";

	/** A Twitter error: the HTTP status plus Twitter's error code and message. */
	public static final class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final int status;
		public final int code;

		public ApiError(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	public static final class User {
		public final long id;
		public String screenName;
		public String name;
		public String description = "";
		public String location = "";
		/** The profile's web site, or null. */
		public String url;
		public boolean isProtected;
		public boolean verified;
		public final long createdAt;
		/** Category slug for users/suggestions, or null when the user is not suggested. */
		public String suggestionSlug;
		/** Images uploaded through the API, or null (a plain generated image is served then). */
		public byte[] profileImage;
		public byte[] banner;
		/** Part of the banner URL; changes when a banner is uploaded. */
		public long bannerVersion;

		User(long id, String screenName, String name, long createdAt) {
			this.id = id;
			this.screenName = screenName;
			this.name = name;
			this.createdAt = createdAt;
			this.bannerVersion = createdAt / 1000;
		}

		public String profileImageUrl() {
			return "https://pbs.twimg.com/profile_images/" + id + "/avatar_normal.png";
		}

		public String bannerUrl() {
			return "https://pbs.twimg.com/profile_banners/" + id + "/" + bannerVersion;
		}
	}

	public static final class Tweet {
		public final long id;
		public final long userId;
		public final String text;
		public final long createdAt;
		public long inReplyToStatusId;
		public long inReplyToUserId;
		public long quotedStatusId;
		/** For a retweet the id of the retweeted tweet, otherwise 0. */
		public long retweetedStatusId;
		public Double latitude;
		public Double longitude;
		public String placeId;
		public final List<Long> mediaIds = new ArrayList<>();
		public String source = "<a href=\"https://twitter.com\" rel=\"nofollow\">Twitter Web App</a>";
		public String lang = "en";

		Tweet(long id, long userId, String text, long createdAt) {
			this.id = id;
			this.userId = userId;
			this.text = text;
			this.createdAt = createdAt;
		}

		public boolean isRetweet() {
			return retweetedStatusId != 0;
		}
	}

	/** A directed relation: a follow, a pending follow request, a block, a mute or a spam report. */
	public static final class Edge {
		public final long from;
		public final long to;
		public final long createdAt;

		Edge(long from, long to, long createdAt) {
			this.from = from;
			this.to = to;
			this.createdAt = createdAt;
		}
	}

	public static final class Favourite {
		public final long userId;
		public final long tweetId;
		public final long createdAt;

		Favourite(long userId, long tweetId, long createdAt) {
			this.userId = userId;
			this.tweetId = tweetId;
			this.createdAt = createdAt;
		}
	}

	public static final class DirectMessage {
		public final long id;
		public final long senderId;
		public final long recipientId;
		public final String text;
		/** Attached media, or 0. */
		public final long mediaId;
		public final long createdAt;

		DirectMessage(long id, long senderId, long recipientId, String text, long mediaId, long createdAt) {
			this.id = id;
			this.senderId = senderId;
			this.recipientId = recipientId;
			this.text = text;
			this.mediaId = mediaId;
			this.createdAt = createdAt;
		}
	}

	public static final class TwitterList {
		public final long id;
		public final long ownerId;
		public String name;
		public final String slug;
		public String description;
		public boolean isPrivate;
		public final long createdAt;
		/** Member and subscriber user ids, oldest first. */
		public final List<Long> members = new ArrayList<>();
		public final List<Long> subscribers = new ArrayList<>();

		TwitterList(long id, long ownerId, String name, String slug, long createdAt) {
			this.id = id;
			this.ownerId = ownerId;
			this.name = name;
			this.slug = slug;
			this.createdAt = createdAt;
		}
	}

	public static final class SavedSearch {
		public final long id;
		public final long userId;
		public final String query;
		public final long createdAt;

		SavedSearch(long id, long userId, String query, long createdAt) {
			this.id = id;
			this.userId = userId;
			this.query = query;
			this.createdAt = createdAt;
		}
	}

	public static final class Media {
		public final long id;
		public final long ownerId;
		public final byte[] data;
		/** MIME type, e.g. "image/jpeg" or "video/mp4". */
		public final String contentType;
		/** "photo" or "video", as in tweet entities. */
		public final String type;
		public final int width;
		public final int height;
		public final long createdAt;

		Media(long id, long ownerId, byte[] data, String contentType, String type, int[] size, long createdAt) {
			this.id = id;
			this.ownerId = ownerId;
			this.data = data;
			this.contentType = contentType;
			this.type = type;
			this.width = size[0];
			this.height = size[1];
			this.createdAt = createdAt;
		}
	}

	/** A place for geo/* and trends/*, with its bounding box in degrees. */
	public static final class Place {
		public final String id;
		public final String fullName;
		public final String name;
		public final String country;
		public String countryCode = "";
		public String placeType = "city";
		/** The "where on earth" id that trends/* use for this place. */
		public final long woeid;
		public final double south;
		public final double west;
		public final double north;
		public final double east;

		Place(String id, String fullName, String name, String country, long woeid,
				double south, double west, double north, double east) {
			this.id = id;
			this.fullName = fullName;
			this.name = name;
			this.country = country;
			this.woeid = woeid;
			this.south = south;
			this.west = west;
			this.north = north;
			this.east = east;
		}

		public boolean contains(double latitude, double longitude) {
			return latitude >= south && latitude <= north && longitude >= west && longitude <= east;
		}

		double distanceTo(double latitude, double longitude) {
			return distanceKm((south + north) / 2, (west + east) / 2, latitude, longitude);
		}
	}

	/** An access token with its rate-limit counter. */
	public static final class Token {
		public final String token;
		public final String secret;
		public final long userId;
		public int remaining;
		/** End of the current rate-limit window, epoch milliseconds. */
		public long resetAt;

		Token(String token, String secret, long userId, int remaining) {
			this.token = token;
			this.secret = secret;
			this.userId = userId;
			this.remaining = remaining;
			this.resetAt = System.currentTimeMillis() + RATE_WINDOW_MILLIS;
		}
	}

	/** A request token of the OAuth sign-in, authorized once it has a verifier. */
	public static final class RequestToken {
		public final String token;
		public final String secret;
		public final String callback;
		public String verifier;
		public long userId;

		RequestToken(String token, String secret, String callback) {
			this.token = token;
			this.secret = secret;
			this.callback = callback;
		}
	}

	/** A hashtag, mention or URL found in a text, with char indices into it. */
	public static final class Entity {
		/** "hashtag", "mention" or "url". */
		public final String kind;
		public final int start;
		public final int end;
		/** Tag without '#', screen name without '@', or the URL. */
		public final String value;

		Entity(String kind, int start, int end, String value) {
			this.kind = kind;
			this.start = start;
			this.end = end;
			this.value = value;
		}
	}

	private static final Pattern ENTITY = Pattern.compile(
			"(https?://[^\\s]*[^\\s.,!?:;)'\"])|(?<![\\w&/])#(\\w*[^\\W\\d]\\w*)|(?<![\\w@])@([A-Za-z0-9_]{1,15})",
			Pattern.UNICODE_CHARACTER_CLASS);
	private static final Pattern SCREEN_NAME = Pattern.compile("[A-Za-z0-9_]{1,15}");

	private final SecureRandom random = new SecureRandom();
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final TreeMap<Long, Tweet> tweets = new TreeMap<>();
	private final List<Edge> follows = new ArrayList<>();
	private final List<Edge> followRequests = new ArrayList<>();
	private final List<Edge> blocks = new ArrayList<>();
	private final List<Edge> mutes = new ArrayList<>();
	private final List<Edge> spamReports = new ArrayList<>();
	private final List<Favourite> favourites = new ArrayList<>();
	private final TreeMap<Long, DirectMessage> messages = new TreeMap<>();
	private final Map<Long, TwitterList> lists = new LinkedHashMap<>();
	private final Map<Long, SavedSearch> savedSearches = new LinkedHashMap<>();
	private final Map<Long, Media> media = new LinkedHashMap<>();
	private final Map<String, Place> places = new LinkedHashMap<>();
	private final Map<String, Token> tokens = new LinkedHashMap<>();
	private final Map<String, RequestToken> requestTokens = new LinkedHashMap<>();
	private long nextUserId = 3000000001L;
	private long nextId = 1000000000000000001L;
	private long nextWoeid = 2000001;
	private int initialRemaining = RATE_LIMIT;

	// ---- users ------------------------------------------------------------------------------

	/** Adds a user with a fresh id; the screen name must be free and 1-15 of [A-Za-z0-9_]. */
	public synchronized User addUser(String screenName, String name) {
		if (screenName == null || !SCREEN_NAME.matcher(screenName).matches()) {
			throw new IllegalArgumentException("bad screen name: " + screenName);
		}
		if (userByScreenName(screenName) != null) {
			throw new IllegalArgumentException("screen name taken: " + screenName);
		}
		User user = new User(nextUserId++, screenName, name, now());
		users.put(user.id, user);
		return user;
	}

	/** The user with this id, or null. */
	public synchronized User user(long id) {
		return users.get(id);
	}

	/** The user with this screen name (any case), or null. */
	public synchronized User userByScreenName(String screenName) {
		if (screenName != null) {
			String name = screenName.startsWith("@") ? screenName.substring(1) : screenName;
			for (User user : users.values()) {
				if (user.screenName.equalsIgnoreCase(name)) {
					return user;
				}
			}
		}
		return null;
	}

	/** All users, oldest first. */
	public synchronized List<User> users() {
		return new ArrayList<>(users.values());
	}

	/** Puts the user in the users/suggestions category {@code slug} (null takes it out). */
	public synchronized void setSuggestionSlug(long userId, String slug) {
		requireUser(userId).suggestionSlug = slug;
	}

	// ---- tokens and rate limits ----------------------------------------------------------------

	/** Issues an access token for the user: {accessToken, accessSecret}. */
	public synchronized String[] issueToken(long userId) {
		requireUser(userId);
		Token token = new Token(userId + "-" + randomString(30), randomString(40), userId, initialRemaining);
		tokens.put(token.token, token);
		return new String[] {token.token, token.secret};
	}

	/** The access token, or null when it was never issued. */
	public synchronized Token token(String accessToken) {
		return tokens.get(accessToken);
	}

	/**
	 * Sets the calls left in the current window of every issued token, and of tokens issued
	 * later; at 0 calls answer 429 with code 88 until the window (15 minutes) ends.
	 */
	public synchronized void setRateLimitRemaining(int remaining) {
		initialRemaining = remaining;
		long now = System.currentTimeMillis();
		for (Token token : tokens.values()) {
			if (token.resetAt <= now) {
				token.resetAt = now + RATE_WINDOW_MILLIS;
			}
			token.remaining = remaining;
		}
	}

	/** Counts one call against the token; false when none are left in the window. */
	public synchronized boolean consumeCall(Token token) {
		long now = System.currentTimeMillis();
		if (now >= token.resetAt) {
			token.resetAt = now + RATE_WINDOW_MILLIS;
			token.remaining = RATE_LIMIT;
		}
		if (token.remaining <= 0) {
			return false;
		}
		token.remaining--;
		return true;
	}

	/** Starts a sign-in: a new request token that will send the user back to {@code callback}. */
	public synchronized RequestToken newRequestToken(String callback) {
		RequestToken token = new RequestToken(randomString(32), randomString(32), callback);
		requestTokens.put(token.token, token);
		return token;
	}

	public synchronized RequestToken requestToken(String token) {
		return requestTokens.get(token);
	}

	/**
	 * The user {@code screenName} (created if new) allows the request token; returns the
	 * verifier the app trades for an access token.
	 */
	public synchronized String authorize(String requestToken, String screenName) {
		RequestToken token = requestTokens.get(requestToken);
		if (token == null) {
			throw new ApiError(401, 89, "Invalid or expired token.");
		}
		User user = userByScreenName(screenName);
		if (user == null) {
			try {
				user = addUser(screenName, screenName);
			} catch (IllegalArgumentException e) {
				throw new ApiError(400, 38, "screen_name parameter is missing or invalid.");
			}
		}
		token.userId = user.id;
		token.verifier = randomString(32);
		return token.verifier;
	}

	/** Trades an authorized request token and its verifier for an access token. */
	public synchronized Token accessToken(String requestToken, String verifier) {
		RequestToken token = requestTokens.get(requestToken);
		if (token == null || token.verifier == null || !token.verifier.equals(verifier)) {
			throw new ApiError(401, 89, "Invalid or expired token.");
		}
		requestTokens.remove(requestToken);
		return tokens.get(issueToken(token.userId)[0]);
	}

	// ---- tweets ---------------------------------------------------------------------------------

	/** Posts a tweet, a reply when {@code inReplyToStatusId} is not 0. */
	public synchronized Tweet postTweet(long userId, String text, long inReplyToStatusId) {
		return postTweet(userId, text, inReplyToStatusId, 0, null, null, null, Collections.<Long>emptyList());
	}

	/** Posts a tweet with everything statuses/update knows; 0 and null mean "none". */
	public synchronized Tweet postTweet(long userId, String text, long inReplyToStatusId, long quotedStatusId,
			Double latitude, Double longitude, String placeId, List<Long> mediaIds) {
		requireUser(userId);
		if (weightedLength(text) > MAX_TWEET_LENGTH) {
			throw new ApiError(403, 186, "Tweet needs to be a bit shorter.");
		}
		for (Tweet tweet : tweets.values()) {
			if (tweet.userId == userId && !tweet.isRetweet() && tweet.text.equals(text) && tweet.mediaIds.equals(mediaIds)) {
				throw new ApiError(403, 187, "Status is a duplicate.");
			}
		}
		Tweet replyTo = inReplyToStatusId == 0 ? null : tweets.get(inReplyToStatusId);
		if (inReplyToStatusId != 0 && replyTo == null) {
			throw new ApiError(403, 385, "You attempted to reply to a Tweet that is deleted or not visible to you.");
		}
		if (quotedStatusId != 0 && !tweets.containsKey(quotedStatusId)) {
			throw new ApiError(400, 44, "attachment_url parameter is invalid.");
		}
		for (long mediaId : mediaIds) {
			Media item = media.get(mediaId);
			if (item == null || item.ownerId != userId) {
				throw new ApiError(400, 324, "The validation of media ids failed.");
			}
		}
		Tweet tweet = new Tweet(nextId++, userId, text, now());
		if (replyTo != null) {
			tweet.inReplyToStatusId = replyTo.id;
			tweet.inReplyToUserId = replyTo.userId;
		}
		tweet.quotedStatusId = quotedStatusId;
		tweet.latitude = latitude;
		tweet.longitude = longitude;
		tweet.placeId = placeId != null && places.containsKey(placeId) ? placeId : null;
		tweet.mediaIds.addAll(mediaIds);
		tweets.put(tweet.id, tweet);
		return tweet;
	}

	/** The tweet with this id, or null. */
	public synchronized Tweet tweet(long id) {
		return tweets.get(id);
	}

	/** All tweets and retweets, newest first. */
	public synchronized List<Tweet> tweets() {
		return new ArrayList<>(tweets.descendingMap().values());
	}

	/** The user's tweets and retweets, newest first. */
	public synchronized List<Tweet> tweetsBy(long userId) {
		return filter(tweets.descendingMap().values(), tweet -> tweet.userId == userId);
	}

	/** For a retweet the retweeted tweet, otherwise the tweet itself. */
	public synchronized Tweet original(Tweet tweet) {
		return tweet.isRetweet() ? tweets.get(tweet.retweetedStatusId) : tweet;
	}

	/** Retweets of the tweet, newest first. */
	public synchronized List<Tweet> retweetsOf(long tweetId) {
		return filter(tweets.descendingMap().values(), tweet -> tweet.retweetedStatusId == tweetId);
	}

	/** The user's retweet of the tweet, or null. */
	public synchronized Tweet retweetBy(long userId, long tweetId) {
		List<Tweet> found = filter(tweets.values(), tweet -> tweet.userId == userId && tweet.retweetedStatusId == tweetId);
		return found.isEmpty() ? null : found.get(0);
	}

	public synchronized Tweet retweet(long userId, long tweetId) {
		requireUser(userId);
		Tweet original = original(requireTweet(tweetId));
		if (retweetBy(userId, original.id) != null) {
			throw new ApiError(403, 327, "You have already retweeted this Tweet.");
		}
		User author = users.get(original.userId);
		if (author.isProtected && author.id != userId) {
			throw new ApiError(403, 328, "Retweet is not permissible for this status.");
		}
		Tweet retweet = new Tweet(nextId++, userId, "RT @" + author.screenName + ": " + original.text, now());
		retweet.retweetedStatusId = original.id;
		tweets.put(retweet.id, retweet);
		return retweet;
	}

	/** Takes back the user's retweet (if any) of a tweet or of a retweet's original; returns the original. */
	public synchronized Tweet unretweet(long userId, long tweetId) {
		Tweet original = original(requireTweet(tweetId));
		Tweet retweet = retweetBy(userId, original.id);
		if (retweet != null) {
			tweets.remove(retweet.id);
		}
		return original;
	}

	/** Deletes the user's own tweet, with its retweets and favourites; returns it. */
	public synchronized Tweet deleteTweet(long userId, long tweetId) {
		Tweet tweet = requireTweet(tweetId);
		if (tweet.userId != userId) {
			throw new ApiError(403, 183, "You may not delete another user's status.");
		}
		tweets.remove(tweetId);
		for (Tweet retweet : retweetsOf(tweetId)) {
			tweets.remove(retweet.id);
		}
		favourites.removeIf(favourite -> favourite.tweetId == tweetId);
		return tweet;
	}

	/** Tweets (no retweets) matching every term of a search: words, #tags, @names, from:name, to:name. */
	public synchronized List<Tweet> search(String query) {
		String[] terms = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
		return filter(tweets.descendingMap().values(), tweet -> !tweet.isRetweet() && matches(tweet, terms));
	}

	private boolean matches(Tweet tweet, String[] terms) {
		String text = tweet.text.toLowerCase(Locale.ROOT);
		List<Entity> entities = entities(tweet.text);
		for (String term : terms) {
			if (term.isEmpty()) {
				continue;
			}
			boolean ok;
			if (term.startsWith("from:")) {
				ok = users.get(tweet.userId).screenName.equalsIgnoreCase(strip(term.substring(5)));
			} else if (term.startsWith("to:")) {
				User to = users.get(tweet.inReplyToUserId);
				String name = strip(term.substring(3));
				ok = to != null && to.screenName.equalsIgnoreCase(name) || text.startsWith("@" + name + " ");
			} else if (term.startsWith("#") || term.startsWith("@")) {
				ok = false;
				for (Entity entity : entities) {
					String kind = term.startsWith("#") ? "hashtag" : "mention";
					ok |= entity.kind.equals(kind) && entity.value.equalsIgnoreCase(term.substring(1));
				}
			} else {
				ok = text.contains(term);
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	private static String strip(String screenName) {
		return screenName.startsWith("@") ? screenName.substring(1) : screenName;
	}

	// ---- favourites -----------------------------------------------------------------------------

	/** Favourites a tweet (a retweet's original); returns the favourited tweet. */
	public synchronized Tweet favorite(long userId, long tweetId) {
		requireUser(userId);
		Tweet tweet = original(requireTweet(tweetId));
		if (isFavorited(userId, tweet.id)) {
			throw new ApiError(403, 139, "You have already favorited this status.");
		}
		favourites.add(new Favourite(userId, tweet.id, now()));
		return tweet;
	}

	public synchronized Tweet unfavorite(long userId, long tweetId) {
		Tweet tweet = original(requireTweet(tweetId));
		if (!favourites.removeIf(favourite -> favourite.userId == userId && favourite.tweetId == tweet.id)) {
			throw new ApiError(404, 144, "No status found with that ID.");
		}
		return tweet;
	}

	public synchronized boolean isFavorited(long userId, long tweetId) {
		return !filter(favourites, favourite -> favourite.userId == userId && favourite.tweetId == tweetId).isEmpty();
	}

	/** The tweets the user favourited, most recently favourited first. */
	public synchronized List<Tweet> favouritesOf(long userId) {
		List<Tweet> result = new ArrayList<>();
		for (Favourite favourite : filter(favourites, favourite -> favourite.userId == userId)) {
			result.add(0, tweets.get(favourite.tweetId));
		}
		return result;
	}

	/** All favourites, oldest first. */
	public synchronized List<Favourite> favourites() {
		return new ArrayList<>(favourites);
	}

	public synchronized int favoriteCount(long tweetId) {
		return filter(favourites, favourite -> favourite.tweetId == tweetId).size();
	}

	// ---- follows, blocks, mutes -----------------------------------------------------------------

	/** Follows; a protected account gets a pending follow request instead. */
	public synchronized void follow(long followerId, long followedId) {
		requireUser(followerId);
		User followed = requireUser(followedId);
		if (has(blocks, followedId, followerId)) {
			throw new ApiError(403, 162, "You have been blocked from following this account at the request of the user.");
		}
		if (has(follows, followerId, followedId)) {
			return;
		}
		if (followed.isProtected && followerId != followedId) {
			if (!has(followRequests, followerId, followedId)) {
				followRequests.add(new Edge(followerId, followedId, now()));
			}
			return;
		}
		follows.add(new Edge(followerId, followedId, now()));
	}

	/** The protected account {@code followedId} accepts a pending follow request. */
	public synchronized void acceptFollowRequest(long followerId, long followedId) {
		if (remove(followRequests, followerId, followedId)) {
			follows.add(new Edge(followerId, followedId, now()));
		}
	}

	public synchronized void unfollow(long followerId, long followedId) {
		remove(follows, followerId, followedId);
		remove(followRequests, followerId, followedId);
	}

	public synchronized boolean follows(long followerId, long followedId) {
		return has(follows, followerId, followedId);
	}

	public synchronized boolean followRequested(long followerId, long followedId) {
		return has(followRequests, followerId, followedId);
	}

	/** Ids the user follows, most recent first. */
	public synchronized List<Long> friendIds(long userId) {
		return targets(follows, userId);
	}

	/** Ids following the user, most recent first. */
	public synchronized List<Long> followerIds(long userId) {
		List<Long> result = new ArrayList<>();
		for (Edge edge : filter(follows, edge -> edge.to == userId)) {
			result.add(0, edge.from);
		}
		return result;
	}

	/** All follows, oldest first. */
	public synchronized List<Edge> follows() {
		return new ArrayList<>(follows);
	}

	/** Blocks; the two users stop following each other. */
	public synchronized void block(long userId, long blockedId) {
		requireUser(userId);
		requireUser(blockedId);
		if (!has(blocks, userId, blockedId)) {
			blocks.add(new Edge(userId, blockedId, now()));
		}
		unfollow(userId, blockedId);
		unfollow(blockedId, userId);
	}

	public synchronized void unblock(long userId, long blockedId) {
		remove(blocks, userId, blockedId);
	}

	public synchronized boolean blocks(long userId, long blockedId) {
		return has(blocks, userId, blockedId);
	}

	public synchronized List<Long> blockedIds(long userId) {
		return targets(blocks, userId);
	}

	/** All blocks, oldest first. */
	public synchronized List<Edge> blocks() {
		return new ArrayList<>(blocks);
	}

	public synchronized void mute(long userId, long mutedId) {
		requireUser(userId);
		requireUser(mutedId);
		if (!has(mutes, userId, mutedId)) {
			mutes.add(new Edge(userId, mutedId, now()));
		}
	}

	public synchronized void unmute(long userId, long mutedId) {
		if (!remove(mutes, userId, mutedId)) {
			throw new ApiError(403, 272, "You are not muting the specified user.");
		}
	}

	public synchronized boolean mutes(long userId, long mutedId) {
		return has(mutes, userId, mutedId);
	}

	public synchronized List<Long> mutedIds(long userId) {
		return targets(mutes, userId);
	}

	/** Reports the user as spam, which also blocks it. */
	public synchronized void reportSpam(long userId, long reportedId) {
		block(userId, reportedId);
		spamReports.add(new Edge(userId, reportedId, now()));
	}

	/** All spam reports, oldest first. */
	public synchronized List<Edge> spamReports() {
		return new ArrayList<>(spamReports);
	}

	/** True when {@code viewerId} blocks or mutes the tweet's author (or a retweet's original author). */
	public synchronized boolean hides(long viewerId, Tweet tweet) {
		Tweet original = original(tweet);
		for (long author : new long[] {tweet.userId, original.userId}) {
			if (has(blocks, viewerId, author) || has(mutes, viewerId, author)) {
				return true;
			}
		}
		return false;
	}

	/** The items that pass, in the given order. */
	private static <T> List<T> filter(Iterable<T> items, Predicate<T> keep) {
		List<T> result = new ArrayList<>();
		for (T item : items) {
			if (keep.test(item)) {
				result.add(item);
			}
		}
		return result;
	}

	private static boolean has(List<Edge> edges, long from, long to) {
		return !filter(edges, edge -> edge.from == from && edge.to == to).isEmpty();
	}

	private static boolean remove(List<Edge> edges, long from, long to) {
		return edges.removeIf(edge -> edge.from == from && edge.to == to);
	}

	private static List<Long> targets(List<Edge> edges, long from) {
		List<Long> result = new ArrayList<>();
		for (Edge edge : filter(edges, edge -> edge.from == from)) {
			result.add(0, edge.to);
		}
		return result;
	}

	// ---- direct messages ------------------------------------------------------------------------

	/** Sends a DM; the recipient must follow the sender. {@code mediaId} 0 means no attachment. */
	public synchronized DirectMessage sendMessage(long senderId, long recipientId, String text, long mediaId) {
		requireUser(senderId);
		requireUser(recipientId);
		if (senderId != recipientId && (!follows(recipientId, senderId) || blocks(recipientId, senderId))) {
			throw new ApiError(403, 150, "You cannot send messages to users who are not following you.");
		}
		if (mediaId != 0 && (!media.containsKey(mediaId) || media.get(mediaId).ownerId != senderId)) {
			throw new ApiError(400, 324, "The validation of media ids failed.");
		}
		DirectMessage message = new DirectMessage(nextId++, senderId, recipientId, text, mediaId, now());
		messages.put(message.id, message);
		return message;
	}

	public synchronized DirectMessage message(long id) {
		return messages.get(id);
	}

	/** All DMs, newest first. */
	public synchronized List<DirectMessage> messages() {
		return new ArrayList<>(messages.descendingMap().values());
	}

	/** DMs the user sent or received, newest first. */
	public synchronized List<DirectMessage> messagesOf(long userId) {
		return filter(messages.descendingMap().values(), message -> message.senderId == userId || message.recipientId == userId);
	}

	/** Deletes a DM the user sent or received; returns it. */
	public synchronized DirectMessage deleteMessage(long userId, long messageId) {
		DirectMessage message = messages.get(messageId);
		if (message == null || message.senderId != userId && message.recipientId != userId) {
			throw new ApiError(404, 34, NO_PAGE);
		}
		return messages.remove(messageId);
	}

	// ---- lists ------------------------------------------------------------------------------------

	public synchronized TwitterList createList(long ownerId, String name, boolean isPrivate, String description) {
		requireUser(ownerId);
		String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "-").replaceAll("^-|-$", "");
		String slug = base.isEmpty() ? "list" : base;
		for (int n = 1; list(ownerId, slug) != null; n++) {
			slug = base + "-" + n;
		}
		TwitterList list = new TwitterList(nextId++, ownerId, name, slug, now());
		list.isPrivate = isPrivate;
		list.description = description == null ? "" : description;
		lists.put(list.id, list);
		return list;
	}

	public synchronized TwitterList list(long id) {
		return lists.get(id);
	}

	/** The owner's list with this slug, or null. */
	public synchronized TwitterList list(long ownerId, String slug) {
		List<TwitterList> found = filter(lists.values(), list -> list.ownerId == ownerId && list.slug.equalsIgnoreCase(slug));
		return found.isEmpty() ? null : found.get(0);
	}

	/** All lists, oldest first. */
	public synchronized List<TwitterList> lists() {
		return new ArrayList<>(lists.values());
	}

	public synchronized List<TwitterList> listsOwnedBy(long userId) {
		return filter(lists.values(), list -> list.ownerId == userId);
	}

	public synchronized List<TwitterList> listsSubscribedBy(long userId) {
		return filter(lists.values(), list -> list.subscribers.contains(userId));
	}

	/** Lists the user is a member of. */
	public synchronized List<TwitterList> listsContaining(long userId) {
		return filter(lists.values(), list -> list.members.contains(userId));
	}

	/** Deletes the user's own list; returns it. */
	public synchronized TwitterList deleteList(long userId, long listId) {
		return lists.remove(ownedList(userId, listId).id);
	}

	public synchronized void addListMember(long userId, long listId, long memberId) {
		TwitterList list = ownedList(userId, listId);
		requireUser(memberId);
		if (!list.members.contains(memberId)) {
			list.members.add(memberId);
		}
	}

	public synchronized void removeListMember(long userId, long listId, long memberId) {
		ownedList(userId, listId).members.remove(memberId);
	}

	public synchronized void subscribe(long userId, long listId) {
		TwitterList list = visibleList(userId, listId);
		if (!list.subscribers.contains(userId)) {
			list.subscribers.add(userId);
		}
	}

	public synchronized void unsubscribe(long userId, long listId) {
		visibleList(userId, listId).subscribers.remove(userId);
	}

	/** The list if the user may see it (private lists only by their owner), otherwise 404/34. */
	public synchronized TwitterList visibleList(long userId, long listId) {
		TwitterList list = lists.get(listId);
		if (list == null || list.isPrivate && list.ownerId != userId) {
			throw new ApiError(404, 34, NO_PAGE);
		}
		return list;
	}

	private TwitterList ownedList(long userId, long listId) {
		TwitterList list = lists.get(listId);
		if (list == null || list.ownerId != userId) {
			throw new ApiError(404, 34, NO_PAGE);
		}
		return list;
	}

	// ---- saved searches -------------------------------------------------------------------------

	/** Saves a search (an existing one with the same query is returned as is). */
	public synchronized SavedSearch saveSearch(long userId, String query) {
		requireUser(userId);
		for (SavedSearch search : savedSearches.values()) {
			if (search.userId == userId && search.query.equals(query)) {
				return search;
			}
		}
		SavedSearch search = new SavedSearch(nextId++, userId, query, now());
		savedSearches.put(search.id, search);
		return search;
	}

	public synchronized SavedSearch deleteSavedSearch(long userId, long id) {
		SavedSearch search = savedSearches.get(id);
		if (search == null || search.userId != userId) {
			throw new ApiError(404, 34, NO_PAGE);
		}
		return savedSearches.remove(id);
	}

	/** The user's saved searches, oldest first. */
	public synchronized List<SavedSearch> savedSearchesOf(long userId) {
		return filter(savedSearches.values(), search -> search.userId == userId);
	}

	// ---- media ----------------------------------------------------------------------------------

	/** Keeps uploaded bytes; type and size are read from the bytes (PNG, GIF, JPEG, MP4). */
	public synchronized Media addMedia(long ownerId, byte[] data, String contentType) {
		requireUser(ownerId);
		String sniffed = sniffType(data);
		String type = sniffed != null ? sniffed
				: contentType != null && !contentType.startsWith("application/") ? contentType : "image/jpeg";
		Media item = new Media(nextId++, ownerId, data, type, type.startsWith("video/") ? "video" : "photo",
				imageSize(data), now());
		media.put(item.id, item);
		return item;
	}

	public synchronized Media media(long id) {
		return media.get(id);
	}

	/** All uploaded media, oldest first. */
	public synchronized List<Media> media() {
		return new ArrayList<>(media.values());
	}

	static String sniffType(byte[] data) {
		if (data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			return "image/png";
		} else if (data.length > 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
			return "image/gif";
		} else if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
			return "image/jpeg";
		} else if (data.length > 8 && data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p') {
			return "video/mp4";
		}
		return null;
	}

	/** Width and height of a PNG, GIF or JPEG image; {0, 0} for anything else. */
	static int[] imageSize(byte[] d) {
		String type = sniffType(d);
		if ("image/png".equals(type) && d.length >= 24) {
			return new int[] {int32(d, 16), int32(d, 20)};
		} else if ("image/gif".equals(type) && d.length >= 10) {
			return new int[] {(d[6] & 0xff) | (d[7] & 0xff) << 8, (d[8] & 0xff) | (d[9] & 0xff) << 8};
		} else if ("image/jpeg".equals(type)) {
			int i = 2;
			while (i + 9 < d.length && (d[i] & 0xff) == 0xff) {
				int marker = d[i + 1] & 0xff;
				if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
					return new int[] {(d[i + 7] & 0xff) << 8 | (d[i + 8] & 0xff), (d[i + 5] & 0xff) << 8 | (d[i + 6] & 0xff)};
				}
				i += 2 + ((d[i + 2] & 0xff) << 8 | (d[i + 3] & 0xff));
			}
		}
		return new int[] {0, 0};
	}

	private static int int32(byte[] d, int at) {
		return (d[at] & 0xff) << 24 | (d[at + 1] & 0xff) << 16 | (d[at + 2] & 0xff) << 8 | (d[at + 3] & 0xff);
	}

	// ---- places and trends ----------------------------------------------------------------------

	/**
	 * Adds a place with its bounding box (south and north latitudes, west and east longitudes);
	 * it gets a fresh woeid for trends/*.
	 */
	public synchronized Place addPlace(String id, String fullName, String name, String country,
			double south, double west, double north, double east) {
		Place place = new Place(id, fullName, name, country, nextWoeid++, south, west, north, east);
		places.put(id, place);
		return place;
	}

	public synchronized Place place(String id) {
		return places.get(id);
	}

	/** All places, oldest first. */
	public synchronized List<Place> places() {
		return new ArrayList<>(places.values());
	}

	public synchronized Place placeByWoeid(long woeid) {
		List<Place> found = filter(places.values(), place -> place.woeid == woeid);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Places whose bounding box holds the point, smallest first. */
	public synchronized List<Place> placesAt(double latitude, double longitude) {
		List<Place> result = filter(places.values(), place -> place.contains(latitude, longitude));
		result.sort((a, b) -> Double.compare((a.north - a.south) * (a.east - a.west), (b.north - b.south) * (b.east - b.west)));
		return result;
	}

	/** The place whose centre is nearest to the point, or null when there are none. */
	public synchronized Place nearestPlace(double latitude, double longitude) {
		Place nearest = null;
		for (Place place : places.values()) {
			if (nearest == null || place.distanceTo(latitude, longitude) < nearest.distanceTo(latitude, longitude)) {
				nearest = place;
			}
		}
		return nearest;
	}

	/**
	 * Hashtags of the last day's tweets (no retweets) at a trend location, most used first, as
	 * tag to count; {@link #WORLDWIDE} counts every tweet.
	 */
	public synchronized Map<String, Integer> trends(long woeid) {
		Place place = woeid == WORLDWIDE ? null : placeByWoeid(woeid);
		if (woeid != WORLDWIDE && place == null) {
			throw new ApiError(404, 34, NO_PAGE);
		}
		Map<String, String> spelling = new LinkedHashMap<>();
		Map<String, Integer> counts = new LinkedHashMap<>();
		long since = now() - 24 * 3600 * 1000L;
		for (Tweet tweet : tweets.descendingMap().values()) {
			if (tweet.isRetweet() || tweet.createdAt < since || place != null && !isAt(tweet, place)) {
				continue;
			}
			for (Entity entity : entities(tweet.text)) {
				if (entity.kind.equals("hashtag")) {
					String key = entity.value.toLowerCase(Locale.ROOT);
					spelling.putIfAbsent(key, entity.value);
					counts.merge(key, 1, Integer::sum);
				}
			}
		}
		List<String> keys = new ArrayList<>(counts.keySet());
		keys.sort((a, b) -> counts.get(b) - counts.get(a));
		Map<String, Integer> result = new LinkedHashMap<>();
		for (String key : keys) {
			result.put(spelling.get(key), counts.get(key));
		}
		return result;
	}

	private static boolean isAt(Tweet tweet, Place place) {
		return place.id.equals(tweet.placeId)
				|| tweet.latitude != null && tweet.longitude != null && place.contains(tweet.latitude, tweet.longitude);
	}

	// ---- helpers --------------------------------------------------------------------------------

	/** The user, or 404 with code 34. */
	public synchronized User requireUser(long id) {
		User user = users.get(id);
		if (user == null) {
			throw new ApiError(404, 34, NO_PAGE);
		}
		return user;
	}

	/** The tweet, or 404 with code 144. */
	public synchronized Tweet requireTweet(long id) {
		Tweet tweet = tweets.get(id);
		if (tweet == null) {
			throw new ApiError(404, 144, "No status found with that ID.");
		}
		return tweet;
	}

	/** Hashtags, @mentions and URLs in a text, in order. */
	public static List<Entity> entities(String text) {
		List<Entity> result = new ArrayList<>();
		Matcher matcher = ENTITY.matcher(text);
		while (matcher.find()) {
			if (matcher.group(1) != null) {
				result.add(new Entity("url", matcher.start(), matcher.end(), matcher.group(1)));
			} else if (matcher.group(2) != null) {
				result.add(new Entity("hashtag", matcher.start(), matcher.end(), matcher.group(2)));
			} else {
				result.add(new Entity("mention", matcher.start(), matcher.end(), matcher.group(3)));
			}
		}
		return result;
	}

	/** A tweet's length as Twitter counts it: characters, with every URL as {@link #URL_LENGTH}. */
	public static int weightedLength(String text) {
		int length = text.codePointCount(0, text.length());
		for (Entity entity : entities(text)) {
			if (entity.kind.equals("url")) {
				length += URL_LENGTH - text.codePointCount(entity.start, entity.end);
			}
		}
		return length;
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private String randomString(int length) {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		return builder.toString();
	}

	private static long now() {
		return System.currentTimeMillis();
	}
}
