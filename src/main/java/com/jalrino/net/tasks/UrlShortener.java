package com.jalrino.net.tasks;

import android.content.Context;
import android.widget.EditText;

import com.jalrino.ui.TextPatterns;

import java.util.regex.Matcher;

/**
 * Shortens the links of the text being written.
 */
public final class UrlShortener {

	public static final String BITLY_SHORTEN_URL = "https://api-ssl.bitly.com/v3/shorten";

	private static final String[] SHORT_HOSTS = {"bit.ly/", "j.mp/", "t.co/"};

	private UrlShortener() {
	}

	/**
	 * A task shortening the links of the field's text with the named shortener (bit.ly is the one
	 * there is), for ShortenTaskRunner to run.
	 */
	public static ShortenTask create(Context context, String shortenerName, EditText editText, String login, String apiKey,
			ShortenTask.Listener listener) {
		return new ShortenTask(BITLY_SHORTEN_URL, editText.getText().toString(), login, apiKey, listener);
	}

	/** Whether the text holds a link that is not short yet. */
	public static boolean hasLinks(String text) {
		Matcher m = TextPatterns.URL_PATTERN.matcher(text);
		while (m.find()) {
			if (!isShortLink(m.group())) {
				return true;
			}
		}
		return false;
	}

	static boolean isShortLink(String url) {
		String bare = url.replaceFirst("(?i)^https?://", "").replaceFirst("(?i)^www\\.", "");
		for (String host : SHORT_HOSTS) {
			if (bare.toLowerCase().startsWith(host)) {
				return true;
			}
		}
		return false;
	}
}
