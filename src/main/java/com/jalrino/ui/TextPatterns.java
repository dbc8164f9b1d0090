package com.jalrino.ui;

import java.util.regex.Pattern;

/**
 * Patterns for the parts of a tweet's text.
 */
public final class TextPatterns {

	/** A web address: with http:// or https://, or starting with www. */
	public static final Pattern URL_PATTERN = Pattern.compile(
			"(?i)\\b(?:https?://|www\\.)[\\w\\-]+(?:\\.[\\w\\-]+)*(?::\\d+)?(?:[/?#][^\\s]*)?");

	private TextPatterns() {
	}
}
