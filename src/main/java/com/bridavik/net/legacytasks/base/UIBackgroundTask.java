/*
 * AsyncTask base taking TaskParams whose execute overload stores a UIInteractionListener before
 * starting the task.
 */
package com.bridavik.net.legacytasks.base;

import android.os.AsyncTask;

public abstract class UIBackgroundTask extends AsyncTask<TaskParams, Integer, String> {

	protected UIInteractionListener listener;
	
	public void execute(UIInteractionListener listener,TaskParams ... params) {
		this.listener = listener;
		execute(params);
	}
}
