package com.jalrino.ui.adapters;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * The adapter of the compose field outside a mention or hashtag: it suggests nothing.
 */
public class PlainAdapter extends SuggestionAdapter {

	public PlainAdapter(Context context) {
		super(context, true);
	}

	@Override
	protected List<?> lookup(String word) {
		return Collections.emptyList();
	}
}
