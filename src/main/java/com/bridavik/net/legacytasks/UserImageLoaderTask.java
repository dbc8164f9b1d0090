/*
 * Loads a Twitter user by screen name off the UI thread and then draws that user's avatar into a
 * given ImageView. The constructor alone starts the work: it stores the image settings and at once
 * executes an inner UserImageLoader, which reads those settings back from the outer instance. The
 * inner task checks the process-wide RuntimeCache before asking the API, and it stores whatever
 * the API returned in that cache. Drawing is handed to ImageCache from onPostExecute, so it runs
 * on the UI thread.
 */
package com.bridavik.net.legacytasks;

import android.os.Handler;
import android.widget.ImageView;

import com.jalrino.BridavikApplication;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.misc.RuntimeCache;
import com.jalrino.model.twitter.User;
import com.bridavik.ui.ImageCache;
import android.os.AsyncTask;
import com.solronex.helper.UCLogger;

public class UserImageLoaderTask {
    
    private final static String TAG = "UserImageLoaderTask";
    
    BridavikApplication application;
    Handler handler;
    int imageSize;
    boolean fadeIn;
    
    public UserImageLoaderTask(BridavikApplication application, Handler handler, int imageSize, boolean fadeIn, ImageView imageView, String userName) {
        this.application = application;
        this.handler = handler;
        this.imageSize = imageSize;
        this.fadeIn = fadeIn;
        
        // The fields above are set first because showImage reads imageSize and fadeIn from this
        // outer instance when the task finishes.
        UserImageLoader loader = new UserImageLoader(imageView);
        loader.execute(userName);
    }
    
    
    /**
     * ASync task for loading a user with a given screen name and showing the avatar.
     *
     */
    public class UserImageLoader extends AsyncTask {

        ImageView imageView;

        public UserImageLoader(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask hands over Object[], so the first element must be a String or this
            // cast throws.
            return loadUser((String) params[0]);
        }

        @Override
        protected void onPostExecute(Object object) {
            showImage((User)object);
        }

        protected User loadUser(String... params) {
            UCLogger.d(TAG, "Executing ImageLoader for " + params[0]);
            User user = null;
            user = RuntimeCache.getInstance().getUser(params[0]);

            if (user == null) {
                try {
                    // An API failure is only printed; user stays null, and showImage then draws
                    // nothing.
                    user = application.getCachedApi().getTwitterApi().show(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                RuntimeCache.getInstance().addUser(user);
            }

            return user;
        }

        protected void showImage(User user) {
            super.onPostExecute(user);
            // Nothing is drawn when the user or its image URL is null. The cached file is keyed by
            // the avatar file name under the image cache path.
            if (user != null && user.profileImageUrl != null) {
                ImageCache.getImage(null, imageView, BridavikPreferences.getImageCachePath() + user.getAvatarFileName(), user.profileImageUrl, imageSize, fadeIn, true);
            }
        }
    }
    
    

}
