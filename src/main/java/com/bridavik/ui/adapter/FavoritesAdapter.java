package com.bridavik.ui.adapter;

import android.app.Activity;

import com.jalrino.model.twitter.Tweet;

import java.util.List;

/**
 * The rows of one user's liked tweets. No read marks are shown.
 */
public class FavoritesAdapter extends TweetAdapter {

	/** The user whose likes these are. */
	private final String screenName;

	public FavoritesAdapter(Activity activity, String screenName, List<Tweet> tweets) {
		super(activity, tweets, DEFAULT_LAST_MESSAGE_TIMESTAMP);
		this.screenName = screenName;
	}
}
