package com.jalrino.net.api.net;

import com.bridavik.model.twitter.TwitterAccount;

/**
 * State shared by the API calls: the account the calls are made for (set by the client when it
 * switches account), and the difference between the device clock and the server's.
 */
public final class ApiConfig {

	/** Milliseconds the device clock runs ahead of the server's; subtracted from server times. */
	public static long timeOffset = 0;

	public static TwitterAccount currentAccount;

	private ApiConfig() {
	}
}
