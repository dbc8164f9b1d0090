package com.bridavik.dao.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.MutedUser;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.misc.RuntimeCache;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.jalrino.BridavikApplication;
import com.jalrino.data.account.DataStore;
import com.jalrino.model.twitter.CommunicationEntity;
import com.jalrino.model.twitter.DirectMessage;
import com.jalrino.model.twitter.MediaUrlEntity;
import com.jalrino.model.twitter.SavedSearchCompat;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.fragments.base.TimelineState;
import com.jalrino.fragments.base.TimelineGap;
import com.jalrino.model.twitter.User;
import com.jalrino.ui.StringUrlSpan;
import com.solronex.model.twitter.MediaEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The Twitter client with its local store: timelines fetched through the REST client are kept in
 * the app's database (tweetcache), and read back from there.
 */
public class TwitterApiPlus {

	public static final Pattern USER_MATCHER = Pattern.compile("@\\w+");

	/** The kinds of rows in tweetcache. */
	public static final int TYPE_TIMELINE = CommunicationEntity.KIND_TIMELINE;
	public static final int TYPE_MENTION = CommunicationEntity.KIND_MENTION;
	public static final int TYPE_DIRECT_MESSAGE = CommunicationEntity.KIND_DIRECT_MESSAGE;
	/** The account's own tweets that others retweeted. */
	public static final int TYPE_RETWEETS_OF_ME = CommunicationEntity.KIND_RETWEETS_OF_ME;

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
		if (!older) {
			recordGap(account, TYPE_TIMELINE, bounds[1], tweets);
		}
		return tweets;
	}

	/** As fetchHomeTimeline, for the tweets that mention the account. */
	public List<Tweet> fetchMentions(TwitterAccount account, boolean older) {
		twitterApi.setAccount(account);
		long[] bounds = storedIdBounds(account, TYPE_MENTION);
		List<Tweet> tweets = older ? twitterApi.getMentions(0, bounds[0] - 1, PAGE_SIZE)
				: twitterApi.getMentions(bounds[1], 0, PAGE_SIZE);
		cacheTweets(tweets, account.getAccountId(), TYPE_MENTION);
		if (!older) {
			recordGap(account, TYPE_MENTION, bounds[1], tweets);
		}
		return tweets;
	}

	/** As fetchHomeTimeline, for the account's own tweets that others retweeted. */
	public List<Tweet> fetchRetweetsOfMe(TwitterAccount account, boolean older) {
		twitterApi.setAccount(account);
		long[] bounds = storedIdBounds(account, TYPE_RETWEETS_OF_ME);
		List<Tweet> tweets = older ? twitterApi.getRetweetsOfMe(0, bounds[0] - 1, PAGE_SIZE)
				: twitterApi.getRetweetsOfMe(bounds[1], 0, PAGE_SIZE);
		cacheTweets(tweets, account.getAccountId(), TYPE_RETWEETS_OF_ME);
		return tweets;
	}

	/** The name a kind of tweetcache rows has in the gaps table. */
	static String timelineName(int type) {
		return type == TYPE_MENTION ? "TAB_MENTIONS" : type == TYPE_DIRECT_MESSAGE ? "TAB_DIRECT_MESSAGES" : "TAB_TIMELINE";
	}

	/**
	 * After a refresh: a full page of newer tweets may not reach back to the newest tweet stored
	 * before (previousNewest); the tweets between them are then missing, and that gap is kept
	 * (one per timeline and account) until it is filled.
	 */
	void recordGap(TwitterAccount account, int type, long previousNewest, List<Tweet> fetched) {
		if (previousNewest <= 0 || fetched.size() < PAGE_SIZE) {
			return;
		}
		Tweet oldestFetched = null;
		for (Tweet tweet : fetched) {
			if (oldestFetched == null || tweet.getId() < oldestFetched.getId()) {
				oldestFetched = tweet;
			}
		}
		Tweet previous = getTweet(previousNewest);
		ContentValues v = new ContentValues();
		v.put("timeline", timelineName(type));
		v.put("account_id", account.getAccountId());
		v.put("prev_id", previousNewest);
		v.put("next_id", oldestFetched.getId());
		v.put("prev_timestamp", previous != null ? previous.getSortOrder() : -1);
		v.put("next_timestamp", oldestFetched.getSortOrder());
		getDatabase().insertWithOnConflict("gaps", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The stored gap of a timeline as a list row, placed just after the oldest tweet above it;
	 * null when the timeline has none.
	 */
	public TimelineGap getGap(TwitterAccount account, int type) {
		Cursor c = getDatabase().query("gaps", new String[] {"next_id", "next_timestamp"}, "timeline = ? AND account_id = ?",
				new String[] {timelineName(type), String.valueOf(account.getAccountId())}, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			TimelineGap gap = new TimelineGap(account.getAccountId(), null, c.getLong(1) - 1, c.getLong(0) - 1);
			gap.setId(-c.getLong(0));
			return gap;
		} finally {
			c.close();
		}
	}

	public void deleteGap(TwitterAccount account, int type) {
		getDatabase().delete("gaps", "timeline = ? AND account_id = ?",
				new String[] {timelineName(type), String.valueOf(account.getAccountId())});
	}

	/**
	 * Fetches the tweets of a timeline's gap, newest first, and stores them. The gap closes when
	 * fewer than a page come back; otherwise it shrinks to below the oldest fetched.
	 */
	public List<Tweet> fillGap(TwitterAccount account, int type) {
		Cursor c = getDatabase().query("gaps", new String[] {"prev_id", "next_id", "prev_timestamp"}, "timeline = ? AND account_id = ?",
				new String[] {timelineName(type), String.valueOf(account.getAccountId())}, null, null, null);
		long prevId;
		long nextId;
		long prevTimestamp;
		try {
			if (!c.moveToFirst()) {
				return new ArrayList<Tweet>();
			}
			prevId = c.getLong(0);
			nextId = c.getLong(1);
			prevTimestamp = c.getLong(2);
		} finally {
			c.close();
		}
		twitterApi.setAccount(account);
		List<Tweet> tweets = type == TYPE_MENTION ? twitterApi.getMentions(prevId, nextId - 1, PAGE_SIZE)
				: twitterApi.getHomeTimeline(prevId, nextId - 1, PAGE_SIZE);
		cacheTweets(tweets, account.getAccountId(), type);
		if (tweets.size() < PAGE_SIZE) {
			deleteGap(account, type);
		} else {
			Tweet oldest = tweets.get(0);
			for (Tweet tweet : tweets) {
				if (tweet.getId() < oldest.getId()) {
					oldest = tweet;
				}
			}
			ContentValues v = new ContentValues();
			v.put("next_id", oldest.getId());
			v.put("next_timestamp", oldest.getSortOrder());
			getDatabase().update("gaps", v, "timeline = ? AND account_id = ?",
					new String[] {timelineName(type), String.valueOf(account.getAccountId())});
		}
		return tweets;
	}

	/** Sets the tweet's favourite flag from the stored copy, where there is one. */
	public void adjustFavoriteSettingInTweet(Tweet tweet) {
		Cursor c = getDatabase().query("tweetcache", new String[] {Tweet.COLUMN_FAVORITE}, "id = ?",
				new String[] {String.valueOf(tweet.getId())}, null, null, null, "1");
		try {
			if (c.moveToFirst()) {
				tweet.favorited = c.getInt(0) != 0;
			}
		} finally {
			c.close();
		}
	}

	/** Marks the stored tweets with these ids as read. */
	public void setTweetRead(List<Long> ids) {
		setRead(ids, "type <> " + TYPE_DIRECT_MESSAGE);
	}

	/** Marks the stored direct messages with these ids as read. */
	public void setDirectsRead(List<Long> ids) {
		setRead(ids, "type = " + TYPE_DIRECT_MESSAGE);
	}

	private void setRead(List<Long> ids, String typeCondition) {
		if (ids == null || ids.isEmpty()) {
			return;
		}
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			ContentValues v = new ContentValues();
			v.put("readflag", 1);
			for (Long id : ids) {
				db.update("tweetcache", v, "id = ? AND " + typeCondition, new String[] {String.valueOf(id)});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** How many stored items of a kind the account has not seen yet. */
	public int getUnreadCount(TwitterAccount account, int type) {
		Cursor c = getDatabase().rawQuery("SELECT COUNT(*) FROM tweetcache WHERE account = ? AND " + kind(type) + " AND readflag = 0 AND deleted = 0",
				kindArgs(account, type));
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private TimelineStateManager timelineStates() {
		TimelineStateManager manager = TimelineStateManager.getInstance();
		manager.init(BridavikApplication.getApp());
		return manager;
	}

	/** Keeps where a timeline was left: the time and id of its top item and the item's offset. */
	public void saveTimelineState(String timeline, long timestamp, long messageId, long accountId, int yPos, long lastRemoteMessageId) {
		timelineStates().saveTimelineState(timeline, timestamp, messageId, accountId, yPos, lastRemoteMessageId);
	}

	/** Where the timeline was left, or null. */
	public TimelineState getTimelineState(String timeline, long accountId) {
		return timelineStates().getTimelineState(timeline, accountId);
	}

	public void deleteTimelineState(String timeline, long accountId) {
		timelineStates().deleteTimelineState(timeline, accountId);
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

	/**
	 * The condition for the rows of a kind: mentions are the mention rows and the timeline rows
	 * whose text names the account (its whole screen name after an "@" that
	 * follows no letter, digit, underscore or "@", case aside); retweets of the account are those rows
	 * and its own timeline rows that others retweeted. Its arguments come from kindArgs.
	 */
	private static String kind(int type) {
		return type == TYPE_MENTION ? "(type = ? OR (type = " + TYPE_TIMELINE + " AND ' ' || lower(message) || ' ' GLOB ?))"
				: type == TYPE_RETWEETS_OF_ME ? "(type = ? OR (type = " + TYPE_TIMELINE + " AND sender_id = ? AND retweet_count > 0))" : "type = ?";
	}

	private static String[] kindArgs(TwitterAccount account, int type) {
		String accountId = String.valueOf(account.getAccountId());
		return type == TYPE_MENTION ? new String[] {accountId, String.valueOf(type), "*[^a-z0-9_@]@" + account.getUsername().toLowerCase(Locale.US) + "[^a-z0-9_]*"}
				: type == TYPE_RETWEETS_OF_ME ? new String[] {accountId, String.valueOf(type), String.valueOf(account.getUserId())}
				: new String[] {accountId, String.valueOf(type)};
	}

	/** Stores the tweets for the account as rows of the given kind, replacing rows with the same id. */
	public void cacheTweets(List<Tweet> tweets, int accountId, int type) {
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			for (Tweet tweet : tweets) {
				ContentValues values = toValues(tweet);
				values.put("account", accountId);
				// An own tweet that others retweeted may be stored already, perhaps as a timeline row: that
				// row is refreshed and keeps its kind and read flag.
				if (type != TYPE_RETWEETS_OF_ME || db.update("tweetcache", values, "id = ? AND account = ?",
						new String[] {String.valueOf(tweet.getId()), String.valueOf(accountId)}) == 0) {
					values.put("type", type);
					// A tweet is stored once per account: a mention that is in the home timeline too stays a
					// timeline row, and is found as a mention by its text (see kind()).
					db.insertWithOnConflict("tweetcache", null, values,
							type == TYPE_MENTION ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_REPLACE);
				}
				// its photos and videos go to entities, read back by fromCursor
				db.delete("entities", "owner_id = ? AND account = ?", new String[] {String.valueOf(tweet.getId()), String.valueOf(accountId)});
				for (MediaUrlEntity media : tweet.getMediaUrls()) {
					ContentValues m = new ContentValues();
					m.put("owner_id", tweet.getId());
					m.put("account", accountId);
					m.put("idx_start", media.getStart());
					m.put("idx_end", media.getEnd());
					m.put("media_url", media.getMediaUrl());
					m.put("url", media.getUrl());
					m.put("display_url", media.getDisplayUrl());
					m.put("expanded_url", media.getExpandedUrl());
					m.put("type", MediaEntity.typeOf(media.getType()));
					db.insert("entities", null, m);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The stored tweets of a kind for the account, newest first, without those the account muted. */
	public List<Tweet> getCachedTweets(TwitterAccount account, int type, int limit) {
		Cursor c = getDatabase().query("tweetcache", null, "account = ? AND " + kind(type) + " AND deleted = 0 AND " + MUTE_FILTER,
				kindArgs(account, type), null, null, "id DESC", String.valueOf(limit));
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

	// --- direct messages (tweetcache rows of TYPE_DIRECT_MESSAGE), followers, friendships ---

	/**
	 * Fetches the account's direct messages newer than latestStoredId (paging back until it is
	 * reached), stores them, counts the received ones newer than lastCheck as unread, and records
	 * the time of this check. The new messages are returned, newest first.
	 */
	public List<DirectMessage> UpdateDirectMessagesForAccount(TwitterAccount account, long lastCheck, long latestStoredId) {
		twitterApi.setAccount(account);
		List<DirectMessage> updates = new ArrayList<DirectMessage>();
		String cursor = null;
		boolean reachedStored = false;
		do {
			TwitterApiWrapper.DirectMessagePage page = twitterApi.getDirectMessages(cursor, PAGE_SIZE);
			for (DirectMessage message : page.messages) {
				if (message.getMessageId() <= latestStoredId) {
					reachedStored = true;
					break;
				}
				updates.add(message);
			}
			cursor = page.nextCursor;
		} while (!reachedStored && cursor != null);

		int unread = 0;
		for (DirectMessage message : updates) {
			insertMessage(message, message.outbox ? 1 : 0);
			if (!message.outbox && message.getSortOrder() >= lastCheck) {
				unread++;
			}
		}
		if (unread > 0 && lastCheck > 0) {
			BridavikPreferences.addDirectCount(BridavikApplication.getInstance(), unread);
		}
		BridavikPreferences.setLastDirectMessageCheck(getDatabase(), System.currentTimeMillis());
		return updates;
	}

	/** The id of the newest direct message stored for the account, or 0. */
	public long getLatestDbForAccount(TwitterAccount account) {
		if (account == null) {
			return 0;
		}
		Cursor c = getDatabase().rawQuery("SELECT MAX(id) FROM tweetcache WHERE account = ? AND type = ?",
				new String[] {String.valueOf(account.getAccountId()), String.valueOf(TYPE_DIRECT_MESSAGE)});
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	/** Stores a direct message of its account (DirectMessage.id) with the given read flag. */
	public void insertMessage(DirectMessage message, int readFlag) {
		ContentValues v = new ContentValues();
		v.put("id", message.getMessageId());
		v.put("sender_id", message.getUserId());
		v.put("message", message.getSpansText());
		v.put("spans", message.getSpans().getSerializedSpans());
		v.put("created_at", message.getSortOrder());
		v.put("user_name", message.getUserName());
		v.put("user_screenname", message.getUserScreenName());
		v.put("user_avatar", message.getAvatarUrl());
		v.put("account", message.getId());
		v.put("type", TYPE_DIRECT_MESSAGE);
		v.put("readflag", readFlag);
		v.put("deleted", message.isDeleted() ? 1 : 0);
		v.put(DirectMessage.TARGET_USER_ID, message.targetUserId);
		v.put(DirectMessage.TARGET_SCREEN_NAME, message.targetScreenName);
		v.put(DirectMessage.TARGET_USER_NAME, message.targetUserName);
		v.put(DirectMessage.TARGET_AVATAR, message.targetAvatar);
		v.put(DirectMessage.IS_OUTBOX, message.outbox ? 1 : 0);
		getDatabase().insertWithOnConflict("tweetcache", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Removes a stored direct message. */
	public void deleteMessage(long messageId) {
		getDatabase().delete("tweetcache", "id = ? AND type = ?", new String[] {String.valueOf(messageId), String.valueOf(TYPE_DIRECT_MESSAGE)});
	}

	/** The account's stored direct messages, sent and received, newest first. */
	public List<DirectMessage> DBgetDirectMessages(TwitterAccount account) {
		return queryMessages("account = ? AND type = ? AND deleted = 0",
				new String[] {String.valueOf(account.getAccountId()), String.valueOf(TYPE_DIRECT_MESSAGE)}, "created_at DESC, id DESC", null);
	}

	/** The account's conversation with one user, oldest first. */
	public List<DirectMessage> DBgetDirectMessagesThread(TwitterAccount account, long userId) {
		return queryMessages("account = ? AND type = ? AND deleted = 0 AND ((is_outbox = 1 AND target_user_id = ?) OR (is_outbox = 0 AND sender_id = ?))",
				new String[] {String.valueOf(account.getAccountId()), String.valueOf(TYPE_DIRECT_MESSAGE), String.valueOf(userId), String.valueOf(userId)},
				"created_at ASC, id ASC", null);
	}

	/** The newest stored direct message exchanged with the user of that screen name, or null. */
	public DirectMessage getDirectMessage(String screenName) {
		List<DirectMessage> found = queryMessages("type = ? AND deleted = 0 AND ((is_outbox = 1 AND target_screenname = ? COLLATE NOCASE) OR (is_outbox = 0 AND user_screenname = ? COLLATE NOCASE))",
				new String[] {String.valueOf(TYPE_DIRECT_MESSAGE), screenName, screenName}, "created_at DESC", "1");
		return found.isEmpty() ? null : found.get(0);
	}

	private List<DirectMessage> queryMessages(String where, String[] args, String orderBy, String limit) {
		Cursor c = getDatabase().query("tweetcache", null, where, args, null, null, orderBy, limit);
		try {
			List<DirectMessage> messages = new ArrayList<DirectMessage>(c.getCount());
			while (c.moveToNext()) {
				messages.add(new DirectMessage(c.getLong(c.getColumnIndexOrThrow("id")), new StringUrlSpan(string(c, "message"), string(c, "spans")),
						c.getLong(c.getColumnIndexOrThrow("created_at")), string(c, "user_name"), string(c, "user_screenname"),
						string(c, "user_avatar"), c.getLong(c.getColumnIndexOrThrow("sender_id")), c.getInt(c.getColumnIndexOrThrow("account")),
						c.getInt(c.getColumnIndexOrThrow("deleted")) != 0, c.getInt(c.getColumnIndexOrThrow(DirectMessage.IS_OUTBOX)) != 0,
						string(c, DirectMessage.TARGET_SCREEN_NAME), c.getLong(c.getColumnIndexOrThrow(DirectMessage.TARGET_USER_ID)),
						string(c, DirectMessage.TARGET_USER_NAME), string(c, DirectMessage.TARGET_AVATAR)));
			}
			return messages;
		} finally {
			c.close();
		}
	}

	/** A user of the local followers table (kept by the friends sync), by screen name, or null. */
	public User DBgetFollower(String screenName) {
		if (screenName == null) {
			return null;
		}
		Cursor c = getDatabase().query("followers", null, "screenname = ? COLLATE NOCASE", new String[] {screenName.replace("@", "")},
				null, null, null, "1");
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			return new User(c.getLong(c.getColumnIndexOrThrow("_id")), string(c, "name"), string(c, "screenname"),
					string(c, "location"), string(c, "description"), string(c, "profileimageurl"), string(c, "url"), false, false);
		} finally {
			c.close();
		}
	}

	/** Keeps the hashtags of a sent text for the autocompletion. */
	public void parseAndInsertHashTags(String text) {
		if (text == null) {
			return;
		}
		java.util.regex.Matcher m = HASHTAG_MATCHER.matcher(text);
		while (m.find()) {
			ContentValues v = new ContentValues();
			v.put("hashtag", m.group());
			getDatabase().insertWithOnConflict("hashtags", null, v, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	public static final Pattern HASHTAG_MATCHER = Pattern.compile("#\\w+");

	// --- autocompletion: followers, hashtags and clients kept in the local store ---

	private static User follower(Cursor c) {
		return new User(c.getLong(c.getColumnIndexOrThrow("_id")), string(c, "name"), string(c, "screenname"),
				string(c, "location"), string(c, "description"), string(c, "profileimageurl"), string(c, "url"), false, false);
	}

	private static int activeAccountId() {
		TwitterAccount account = AccountManager.getInstance().getActiveAccount();
		return account == null ? -1 : account.getAccountId();
	}

	/** The stored friends and followers of the active account, by screen name. */
	public List<User> DBgetFollowers() {
		return DBfindFollowers("", 0);
	}

	/**
	 * The stored friends and followers of the active account whose screen name starts with the
	 * prefix (ignoring case), by screen name; limit 0 gives all.
	 */
	public List<User> DBfindFollowers(String prefix, int limit) {
		Cursor c = getDatabase().query("followers", null, "account = ? AND screenname LIKE ? ESCAPE '\\'",
				new String[] {String.valueOf(activeAccountId()), likePrefix(prefix)}, null, null, "screenname COLLATE NOCASE",
				limit > 0 ? String.valueOf(limit) : null);
		try {
			List<User> users = new ArrayList<User>(c.getCount());
			while (c.moveToNext()) {
				users.add(follower(c));
			}
			return users;
		} finally {
			c.close();
		}
	}

	/** The stored hashtags (with their '#') starting with the prefix given without '#', ignoring case. */
	public List<String> DBfindHashtags(String prefix, int limit) {
		Cursor c = getDatabase().query("hashtags", new String[] {"hashtag"}, "hashtag LIKE ? ESCAPE '\\'",
				new String[] {"#" + likePrefix(prefix)}, null, null, "hashtag COLLATE NOCASE", limit > 0 ? String.valueOf(limit) : null);
		try {
			List<String> tags = new ArrayList<String>(c.getCount());
			while (c.moveToNext()) {
				tags.add(c.getString(0));
			}
			return tags;
		} finally {
			c.close();
		}
	}

	private static String likePrefix(String prefix) {
		return (prefix == null ? "" : prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")) + "%";
	}

	/**
	 * The stored home timeline of an account (-1: of all accounts), newest first; limit 0 gives
	 * all.
	 */
	public ArrayList<Tweet> DBgetTimeline(long accountId, int limit) {
		String where = "type = ? AND deleted = 0" + (accountId >= 0 ? " AND account = ?" : "");
		String[] args = accountId >= 0 ? new String[] {String.valueOf(TYPE_TIMELINE), String.valueOf(accountId)}
				: new String[] {String.valueOf(TYPE_TIMELINE)};
		Cursor c = getDatabase().query("tweetcache", null, where, args, null, null, "id DESC", limit > 0 ? String.valueOf(limit) : null);
		try {
			ArrayList<Tweet> tweets = new ArrayList<Tweet>(c.getCount());
			while (c.moveToNext()) {
				tweets.add(fromCursor(c));
			}
			return tweets;
		} finally {
			c.close();
		}
	}

	public void clearHashTags() {
		getDatabase().delete("hashtags", null, null);
	}

	public void insertHashTag(String hashtag) {
		ContentValues v = new ContentValues();
		v.put("hashtag", hashtag);
		getDatabase().insertWithOnConflict("hashtags", null, v, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void clearClients() {
		getDatabase().delete("clients", null, null);
	}

	public void insertClient(String client) {
		ContentValues v = new ContentValues();
		v.put("client", client);
		getDatabase().insertWithOnConflict("clients", null, v, SQLiteDatabase.CONFLICT_IGNORE);
	}

	// --- outbox: tweets and messages kept while they could not be sent ---

	/** A row of the outbox table. */
	public static class OutboxItem {
		public static final int TYPE_TWEET = 0;
		public static final int TYPE_DIRECT_MESSAGE = 1;

		public long id;
		public String message;
		public String mediaUrl;
		public String errorMessage;
		public int account;
		public double latitude;
		public double longitude;
		public int messageType;
		/** A reply target for tweets; the recipient's user id for messages. */
		public long recipientId = -1;
		public String placeId;
	}

	/** Keeps the item in the outbox and returns its id. */
	public long insertOutboxItem(OutboxItem item) {
		ContentValues v = new ContentValues();
		v.put("message", item.message);
		v.put("mediaurl", item.mediaUrl == null ? "" : item.mediaUrl);
		v.put("errormessage", item.errorMessage == null ? "" : item.errorMessage);
		v.put("account", item.account);
		v.put("latitude", item.latitude);
		v.put("longitude", item.longitude);
		v.put("messagetype", item.messageType);
		v.put("recipientid", item.recipientId);
		v.put("place_id", item.placeId == null ? "" : item.placeId);
		item.id = getDatabase().insert("outbox", null, v);
		return item.id;
	}

	/** The items of the outbox, oldest first. */
	public ArrayList<OutboxItem> getOutboxItems() {
		Cursor c = getDatabase().query("outbox", null, null, null, null, null, "id");
		try {
			ArrayList<OutboxItem> items = new ArrayList<OutboxItem>(c.getCount());
			while (c.moveToNext()) {
				OutboxItem item = new OutboxItem();
				item.id = c.getLong(c.getColumnIndexOrThrow("id"));
				item.message = string(c, "message");
				item.mediaUrl = string(c, "mediaurl");
				item.errorMessage = string(c, "errormessage");
				item.account = c.getInt(c.getColumnIndexOrThrow("account"));
				item.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
				item.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
				item.messageType = c.getInt(c.getColumnIndexOrThrow("messagetype"));
				item.recipientId = c.getLong(c.getColumnIndexOrThrow("recipientid"));
				item.placeId = string(c, "place_id");
				items.add(item);
			}
			return items;
		} finally {
			c.close();
		}
	}

	public void deleteOutboxItem(long id) {
		getDatabase().delete("outbox", "id = ?", new String[] {String.valueOf(id)});
	}

	/** Notes why the item could not be sent. */
	public void setOutboxError(long id, String errorMessage) {
		ContentValues v = new ContentValues();
		v.put("errormessage", errorMessage == null ? "" : errorMessage);
		getDatabase().update("outbox", v, "id = ?", new String[] {String.valueOf(id)});
	}

	/**
	 * How the account and a user follow each other; the ordinal is the friendship status the
	 * profile shows (0 neither, 1 you follow, 2 follows you, 3 both, 4 and 5 a follow request
	 * pending, without and with the user following you).
	 */
	public enum FriendshipStatus {
		NONE, FOLLOWING, FOLLOWED_BY, MUTUAL, PENDING, PENDING_FOLLOWED_BY;

		static FriendshipStatus of(boolean following, boolean followedBy, boolean requested) {
			if (requested && !following) {
				return followedBy ? PENDING_FOLLOWED_BY : PENDING;
			}
			return following ? (followedBy ? MUTUAL : FOLLOWING) : (followedBy ? FOLLOWED_BY : NONE);
		}
	}

	/** Asks the server how the account and the user stand (friendships/show). */
	public FriendshipStatus getFriendshipStatus(TwitterAccount account, User user) {
		twitterApi.setAccount(account);
		TwitterApiWrapper.Relationship r = twitterApi.showFriendship(account.getUserId(), user.getId());
		return FriendshipStatus.of(r.following, r.followedBy, r.followingRequested);
	}

	// --- tweet actions: delete, retweet, favourite, follow, block (server and local store) ---

	/** Removes a stored tweet from every timeline. */
	public void deleteTweet(Long id) {
		getDatabase().delete("tweetcache", "id = ?", new String[] {String.valueOf(id)});
	}

	/** Counts the account's retweet on the stored tweet. */
	public void markAsRetweeted(long id) {
		getDatabase().execSQL("UPDATE tweetcache SET retweet_count = retweet_count + 1 WHERE id = ?", new Object[] {id});
	}

	/** Likes the tweet for the account on the server, then flags the stored tweet. */
	public void createFavorite(long id, TwitterAccount account) {
		twitterApi.setAccount(account);
		twitterApi.createFavorite(id);
		setFavoriteFlag(id, true);
	}

	/** Takes the account's like back on the server, then clears the stored tweet's flag. */
	public void destroyFavorite(long id, TwitterAccount account) {
		twitterApi.setAccount(account);
		twitterApi.destroyFavorite(id);
		setFavoriteFlag(id, false);
	}

	private void setFavoriteFlag(long id, boolean favorite) {
		ContentValues v = new ContentValues();
		v.put(Tweet.COLUMN_FAVORITE, favorite ? 1 : 0);
		getDatabase().update("tweetcache", v, "id = ?", new String[] {String.valueOf(id)});
	}

	/** Follows the user (screen name or id) and keeps them in the runtime cache. */
	public User befriendAndCache(String userNameOrId) {
		User user = twitterApi.befriend(userNameOrId);
		RuntimeCache.getInstance().addUser(user);
		return user;
	}

	/** Unfollows the user and drops them from the account's stored friends. */
	public User breakFriendshipExcludeFromCache(String screenName) {
		User user = twitterApi.breakFriendship(screenName);
		TwitterAccount account = twitterApi.getAccount();
		if (user != null && account != null) {
			removeFromFollowing(user, account.getAccountId());
		}
		return user;
	}

	/** Records locally that the account blocks the user. */
	public void blockUser(TwitterAccount account, long userId) {
		if (!getBlocks(account).contains(userId)) {
			ContentValues v = new ContentValues();
			v.put("user_id", account.getUserId());
			v.put("blocked_user_id", userId);
			getDatabase().insert("blocked_users", null, v);
		}
	}

	public void unblockUser(TwitterAccount account, long userId) {
		getDatabase().delete("blocked_users", "user_id = ? AND blocked_user_id = ?",
				new String[] {String.valueOf(account.getUserId()), String.valueOf(userId)});
	}

	/** The ids of the users the account blocks, as recorded locally. */
	public List<Long> getBlocks(TwitterAccount account) {
		List<Long> ids = new ArrayList<Long>();
		if (account == null) {
			return ids;
		}
		Cursor c = getDatabase().rawQuery("SELECT blocked_user_id FROM blocked_users WHERE user_id = ?",
				new String[] {String.valueOf(account.getUserId())});
		try {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	/** Removes the stored tweets written or retweeted by the user. */
	public void removeAllTweetsByUsername(String screenName) {
		String name = screenName.startsWith("@") ? screenName.substring(1) : screenName;
		getDatabase().delete("tweetcache", "type != ? AND (user_screenname = ? COLLATE NOCASE OR " + Tweet.COLUMN_RETWEETED_SCREENNAME
				+ " = ? COLLATE NOCASE)", new String[] {String.valueOf(TYPE_DIRECT_MESSAGE), name, name});
	}

	/** Drops the user from the account's stored friends (the followers table of the friends sync). */
	public void removeFromFollowing(User user, int accountId) {
		getDatabase().delete("followers", "_id = ? AND account = ?", new String[] {String.valueOf(user.getId()), String.valueOf(accountId)});
	}

	/** Marks the stored user as no longer following the account. */
	public void removeFromFollowers(User user, int accountId) {
		ContentValues v = new ContentValues();
		v.put("isfollower", 0);
		getDatabase().update("followers", v, "_id = ? AND account = ?", new String[] {String.valueOf(user.getId()), String.valueOf(accountId)});
	}

	// --- saved searches, mutes, followers (lists, mute and search screens; friends sync) ---

	/** Fetches the account's saved searches and makes the stored ones of the account match them. */
	public void getAllSavedSearches() {
		TwitterAccount account = getAccount();
		if (account == null) {
			return;
		}
		java.util.Map<Long, String> searches = twitterApi.getSavedSearches();
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			db.delete("savedsearches", "account = ?", new String[] {String.valueOf(account.getAccountId())});
			for (java.util.Map.Entry<Long, String> search : searches.entrySet()) {
				storeSavedSearch(db, account.getAccountId(), search.getKey(), search.getValue());
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Saves the query on the server for the current account and stores it. */
	public void saveSearch(String query) {
		long remoteId = twitterApi.createSavedSearch(query);
		storeSavedSearch(getDatabase(), getAccount().getAccountId(), remoteId, query);
	}

	private static void storeSavedSearch(SQLiteDatabase db, int accountId, long remoteId, String query) {
		ContentValues v = new ContentValues();
		v.put("searchstring", query);
		v.put("account", accountId);
		v.put("remote_id", remoteId);
		db.insertWithOnConflict("savedsearches", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The stored saved searches of the account, in the order they were stored. */
	public List<SavedSearchCompat> getSavedSearches(int accountId) {
		Cursor c = getDatabase().query("savedsearches", new String[] {"id", "searchstring"}, "account = ?",
				new String[] {String.valueOf(accountId)}, null, null, "id");
		try {
			List<SavedSearchCompat> searches = new ArrayList<SavedSearchCompat>(c.getCount());
			while (c.moveToNext()) {
				String query = c.getString(1);
				searches.add(new SavedSearchCompat(c.getLong(0), c.getLong(0), new StringUrlSpan(query, null), accountId, false, null,
						false, null, null, null, query, 0, false, 0, null, 0, 0, 0, false, false, 0, null));
			}
			return searches;
		} finally {
			c.close();
		}
	}

	/**
	 * Mutes are rows of the table muted: a user as "@screenname" (subterm: the full name), a client
	 * as "%client", a keyword or hashtag as it was typed. The cached timelines leave out the tweets
	 * they match (see MUTE_FILTER).
	 */
	public static String userMuteTerm(String screenName) {
		return "@" + (screenName.startsWith("@") ? screenName.substring(1) : screenName);
	}

	public static String clientMuteTerm(String client) {
		return "%" + (client.startsWith("%") ? client.substring(1) : client);
	}

	/** Adds the mute term for the account unless it is there already (terms match ignoring case). */
	public void muteTerm(int accountId, String term, String subterm) {
		if (isTermMuted(accountId, term)) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put("term", term);
		v.put("subterm", subterm == null ? "" : subterm);
		v.put("account_id", accountId);
		getDatabase().insert("muted", null, v);
	}

	public void unmuteTerm(int accountId, String term) {
		getDatabase().delete("muted", "account_id = ? AND term = ? COLLATE NOCASE", new String[] {String.valueOf(accountId), term});
	}

	public boolean isTermMuted(int accountId, String term) {
		Cursor c = getDatabase().rawQuery("SELECT 1 FROM muted WHERE account_id = ? AND term = ? COLLATE NOCASE LIMIT 1",
				new String[] {String.valueOf(accountId), term});
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/** The muted users of the account: the full name and "@screenname". */
	public ArrayList<MutedUser> getMutedUsersList(int accountId) {
		ArrayList<MutedUser> users = new ArrayList<MutedUser>();
		Cursor c = getDatabase().rawQuery("SELECT subterm, term FROM muted WHERE account_id = ? AND substr(term, 1, 1) = '@' ORDER BY _id",
				new String[] {String.valueOf(accountId)});
		try {
			while (c.moveToNext()) {
				users.add(new MutedUser(c.getString(0), c.getString(1)));
			}
		} finally {
			c.close();
		}
		return users;
	}

	/** The muted keywords and hashtags of the account. */
	public ArrayList<String> getMutedKeywordList(int accountId) {
		return mutedTerms("account_id = ? AND substr(term, 1, 1) NOT IN ('@', '%')", accountId);
	}

	/** The muted clients of the account, each as "%client". */
	public ArrayList<String> getMutedClientsList(int accountId) {
		return mutedTerms("account_id = ? AND substr(term, 1, 1) = '%'", accountId);
	}

	private ArrayList<String> mutedTerms(String selection, int accountId) {
		ArrayList<String> terms = new ArrayList<String>();
		Cursor c = getDatabase().query("muted", new String[] {"term"}, selection, new String[] {String.valueOf(accountId)},
				null, null, "_id");
		try {
			while (c.moveToNext()) {
				terms.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return terms;
	}

	/**
	 * Leaves out the tweetcache rows a mute of their account matches: a muted user wrote or
	 * retweeted it, or it is a retweet of a muted user; its client is muted; its text contains a
	 * muted keyword (ignoring case).
	 */
	static final String MUTE_FILTER = "NOT EXISTS (SELECT 1 FROM muted m WHERE m.account_id = tweetcache.account AND ("
			+ "(substr(m.term, 1, 1) = '@' AND (substr(m.term, 2) = tweetcache.user_screenname COLLATE NOCASE"
			+ " OR substr(m.term, 2) = tweetcache.retweeted_screenname COLLATE NOCASE))"
			+ " OR (substr(m.term, 1, 1) = '%' AND substr(m.term, 2) = tweetcache.tsource COLLATE NOCASE)"
			+ " OR (substr(m.term, 1, 1) NOT IN ('@', '%') AND m.term != '' AND instr(lower(tweetcache.message), lower(m.term)) > 0)))";

	/**
	 * Stores a user of the friends sync for the account (isFollower: the user follows the account)
	 * and clears the row's dirty mark.
	 */
	public void insertOrUpdateFollower(User user, int accountId, boolean isFollower) {
		ContentValues v = new ContentValues();
		v.put("_id", user.getId());
		v.put("name", user.getName());
		v.put("screenname", user.getScreenName());
		v.put("location", user.getLocation());
		v.put("description", user.getDescription());
		v.put("profileimageurl", user.getProfileImageUrl());
		v.put("url", user.getUrl());
		v.put("lastupdate", System.currentTimeMillis());
		v.put("dirty", 0);
		v.put("account", accountId);
		v.put("isfollower", isFollower ? 1 : 0);
		getDatabase().insertWithOnConflict("followers", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	static ContentValues toValues(Tweet tweet) {
		ContentValues v = new ContentValues();
		v.put("id", tweet.getId());
		v.put("sender_id", tweet.getUserId());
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
		v.put(Tweet.COLUMN_RETWEETED_USERNAME, tweet.retweeterName);
		v.put(Tweet.COLUMN_RETWEETED_SCREENNAME, tweet.screenName);
		v.put("quoted_id", tweet.quotedId);
		v.put("quoted_text", tweet.quotedText);
		v.put("quoted_username", tweet.quotedUserName);
		v.put("quoted_screenname", tweet.quotedScreenName);
		v.put("quoted_picture", tweet.quotedPicture);
		v.put("quoted_media_count", tweet.quotedMediaCount);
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
		tweet.quotedId = c.getLong(c.getColumnIndexOrThrow("quoted_id"));
		tweet.quotedText = string(c, "quoted_text");
		tweet.quotedUserName = string(c, "quoted_username");
		tweet.quotedScreenName = string(c, "quoted_screenname");
		tweet.quotedPicture = string(c, "quoted_picture");
		tweet.quotedMediaCount = c.getInt(c.getColumnIndexOrThrow("quoted_media_count"));
		tweet.isRead = c.getInt(c.getColumnIndexOrThrow("readflag")) != 0;
		tweet.setMediaUrls(media(tweet.getId(), tweet.account));
		return tweet;
	}

	/** The photos and videos cacheTweets stored with a tweet, in their order. */
	private static MediaUrlEntity[] media(long tweetId, int accountId) {
		Cursor c = getInstance().getDatabase().query("entities", null, "owner_id = ? AND account = ?",
				new String[] {String.valueOf(tweetId), String.valueOf(accountId)}, null, null, "rowid");
		try {
			MediaUrlEntity[] media = new MediaUrlEntity[c.getCount()];
			while (c.moveToNext()) {
				int type = c.getInt(c.getColumnIndexOrThrow("type"));
				media[c.getPosition()] = new MediaUrlEntity(string(c, "url"), string(c, "media_url"), string(c, "display_url"),
						string(c, "expanded_url"), type == MediaEntity.TYPE_VIDEO ? "video" : type == MediaEntity.TYPE_ANIMATED_GIF ? "animated_gif" : "photo",
						c.getInt(c.getColumnIndexOrThrow("idx_start")), c.getInt(c.getColumnIndexOrThrow("idx_end")));
			}
			return media;
		} finally {
			c.close();
		}
	}

	private static String string(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}
}
