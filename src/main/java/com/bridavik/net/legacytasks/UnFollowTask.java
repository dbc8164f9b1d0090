/*
 * Background task that unfollows one user. The listener's loading bar is shown before the work and
 * hidden when the task ends or is cancelled. doInBackground hands its params to unfollowUser,
 * whose return value is always null and goes to hideProgress. The listener may be null at every
 * step.
 */
package com.bridavik.net.legacytasks;

import com.bridavik.R;
import com.bridavik.net.legacytasks.base.TaskParams;
import com.bridavik.net.legacytasks.base.TaskParamsUsername;
import com.bridavik.net.legacytasks.base.UIBackgroundTask;
import com.solronex.helper.UCLogger;

public class UnFollowTask extends UIBackgroundTask
{
	final String TAG = "UnFollowTask";

	protected String doInBackground(TaskParams[] params)
	{
		return unfollowUser(params);
	}

	protected void onPostExecute(String arg)
	{
		hideProgress(arg);
	}

	protected void onProgressUpdate(Integer[] args)
	{
		updateProgress(args);
	}

	protected void onPreExecute()
	{
		if (listener != null)
			listener.showLoadingBar(-1, null);
	}

	protected void onCancelled()
	{
		if (listener != null)
		{
			listener.hideLoadingBar();
		}
	}

	protected void hideProgress(String result)
	{
		if (listener != null)
		{
			listener.hideLoadingBar();
		}
	}

	protected void updateProgress(Integer... status)
	{
		// Only the first progress value is forwarded.
		if (listener != null)
			listener.updateLoadingBarProgress(status[0]);
	}

	protected String unfollowUser(TaskParams... b_params)
	{
		// Only the first parameter is read, and it must be a TaskParamsUsername. On failure the
		// error dialog is shown from this worker thread and the task cancels itself.
		TaskParamsUsername params = (TaskParamsUsername) b_params[0];
		try
		{
			params.application.getCachedApi().breakFriendshipExcludeFromCache(params.username);
			if (listener != null)
			{
				listener.showMessage(-1, listener.getTxt(R.string.info_unfollow) + " " + params.username + ".");
			}
		} catch (Exception e)
		{
			UCLogger.i("UnFollowTask EXCEPTION", ": " + e.toString());
			if (listener != null)
			{
				listener.showErrorDialog(R.string.alert_connection_failed, R.string.alert_connection_failed_sentence, null);
			}
			this.cancel(true);
		}
		return null;
	}
}
