package com.jalrino.util.io;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Turns text into something that can stand in a file name.
 */
public final class FileNameUtil {

	private FileNameUtil() {
	}

	/** Percent-encodes the text, as in a URL. */
	public static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Replaces every character but letters, digits, '.', '-' and '_' with '_'. */
	public static String escape(String text) {
		return text.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
