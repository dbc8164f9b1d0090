package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the GCM client's GCMRegistrar (push is an outside service and is not rebuilt). It
 * reaches no server: {@link #register} makes up a registration id, keeps it on the device and hands
 * it to the app's intent service ({@code <package>.GCMIntentService}) as the real registration
 * callback would. The app marks it registered on its own push server once it has told that server.
 */
public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** The stored registration id, or "" before {@link #register} stored one. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	/** Notes whether the app's own push server knows the current registration id. */
	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
	}

	/** Stores a made-up registration id and delivers it to the app's intent service. */
	public static void register(Context context, String... senderIds) {
		String registrationId = "standin-" + UUID.randomUUID();
		setRegistrationId(context, registrationId);
		Intent callback = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		callback.setClassName(context, context.getPackageName() + ".GCMIntentService");
		callback.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
		context.startService(callback);
	}

	static void setRegistrationId(Context context, String registrationId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, registrationId).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
