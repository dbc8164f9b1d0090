/*
 * Loads one Twitter user profile, by id or by screen name, together with a banner URL sized from
 * the screen. It extends the raw AsyncTask, not BaseAsyncTask: doInBackground copies the arguments
 * into a GetUserAsyncTaskParams array for fetchUser. fetchUser packs either the user or the
 * exception into a GetUserResult, and onPostExecute passes that to the UserLoadedListener on the
 * UI thread.
 */
package com.bridavik.net.tasks;

import com.jalrino.BridavikApplication;
import com.bridavik.helper.ActivityHelper;
import com.jalrino.model.twitter.User;
import android.os.AsyncTask;
import com.solronex.net.api.twitter.TwitterException;

public class GetUserAsyncTask extends AsyncTask {
    
    
    public static interface UserLoadedListener {
        public void userLoaded(User user);
        public void loadFailed(Exception e);
    }
    
    private UserLoadedListener listener;
    
    public static class GetUserResult {
        User user;
        Exception error;
        
        public GetUserResult(User user, Exception exception) {
            this.user = user;
            this.error = exception;
        }
    }

    public static class GetUserAsyncTaskParams {
        BridavikApplication application;
        String userName;
        long userId;
        
        public GetUserAsyncTaskParams(BridavikApplication application, String userName, long userId) {
            this.application = application;
            this.userName = userName;
            this.userId = userId;
        }
    }
    
    public GetUserAsyncTask() {
    
    }
    
    public void setUserLoadedListener(UserLoadedListener listener) {
        this.listener = listener;
    }
    
    protected GetUserResult fetchUser(GetUserAsyncTaskParams... params) {
        GetUserAsyncTaskParams pl = params[0];
        GetUserResult result = null;
        try {
            User user = null;
            
            // A positive id wins; with userId 0 or less, the lookup goes by userName.
            if (pl.userId > 0) {
                user = pl.application.getCachedApi().getTwitterApi().show(pl.userId);
            } else {
                user = pl.application.getCachedApi().getTwitterApi().show(pl.userName);
            }
            
            if (user == null) {
                // A null answer is turned into an exception so that it takes the same failure path
                // as API errors.
                throw new TwitterException("Error getting user profile", 0);
            }
            
            
            // This needs the loaded user's screenName, so it runs only after the profile lookup
            // succeeds; the size argument is the first value of getScreenSize.
            user.profileBannerUrl = pl.application.getCachedApi().getTwitterApi().getProfileBackgroundUrl(user.screenName, ActivityHelper.getScreenSize(pl.application)[0]);;
            
            result = new GetUserResult(user, null);
            
        } catch (TwitterException e) {
            e.printStackTrace();
            result = new GetUserResult(null,e);
        } catch (Exception e) {
            e.printStackTrace();
            result = new GetUserResult(null,e);
        }
        return result;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // copyOf with an array class throws ArrayStoreException if any argument is not a
        // GetUserAsyncTaskParams.
        return fetchUser(java.util.Arrays.copyOf(params, params.length, GetUserAsyncTaskParams[].class));
    }

    protected void deliverResult (GetUserResult result) {
        super.onPostExecute(result);
        // Nothing is delivered after cancel; otherwise exactly one of the two callbacks fires, and
        // then the listener is cleared.
        if (!isCancelled() && listener != null) {
            if (result.user != null) {
                listener.userLoaded(result.user);
            } else {
                listener.loadFailed(result.error);
            }
            listener = null;
        }
    }
    
    @Override
    protected void onPostExecute(Object result) {
        deliverResult((GetUserResult)result);
    }

}
