package com.bridavik.dao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.jalrino.data.account.DataStore;
import com.jalrino.model.twitter.CommunicationEntity;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.ui.StringUrlSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The Twitter client with its local store: timelines fetched through the REST client are kept in
 * the app's database (tweetcache), and read back from there.
 */
public class TwitterApiPlus {

	public static final Pattern USER_MATCHER = Pattern.compile("@\\w+");

	/** The kinds of rows in tweetcache. */
	public static final int TYPE_TIMELINE = CommunicationEntity.KIND_ZERO;
	public static final int TYPE_MENTION = CommunicationEntity.KIND_ONE;
	public static final int TYPE_DIRECT_MESSAGE = CommunicationEntity.KIND_TWO;

	static final int PAGE_SIZE = 50;

	private static TwitterApiPlus instance;

	private final TwitterApiWrapper twitterApi = new TwitterApiWrapper();

	private TwitterApiPlus() {
	}

	public static synchronized TwitterApiPlus getInstance() {
		if (instance == null) {
			instance = new TwitterApiPlus();
		}
		return instance;
	}

	public TwitterApiWrapper getTwitterApi() {
		return twitterApi;
	}

	public SQLiteDatabase getDatabase() {
		return DataStore.getInstance().getDatabase();
	}

	public SQLiteDatabase getDB() {
		return getDatabase();
	}

	/** The account the calls are made for. */
	public TwitterAccount getAccount() {
		return twitterApi.getAccount();
	}

	/**
	 * Fetches the account's home timeline: the tweets newer than the newest one stored, or with
	 * older set, those older than the oldest one stored. They are stored and returned.
	 */
	public List<Tweet> fetchHomeTimeline(TwitterAccount account, boolean older) {
		twitterApi.setAccount(account);
		long[] bounds = storedIdBounds(account, TYPE_TIMELINE);
		List<Tweet> tweets = older ? twitterApi.getHomeTimeline(0, bounds[0] - 1, PAGE_SIZE)
				: twitterApi.getHomeTimeline(bounds[1], 0, PAGE_SIZE);
		cacheTweets(tweets, account.getAccountId(), TYPE_TIMELINE);
		return tweets;
	}

	/** As fetchHomeTimeline, for the tweets that mention the account. */
	public List<Tweet> fetchMentions(TwitterAccount account, boolean older) {
		twitterApi.setAccount(account);
		long[] bounds = storedIdBounds(account, TYPE_MENTION);
		List<Tweet> tweets = older ? twitterApi.getMentions(0, bounds[0] - 1, PAGE_SIZE)
				: twitterApi.getMentions(bounds[1], 0, PAGE_SIZE);
		cacheTweets(tweets, account.getAccountId(), TYPE_MENTION);
		return tweets;
	}

	/**
	 * The lowest and highest stored tweet ids of a kind for the account; {1, 0} when none is stored,
	 * so that the next fetch asks for the newest tweets.
	 */
	long[] storedIdBounds(TwitterAccount account, int type) {
		Cursor c = getDatabase().rawQuery("SELECT MIN(id), MAX(id), COUNT(*) FROM tweetcache WHERE account = ? AND type = ?",
				new String[] {String.valueOf(account.getAccountId()), String.valueOf(type)});
		try {
			if (c.moveToFirst() && c.getInt(2) > 0) {
				return new long[] {c.getLong(0), c.getLong(1)};
			}
			return new long[] {1, 0};
		} finally {
			c.close();
		}
	}

	/** Stores the tweets for the account as rows of the given kind, replacing rows with the same id. */
	public void cacheTweets(List<Tweet> tweets, int accountId, int type) {
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			for (Tweet tweet : tweets) {
				ContentValues values = toValues(tweet);
				values.put("account", accountId);
				values.put("type", type);
				db.insertWithOnConflict("tweetcache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The stored tweets of a kind for the account, newest first. */
	public List<Tweet> getCachedTweets(TwitterAccount account, int type, int limit) {
		Cursor c = getDatabase().query("tweetcache", null, "account = ? AND type = ? AND deleted = 0",
				new String[] {String.valueOf(account.getAccountId()), String.valueOf(type)}, null, null,
				"id DESC", String.valueOf(limit));
		try {
			List<Tweet> tweets = new ArrayList<Tweet>(c.getCount());
			while (c.moveToNext()) {
				tweets.add(fromCursor(c));
			}
			return tweets;
		} finally {
			c.close();
		}
	}

	/** A stored tweet of any account, or null. */
	public Tweet getTweet(long id) {
		Cursor c = getDatabase().query("tweetcache", null, "id = ?", new String[] {String.valueOf(id)}, null, null, null, "1");
		try {
			return c.moveToFirst() ? fromCursor(c) : null;
		} finally {
			c.close();
		}
	}

	static ContentValues toValues(Tweet tweet) {
		ContentValues v = new ContentValues();
		v.put("id", tweet.getId());
		v.put("sender_id", tweet.getCreatedAt());
		v.put("message", tweet.getSpansText());
		v.put("spans", tweet.getSpans().getSerializedSpans());
		v.put("created_at", tweet.getSortOrder());
		v.put("user_name", tweet.getUserName());
		v.put("user_screenname", tweet.getUserScreenName());
		v.put("user_avatar", tweet.getAvatarUrl());
		v.put("deleted", tweet.isDeleted() ? 1 : 0);
		v.put(Tweet.COLUMN_TSOURCE, tweet.source);
		v.put(Tweet.COLUMN_FAVORITE, tweet.favorited ? 1 : 0);
		v.put(Tweet.COLUMN_TARGET_SCREENNAME, tweet.inReplyToScreenName);
		v.put(Tweet.COLUMN_TARGET_USER_ID, tweet.inReplyToUserId);
		v.put(Tweet.COLUMN_IN_REPLY_TO_STATUS_ID, tweet.inReplyToStatusId);
		v.put(Tweet.COLUMN_IS_PUBLIC, tweet.isPublic ? 1 : 0);
		v.put(Tweet.COLUMN_VERIFIED, tweet.verified ? 1 : 0);
		v.put(Tweet.COLUMN_RETWEET_COUNT, tweet.retweetCount);
		v.put(Tweet.COLUMN_LATITUDE, tweet.latitude);
		v.put(Tweet.COLUMN_LONGITUDE, tweet.longitude);
		v.put(Tweet.COLUMN_LOCATION_NAME, tweet.placeName);
		v.put(Tweet.COLUMN_RETWEETED_STATUS_ID, tweet.retweetedStatusId);
		v.put(Tweet.COLUMN_RETWEETED_USERNAME, tweet.userName2);
		v.put(Tweet.COLUMN_RETWEETED_SCREENNAME, tweet.screenName);
		return v;
	}

	static Tweet fromCursor(Cursor c) {
		StringUrlSpan text = new StringUrlSpan(string(c, "message"), string(c, "spans"));
		Tweet tweet = new Tweet(c.getLong(c.getColumnIndexOrThrow("id")), c.getLong(c.getColumnIndexOrThrow("sender_id")), text,
				c.getLong(c.getColumnIndexOrThrow("created_at")), c.getInt(c.getColumnIndexOrThrow(Tweet.COLUMN_IS_PUBLIC)) != 0,
				string(c, Tweet.COLUMN_TSOURCE), c.getInt(c.getColumnIndexOrThrow(Tweet.COLUMN_FAVORITE)) != 0,
				string(c, "user_name"), string(c, "user_screenname"), string(c, "user_avatar"),
				string(c, Tweet.COLUMN_TARGET_SCREENNAME), c.getInt(c.getColumnIndexOrThrow("account")),
				c.getInt(c.getColumnIndexOrThrow("deleted")) != 0, c.getLong(c.getColumnIndexOrThrow(Tweet.COLUMN_RETWEETED_STATUS_ID)),
				string(c, Tweet.COLUMN_RETWEETED_USERNAME), c.getDouble(c.getColumnIndexOrThrow(Tweet.COLUMN_LATITUDE)),
				c.getDouble(c.getColumnIndexOrThrow(Tweet.COLUMN_LONGITUDE)), c.getLong(c.getColumnIndexOrThrow(Tweet.COLUMN_IN_REPLY_TO_STATUS_ID)),
				false, c.getInt(c.getColumnIndexOrThrow(Tweet.COLUMN_VERIFIED)) != 0,
				c.getInt(c.getColumnIndexOrThrow(Tweet.COLUMN_RETWEET_COUNT)), string(c, Tweet.COLUMN_LOCATION_NAME),
				string(c, Tweet.COLUMN_RETWEETED_SCREENNAME));
		tweet.inReplyToUserId = c.getLong(c.getColumnIndexOrThrow(Tweet.COLUMN_TARGET_USER_ID));
		return tweet;
	}

	private static String string(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}
}
