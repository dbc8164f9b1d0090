package com.jalrino.net.parser;

import android.text.style.URLSpan;

import com.jalrino.ui.MyURLSpan;
import com.jalrino.ui.StringUrlSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds web addresses in a text that has no URL entities and links them.
 */
public class UrlPatternParser {

	public static final Pattern PATTERN = Pattern.compile("\\b(?:https?://|www\\.)[^\\s<>\"]+[^\\s<>\".,;:!?)\\]']");

	public StringUrlSpan addSpans(StringUrlSpan text) {
		return addSpans(text, PATTERN, "");
	}

	/**
	 * Returns a copy of text with a MyURLSpan (prefix + match) on each match that no span covers yet.
	 */
	static StringUrlSpan addSpans(StringUrlSpan text, Pattern pattern, String prefix) {
		StringUrlSpan result = new StringUrlSpan(text.toString(), text.getSerializedSpans());
		Matcher m = pattern.matcher(result);
		while (m.find()) {
			if (result.getSpans(m.start(), m.end(), URLSpan.class).length == 0) {
				result.setSpan(new MyURLSpan(prefix + m.group()), m.start(), m.end(), 0);
			}
		}
		return result;
	}
}
