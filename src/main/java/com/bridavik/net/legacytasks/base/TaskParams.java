package com.bridavik.net.legacytasks.base;

import android.content.Context;

import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.BridavikApplication;

/**
 * What a background task works with: the application, the account (null: every account) and a
 * context; doSyncFriends says whether a friends sync also loads the friends, not only the
 * followers.
 */
public class TaskParams {

	public final BridavikApplication application;
	public final TwitterAccount account;
	public final Context ctx;
	public final boolean doSyncFriends;

	public TaskParams(BridavikApplication application, TwitterAccount account, Context context) {
		this(application, account, context, true);
	}

	public TaskParams(BridavikApplication application, TwitterAccount account, Context context, boolean doSyncFriends) {
		this.application = application;
		this.account = account;
		this.ctx = context;
		this.doSyncFriends = doSyncFriends;
	}
}
