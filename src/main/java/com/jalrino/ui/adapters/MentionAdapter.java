package com.jalrino.ui.adapters;

import android.content.Context;

/**
 * Suggests friends and followers for the "@name" under the cursor.
 */
public class MentionAdapter extends SuggestionAdapter {

	public MentionAdapter(Context context) {
		super(context, true);
	}
}
