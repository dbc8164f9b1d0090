package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK (an outside service that is not rebuilt): it keeps whether a
 * session is open (one opens when the agent is built) and sends nothing anywhere.
 */
public final class FlurryAgent {

	private static boolean sessionActive;

	private FlurryAgent() {
	}

	public static boolean isSessionActive() {
		return sessionActive;
	}

	public static void onStartSession(Context context) {
		sessionActive = true;
	}

	public static void onEndSession(Context context) {
		sessionActive = false;
	}

	public static void logEvent(String event, Map<String, String> params) {
	}

	public static void setUserId(String userId) {
	}

	public static class Builder {

		public Builder withLogEnabled(boolean enabled) {
			return this;
		}

		public Builder withCaptureUncaughtExceptions(boolean capture) {
			return this;
		}

		public void build(Context context, String apiKey) {
			sessionActive = true;
		}
	}
}
