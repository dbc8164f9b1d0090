/*
 * Stand-in for the crash-reporting SDK (HockeyApp-style, repackaged under com.bridavik.net) that
 * the app registers with at start; an outside service, not rebuilt. It keeps the registration in
 * memory and sends nothing anywhere. Only the members the app calls, plus what tests read back.
 */
package com.bridavik.net.hockeyapp.android;

import android.app.Activity;

/** Registers the app for crash reporting under its app key and a user name. */
public final class CrashManager {

	private static String appIdentifier;
	private static String userId;

	private CrashManager() {
	}

	/** Records the registration; with no earlier crash there is nothing to ask the listener. */
	public static synchronized void register(Activity activity, String appId, CrashManagerListener listener, String user) {
		appIdentifier = appId;
		userId = user;
	}

	/** The app key of the last registration, or null before one. */
	public static synchronized String getAppIdentifier() {
		return appIdentifier;
	}

	/** The user name of the last registration, or null before one. */
	public static synchronized String getUserId() {
		return userId;
	}
}
