/*
 * Result base that carries an optional exception; while it stays null, BaseAsyncTask.deliverResult
 * reports success.
 */
package com.bridavik.net.tasks;

public class ExceptionHolder extends ExceptionProvider {

    public ExceptionHolder() {
    }
    
    public ExceptionHolder(Exception exception) {
        mException = exception;
    }
    
    public Exception mException;
    
    public void setException(Exception exception) {
        mException = exception;
    }
    
    @Override
    public Exception getException() {
        return mException;
    }
}
