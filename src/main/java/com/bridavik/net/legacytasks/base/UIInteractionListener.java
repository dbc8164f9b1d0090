package com.bridavik.net.legacytasks.base;

/**
 * What a screen offers the fragments and tasks it hosts: a progress bar, a modal progress
 * dialog, error dialogs, short messages and timeline redraws. Every activity that hosts a
 * BaseBridavikFragment implements it.
 */
public interface UIInteractionListener {

	/** Shows the progress bar with a message (a string resource, or -1 for the text given). */
	void showLoadingBar(int messageRes, String message);

	void hideLoadingBar();

	void updateLoadingBarProgress(int progress);

	void showModalLoadingDialog(int messageRes, String message);

	void hideModalLoadingDialog();

	/** An error dialog with a title, a message and an optional extra line. */
	void showErrorDialog(int titleRes, int messageRes, String extra);

	/** A short message (a string resource, or -1 for the text given). */
	void showMessage(int messageRes, String message);

	/** Redraws the visible timeline from what is already loaded. */
	void redrawTimeline();

	/** Reloads the visible timeline. */
	void updateTimeline();

	CharSequence getTxt(int resId);
}
