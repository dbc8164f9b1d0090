package com.jalrino.net.tasks;

import com.jalrino.ui.TextPatterns;
import com.solronex.net.HttpTransport;

import java.io.IOException;
import java.util.regex.Matcher;

/**
 * Replaces the links of a text with short ones from a link shortener (bit.ly's API: login, API key
 * and the long URL give the short URL as plain text).
 */
public class ShortenTask {

	/** Told the text with its links shortened, on the main thread. */
	public interface Listener {
		void onShortened(String text);

		void onShortenFailed(Exception e);
	}

	final String endpoint;
	final String login;
	final String apiKey;
	final String text;
	final Listener listener;
	String result;
	Exception error;

	ShortenTask(String endpoint, String text, String login, String apiKey, Listener listener) {
		this.endpoint = endpoint;
		this.text = text;
		this.login = login;
		this.apiKey = apiKey;
		this.listener = listener;
	}

	/** Shortens every link that is not short yet; runs off the main thread. */
	void run() {
		try {
			StringBuffer out = new StringBuffer();
			Matcher m = TextPatterns.URL_PATTERN.matcher(text);
			while (m.find()) {
				String url = m.group();
				String replacement = UrlShortener.isShortLink(url) ? url : shorten(url);
				m.appendReplacement(out, Matcher.quoteReplacement(replacement));
			}
			m.appendTail(out);
			result = out.toString();
		} catch (IOException e) {
			error = e;
		}
	}

	String shorten(String url) throws IOException {
		String longUrl = url.regionMatches(true, 0, "www.", 0, 4) ? "http://" + url : url;
		String answer = HttpTransport.httpGetString(endpoint, HttpTransport.asMap("login", login, "apiKey", apiKey,
				"longUrl", longUrl, "format", "txt"), null);
		answer = answer == null ? "" : answer.trim();
		if (!answer.startsWith("http")) {
			throw new IOException("The link could not be shortened: " + answer);
		}
		return answer;
	}

	/** Tells the listener; on the main thread. */
	void deliver() {
		if (listener == null) {
			return;
		}
		if (error != null) {
			listener.onShortenFailed(error);
		} else {
			listener.onShortened(result);
		}
	}
}
