package com.jalrino.net.sync;

import android.content.Context;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;

/** What a sync point check needs: the settings, the account and a context. */
public class SyncParams {
	public BridavikPreferences preferences;
	public TwitterAccount account;
	public Context context;
}
