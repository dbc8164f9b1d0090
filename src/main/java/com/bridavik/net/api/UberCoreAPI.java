package com.bridavik.net.api;

import android.app.Activity;
import android.content.Context;

/**
 * The app's state as it matters to error alerts: none is shown for a screen that is gone or
 * going away.
 */
public final class UberCoreAPI {

	private UberCoreAPI() {
	}

	/** True when there is no screen to show an alert on, or it is finishing. */
	public static boolean checkApplicationStatusIsError(Context context) {
		return context == null || (context instanceof Activity && ((Activity) context).isFinishing());
	}
}
