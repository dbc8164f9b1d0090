package com.jalrino.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The named HTML entities Twitter puts in texts, each with the text it stands for.
 */
public final class HtmlEntities {

	public static final Map<String, String> entities = new HashMap<String, String>();

	static {
		entities.put("&amp;", "&");
		entities.put("&lt;", "<");
		entities.put("&gt;", ">");
		entities.put("&quot;", "\"");
		entities.put("&apos;", "'");
		entities.put("&#39;", "'");
		entities.put("&nbsp;", "\u00a0");
	}

	private HtmlEntities() {
	}
}
