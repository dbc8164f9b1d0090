package com.jalrino.net.api.request;

import android.content.Context;

/**
 * Follows a request on behalf of a screen: it is attached to the application context, and told
 * how far the request's upload has got.
 */
public abstract class RequestListener {

	protected Context context;

	public void attach(Context context) {
		this.context = context;
	}

	/** The share of the work done, 0 to 100; may be called from any thread. */
	public abstract void setProgress(int progress);

	/** Back to no progress. */
	public void reset() {
		setProgress(0);
	}
}
