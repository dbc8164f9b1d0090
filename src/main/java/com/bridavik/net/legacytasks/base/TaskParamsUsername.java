/*
 * Adds a screen name to the usual task parameters; the three-argument TaskParams constructor
 * leaves doSyncFriends true.
 */
package com.bridavik.net.legacytasks.base;

import android.content.Context;

import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.BridavikApplication;

/**
 * Task parameters naming one user by screen name.
 */
public class TaskParamsUsername extends TaskParams {

	public final String username;

	public TaskParamsUsername(BridavikApplication application, TwitterAccount account, Context context, String username) {
		super(application, account, context);
		this.username = username;
	}
}
