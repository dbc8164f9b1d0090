/*
 * Stand-in for the app maker's status service client (com.bridavik.net.api.UberCoreAPI), which
 * could put the whole app into an error state; that service cannot be reached here.
 */
package com.bridavik.net.api;

import android.content.Context;

/**
 * Stand-in for the app maker's status service, which could put the whole app into an error state
 * (then no further network errors were shown). That service cannot be reached here, so the app is
 * never in that state.
 */
public final class UberCoreAPI {

	private UberCoreAPI() {
	}

	/** True while the maker's service reports the app in an error state; never here. */
	public static boolean checkApplicationStatusIsError(Context context) {
		return false;
	}
}
