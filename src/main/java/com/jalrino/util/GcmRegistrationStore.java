package com.jalrino.util;

import android.content.Context;
import android.text.TextUtils;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.BridavikSyncAPI;
import com.bridavik.model.twitter.TwitterAccount;
import com.google.android.gcm.GCMRegistrar;
import com.jalrino.BridavikApplication;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;

/**
 * Keeps the device's push registration id with the accounts and tells the app's push server (the
 * sync service, which sends the pushes) about it.
 */
public final class GcmRegistrationStore {

	private static final String TAG = "GcmRegistrationStore";

	private GcmRegistrationStore() {
	}

	/**
	 * Stores the id as every signed-in account's push token and registers each of them with the
	 * push server; once all are registered the device counts as registered on the server. Makes
	 * network calls, so it must not run on the main thread.
	 */
	public static void saveRegistrationId(Context context, String registrationId) {
		boolean allRegistered = true;
		AccountManager accountManager = AccountManager.getInstance();
		for (TwitterAccount account : new ArrayList<TwitterAccount>(accountManager.getAccounts())) {
			if (!account.hasCredentials()) {
				continue;
			}
			account.setRegistrationToken(registrationId);
			accountManager.updateAccount(account);
			try {
				BridavikSyncAPI.doUpdateOrRegisterDevice(context, BridavikApplication.getApp(), account);
			} catch (Exception e) {
				allRegistered = false;
				UCLogger.e(TAG, "push server registration failed for " + account.getUsername(), e);
			}
		}
		GCMRegistrar.setRegisteredOnServer(context, allRegistered);
	}

	/**
	 * True when the device has a registration id that the push server does not know for the
	 * account yet: the account has no session there, or its stored token is another one.
	 */
	public static boolean needsRegistration(Context context, TwitterAccount account) {
		String registrationId = GCMRegistrar.getRegistrationId(context);
		if (account == null || !account.hasCredentials() || TextUtils.isEmpty(registrationId)) {
			return false;
		}
		return !account.hasSyncSessionId() || !registrationId.equals(account.getRegistrationToken());
	}
}
