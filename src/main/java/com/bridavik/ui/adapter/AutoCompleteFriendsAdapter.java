package com.bridavik.ui.adapter;

import android.content.Context;

import com.jalrino.model.twitter.User;
import com.jalrino.ui.adapters.SuggestionAdapter;

/**
 * Suggests the stored friends and followers whose screen name starts with the typed text (a
 * leading '@' ignored), for picking a message's recipient.
 */
public class AutoCompleteFriendsAdapter extends SuggestionAdapter {

	public AutoCompleteFriendsAdapter(Context context) {
		super(context, false);
	}

	@Override
	public User getItem(int position) {
		return (User) super.getItem(position);
	}

	@Override
	public CharSequence getText(Object item) {
		return ((User) item).screenName;
	}
}
