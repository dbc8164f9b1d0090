/*
 * Completes hashtags: the inherited filter takes the word under the cursor only when it starts
 * with '#', drops that mark, and asks the local store for up to 20 matches.
 */
package com.jalrino.ui.adapters;

import android.content.Context;

import com.jalrino.BridavikApplication;

import java.util.Collections;
import java.util.List;

/**
 * Suggests the stored hashtags for the "#tag" under the cursor.
 */
public class HashtagAdapter extends SuggestionAdapter {

	public HashtagAdapter(Context context) {
		super(context, true);
	}

	@Override
	protected char getMark() {
		return '#';
	}

	@Override
	protected List<?> lookup(String word) {
		BridavikApplication app = BridavikApplication.getApp();
		if (app == null) {
			return Collections.emptyList();
		}
		return app.getCachedApi().DBfindHashtags(word, MAX_SUGGESTIONS);
	}
}
