package com.bridavik.model;

/**
 * A failure to show to the user as a network error (no connection, rate limit, a refused send):
 * the message is the text shown.
 */
public class NetworkException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkException(String message) {
		super(message);
	}
}
