package com.jalrino.net.tasks.callback;

/**
 * What a screen offers the background tasks it starts: progress, messages and their texts.
 */
public interface TaskCallback {

	/** A message of the given type; a null message means the string resource progressMessage. */
	void showMessage(int type, int progressMessage, String message);

	void showProgress(int type, String message);

	void onProgressDone(int type, String message);

	void onProgress(int progress);

	void hideProgress();

	void onTaskQueued();

	void onTaskStarted();

	void onTaskFinished();

	/** An error or information message with its code. */
	void onMessageShown(int code, String message);

	CharSequence getLocalizedText(int message);
}
