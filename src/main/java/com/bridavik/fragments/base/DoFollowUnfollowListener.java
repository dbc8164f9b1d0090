package com.bridavik.fragments.base;

/**
 * Follows or unfollows a user by screen name; a screen that shows a follow button implements it.
 */
public interface DoFollowUnfollowListener {

	void follow(String screenName);

	void unfollow(String screenName);
}
