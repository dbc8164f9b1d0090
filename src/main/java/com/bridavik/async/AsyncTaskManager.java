package com.bridavik.async;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the background tasks a fragment starts, so that they can all be cancelled when the
 * fragment is destroyed.
 */
public class AsyncTaskManager {

	private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<AsyncTask<?, ?, ?>>();

	/** Registers a task; finished tasks are dropped on the way. */
	public synchronized <T extends AsyncTask<?, ?, ?>> T add(T task) {
		for (int i = tasks.size() - 1; i >= 0; i--) {
			if (tasks.get(i).getStatus() == AsyncTask.Status.FINISHED) {
				tasks.remove(i);
			}
		}
		tasks.add(task);
		return task;
	}

	/** Cancels every registered task that has not finished and forgets them all. */
	public synchronized void release() {
		for (AsyncTask<?, ?, ?> task : tasks) {
			if (task.getStatus() != AsyncTask.Status.FINISHED) {
				task.cancel(true);
			}
		}
		tasks.clear();
	}
}
