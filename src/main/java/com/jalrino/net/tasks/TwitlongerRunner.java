package com.jalrino.net.tasks;

import android.os.AsyncTask;

/**
 * Runs a TwitlongerTask in the background and tells its listener on the main thread.
 */
public class TwitlongerRunner extends AsyncTask<TwitlongerTask, Void, TwitlongerTask> {

	@Override
	protected TwitlongerTask doInBackground(TwitlongerTask... tasks) {
		tasks[0].run();
		return tasks[0];
	}

	@Override
	protected void onPostExecute(TwitlongerTask task) {
		task.deliver();
	}
}
