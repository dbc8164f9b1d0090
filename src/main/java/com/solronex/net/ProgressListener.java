package com.solronex.net;

/**
 * Told how far an upload has got.
 */
public interface ProgressListener {

	/** The number of bytes sent so far. */
	void transferred(long num);
}
