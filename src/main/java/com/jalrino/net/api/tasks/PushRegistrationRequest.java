package com.jalrino.net.api.tasks;

import com.bridavik.helper.BridavikSyncAPIHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.BridavikApplication;

/**
 * Brings the push settings of a signed-in account (one with a sync session) up to date at the
 * app's sync service, when they are due; runs on the main thread (the save runs in its own task).
 */
public class PushRegistrationRequest implements Runnable {

	private final BridavikApplication app;
	private final TwitterAccount account;
	private final ProgressListener listener;

	public PushRegistrationRequest(BridavikApplication app, TwitterAccount account, ProgressListener listener) {
		this.app = app;
		this.account = account;
		this.listener = listener;
	}

	public TwitterAccount getAccount() {
		return account;
	}

	@Override
	public void run() {
		if (account == null || !account.hasSyncSessionId()) {
			return;
		}
		listener.onSyncStarted();
		BridavikSyncAPIHelper helper = new BridavikSyncAPIHelper();
		if (helper.isTimeToSaveSettings()) {
			helper.saveSettings();
		}
		listener.onSyncFinished();
	}
}
