package com.jalrino.net.parser;

import com.jalrino.ui.StringUrlSpan;

import java.util.regex.Pattern;

/**
 * Finds @names in a text that has no mention entities and links them.
 */
public class MentionPatternParser {

	public static final Pattern PATTERN = Pattern.compile("(?<![A-Za-z0-9_])@[A-Za-z0-9_]{1,20}");

	public StringUrlSpan addSpans(StringUrlSpan text) {
		return UrlPatternParser.addSpans(text, PATTERN, "");
	}
}
