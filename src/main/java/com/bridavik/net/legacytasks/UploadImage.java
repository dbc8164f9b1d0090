/*
 * Background task that drives the listener's loading bar: shown before the work, updated with the
 * first progress value, and hidden when the task ends or is cancelled.
 */
package com.bridavik.net.legacytasks;

import com.bridavik.net.legacytasks.base.TaskParams;
import com.bridavik.net.legacytasks.base.TaskParamsMediaUpload;
import com.bridavik.net.legacytasks.base.UIBackgroundTask;

public class UploadImage extends UIBackgroundTask
{
	final String TAG = "UploadImage";

	protected String doInBackground(TaskParams[] params)
	{
		return uploadMedia(params);
	}

	protected void onPostExecute(String arg)
	{
		hideProgress(arg);
	}

	protected void onProgressUpdate(Integer[] args)
	{
		updateProgress(args);
	}

	/**
	 * listener is dereferenced in every callback, so it must be non-null before the task starts.
	 */
	protected void onPreExecute()
	{
		listener.showLoadingBar(-1, null);
	}

	protected void onCancelled()
	{
		listener.hideLoadingBar();
	}

	protected void hideProgress(String result)
	{
		listener.hideLoadingBar();
	}

	protected void updateProgress(Integer... status)
	{
		listener.updateLoadingBarProgress(status[0]);
	}

	protected String uploadMedia(TaskParams... b_params)
	{
		TaskParamsMediaUpload params = (TaskParamsMediaUpload) b_params[0];
		return null;
	}
}
