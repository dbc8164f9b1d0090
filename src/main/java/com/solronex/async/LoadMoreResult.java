package com.solronex.async;

/**
 * What a background load hands back: the loaded value, or the exception that stopped it.
 */
public class LoadMoreResult<T> {

	public final T result;
	public final Exception exception;

	public LoadMoreResult(T result) {
		this.result = result;
		this.exception = null;
	}

	public LoadMoreResult(Exception exception) {
		this.result = null;
		this.exception = exception;
	}

	public boolean isSuccess() {
		return exception == null;
	}
}
