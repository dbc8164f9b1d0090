package com.jalrino.fragments.tweets;

import android.app.Activity;
import android.os.Bundle;

import com.bridavik.R;
import com.bridavik.fragments.twitterprofile.FavoriteFragment;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.jalrino.model.twitter.Tweet;

import java.util.List;

/**
 * A user's tweets and retweets (the screen name in EXTRA_USER_SCREEN_NAME, else the account's),
 * newest first: the favourites list fed from the user's timeline, with older pages loaded on
 * pull-up.
 */
public class TweetsFragment extends FavoriteFragment {

	private static final int PAGE_SIZE = 50;

	public static TweetsFragment newInstance(Bundle bundle) {
		TweetsFragment fragment = new TweetsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected List<Tweet> loadTweets(String screenName, long id, boolean loadMore) {
		TwitterApiWrapper twitterApi = api.getTwitterApi();
		return loadMore ? twitterApi.getUserTimeline(screenName, 0, id, PAGE_SIZE, true)
				: twitterApi.getUserTimeline(screenName, id, 0, PAGE_SIZE, true);
	}

	@Override
	public String getCaption() {
		Activity activity = getActivity();
		return activity == null ? "" : CrashAvoidanceHelper.getText(this, R.string.general_tweets).toString();
	}
}
