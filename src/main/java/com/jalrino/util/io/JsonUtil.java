package com.jalrino.util.io;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

	private JsonUtil() {
	}

	/**
	 * The value under key, or null when the key is missing or JSON null.
	 */
	public static String getString(String key, JSONObject json) throws JSONException {
		if (json == null || !json.has(key) || json.isNull(key)) {
			return null;
		}
		return json.getString(key);
	}
}
