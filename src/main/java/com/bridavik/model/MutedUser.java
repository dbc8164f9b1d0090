package com.bridavik.model;

/**
 * A muted user as the mute screen lists it: the full name and the screen name.
 */
public class MutedUser {

	public String user_name;
	public String user_screen_name;

	public MutedUser(String userName, String userScreenName) {
		this.user_name = userName;
		this.user_screen_name = userScreenName;
	}
}
