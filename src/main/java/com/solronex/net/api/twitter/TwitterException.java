package com.solronex.net.api.twitter;

/**
 * A failed Twitter call. Unchecked, so callers catch it where they can act on it. The reason is
 * one of the REASON_ codes, worked out from the HTTP status and Twitter's own error code.
 */
public class TwitterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public static final int REASON_UNKNOWN = 0;
	/** The server could not be reached. */
	public static final int REASON_CONNECTION = 1;
	/** The token was refused (HTTP 401, Twitter codes 32, 89, 135). */
	public static final int REASON_AUTH = 2;
	/** The thing asked for does not exist or may not be seen (HTTP 404, codes 34, 50, 63, 144, 179). */
	public static final int REASON_NOT_FOUND = 3;
	/** Too many calls (HTTP 429, code 88). */
	public static final int REASON_RATE_LIMIT = 4;
	/** The same status was posted before (code 187). */
	public static final int REASON_DUPLICATE = 5;
	/** The text is too long (code 186). */
	public static final int REASON_TOO_LONG = 6;
	/** The tweet was retweeted before (code 327). */
	public static final int REASON_ALREADY_RETWEETED = 8;
	/** The tweet is protected and may not be retweeted (code 328). */
	public static final int REASON_PROTECTED = 10;
	/** The recipient does not follow the sender (codes 150, 349). */
	public static final int REASON_CANT_MESSAGE = 14;

	private final int reason;

	public TwitterException(String message) {
		this(message, REASON_UNKNOWN);
	}

	public TwitterException(String message, int reason) {
		super(message);
		this.reason = reason;
	}

	public TwitterException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
		this.reason = cause instanceof java.io.IOException ? REASON_CONNECTION : REASON_UNKNOWN;
	}

	/**
	 * An error answer from the server: its HTTP status, Twitter's error code (-1 when it sent
	 * none) and its message.
	 */
	public TwitterException(int statusCode, int errorCode, String message) {
		super(message);
		this.reason = reasonFor(statusCode, errorCode);
	}

	static int reasonFor(int statusCode, int errorCode) {
		switch (errorCode) {
		case 32: case 89: case 135:
			return REASON_AUTH;
		case 34: case 50: case 63: case 144: case 179:
			return REASON_NOT_FOUND;
		case 88:
			return REASON_RATE_LIMIT;
		case 186:
			return REASON_TOO_LONG;
		case 187:
			return REASON_DUPLICATE;
		case 327:
			return REASON_ALREADY_RETWEETED;
		case 328:
			return REASON_PROTECTED;
		case 150: case 349:
			return REASON_CANT_MESSAGE;
		default:
			break;
		}
		switch (statusCode) {
		case 401:
			return REASON_AUTH;
		case 404:
			return REASON_NOT_FOUND;
		case 429:
			return REASON_RATE_LIMIT;
		default:
			return REASON_UNKNOWN;
		}
	}

	public int getReason() {
		return reason;
	}

	@Override
	public String toString() {
		return "TwitterException: " + getMessage();
	}
}
