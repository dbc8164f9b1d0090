package com.jalrino.util.io;

import com.jalrino.util.HtmlEntities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlUtil {

	private static final Pattern ENTITY = Pattern.compile("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);");

	private HtmlUtil() {
	}

	/**
	 * Decodes named and numeric HTML entities from start on; text before start and unknown names
	 * stay as they are. A null text gives null.
	 */
	public static String unescapeHtml(String text, int start) {
		if (text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text.substring(0, start));
		Matcher m = ENTITY.matcher(text.substring(start));
		while (m.find()) {
			String name = m.group(1);
			String replacement;
			if (name.startsWith("#x") || name.startsWith("#X")) {
				replacement = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
			} else if (name.startsWith("#")) {
				replacement = new String(Character.toChars(Integer.parseInt(name.substring(1))));
			} else {
				replacement = HtmlEntities.entities.get(m.group());
				if (replacement == null) {
					replacement = m.group();
				}
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** The text cut to at most max characters, ending in "..." when it was cut. */
	public static String truncate(CharSequence text, int max) {
		if (text == null) {
			return null;
		}
		if (text.length() <= max) {
			return text.toString();
		}
		return text.subSequence(0, Math.max(0, max - 3)) + "...";
	}
}
