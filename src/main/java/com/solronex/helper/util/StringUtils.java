package com.solronex.helper.util;

import com.jalrino.net.parser.UrlPatternParser;

/**
 * Small text checks.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/** True when the text holds a web address. */
	public static boolean hasUrls(String text) {
		return text != null && UrlPatternParser.PATTERN.matcher(text).find();
	}
}
