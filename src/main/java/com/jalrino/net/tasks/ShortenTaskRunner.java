package com.jalrino.net.tasks;

import android.os.AsyncTask;

/**
 * Runs a ShortenTask in the background and tells its listener on the main thread.
 */
public class ShortenTaskRunner extends AsyncTask<ShortenTask, Void, ShortenTask> {

	@Override
	protected ShortenTask doInBackground(ShortenTask... tasks) {
		tasks[0].run();
		return tasks[0];
	}

	@Override
	protected void onPostExecute(ShortenTask task) {
		task.deliver();
	}
}
