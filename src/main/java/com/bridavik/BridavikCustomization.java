package com.bridavik;

/**
 * Names and keys that tie this build to its accounts at outside services.
 */
public final class BridavikCustomization {

	/** The app's own account on Twitter. */
	public static final String BRIDAVIK_TWITTER_NAME = "bridavik";

	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	private BridavikCustomization() {
	}

	public static String getFlurryApiKey() {
		return FLURRY_API_KEY;
	}
}
