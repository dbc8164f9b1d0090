package com.jalrino.task;

/**
 * A piece of work a screen runs once, off the main thread.
 */
public abstract class BackgroundTask implements Runnable {

	/** Runs the work on a new thread. */
	public void execute() {
		new Thread(this, getClass().getSimpleName()).start();
	}
}
