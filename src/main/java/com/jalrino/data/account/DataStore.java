package com.jalrino.data.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.dao.sqlite.UTDatabaseOpenHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.CommunicationNotification;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.BridavikApplication;
import com.jalrino.model.twitter.DirectMessage;
import com.jalrino.model.twitter.Tweet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The timeline store: it opens the app's database once, and every part of the app shares that
 * connection.
 */
public class DataStore {

	public static final Pattern HASHTAG_PATTERN = Pattern.compile("(?<![\\w&])#\\w+");

	private static final DataStore instance = new DataStore();

	private SQLiteDatabase database;
	private BridavikPreferences timelineSettings;

	private DataStore() {
	}

	public static DataStore getInstance() {
		return instance;
	}

	public synchronized void init(Context context) {
		if (database == null) {
			database = new UTDatabaseOpenHelper(context).getWritableDatabase();
		}
	}

	/** The shared database; null until init has run. */
	public SQLiteDatabase getDatabase() {
		return database;
	}

	public synchronized void setTimelineSettings(BridavikPreferences settings) {
		this.timelineSettings = settings;
	}

	/** The stored tweet with this id, or null. */
	public com.jalrino.model.twitter.Tweet getTweet(long id) {
		return com.bridavik.dao.sqlite.TwitterApiPlus.getInstance().getTweet(id);
	}

	/** The signed-in accounts. */
	public com.bridavik.dao.sqlite.AccountManager getAccountStore() {
		return com.bridavik.dao.sqlite.AccountManager.getInstance();
	}

	/** How many tweets and messages wait in the outbox to be sent. */
	public int getPendingCount() {
		return com.bridavik.dao.sqlite.TwitterApiPlus.getInstance().getOutboxItems().size();
	}

	/** The lists the active account subscribes to, as stored (subscribedlists), by name. */
	public List<com.bridavik.model.twitter.TwitterList> getLists() {
		List<com.bridavik.model.twitter.TwitterList> lists = new ArrayList<com.bridavik.model.twitter.TwitterList>();
		TwitterAccount account = getAccountStore().getActiveAccount();
		if (account == null) {
			return lists;
		}
		Cursor c = database.query(UTDatabaseOpenHelper.LISTS_TABLE, new String[] {"uri", "listname", "listowner"},
				"account = ?", new String[] {String.valueOf(account.getAccountId())}, null, null, "listname");
		try {
			while (c.moveToNext()) {
				org.json.JSONObject json = new org.json.JSONObject();
				json.put("uri", c.getString(0));
				// A stored list has no id: its uri ("/owner/lists/slug") names it by slug and owner.
				json.put("slug", c.getString(0).substring(c.getString(0).lastIndexOf('/') + 1));
				json.put("name", c.getString(1));
				json.put("user", new org.json.JSONObject().put("screen_name", c.getString(2)));
				lists.add(new com.bridavik.model.twitter.TwitterList(json));
			}
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		} finally {
			c.close();
		}
		return lists;
	}

	/** Replaces the account's stored lists (subscribedlists) with these; label rows are left out. */
	public void storeLists(TwitterAccount account, List<com.bridavik.model.twitter.TwitterList> lists) {
		String accountId = String.valueOf(account.getAccountId());
		database.beginTransaction();
		try {
			database.delete(UTDatabaseOpenHelper.LISTS_TABLE, "account = ?", new String[] {accountId});
			for (com.bridavik.model.twitter.TwitterList list : lists) {
				if (!list.isLabel) {
					ContentValues row = new ContentValues();
					row.put("uri", list.uri);
					row.put("listowner", list.getListowner());
					row.put("listname", list.getListname());
					row.put("account", accountId);
					database.insertWithOnConflict(UTDatabaseOpenHelper.LISTS_TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/** The strings as an array, for a ListPreference's entries. */
	public static CharSequence[] toCharSequenceArray(List<String> strings) {
		return strings.toArray(new CharSequence[strings.size()]);
	}

	// --- the background refresh (BackgroundService) and push (GCMIntentService) ---

	/** An "@screen_name" in a text, such as the sender's name in a direct-message push. */
	public static final Pattern SCREEN_NAME_PATTERN = Pattern.compile("@\\w+");

	/**
	 * True when the direct message of the push is stored already, so its screen need not fetch
	 * it from the server.
	 */
	public boolean canSkipNetworkUpdate(CommunicationNotification message) {
		Cursor c = database.rawQuery("SELECT COUNT(*) FROM tweetcache WHERE id = ? AND type = ?",
				new String[] {String.valueOf(message.messageId),
						String.valueOf(TwitterApiPlus.TYPE_DIRECT_MESSAGE)});
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Fetches the active account's direct messages newer than latestStoredId into the store (which
	 * counts the received ones as unread) and returns the new received ones. On the first check
	 * ever nothing counts as new.
	 */
	public List<DirectMessage> fetchDirectMessages(long latestStoredId) {
		long lastCheck = BridavikPreferences.getLastDirectMessageCheck(database);
		List<DirectMessage> received = new ArrayList<DirectMessage>();
		for (DirectMessage message : TwitterApiPlus.getInstance()
				.UpdateDirectMessagesForAccount(getAccountStore().getActiveAccount(), lastCheck, latestStoredId)) {
			if (!message.outbox && lastCheck > 0) {
				received.add(message);
			}
		}
		return received;
	}

	/**
	 * Fetches the tweets mentioning the active account into the store and returns those newer than
	 * sinceId, newest first, moving the "mentions.timestamp" setting to the newest one; with
	 * countNew they raise the new-mentions count. An initial fetch with no check before (sinceId
	 * below 1) fills the store but counts nothing as new, as the first direct-message check does.
	 */
	public List<Tweet> fetchMentions(boolean countNew, BridavikPreferences settings, boolean initial, long sinceId) {
		List<Tweet> fetched = TwitterApiPlus.getInstance().fetchMentions(getAccountStore().getActiveAccount(), false);
		List<Tweet> fresh = newerThan(fetched, sinceId, initial, settings, "mentions.timestamp");
		if (countNew) {
			BridavikPreferences.addNewMentionsCount(BridavikApplication.getApp(), fresh.size());
		}
		return fresh;
	}

	/**
	 * As fetchMentions, for the home timeline of the account (the active one when null), with the
	 * "timeline.timestamp" setting and the new-tweets count.
	 */
	public List<Tweet> fetchTimeline(boolean countNew, BridavikPreferences settings, boolean initial, long sinceId,
			TwitterAccount account) {
		List<Tweet> fetched = TwitterApiPlus.getInstance()
				.fetchHomeTimeline(account != null ? account : getAccountStore().getActiveAccount(), false);
		List<Tweet> fresh = newerThan(fetched, sinceId, initial, settings, "timeline.timestamp");
		if (countNew) {
			BridavikPreferences.addNewTweetsCount(BridavikApplication.getApp(), fresh.size());
		}
		return fresh;
	}

	/**
	 * The tweets newer than sinceId, newest first (none on a first check), and stores the newest id
	 * seen under the key; at least 1, which marks that a check was made.
	 */
	private static List<Tweet> newerThan(List<Tweet> tweets, long sinceId, boolean initial, BridavikPreferences settings,
			String key) {
		boolean firstCheck = initial && sinceId < 1;
		List<Tweet> fresh = new ArrayList<Tweet>();
		long newest = Math.max(sinceId, 1);
		for (Tweet tweet : tweets) {
			if (!firstCheck && tweet.id > sinceId) {
				fresh.add(tweet);
			}
			newest = Math.max(newest, tweet.id);
		}
		Collections.sort(fresh, new Comparator<Tweet>() {
			@Override
			public int compare(Tweet a, Tweet b) {
				return Long.compare(b.id, a.id);
			}
		});
		settings.setTimestamp(key, newest);
		return fresh;
	}

	/**
	 * Keeps the newest `limit` stored tweets of each kind for every account and deletes the older
	 * ones.
	 */
	public void cleanup(int limit) {
		database.execSQL("DELETE FROM tweetcache WHERE rowid IN (SELECT t.rowid FROM tweetcache t WHERE "
				+ "(SELECT COUNT(*) FROM tweetcache n WHERE n.account = t.account AND n.type = t.type AND n.id > t.id) >= ?)",
				new Object[] {limit});
	}

	/** Deletes every stored tweet and message and the downloaded images. */
	public void clearCache(Context context) {
		database.delete("tweetcache", null, null);
		File[] files = new File(BridavikPreferences.getImageCachePath()).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
