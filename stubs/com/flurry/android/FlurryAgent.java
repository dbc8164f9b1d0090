package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK (an outside service that is not rebuilt): it keeps whether a
 * session is open (one opens when the agent is built and, as the built agent keeps its own sessions
 * across the app's screens, stays open while the app runs) and sends nothing anywhere.
 */
public final class FlurryAgent {

	private static boolean sessionActive;
	private static boolean built;

	private FlurryAgent() {
	}

	public static boolean isSessionActive() {
		return sessionActive;
	}

	public static void onStartSession(Context context) {
		sessionActive = true;
	}

	public static void onEndSession(Context context) {
		sessionActive = built;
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
			built = true;
			sessionActive = true;
		}
	}
}
