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

	public static final String KEY_THEME = "theme";
	public static final String KEY_SERVER_URL = "server_url";
	static final String KEY_LICENSE_CHECKED = "license_checked";
	static final String KEY_LICENSED = "licensed";
	static final String KEY_LOGGED_IN = "logged_in";
	static final String KEY_FOLLOW_BRIDAVIK = "follow_bridavik";
	static final String KEY_STREAMING_RETIRED = "streaming_retired";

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

	public boolean getStreamingRetired() {
		return prefs.getBoolean(KEY_STREAMING_RETIRED, false);
	}

	/**
	 * The settings the timeline store reads; they are these preferences themselves.
	 */
	public BridavikPreferences getTimelineSettings() {
		return this;
	}
}
