package com.jalrino.net.services;

import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Where the settings keep the Readability sign-in (an e-mail address and a password).
 */
public final class EmailKeys {

	private static final String PREF_LOGIN = "readability_login";
	private static final String PREF_PASSWORD = "readability_password";

	private EmailKeys() {
	}

	public static String getUsernameKey() {
		return PREF_LOGIN;
	}

	public static String getPasswordKey() {
		return PREF_PASSWORD;
	}

	/** True when both the address and the password are stored. */
	public static boolean hasCredentials(SharedPreferences prefs) {
		return !TextUtils.isEmpty(prefs.getString(PREF_LOGIN, null)) && !TextUtils.isEmpty(prefs.getString(PREF_PASSWORD, null));
	}
}
