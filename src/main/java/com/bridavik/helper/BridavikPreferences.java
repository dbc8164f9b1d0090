package com.bridavik.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalrino.BridavikApplication;
import com.jalrino.R;

import java.io.File;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The app's settings, kept in the default shared preferences. The Application holds one
 * instance (getAppSettings(), getPrefs()).
 */
public class BridavikPreferences {

	public static final String KEY_THEME = "apk.theme";
	public static final String KEY_SERVER_URL = "server_url";
	static final String KEY_LICENSE_CHECKED = "license_checked";
	static final String KEY_LICENSED = "licensed";
	static final String KEY_LOGGED_IN = "logged_in";
	static final String KEY_FOLLOW_BRIDAVIK = "follow_bridavik";
	static final String KEY_STREAMING_RETIRED = "streaming_retired";
	static final String KEY_HOVER_INFO_SEEN = "hover_info_seen";
	static final String KEY_BUFFER_ACCESS_TOKEN = "buffer_access_token";

	public static final String THEME_DARK = "dark";
	public static final String THEME_LIGHT = "light";

	private static final Set<String> EU_COUNTRIES = new HashSet<String>(Arrays.asList("AT", "BE", "BG", "HR",
			"CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL",
			"PT", "RO", "SK", "SI", "ES", "SE", "GB", "IS", "LI", "NO"));

	private final SharedPreferences prefs;

	public BridavikPreferences(Context context) {
		this.prefs = getSharedPreferences(context);
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Preferences that the app's other processes (the background service, the widgets) also write.
	 */
	@SuppressWarnings("deprecation")
	public static SharedPreferences getMultiprocessSharedPrefs(Context context) {
		return context.getSharedPreferences("bridavik_multiprocess", Context.MODE_MULTI_PROCESS);
	}

	/**
	 * The base address that every connection to an outside host is sent to instead (scheme, host and
	 * port, the original host following as the first path segment), or null to reach the hosts
	 * themselves.
	 */
	public static String getServerUrl(Context context) {
		return getSharedPreferences(context).getString(KEY_SERVER_URL, null);
	}

	/**
	 * The folder, ending in '/', where downloaded images are kept; it is made when missing.
	 */
	public static String getImageCachePath() {
		File dir = new File(BridavikApplication.getInstance().getCacheDir(), "imagecache");
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * True when the device's country is in the EU or EEA, whose users are asked before data is
	 * collected.
	 */
	public static boolean isEUCitizen() {
		return EU_COUNTRIES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.US));
	}

	public String getThemeName() {
		return prefs.getString(KEY_THEME, THEME_DARK);
	}

	public int getThemeResId() {
		return THEME_LIGHT.equals(getThemeName()) ? R.style.ThemeSherlockLightCustom : R.style.ThemeSherlockCustom;
	}

	/** The licence check is always made; nothing turns it off. */
	public boolean isLicenseCheckEnabled() {
		return true;
	}

	public boolean isLicenseChecked() {
		return prefs.getBoolean(KEY_LICENSE_CHECKED, false);
	}

	public boolean isLicensed() {
		return prefs.getBoolean(KEY_LICENSED, false);
	}

	/**
	 * Stores the licence server's answer, so the check is not made again on every start.
	 */
	public void setLicenseResult(boolean licensed) {
		prefs.edit().putBoolean(KEY_LICENSE_CHECKED, true).putBoolean(KEY_LICENSED, licensed).commit();
	}

	public void markLoggedIn() {
		prefs.edit().putBoolean(KEY_LOGGED_IN, true).commit();
	}

	public void setFollowBridavik(boolean follow) {
		prefs.edit().putBoolean(KEY_FOLLOW_BRIDAVIK, follow).commit();
	}

	public boolean isHoverInfoSeen() {
		return prefs.getBoolean(KEY_HOVER_INFO_SEEN, false);
	}

	public void markHoverInfoSeen() {
		prefs.edit().putBoolean(KEY_HOVER_INFO_SEEN, true).commit();
	}

	/** The Buffer access token, or "" before Buffer is connected. */
	public String getBufferAccessToken() {
		return prefs.getString(KEY_BUFFER_ACCESS_TOKEN, "");
	}

	public void setBufferAccessToken(String token) {
		prefs.edit().putString(KEY_BUFFER_ACCESS_TOKEN, token).commit();
	}

	public boolean getStreamingRetired() {
		return prefs.getBoolean(KEY_STREAMING_RETIRED, false);
	}

	/**
	 * The settings the timeline store reads; they are these preferences themselves.
	 */
	public BridavikPreferences getTimelineSettings() {
		return this;
	}

	/**
	 * The settings the account sync (the sync point check) reads and marks; they are these
	 * preferences themselves.
	 */
	public BridavikPreferences getSyncSettings() {
		return this;
	}

	static final String KEY_DIRECT_COUNT = "direct_count";
	static final String SETTING_LAST_DM_CHECK = "last_dm_check";

	/** The number of received direct messages not seen yet (the messages tab's unread count). */
	public static int getDirectCount(Context context) {
		return getMultiprocessSharedPrefs(context).getInt(KEY_DIRECT_COUNT, 0);
	}

	public static void addDirectCount(Context context, int count) {
		SharedPreferences shared = getMultiprocessSharedPrefs(context);
		shared.edit().putInt(KEY_DIRECT_COUNT, shared.getInt(KEY_DIRECT_COUNT, 0) + count).commit();
	}

	/** Marks every direct message as seen; true when that was stored. */
	public boolean resetDirectMessageCount(Context context) {
		return context != null && getMultiprocessSharedPrefs(context).edit().putInt(KEY_DIRECT_COUNT, 0).commit();
	}

	/**
	 * When the active account's direct messages were last fetched (ms), kept in the database's
	 * settings table; 0 before.
	 */
	public static long getLastDirectMessageCheck(android.database.sqlite.SQLiteDatabase db) {
		android.database.Cursor c = db.rawQuery("SELECT valnumber FROM settings WHERE vkey = ?", new String[] {ofActiveAccount(SETTING_LAST_DM_CHECK)});
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	public static void setLastDirectMessageCheck(android.database.sqlite.SQLiteDatabase db, long time) {
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("vkey", ofActiveAccount(SETTING_LAST_DM_CHECK));
		values.put("valnumber", time);
		db.insertWithOnConflict("settings", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
	}

	// --- tweet screens and actions ---
	static final String KEY_FONT_SIZE = "ui_fontsize";
	static final String KEY_UPDATE_AFTER_TWEET = "update_after_tweet";
	static final String KEY_BUFFER_ENABLED = "buffer_enabled";
	static final String KEY_HIDE_BUFFER_IF_NOT_LOGGED_IN = "hide_buffer_if_not_logged_in";
	static final String KEY_READ_LATER_SERVICE = "read_later_service";
	static final String KEY_LIVE_PREVIEW_FONT_SIZE = "live_preview_font_size";
	static final String KEY_LIVE_PREVIEW_BOLD = "use_bold_style";
	static final String KEY_LIVE_PREVIEW_ITALIC = "use_italic_style";

	/** The text size of tweets, in dp. */
	public int getFontSize() {
		return Integer.parseInt(prefs.getString(KEY_FONT_SIZE, "14"));
	}

	/** True to reload the timeline after a tweet or retweet is sent. */
	public boolean isUpdateAfterTweet() {
		return prefs.getBoolean(KEY_UPDATE_AFTER_TWEET, true);
	}

	public boolean isBufferEnabled() {
		return prefs.getBoolean(KEY_BUFFER_ENABLED, false);
	}

	/** True to leave Buffer out of the tweet menu until Buffer is enabled. */
	public boolean hideBufferIfnOtLoggedIn() {
		return prefs.getBoolean(KEY_HIDE_BUFFER_IF_NOT_LOGGED_IN, true);
	}

	/** The read-later service used when the accounts share one ("Instapaper" or "Pocket"). */
	public String getReadLaterService() {
		return prefs.getString(KEY_READ_LATER_SERVICE, "Instapaper");
	}

	/** Stores the theme given by its style (getThemeResId). */
	public void setSelectedTheme(int themeResId) {
		prefs.edit().putString(KEY_THEME, themeResId == R.style.ThemeSherlockLightCustom ? THEME_LIGHT : THEME_DARK).commit();
	}

	/** The text size (sp) of the tweet text in the settings' live preview. */
	public int getLivePreviewFontSize() {
		return prefs.getInt(KEY_LIVE_PREVIEW_FONT_SIZE, getFontSize());
	}

	public boolean isBoldStyleSelectedForLivePreview() {
		return prefs.getBoolean(KEY_LIVE_PREVIEW_BOLD, false);
	}

	public boolean isItalicStyleSelectedForLivePreview() {
		return prefs.getBoolean(KEY_LIVE_PREVIEW_ITALIC, false);
	}

	// --- search screen, block sync ---
	static final String KEY_TRENDS_WOEID = "trends_location_woeid";
	static final String KEY_TRENDS_NAME = "trends_location_name";
	static final String KEY_LAST_BLOCK_SYNC = "last_block_sync_";
	static final String KEY_CATEGORY_FONT_SIZE = "category_font_size";

	/** The place the search screen shows trends for (a Yahoo! WOEID); 1, worldwide, by default. */
	public long getTrendsLocationWoeid() {
		return prefs.getLong(KEY_TRENDS_WOEID, 1L);
	}

	public void setTrendsLocationWoeid(long woeid) {
		prefs.edit().putLong(KEY_TRENDS_WOEID, woeid).commit();
	}

	public String getTrendsLocationName() {
		return prefs.getString(KEY_TRENDS_NAME, BridavikApplication.getInstance().getString(R.string.trending_default_location_name));
	}

	public void setTrendsLocationName(String name) {
		prefs.edit().putString(KEY_TRENDS_NAME, name).commit();
	}

	/** The text size (sp) of the category titles of preference screens (the search screen's). */
	public int getCategoryFontSize() {
		return Integer.parseInt(prefs.getString(KEY_CATEGORY_FONT_SIZE, "16"));
	}

	/** When the account's block list was last synced with the server (ms); 0 before. */
	public long getLastBlockSyncTimestamp(com.bridavik.model.twitter.TwitterAccount account) {
		return prefs.getLong(KEY_LAST_BLOCK_SYNC + account.getAccountId(), 0);
	}

	public void setlastBlockSyncTimestamp(com.bridavik.model.twitter.TwitterAccount account, long time) {
		prefs.edit().putLong(KEY_LAST_BLOCK_SYNC + account.getAccountId(), time).commit();
	}

	// --- main screen and timelines ---
	static final String KEY_CACHE_SIZE_TWEETS = "cache_size_tweets";
	static final String KEY_NAME_TYPE = "show_name";
	static final String KEY_PULL_TO_REFRESH_DISABLED = "pull_to_refresh_disabled";
	static final String KEY_INVERTED_CONTEXT_CLICK = "inverted_context_click";
	static final String KEY_UNREAD_AUTOMANAGED = "unread_automanaged";
	static final String KEY_AUTO_REFRESH = "auto_refresh";
	static final String KEY_REMEMBER_TIMELINE = "remember_timeline";
	static final String KEY_HIGH_RES_AVATARS = "high_res_avatars";
	static final String KEY_PLAY_SOUND_EFFECTS = "play_sound_effects";
	static final String KEY_REFRESH_INTERVAL = "refresh_interval";
	static final String KEY_NOTIFICATION_MODE = "notification_mode";
	static final String KEY_PERSISTENT_NOTIFICATION = "persistent_notification";
	static final String KEY_KEEP_OTHER_NOTIFICATIONS = "keep_other_notifications";
	static final String KEY_PREMIUM = "premium";
	static final String KEY_FEATURED_APPS = "featured_apps";
	static final String KEY_FEATURED_CHECK = "featured_check";
	static final String KEY_FEATURED_COUNT = "featured_count";
	static final String KEY_FEATURED_TEST_GROUP = "featured_test_group";
	static final String KEY_STARTUP_AD = "startup_ad";
	static final String KEY_UPDATE_MESSAGE = "update_message";
	static final String KEY_MIN_VERSION = "min_version_code";
	static final String KEY_PENDING_DIALOG = "pending_dialog";
	static final String KEY_PENDING_TIMESTAMP = "pending_timestamp";
	static final String KEY_SETUP_FINISHED = "setup_finished";
	static final String PREFIX_AUTO_UPDATE_TAG = "auto_update_tag_";
	static final String PREFIX_LAST_READ = "last_read_timestamp_";
	static final String PREFIX_LAST_SYNC = "last_sync_";
	static final String PREFIX_LAST_SYNC_POINT_CHECK = "last_sync_point_check_";

	/** Notifications are off in this mode; any other mode shows them. */
	public static final int NOTIFICATION_MODE_OFF = 0;

	/** A theme by name; UNDEFINED stands for the theme chosen in the settings. */
	public enum ThemeName {
		LIGHT, DARK, UNDEFINED
	}

	/** How the author of a tweet is named in the timelines. */
	public enum ShowNameType {
		NAME_AND_SCREENNAME, NAME_ONLY, SCREENNAME_ONLY
	}

	/** The chosen colour theme. */
	public com.jalrino.util.Theme getTheme() {
		return THEME_LIGHT.equals(getThemeName()) ? com.jalrino.util.Theme.LIGHT : com.jalrino.util.Theme.DARK;
	}

	/** The style of the chosen theme (the older screens' name for getThemeResId). */
	public int getThemeId() {
		return getThemeResId();
	}

	/** How many tweets of a timeline are kept; scrolling past them shows a note. */
	public int getCacheSizeForTweets() {
		return Integer.parseInt(prefs.getString(KEY_CACHE_SIZE_TWEETS, "200"));
	}

	public ShowNameType getEnabledNameType() {
		return ShowNameType.valueOf(prefs.getString(KEY_NAME_TYPE, ShowNameType.NAME_AND_SCREENNAME.name()));
	}

	/** The text size (dp) of the small texts of a tweet row (source, retweeter, place). */
	public int getSmallFontSize() {
		return Math.max(8, getFontSize() - 4);
	}

	/** The text size (dp) of the names and time of a tweet row. */
	public int getDisplayNameFontSize() {
		return Math.max(8, getFontSize() - 2);
	}

	public boolean isPullToRefreshDisabled() {
		return prefs.getBoolean(KEY_PULL_TO_REFRESH_DISABLED, false);
	}

	/** True swaps the actions of a tap and a long tap on a timeline row. */
	public boolean isInvertedContextClick() {
		return prefs.getBoolean(KEY_INVERTED_CONTEXT_CLICK, false);
	}

	/** True marks the tweets seen on screen as read. */
	public boolean isUnreadAutomanaged() {
		return prefs.getBoolean(KEY_UNREAD_AUTOMANAGED, true);
	}

	/** True refreshes a timeline when it is shown again after two minutes or more. */
	public boolean isAutoRefresh() {
		return prefs.getBoolean(KEY_AUTO_REFRESH, true);
	}

	/** True reopens a timeline at the position it was left at. */
	public boolean isEnableRememberTimeline() {
		return prefs.getBoolean(KEY_REMEMBER_TIMELINE, true);
	}

	public boolean useHighResAvatars() {
		return prefs.getBoolean(KEY_HIGH_RES_AVATARS, false);
	}

	public boolean getPlaySoundEffects() {
		return prefs.getBoolean(KEY_PLAY_SOUND_EFFECTS, false);
	}

	/** When a timeline (by its tag) was last refreshed, in ms; 0 before. */
	public long getFragmentAutoUpdateTag(String fragmentTag) {
		return prefs.getLong(PREFIX_AUTO_UPDATE_TAG + fragmentTag, 0);
	}

	public void setFragmentAutoUpdateTag(String fragmentTag, long time) {
		prefs.edit().putLong(PREFIX_AUTO_UPDATE_TAG + fragmentTag, time).commit();
	}

	/** The time (ms) of the newest item of a timeline when it was last left; items after it are unread. */
	public long getLastReadMessageTimestamp(String fragmentTag) {
		return prefs.getLong(PREFIX_LAST_READ + fragmentTag, -1);
	}

	public void setLastReadMessageTimestamp(String fragmentTag, long time) {
		prefs.edit().putLong(PREFIX_LAST_READ + fragmentTag, time).commit();
	}

	/** Minutes between background refreshes. */
	public int getRefreshInterval() {
		return Integer.parseInt(prefs.getString(KEY_REFRESH_INTERVAL, "15"));
	}

	public int getNotificationMode() {
		return Integer.parseInt(prefs.getString(KEY_NOTIFICATION_MODE, "1"));
	}

	public static boolean isNotificationModeEnabled(int mode) {
		return mode != NOTIFICATION_MODE_OFF;
	}

	/** True keeps a notification while background refresh is scheduled. */
	public boolean isPersistentNotificationEnabled() {
		return prefs.getBoolean(KEY_PERSISTENT_NOTIFICATION, false);
	}

	/** True leaves the other apps' notifications alone when the app clears its own. */
	public boolean keepOtherNotifications() {
		return prefs.getBoolean(KEY_KEEP_OTHER_NOTIFICATIONS, true);
	}

	/** True hides the advertising space above the timelines. */
	public boolean isEnablePremium() {
		return prefs.getBoolean(KEY_PREMIUM, false);
	}

	/** True once the licence server has accepted this copy (the main screen's name for isLicensed). */
	public boolean isLicenseValid() {
		return isLicensed();
	}

	/** True while Buffer is connected. */
	public boolean isBufferActive() {
		return isBufferEnabled() && getBufferAccessToken().length() > 0;
	}

	public boolean isFeaturedAppsEnabled() {
		return prefs.getBoolean(KEY_FEATURED_APPS, true);
	}

	public boolean isFeaturedCheckEnabled() {
		return prefs.getBoolean(KEY_FEATURED_CHECK, false);
	}

	/** True when the featured apps show in the action bar with their count (the test group). */
	public boolean isInFeaturedTestGroup(com.bridavik.model.twitter.TwitterAccount account) {
		return account != null && prefs.getBoolean(KEY_FEATURED_TEST_GROUP, true);
	}

	public int getFeaturedAppsCount() {
		return prefs.getInt(KEY_FEATURED_COUNT, 0);
	}

	public boolean isStartupAdEnabled() {
		return prefs.getBoolean(KEY_STARTUP_AD, false);
	}

	/**
	 * False when the app's version is below the lowest version still served (stored with the
	 * update message); the main screen then asks to update.
	 */
	public boolean isVersionSupported(Context context) {
		int min = prefs.getInt(KEY_MIN_VERSION, 0);
		if (min <= 0) {
			return true;
		}
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode >= min;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	/** The text shown with the update request; "" for none. */
	public String getUpdateMessage() {
		return prefs.getString(KEY_UPDATE_MESSAGE, "");
	}

	/** Sign-in is done; the prompt to follow the app's own account may now be shown. */
	public void onSetupFinished() {
		prefs.edit().putBoolean(KEY_SETUP_FINISHED, true).commit();
	}

	/** True after sign-in when the user chose to follow the app's own account and was not asked yet. */
	public boolean isFollowPromptPending() {
		return prefs.getBoolean(KEY_SETUP_FINISHED, false) && prefs.getBoolean(KEY_FOLLOW_BRIDAVIK, false);
	}

	public boolean hasPendingDialog() {
		return prefs.getBoolean(KEY_PENDING_DIALOG, false);
	}

	public void clearPendingDialog() {
		prefs.edit().putBoolean(KEY_PENDING_DIALOG, false).commit();
	}

	/** The time (ms) a notification asked the main screen to show; -1 for none. */
	public static long getPendingTimestamp(Context context) {
		return getMultiprocessSharedPrefs(context).getLong(KEY_PENDING_TIMESTAMP, -1);
	}

	public static void setPendingTimestamp(Context context, long time) {
		getMultiprocessSharedPrefs(context).edit().putLong(KEY_PENDING_TIMESTAMP, time).commit();
	}

	/** When the account's timeline position was last synced (ms); 0 before. */
	public long getLastSyncTime(com.bridavik.model.twitter.TwitterAccount account) {
		return account == null ? 0 : prefs.getLong(PREFIX_LAST_SYNC + account.getAccountId(), 0);
	}

	public void setLastSyncTime(com.bridavik.model.twitter.TwitterAccount account, long time) {
		prefs.edit().putLong(PREFIX_LAST_SYNC + account.getAccountId(), time).commit();
	}

	public void setLastSyncPointCheck(com.bridavik.model.twitter.TwitterAccount account, long time) {
		prefs.edit().putLong(PREFIX_LAST_SYNC_POINT_CHECK + account.getAccountId(), time).commit();
	}

	/** When the account's sync point was last checked (ms); 0 before. */
	public long getLastSyncPointCheck(com.bridavik.model.twitter.TwitterAccount account) {
		return account == null ? 0 : prefs.getLong(PREFIX_LAST_SYNC_POINT_CHECK + account.getAccountId(), 0);
	}

	// --- composing and sending ---

	static final String KEY_URL_SHORTENER = "urlshortener_provider";
	static final String KEY_BITLY_LOGIN = "bitly.login";
	static final String KEY_BITLY_APIKEY = "bitly.apikey";
	static final String KEY_SHORTEN_AUTOMATICALLY = "pref_shorten_tweet_automatically";
	static final String KEY_TWEET_SHORTENER = "tweet_shortener_service";
	static final String KEY_PHOTO_SIZE_LIMIT = "photo_size_limit";
	static final String KEY_BUFFER_HINT_SHOWN = "buffer_hint_shown";
	static final String KEY_BUFFER_HINT_SUPPRESSED = "buffer_hint_suppressed";
	static final String KEY_PLACE_COUNTRY = "place_country";
	static final String KEY_GEOTAGGING_CONFIRMED = "geotagging_confirmed";
	static final String KEY_PROTECTED_WARNING = "protected_warning";
	static final String KEY_DRAFT = "draft_text";
	static final String KEY_DIVIDER_COLOR = "divider_color";
	static final String KEY_LAST_FRIENDS_SYNC = "last_friends_sync_";

	/** The link shortener's name. */
	public String getShortenerName() {
		return prefs.getString(KEY_URL_SHORTENER, "bit.ly");
	}

	public String getShortenerLogin() {
		return prefs.getString(KEY_BITLY_LOGIN, "");
	}

	public String getShortenerApiKey() {
		return prefs.getString(KEY_BITLY_APIKEY, "");
	}

	/** Whether a tweet over the limit goes to the long-tweet service without asking. */
	public boolean isAutoShortenEnabled() {
		return prefs.getBoolean(KEY_SHORTEN_AUTOMATICALLY, false);
	}

	public void setAutoShortenEnabled(boolean enabled) {
		prefs.edit().putBoolean(KEY_SHORTEN_AUTOMATICALLY, enabled).commit();
	}

	/** The long-tweet service's name. */
	public String getShortenerService() {
		return prefs.getString(KEY_TWEET_SHORTENER, "TwitLonger");
	}

	/** The largest photo, in bytes, sent to Twitter's upload; larger ones are compressed more. */
	public long getMaximumNativeImageUploadSize() {
		return prefs.getLong(KEY_PHOTO_SIZE_LIMIT, 3145728L);
	}

	public void setBufferEnabled(boolean enabled) {
		prefs.edit().putBoolean(KEY_BUFFER_ENABLED, enabled).commit();
	}

	public boolean isBufferHintShown() {
		return prefs.getBoolean(KEY_BUFFER_HINT_SHOWN, false);
	}

	public void markBufferHintShown() {
		prefs.edit().putBoolean(KEY_BUFFER_HINT_SHOWN, true).commit();
	}

	public boolean isBufferHintSuppressed() {
		return prefs.getBoolean(KEY_BUFFER_HINT_SUPPRESSED, false);
	}

	public void setBufferHintSuppressed(boolean suppressed) {
		prefs.edit().putBoolean(KEY_BUFFER_HINT_SUPPRESSED, suppressed).commit();
	}

	/** The country code of the place last attached to a tweet, or "unknown". */
	public void setPlaceCountry(String countryCode) {
		prefs.edit().putString(KEY_PLACE_COUNTRY, countryCode).commit();
	}

	/** Whether the user agreed to attach locations to tweets. */
	public boolean isGeotaggingConfirmed() {
		return prefs.getBoolean(KEY_GEOTAGGING_CONFIRMED, false);
	}

	public void setGeotaggingConfirmed(boolean confirmed) {
		prefs.edit().putBoolean(KEY_GEOTAGGING_CONFIRMED, confirmed).commit();
	}

	public void setProtectedWarningEnabled(boolean enabled) {
		prefs.edit().putBoolean(KEY_PROTECTED_WARNING, enabled).commit();
	}

	/** Keeps the text of a tweet left unsent; null clears it. */
	public void setDraftText(String text) {
		prefs.edit().putString(KEY_DRAFT, text).commit();
	}

	/** The colour of the dividers between the composer's buttons. */
	public int getDividerColor() {
		return prefs.getInt(KEY_DIVIDER_COLOR, 0xFF808080);
	}

	static final String KEY_FLICKR_TOKEN = "flickr_auth_token";

	/** The Flickr auth token photos are uploaded with; empty when Flickr is not connected. */
	public String getFlickrKey() {
		return prefs.getString(KEY_FLICKR_TOKEN, "");
	}

	public void storeFlickrKey(String token) {
		prefs.edit().putString(KEY_FLICKR_TOKEN, token).commit();
	}

	/** When the account's friends and followers were last stored (ms). */
	public long getLastSyncFriendsSyncTimestamp(com.bridavik.model.twitter.TwitterAccount account) {
		return prefs.getLong(KEY_LAST_FRIENDS_SYNC + account.getAccountId(), 0);
	}

	public void setLastFriendsSyncTimestamp(com.bridavik.model.twitter.TwitterAccount account, long time) {
		prefs.edit().putLong(KEY_LAST_FRIENDS_SYNC + account.getAccountId(), time).commit();
	}

	// --- messages and profiles ---
	static final String KEY_CHAR_LIMIT = "char_limit";
	static final String KEY_UNREAD_OPTIONS = "unread_options";
	static final String KEY_ENABLE_AUTOCOMPLETE = "enable_autocomplete";
	static final String KEY_IMAGE_PROVIDER = "image_provider";
	static final String KEY_IMAGE_QUALITY = "image_quality";
	static final String KEY_NATIVE_IMAGE_URL_LENGTH = "native_image_url_length";

	/** The text size of headers (names on a profile), in dp: a step above the tweets'. */
	public int getHeaderFontSize() {
		return getFontSize() + 2;
	}

	/** How many characters of a message the conversation list shows before cutting it. */
	public int getCharLimit() {
		return Integer.parseInt(prefs.getString(KEY_CHAR_LIMIT, "140"));
	}

	/** How unread items are marked ("count", or "none" for not at all). */
	public String getUnreadOptions() {
		return prefs.getString(KEY_UNREAD_OPTIONS, "count");
	}

	/** True to offer @names while writing. */
	public boolean isEnableAutocomplete() {
		return prefs.getBoolean(KEY_ENABLE_AUTOCOMPLETE, true);
	}

	/** The photo host used when the accounts share one ("native" is Twitter's own). */
	public String getImageProvider() {
		return prefs.getString(KEY_IMAGE_PROVIDER, com.bridavik.model.twitter.TwitterAccount.DEFAULT_PHOTO_PROVIDER);
	}

	/** The compression level for uploaded photos (as TwitterAccount.getImageQuality). */
	public int getImageQuality() {
		return Integer.parseInt(prefs.getString(KEY_IMAGE_QUALITY, com.bridavik.model.twitter.TwitterAccount.DEFAULT_PHOTO_QUALITY));
	}

	/** How many characters a link to a photo on Twitter's own host takes in a text. */
	public int getNativeImageUrlLength() {
		return prefs.getInt(KEY_NATIVE_IMAGE_URL_LENGTH, 23);
	}

	// --- background refresh, notifications and widgets ---
	static final String KEY_NEW_TWEETS_COUNT = "new_tweets_count";
	static final String KEY_NEW_MENTIONS_COUNT = "new_mentions_count";
	static final String KEY_COLLAPSE_NOTIFICATIONS = "collapse_notifications";
	static final String KEY_INSISTENT_NOTIFICATION = "insistent_notification";
	static final String KEY_WHITE_NOTIFICATION_TEXT = "white_notification_text";
	static final String KEY_SHORTEN_NOTIFICATION_TEXT = "shorten_notification_text";
	static final String KEY_SUMMARY_NOTIFICATION = "summary_notification";
	static final String KEY_CLEANUP_LIMIT = "cleanup_limit";
	static final String KEY_VERSION_REPORT_TIME = "version_report_time";
	static final String SETTING_LAST_CLEANUP = "last_cleanup";
	/** A version report is sent at most once a week (ms). */
	static final long VERSION_REPORT_INTERVAL = 7L * 24 * 60 * 60 * 1000;

	/** New tweets of the home timeline found by the background refresh and not seen yet. */
	public static int getNewTweetsCount(Context context) {
		return getMultiprocessSharedPrefs(context).getInt(KEY_NEW_TWEETS_COUNT, 0);
	}

	public static void addNewTweetsCount(Context context, int count) {
		SharedPreferences shared = getMultiprocessSharedPrefs(context);
		shared.edit().putInt(KEY_NEW_TWEETS_COUNT, shared.getInt(KEY_NEW_TWEETS_COUNT, 0) + count).commit();
	}

	/** New mentions found by the background refresh and not seen yet. */
	public static int getNewMentionsCount(Context context) {
		return getMultiprocessSharedPrefs(context).getInt(KEY_NEW_MENTIONS_COUNT, 0);
	}

	public static void addNewMentionsCount(Context context, int count) {
		SharedPreferences shared = getMultiprocessSharedPrefs(context);
		shared.edit().putInt(KEY_NEW_MENTIONS_COUNT, shared.getInt(KEY_NEW_MENTIONS_COUNT, 0) + count).commit();
	}

	/** True shows one notification per kind, counting up, instead of one per message. */
	public static boolean isCollapseNotifications(SharedPreferences shared) {
		return shared.getBoolean(KEY_COLLAPSE_NOTIFICATIONS, false);
	}

	/** A stored position of a timeline (the newest tweet id the background refresh has seen), or 0. */
	/** A stored mark of the active account (each account keeps its own). */
	public long getTimestamp(String key) {
		return prefs.getLong(ofActiveAccount(key), 0);
	}

	public void setTimestamp(String key, long value) {
		prefs.edit().putLong(ofActiveAccount(key), value).commit();
	}

	/** The key under which the active account keeps a value. */
	static String ofActiveAccount(String key) {
		com.bridavik.model.twitter.TwitterAccount account = com.bridavik.dao.sqlite.AccountManager.getInstance().getActiveAccount();
		return account == null ? key : key + "." + account.getAccountId();
	}

	/** When the stored tweets were last cleaned up (ms), kept in the database's settings table; 0 before. */
	public long getLastCleanupTime(android.database.sqlite.SQLiteDatabase db) {
		android.database.Cursor c = db.rawQuery("SELECT valnumber FROM settings WHERE vkey = ?", new String[] {SETTING_LAST_CLEANUP});
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	public void setLastCleanupTime(android.database.sqlite.SQLiteDatabase db, long time) {
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("vkey", SETTING_LAST_CLEANUP);
		values.put("valnumber", time);
		db.insertWithOnConflict("settings", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** How many tweets of each kind the cleanup keeps for an account. */
	public int getCleanupLimit() {
		return Integer.parseInt(prefs.getString(KEY_CLEANUP_LIMIT, "500"));
	}

	/** True keeps the new-tweets notification until it is opened. */
	public boolean isInsistentNotification() {
		return prefs.getBoolean(KEY_INSISTENT_NOTIFICATION, false);
	}

	/** True draws the notification texts in white (for dark notification areas). */
	public boolean useWhiteNotificationText() {
		return prefs.getBoolean(KEY_WHITE_NOTIFICATION_TEXT, false);
	}

	/** True cuts notification texts to 100 characters. */
	public boolean shortenNotificationText() {
		return prefs.getBoolean(KEY_SHORTEN_NOTIFICATION_TEXT, true);
	}

	/** True posts one summary per kind after a refresh; false one notification per item. */
	public boolean useSummaryNotification() {
		return prefs.getBoolean(KEY_SUMMARY_NOTIFICATION, true);
	}

	/** True when no version report was sent during the last week. */
	public boolean isVersionReportDue() {
		return System.currentTimeMillis() - prefs.getLong(KEY_VERSION_REPORT_TIME, 0) >= VERSION_REPORT_INTERVAL;
	}

	public void setVersionReportSent() {
		prefs.edit().putLong(KEY_VERSION_REPORT_TIME, System.currentTimeMillis()).commit();
	}

	// --- settings screen: consent, sync helper, featured apps ---
	static final String KEY_DATA_COLLECTION_ALLOWED = "data_collection_allowed";
	static final String KEY_GDPR_DIALOG_SHOWN = "gdpr_dialog_shown";
	static final String KEY_GDPR_CONSENT_SENT = "gdpr_consent_sent";
	static final String KEY_SYNC_HELPER_TIME = "sync_api_helper_time";
	static final String KEY_FEATURED_DAY = "featured_day";
	static final String KEY_FEATURED_DAY_TIME = "featured_day_time";
	static final String KEY_FEATURED_INDEX = "featured_index";
	static final String PREFIX_FEATURED = "featured_";
	/** The sync helper pushes the accounts' settings at most once a day (ms). */
	static final long SYNC_HELPER_INTERVAL = 24L * 60 * 60 * 1000;
	/** Each featured category holds this many entries, numbered from 1. */
	public static final int FEATURED_APPS_PER_CATEGORY = 3;

	/** The user's answer to the data-collection (GDPR) question; false before one. */
	public boolean userHasAllowedDataCollection() {
		return prefs.getBoolean(KEY_DATA_COLLECTION_ALLOWED, false);
	}

	public void setUserHasAllowedDataCollection(boolean allowed) {
		prefs.edit().putBoolean(KEY_DATA_COLLECTION_ALLOWED, allowed).commit();
	}

	public boolean wasGdprDialogShown() {
		return prefs.getBoolean(KEY_GDPR_DIALOG_SHOWN, false);
	}

	public void setGdprDialogWasShown() {
		prefs.edit().putBoolean(KEY_GDPR_DIALOG_SHOWN, true).commit();
	}

	/** Marks that the ad network has taken the user's answer. */
	public void setGdprDataConsentWasSent() {
		prefs.edit().putBoolean(KEY_GDPR_CONSENT_SENT, true).commit();
	}

	/**
	 * True when the accounts' settings were not pushed to the sync service during the last day; the
	 * time is then taken as the new push time.
	 */
	public boolean isTimeToRunBridavikSyncAPIHelper() {
		long now = System.currentTimeMillis();
		if (now - prefs.getLong(KEY_SYNC_HELPER_TIME, 0) < SYNC_HELPER_INTERVAL) {
			return false;
		}
		prefs.edit().putLong(KEY_SYNC_HELPER_TIME, now).commit();
		return true;
	}

	/** The featured apps' day slot (1..7); 0 before the screen was first opened. */
	public int getFeaturedDay() {
		return prefs.getInt(KEY_FEATURED_DAY, 0);
	}

	public void setFeaturedDay(int day) {
		prefs.edit().putInt(KEY_FEATURED_DAY, day).commit();
	}

	/** When the day slot last moved (ms). */
	public long getFeaturedDayTime() {
		return prefs.getLong(KEY_FEATURED_DAY_TIME, 0);
	}

	public void setFeaturedDayTime(long time) {
		prefs.edit().putLong(KEY_FEATURED_DAY_TIME, time).commit();
	}

	/** The entry (1..FEATURED_APPS_PER_CATEGORY) to show next: the one after the last shown. */
	public int getFeaturedIndex(int category) {
		return prefs.getInt(KEY_FEATURED_INDEX, 0) % FEATURED_APPS_PER_CATEGORY + 1;
	}

	/** Stores the entry last shown. */
	public void saveFeaturedIndex(int index) {
		prefs.edit().putInt(KEY_FEATURED_INDEX, index).commit();
	}

	public String getFeaturedName(int category, int index) {
		return getFeatured(category, index, "name");
	}

	public void setFeaturedName(int category, int index, String value) {
		setFeatured(category, index, "name", value);
	}

	public String getFeaturedDeveloper(int category, int index) {
		return getFeatured(category, index, "developer");
	}

	public void setFeaturedDeveloper(int category, int index, String value) {
		setFeatured(category, index, "developer", value);
	}

	public String getFeaturedDescription(int category, int index) {
		return getFeatured(category, index, "description");
	}

	public void setFeaturedDescription(int category, int index, String value) {
		setFeatured(category, index, "description", value);
	}

	public String getFeaturedIconUrl(int category, int index) {
		return getFeatured(category, index, "icon");
	}

	public void setFeaturedIconUrl(int category, int index, String value) {
		setFeatured(category, index, "icon", value);
	}

	public String getFeaturedScreenshotUrl(int category, int index) {
		return getFeatured(category, index, "screenshot");
	}

	public void setFeaturedScreenshotUrl(int category, int index, String value) {
		setFeatured(category, index, "screenshot", value);
	}

	/** The store page: a full http URL or a bare package name. */
	public String getFeaturedLink(int category, int index) {
		return getFeatured(category, index, "link");
	}

	public void setFeaturedLink(int category, int index, String value) {
		setFeatured(category, index, "link", value);
	}

	private String getFeatured(int category, int index, String field) {
		return prefs.getString(PREFIX_FEATURED + category + "_" + index + "_" + field, "");
	}

	private void setFeatured(int category, int index, String field, String value) {
		prefs.edit().putString(PREFIX_FEATURED + category + "_" + index + "_" + field, value).commit();
	}
}
