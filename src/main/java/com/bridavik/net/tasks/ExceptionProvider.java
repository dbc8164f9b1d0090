package com.bridavik.net.tasks;

/**
 * A task result that may carry the exception that ended the task.
 */
public abstract class ExceptionProvider {

	/** The exception, or null when the task succeeded. */
	public abstract Exception getException();
}
