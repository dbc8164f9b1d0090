package com.solronex.ui;

import java.util.regex.Pattern;

/** The patterns that find web addresses in texts. */
public final class MyLinkify {

	private MyLinkify() {
	}

	/** A web address, with or without its scheme. */
	public static final Pattern WEB_URL_PATTERN = android.util.Patterns.WEB_URL;

	/** A web address written without its scheme, starting with "www." (callers add "http://"). */
	public static final Pattern WEB_URL_PATTERN2 = Pattern.compile(
			"\\bwww\\.[a-zA-Z0-9\\-]+(\\.[a-zA-Z0-9\\-]+)+(/[^\\s]*)?");
}
