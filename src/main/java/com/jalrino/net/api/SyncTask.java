package com.jalrino.net.api;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.net.oauth.OAuthSigner;
import com.jalrino.net.sync.SyncParams;
import com.jalrino.net.sync.SyncPointTask;

/**
 * The background refresh's account sync: the account's sync point check with the app's sync
 * service (SyncPointTask), with the account's sync settings, run in the background. The service
 * takes no OAuth signature, so the signer the refresh picked signs nothing here.
 */
public class SyncTask {

	private final SyncParams params = new SyncParams();

	public SyncTask(TwitterAccount account, BridavikPreferences syncSettings, OAuthSigner signer) {
		params.account = account;
		params.preferences = syncSettings;
	}

	public void execute() {
		new SyncPointTask().execute(params);
	}
}
