package com.jalrino.net.api.tasks;

/**
 * What the main screen offers the background work it starts (sign-in follow-up, push and sync
 * registration): progress, status messages and their texts.
 */
public interface ProgressListener {

	/** A step of the work changed; a null message means the text for the code. */
	void onStatusChanged(int stage, int code, String message);

	void showProgress(int stage, String message);

	void onProgressDone(int progressDialogId, String data);

	void onProgressUpdate(int progressDialogId);

	void dismissProgress();

	void onSyncStarted();

	void onSyncFinished();

	void onRefreshRequested();

	void onMessageShown(int messageId, String item);

	CharSequence getStringForCode(int code);
}
