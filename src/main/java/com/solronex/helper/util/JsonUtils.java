package com.solronex.helper.util;

import org.json.JSONObject;

/**
 * Small helpers for reading JSON answers.
 */
public final class JsonUtils {

	private JsonUtils() {
	}

	/** The value under key as a string, or null when the key is absent or JSON null. */
	public static String jsonGet(String key, JSONObject object) {
		if (object == null || !object.has(key) || object.isNull(key)) {
			return null;
		}
		return object.optString(key, null);
	}
}
