package com.bridavik;

/**
 * Names and keys that tie this build to its accounts at outside services.
 */
public final class BridavikCustomization {

	/** The app's own account on Twitter. */
	public static final String BRIDAVIK_TWITTER_NAME = "bridavik";

	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	/** The crash reporter's app key. */
	public static final String HOCKEYAPP_KEY = "YOUR_HOCKEYAPP_KEY";

	/** Each Twitter account keeps its own read-later service (accounts.read_later_service). */
	public static final boolean INDIVIDUAL_READ_LATER_PREFERENCE = true;

	/** Each Twitter account keeps its own photo upload service (accounts.image_provider). */
	public static final boolean INDIVIDUAL_PHOTO_UPLOAD_PREFERENCE = true;

	/** Pocket is reached only through its OAuth API (no sign-in page in a hidden web view). */
	public static final boolean POCKET_GUIDLINE_PARTIALLY_ENABLED = true;

	private BridavikCustomization() {
	}

	public static String getFlurryApiKey() {
		return FLURRY_API_KEY;
	}
}
