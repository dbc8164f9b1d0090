/*
 * Carries the same application, account and context as TaskParams; its three-argument super
 * constructor leaves doSyncFriends true.
 */
package com.bridavik.net.legacytasks.base;

import android.content.Context;

import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.BridavikApplication;

/**
 * Task parameters of a media upload.
 */
public class TaskParamsMediaUpload extends TaskParams {

	public TaskParamsMediaUpload(BridavikApplication application, TwitterAccount account, Context context) {
		super(application, account, context);
	}
}
