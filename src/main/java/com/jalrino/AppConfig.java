package com.jalrino;

/**
 * Build-time switches of the app.
 */
public final class AppConfig {

	/** Photos are uploaded with the service chosen for each account, not the app-wide one. */
	public static final boolean USE_ACCOUNT_UPLOAD = true;

	public static final boolean DEBUG = false;

	public static final boolean LOGGING_ENABLED = false;

	public static final boolean PRO_VERSION = false;

	public static final boolean HIDE_VIDEO_PHOTO = false;

	public static final boolean READ_LATER_ENABLED = true;

	/** Requests are signed with the default OAuth signer. */
	public static final boolean useAlternateSigner = false;

	private AppConfig() {
	}
}
