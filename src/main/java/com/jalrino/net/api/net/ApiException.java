package com.jalrino.net.api.net;

/**
 * An answer from the API that could not be used: an error the server sent, or a body that could
 * not be parsed. The code is the server's error code where it gave one, else 0.
 */
public class ApiException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public ApiException(String message) {
		this(message, 0);
	}

	public ApiException(String message, int code) {
		super(message);
		this.code = code;
	}

	public ApiException(Throwable cause) {
		super(cause);
		this.code = 0;
	}

	public int getCode() {
		return code;
	}
}
