/*
 * Holds one stored Twitter account row: profile fields, the OAuth token and secret, push and sync
 * identifiers, notification-check flags and quiet-hours settings. An instance either starts from
 * in-code defaults or is filled by fromCursor. The cursor for fromCursor is passed in, or is
 * opened here with a SQLiteQueryBuilder over ALL_FIELDS and the static projection map. Setters
 * change only the in-memory object; the one write in this class is setPushActivated, which stores
 * a flag in shared preferences keyed by the user id.
 */
package com.bridavik.model.twitter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.jalrino.BridavikApplication;
import com.bridavik.helper.BridavikPreferences;
import com.solronex.helper.UCLogger;
import com.solronex.net.oauth.OauthClient;

import java.util.HashMap;

import javax.crypto.spec.SecretKeySpec;

public class TwitterAccount implements BaseColumns, OauthClient
{
	/**
	 * Registration tokens starting with this prefix count as absent, so getRegistrationToken
	 * returns null for them.
	 */
	public static final String	NO_TOKEN_ASSIGNED_PREFIX		= "notoken";
	public static final String	TWITTER_API_ENDPOINT_11			= "api.twitter.com/1.1";
	public static final String	DEFAULT_PHOTO_PROVIDER			= "native";
	public static final String	DEFAULT_PHOTO_QUALITY			= "3";
	static final String			LOG_TAG							= "TwitterAccount";
	static final String			TABLE_NAME						= "accounts";
	/**
	 * Every query here selects these columns, and fromCursor reads them by name. Each name has an
	 * identity entry in the projection map, which the query builder uses to translate every
	 * requested column.
	 */
	public static final String	ALL_FIELDS[]					= {"id", "userfullname", "username", "enablessl",
			"user_id", "currently_active_account", "oauth_token", "oauth_secret", "is_protected", "is_verified",
			"is_push_enabled", "registration_token", "sync_session_id", "sync_desktop", "notification_sound",
			"image_provider", "image_quality", "avatar_url", "sitestream_enabled", "check_for_tweets",
			"check_for_mentions", "check_for_dm", "check_follows", "check_favs", "check_retweets",
			"read_later_service", "quiet_from", "quiet_to", "quiet_enabled", "user_id_str",};
	/**
	 * Maps requested column names to table columns for SQLiteQueryBuilder. All entries map a name
	 * to itself, and the map also lists columns that ALL_FIELDS does not request.
	 */
	private static HashMap<String, String>	sTwitterAccountProjectionMap;

	static
	{
		sTwitterAccountProjectionMap = new HashMap<String, String>();
		sTwitterAccountProjectionMap.put("id", "id");
		sTwitterAccountProjectionMap.put("userfullname", "userfullname");
		sTwitterAccountProjectionMap.put("username", "username");
		sTwitterAccountProjectionMap.put("password", "password");
		sTwitterAccountProjectionMap.put("apiurl", "apiurl");
		sTwitterAccountProjectionMap.put("currently_active_account", "currently_active_account");
		sTwitterAccountProjectionMap.put("enablessl", "enablessl");
		sTwitterAccountProjectionMap.put("user_id", "user_id");
		sTwitterAccountProjectionMap.put("rememberme", "rememberme");
		sTwitterAccountProjectionMap.put("oauth_token", "oauth_token");
		sTwitterAccountProjectionMap.put("oauth_secret", "oauth_secret");
		sTwitterAccountProjectionMap.put("oauth_secret", "oauth_secret");
		sTwitterAccountProjectionMap.put("tweet_id", "tweet_id");
		sTwitterAccountProjectionMap.put("is_protected", "is_protected");
		sTwitterAccountProjectionMap.put("is_verified", "is_verified");
		sTwitterAccountProjectionMap.put("selectedaccount", "selectedaccount");
		sTwitterAccountProjectionMap.put("is_push_enabled", "is_push_enabled");
		sTwitterAccountProjectionMap.put("enable_notifications", "enable_notifications");
		sTwitterAccountProjectionMap.put("registration_token", "registration_token");
		sTwitterAccountProjectionMap.put("sync_session_id", "sync_session_id");
		sTwitterAccountProjectionMap.put("sync_desktop", "sync_desktop");
		sTwitterAccountProjectionMap.put("notification_sound", "notification_sound");
		sTwitterAccountProjectionMap.put("image_provider", "image_provider");
		sTwitterAccountProjectionMap.put("image_quality", "image_quality");
		sTwitterAccountProjectionMap.put("sitestream_enabled", "sitestream_enabled");
		sTwitterAccountProjectionMap.put("avatar_url", "avatar_url");
		sTwitterAccountProjectionMap.put("check_for_tweets", "check_for_tweets");
		sTwitterAccountProjectionMap.put("check_for_mentions", "check_for_mentions");
		sTwitterAccountProjectionMap.put("check_for_dm", "check_for_dm");
		sTwitterAccountProjectionMap.put("check_favs", "check_favs");
		sTwitterAccountProjectionMap.put("check_retweets", "check_retweets");
		sTwitterAccountProjectionMap.put("check_follows", "check_follows");
		sTwitterAccountProjectionMap.put("read_later_service", "read_later_service");
		sTwitterAccountProjectionMap.put("quiet_from", "quiet_from");
		sTwitterAccountProjectionMap.put("quiet_to", "quiet_to");
		sTwitterAccountProjectionMap.put("quiet_enabled", "quiet_enabled");
		sTwitterAccountProjectionMap.put("user_id_str", "user_id_str");
	}
	private String								userfullname				= "";
	private String								read_later_service			= "";
	private String								username					= "";
	/**
	 * Stays -1 until set from a row or through setUserId. Both equals and the push-activation
	 * preference key depend on it.
	 */
	private long								userId						= -1;
	private String								userIdStr					= null;
	boolean										currentlyActive;
	private boolean								isProtected					= false;
	private boolean								isVerified					= false;
	private int									accountId					= 0;
	private String								oauthToken;
	private String								oauthSecret;
	private boolean								syncDesktop					= false;
	private String								notification_sound			= "chime";
	private String								image_provider				= DEFAULT_PHOTO_PROVIDER;
	private String								image_quality				= DEFAULT_PHOTO_QUALITY;
	private boolean								sitestream_enabled			= false;
	private String								avatar_url					= "";
	private boolean								check_for_tweets			= false;
	private boolean								check_for_mentions			= true;
	private boolean								check_for_dm				= true;
	private boolean								check_follows				= true;
	private boolean								check_favs					= true;
	private boolean								check_retweets				= true;
	private int									quiet_from					= 0;
	private int									quiet_to					= 0;
	/**
	 * Has no initializer, so it starts false.
	 */
	private boolean								quiet_enabled;
	/**
	 * Marked transient, so Java serialization leaves it out. A deserialized account has a null key
	 * spec until setSecretKeySpec is called again.
	 */
	private transient SecretKeySpec				secretKeySpec;
	// Push Services
	private boolean								isPushEnabled				= false;
	private String								registrationToken;
	private String								syncSessionId;

	/**
	 * Defaults for a new, unsaved account; unlike the field initializer, push starts enabled here.
	 * The cursor and database constructors do not run these assignments, so when they read no row
	 * they keep the field initializers instead.
	 */
	public TwitterAccount()
	{
		isProtected = false;
		isPushEnabled = true;
		setUserFullName("");
		setReadLaterService("Instapaper");
		setUsername("");
		setCurrentlyActiveAccount(false);
	}

	/**
	 * The cursor must already sit on a row, since fromCursor reads the current position without
	 * moving it.
	 */
	public TwitterAccount(Cursor cursor)
	{
		fromCursor(cursor);
	}

	/**
	 * Reads the first row of the accounts table, ordered by currently_active_account descending,
	 * so an active account comes first. With no rows the object keeps its field initializers. The
	 * finally block closes the cursor even when reading throws.
	 */
	@Deprecated
	public TwitterAccount(SQLiteDatabase database)
	{
		Cursor cursor = null;

		try
		{
			cursor = query(database, "");
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				fromCursor(cursor);
			}
		}
		finally
		{

			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
	}

	/**
	 * Loads the row whose id equals the given int, which is appended into the selection as a
	 * number. If moveToFirst finds no row, the object keeps its field initializers, for example
	 * userId -1 and accountId 0.
	 */
	public TwitterAccount(SQLiteDatabase database, int id)
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE_NAME);
		builder.setProjectionMap(sTwitterAccountProjectionMap);
		Cursor cursor = null;

		try
		{
			cursor = builder.query(database, ALL_FIELDS, "id=" + id, null, null, null, "");
			if (cursor.moveToFirst())
			{
				fromCursor(cursor);
			}
		}
		finally
		{

			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
	}

	public void setReadLaterService(String service)
	{
		this.read_later_service = service;
	}

	/**
	 * A null or empty stored value falls back to the same default name the no-argument constructor
	 * sets, so a row holding "" still yields that name.
	 */
	public String getReadLaterService()
	{
		String service = read_later_service;
		if (TextUtils.isEmpty(service))
		{
			service = "Instapaper";
		}

		return service;
	}

	public String getUserFullName()
	{
		return userfullname;
	}

	public void setUserFullName(String userfullname)
	{
		// The name is trimmed, so it must be non-null.
		this.userfullname = userfullname.trim();
	}

	public boolean isProtected()
	{
		return isProtected;
	}

	public void setProtected(boolean isProtected)
	{
		this.isProtected = isProtected;
	}

	/**
	 * Needs both values non-null and non-empty; one character each is enough here, while
	 * hasCredentials needs more.
	 */
	public boolean isOAUTH()
	{
		return oauthToken != null && oauthSecret != null && oauthToken.length() > 0 && oauthSecret.length() > 0;
	}

	/**
	 * Reads the current row by column name; enablessl is selected but not read into a field.
	 * userfullname, read_later_service and username are trimmed, so those columns must be
	 * non-null. Integer flag columns count as true when greater than zero.
	 */
	private void fromCursor(Cursor cursor)
	{
		setAccount_id(cursor.getInt(cursor.getColumnIndex("id")));
		userfullname = cursor.getString(cursor.getColumnIndex("userfullname")).trim();
		read_later_service = cursor.getString(cursor.getColumnIndex("read_later_service")).trim();
		username = cursor.getString(cursor.getColumnIndex("username")).trim();
		userId = cursor.getLong(cursor.getColumnIndex("user_id"));
		currentlyActive = cursor.getInt(cursor.getColumnIndex("currently_active_account")) > 0;
		oauthToken = cursor.getString(cursor.getColumnIndex("oauth_token"));
		oauthSecret = cursor.getString(cursor.getColumnIndex("oauth_secret"));
		isProtected = cursor.getInt(cursor.getColumnIndex("is_protected")) > 0;
		isVerified = cursor.getInt(cursor.getColumnIndex("is_verified")) > 0;
		isPushEnabled = cursor.getInt(cursor.getColumnIndex("is_push_enabled")) > 0;
		registrationToken = cursor.getString(cursor.getColumnIndex("registration_token"));
		syncSessionId = cursor.getString(cursor.getColumnIndex("sync_session_id"));
		// Only a stored value of exactly 1 counts as true here, while the other flags accept any
		// positive value; a stored 2 gives false.
		syncDesktop = cursor.getInt(cursor.getColumnIndex("sync_desktop")) == 1;
		notification_sound = cursor.getString(cursor.getColumnIndex("notification_sound"));
		image_provider = cursor.getString(cursor.getColumnIndex("image_provider"));
		image_quality = cursor.getString(cursor.getColumnIndex("image_quality"));
		check_for_tweets = cursor.getInt(cursor.getColumnIndex("check_for_tweets")) > 0;
		avatar_url = cursor.getString(cursor.getColumnIndex("avatar_url"));
		check_for_mentions = cursor.getInt(cursor.getColumnIndex("check_for_mentions")) > 0;
		check_for_dm = cursor.getInt(cursor.getColumnIndex("check_for_dm")) > 0;
		check_follows = cursor.getInt(cursor.getColumnIndex("check_follows")) > 0;
		check_favs = cursor.getInt(cursor.getColumnIndex("check_favs")) > 0;
		check_retweets = cursor.getInt(cursor.getColumnIndex("check_retweets")) > 0;
		sitestream_enabled = cursor.getInt(cursor.getColumnIndex("sitestream_enabled")) > 0;
		quiet_from = cursor.getInt(cursor.getColumnIndex("quiet_from"));
		quiet_to = cursor.getInt(cursor.getColumnIndex("quiet_to"));
		quiet_enabled = cursor.getInt(cursor.getColumnIndex("quiet_enabled")) > 0;
		userIdStr = cursor.getString(cursor.getColumnIndex("user_id_str"));


		// only log whether the session id and push token are present, not their values
		UCLogger.i(LOG_TAG, "Sync Session ID from Account:" + (syncSessionId != null ? "set" : "none")
				+ " Push token: " + (registrationToken != null ? "set" : "none"));
	}

	public boolean isSitestreamEnabled()
	{
		return this.sitestream_enabled;
	}

	public void setSitestreamEnabled(boolean enabled)
	{
		this.sitestream_enabled = enabled;
	}

	public int getQuietFrom()
	{
		return quiet_from;
	}

	public int getQuietTo()
	{
		return quiet_to;
	}

	public void setQuietFrom(int hour)
	{
		quiet_from = hour;
	}

	public void setQuietTo(int hour)
	{
		quiet_to = hour;
	}

	public boolean hasCredentials()
	{
		// Both username and token must be longer than one character, so a one-letter username
		// fails. oauthToken must be non-null when this is called.
		return (username.length() > 1 && oauthToken.length() > 1);
	}

	public boolean isSyncDesktop()
	{
		return syncDesktop;
	}

	public void setSyncDesktop(boolean syncDesktop)
	{
		this.syncDesktop = syncDesktop;
	}

	public String getNotificationSoundName()
	{
		return notification_sound;
	}

	public void setNotificationSoundName(String s)
	{
		notification_sound = s;
	}

	/**
	 * Returns DEFAULT_PHOTO_PROVIDER whatever image_provider holds. The stored value only decides
	 * whether the app's preferences are fetched.
	 */
	public String getImageProvider()
	{
		String provider = image_provider;
		if (!TextUtils.isEmpty(provider) && provider.equalsIgnoreCase("lockerz"))
		{
			BridavikApplication app = BridavikApplication.getApp();
			if (app != null)
			{
				app.getPrefs();
			}
		}

		return DEFAULT_PHOTO_PROVIDER;
	}

	public void setImageProvider(String s)
	{
		image_provider = s;
	}

	/**
	 * A null or empty stored quality gives DEFAULT_PHOTO_QUALITY, "3"; any other string is
	 * returned unchanged.
	 */
	public String getImageQualityValue()
	{
		if (TextUtils.isEmpty(image_quality))
		{
			return DEFAULT_PHOTO_QUALITY;
		}
		else
		{
			return image_quality;

		}

	}

	/**
	 * Parses the string from getImageQualityValue; for example, a stored "" becomes "3" and then
	 * 3. A non-numeric stored string makes Integer.parseInt throw NumberFormatException.
	 */
	public int getImageQuality()
	{
		String imageQualityValue = getImageQualityValue();
		if (!TextUtils.isEmpty(imageQualityValue))
		{
			return Integer.parseInt(imageQualityValue);
		}
		else
		{
			return 3;
		}
	}

	public void setImageQuality(String s)
	{
		image_quality = s;
	}

	/**
	 * Builds the accounts query from ALL_FIELDS and the projection map, sorted by
	 * currently_active_account descending. A where clause is appended only when it is longer than
	 * one character, so null, "" and one-character clauses return all rows. The caller owns the
	 * returned cursor and must close it.
	 */
	private Cursor query(SQLiteDatabase db, String whereClause)
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE_NAME);
		builder.setProjectionMap(sTwitterAccountProjectionMap);

		if ((whereClause != null) && (whereClause.length() > 1))
		{
			builder.appendWhere(whereClause);
		}


		Cursor cursor = builder.query(db,
				ALL_FIELDS,
				null,
				null,
				null,
				null,
				"currently_active_account desc");


		return cursor;
	}

	public String getUsername()
	{
		return username;
	}

	public boolean checkTweets()
	{
		return check_for_tweets;
	}

	public void setCheckTweets(boolean check_for_tweets)
	{
		this.check_for_tweets = check_for_tweets;
	}

	public boolean checkMentions()
	{
		return check_for_mentions;
	}

	public void setCheckMentions(boolean check_for_mentions)
	{
		this.check_for_mentions = check_for_mentions;
	}

	public boolean checkDm()
	{
		return check_for_dm;
	}

	public void setCheckDm(boolean check_for_dm)
	{
		this.check_for_dm = check_for_dm;
	}

	public boolean checkFollows()
	{
		return check_follows;
	}

	public void setCheckFollows(boolean check_follows)
	{
		this.check_follows = check_follows;
	}

	public boolean checkFavs()
	{
		return check_favs;
	}

	public void setCheckFavs(boolean check_favs)
	{
		this.check_favs = check_favs;
	}

	public boolean checkRetweets()
	{
		return check_retweets;
	}

	public void setCheckRetweets(boolean check_retweets)
	{
		this.check_retweets = check_retweets;
	}



	/**
	 * Sets both halves together; isOAUTH needs both to be non-empty.
	 */
	public void setOAUTHCredentials(String oauthtoken, String oauthsecret)
	{
		this.oauthToken = oauthtoken;
		this.oauthSecret = oauthsecret;
	}

	public void setOAUTHToken(String oauthToken)
	{
		this.oauthToken = oauthToken;
	}

	public void setOAUTHSecret(String oauthSecret)
	{
		this.oauthSecret = oauthSecret;
	}

	public void setUsername(String username)
	{
		this.username = username.trim();
	}

	@Override
	public String getOAUTHToken()
	{
		return oauthToken;
	}

	@Override
	public String getOAUTHSecret()
	{
		return oauthSecret;
	}

	/**
	 * Equality depends only on userId, so two accounts that were never loaded both hold -1 and
	 * compare equal. A non-null argument is cast to TwitterAccount, so it must be one.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		else
		{
			TwitterAccount t = (TwitterAccount) obj;
			return userId == t.userId;
		}

	}

	public long getUserId()
	{
		return userId;
	}

	public String getUserIdStr()
	{
		return userIdStr;
	}


	/**
	 * Returns the value it stored.
	 */
	public long setUserId(long userId)
	{
		this.userId = userId;
		return userId;
	}

	/**
	 * Returns the value it stored, the same as setUserId.
	 */
	public String setUserIdStr(String userIdStr)
	{
		this.userIdStr = userIdStr;
		return this.userIdStr;
	}

	/**
	 * The id is narrowed to int, so an id beyond the int range keeps only its low 32 bits.
	 */
	public void setAccount_id(long account_id)
	{
		this.accountId = (int) account_id;
	}

	public int getAccountId()
	{
		return accountId;
	}

	public boolean isCurrentlyActiveAccount()
	{
		return currentlyActive;
	}

	public void setCurrentlyActiveAccount(boolean currentlyActive)
	{
		this.currentlyActive = currentlyActive;
	}

	@Override
	public String toString()
	{
		// serviceName here returns "Twitter", so this gives the bare username. The user@service
		// form appears only for a service name that does not contain "Twitter".
		if (serviceName().contains("Twitter"))
		{
			return getUsername();
		}
		else
		{
			return getUsername() + "@" + serviceName();
		}

	}

	public boolean isVerified()
	{
		return isVerified;
	}

	@Override
	public void setSecretKeySpec(SecretKeySpec secretKeySpec)
	{
		this.secretKeySpec = secretKeySpec;
	}

	@Override
	public SecretKeySpec getSecretKeySpec()
	{
		return secretKeySpec;
	}

	/**
	 * Push also needs the app-wide streaming-retired pref to be false. BridavikApplication.getApp()
	 * must be non-null when this is called.
	 */
	public boolean isPushNotificationsEnabled()
	{
		return (isPushEnabled && !BridavikApplication.getApp().getPrefs().getStreamingRetired());
	}

	public void setPushEnabled(boolean isPushEnabled)
	{
		this.isPushEnabled = isPushEnabled;
	}

	/**
	 * True once pushes are known to reach the device for this account (the push server sends them).
	 * Kept in the preferences the app's processes share, under the account's user id.
	 */
	public boolean isPushActivated()
	{
		// With userId 42 the key is "push_activated_42". Every account whose userId is still -1
		// shares the key "push_activated_-1".
		return BridavikPreferences.getMultiprocessSharedPrefs(BridavikApplication.getApp()).getBoolean("push_activated_" + userId, false);
	}

	public void setPushActivated(boolean activated)
	{
		// commit writes synchronously and returns only after the value is stored.
		BridavikPreferences.getMultiprocessSharedPrefs(BridavikApplication.getApp()).edit().putBoolean("push_activated_" + userId, activated).commit();
	}

	/**
	 * Returns null both when no token is stored and when the token starts with the no-token
	 * prefix, so "notoken…" gives null. Any other token is returned as stored.
	 */
	public String getRegistrationToken()
	{
		if (registrationToken != null)
		{
			if (registrationToken.startsWith(NO_TOKEN_ASSIGNED_PREFIX))
			{
				return null;
			}
		}
		else
		{
			return null;
		}

		return registrationToken;
	}

	public void setRegistrationToken(String registrationToken)
	{
		this.registrationToken = registrationToken;
	}

	/**
	 * Only assigns the field, the same as setSyncSessionId; nothing is written to the database
	 * passed in.
	 */
	public void setSyncSessionID(SQLiteDatabase database, String syncSessionID)
	{
		syncSessionId = syncSessionID;
	}

	public String getAvatarUrl()
	{
		return avatar_url;
	}

	public void setAvatarUrl(String url)
	{
		avatar_url = url;
	}

	public void setQuietEnabled(boolean b)
	{
		quiet_enabled = b;
	}

	public boolean isQuietEnabled()
	{
		return this.quiet_enabled;
	}

	public String getSyncSessionId()
	{
		return syncSessionId;
	}

	public void setSyncSessionId(String syncSessionId)
	{
		this.syncSessionId = syncSessionId;
	}

	/**
	 * The id must be longer than 10 characters, so a 10-character id returns false.
	 */
	public boolean hasSyncSessionId()
	{
		boolean sync = syncSessionId != null && syncSessionId.length() > 10;
		return sync;
	}

	/**
	 * A fixed host and path for API version 1.1, given without a scheme.
	 */
	public String getApiUrl() {
		return TWITTER_API_ENDPOINT_11;
	}

	public boolean isTwitter() {
		return true;
	}

	public String serviceName()
	{
		return "Twitter";
	}
}
