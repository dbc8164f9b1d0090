package com.jalrino.net.report;

import android.content.Context;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.net.api.AnalyticsHelper;
import com.jalrino.data.account.DataStore;

/**
 * Reports which version of the app runs, through the app's analytics (an outside service).
 */
public final class MessageSender {

	private MessageSender() {
	}

	/** Sends the version and the number of signed-in accounts as a "version report" event. */
	public static void sendVersionReport(Context context, DataStore dataStore, BridavikPreferences preferences, String version) {
		AnalyticsHelper.getInstance().event("version report", AnalyticsHelper.asMap("version", version,
				"accounts", dataStore.getAccountStore().getAccounts().size()));
	}
}
