package com.jalrino.util;

import com.bridavik.helper.AutoCompleteHelper;

/**
 * Finds the word under the cursor, for completing mentions and hashtags.
 */
public final class MentionParser {

	private MentionParser() {
	}

	/**
	 * The word around the position: it starts after the space before it, or on the '@', '#' or
	 * '%' it begins with, and ends before the next separator.
	 */
	public static TokenRange tokenAt(CharSequence text, int position) {
		if (text == null || text.length() == 0 || position < 0 || position > text.length()) {
			return new TokenRange(Math.max(position, 0), Math.max(position, 0), null);
		}
		AutoCompleteHelper.Word word = AutoCompleteHelper.extractWord(text, position);
		int start = word.startIndex;
		if (word.startSeparator != null && word.startSeparator.charValue() == ' ') {
			start++;
		}
		return new TokenRange(start, word.endIndex, word.endSeparator);
	}
}
