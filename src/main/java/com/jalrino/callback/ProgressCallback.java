package com.jalrino.callback;

/**
 * Told when a piece of background work that shows progress has finished.
 */
public interface ProgressCallback {

	void onComplete();
}
