package com.jalrino.util;

/**
 * Told, on the main thread, what the licence check found.
 */
public interface LicenseCallback {

	/** The licence server confirmed this copy. */
	void allow();

	/** The licence server refused this copy. */
	void dontAllow();

	/** The licence server could not be asked; the check may be tried again. */
	void retry();
}
