/*
 * Base for API tasks whose parameters have type P and whose result S may carry an exception.
 * execute() passes Object[] to doInBackground, which rebuilds a typed P[] and reaches inBackground
 * through runInBackground. The returned S arrives in onPostExecute on the UI thread, and
 * deliverResult routes it to the ResponseListener as success or failure. The API wrapper is fixed
 * at construction and read by subclasses through getApi().
 */
package com.bridavik.net.tasks;

import com.jalrino.BridavikApplication;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import android.os.AsyncTask;

public abstract class BaseAsyncTask<P, S extends ExceptionProvider> extends AsyncTask {
    
    public static interface ResponseListener<T> {
        public void success(T result);
        public void failed(Exception e);
    }
    
    /**
     * Cleared after a delivery, so a listener hears from a task only once unless it is set again.
     */
    private ResponseListener<S> mListener;
    
    private TwitterApiPlus mTwitterApiPlus;
    
    protected TwitterApiPlus getApi () {
        return mTwitterApiPlus;
    }
    
    public BaseAsyncTask(BridavikApplication application) {
        // With a null application no API is set, and getApi() returns null; GetPlacesAsyncTask
        // then returns a null result.
        if (application != null) {
            mTwitterApiPlus = application.getCachedApi();
        }
    }
    
    public BaseAsyncTask(TwitterApiPlus twitterApiPlus) {
        mTwitterApiPlus = twitterApiPlus;
    }
    
    public void setResponseListener(ResponseListener<S> listener) {
        mListener = listener;
    }
    
    public ResponseListener<S> getResponseListener() {
        return mListener;
    }
    
    public abstract S inBackground(P... params);
    
    protected S runInBackground(P ... params) {
        return inBackground(params);
    };
    
    protected void deliverResult(S s) {
        super.onPostExecute(s);
        if (getResponseListener() != null) {
            // A null result, as GetPlacesAsyncTask returns without parameters, counts as
            // success(null); otherwise a set exception sends the result to failed.
            if (s != null) {
                if ((s instanceof ExceptionProvider) && ((ExceptionProvider)s).getException() != null) {
                    getResponseListener().failed(((ExceptionProvider)s).getException());
                } else {
                    getResponseListener().success(s);
                }
            } else {
                getResponseListener().success(null);
            }
            setResponseListener(null);
        }
    }
    
    
    @Override
    protected Object doInBackground(Object[] params) {
        // execute() hands over an Object[]; subclasses declare their own parameter type, so the
        // array is copied into one of the parameters' class.
        Object[] typed = params.length == 0 ? emptyParams() : java.util.Arrays.copyOf(params, params.length,
                (Class<? extends Object[]>) java.lang.reflect.Array.newInstance(params[0].getClass(), 0).getClass());
        return runInBackground((P[]) typed);
    }
    
    /**
     * With no arguments there is no element to take the class from, so the array type comes from
     * the concrete non-bridge inBackground(X...) override; GetSuggestionsAsyncTask, for example,
     * gets an empty Void[].
     */
    private Object[] emptyParams() {
        for (java.lang.reflect.Method m : getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (m.getName().equals("inBackground") && !m.isBridge() && types.length == 1 && types[0].isArray()) {
                return (Object[]) java.lang.reflect.Array.newInstance(types[0].getComponentType(), 0);
            }
        }
        return new Object[0];
    }
    
    @Override
    protected void onPostExecute(Object result) {
        deliverResult((S) result);
    };
    
}
