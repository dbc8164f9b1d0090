package com.jalrino.net.api.request;

/**
 * A call to a server that the user can cancel while it runs; a cancelled request's answer is
 * dropped.
 */
public abstract class Request {

	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
