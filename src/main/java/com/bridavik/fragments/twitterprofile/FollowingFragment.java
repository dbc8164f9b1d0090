/*
 * Lists the accounts a user follows by reusing the followers screen and changing only where each
 * page comes from and the caption.
 */
package com.bridavik.fragments.twitterprofile;

import android.app.Activity;
import android.os.Bundle;

import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.net.api.twitter.TwitterApiWrapper;

/**
 * The users a user follows (EXTRA_USER_SCREEN_NAME, else the active account), paged like the
 * followers.
 */
public class FollowingFragment extends FollowersFragment {

	public static FollowingFragment newInstance(Bundle extras) {
		return init(new FollowingFragment(), extras);
	}

	@Override
	protected TwitterApiWrapper.UserPage fetchPage(TwitterApiWrapper twitterApi, String screenName, long cursor) {
		// Pages come from the friends list at the given cursor instead of the followers list.
		return twitterApi.getFriendsList(screenName, cursor);
	}

	@Override
	public String getCaption() {
		Activity activity = getActivity();
		// Detached from an activity, the caption is "" and no string resource is looked up.
		return activity == null ? "" : CrashAvoidanceHelper.getString(this, R.string.general_following);
	}
}
