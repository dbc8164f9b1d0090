package com.jalrino.net.tasks.upload;

/**
 * Told how far the upload of an attachment has got.
 */
public interface UploadListener {

	/** The share of the file sent, 0 to 100; called off the main thread. */
	void onProgress(int progress);
}
