package com.bridavik.helper;

import android.widget.EditText;

/**
 * Small edits of a text being written.
 */
public final class UIHelper {

	private UIHelper() {
	}

	/** Appends the text and puts the cursor at the end. */
	public static void addTweetText(EditText editText, String text) {
		editText.append(text);
		editText.setSelection(editText.getText().length());
	}

	/** Inserts the text at the position (clamped to the text) and puts the cursor after it. */
	public static void insertTweetText(EditText editText, String text, int position) {
		int at = Math.max(0, Math.min(position, editText.getText().length()));
		editText.getText().insert(at, text);
		editText.setSelection(at + text.length());
	}
}
