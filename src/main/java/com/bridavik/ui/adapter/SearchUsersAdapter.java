/*
 * Abstract followers adapter that passes its activity and uri straight to the parent.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;

public abstract class SearchUsersAdapter extends FollowersAdapter {

    protected static final String TAG = "SearchUsersAdapter";

    public SearchUsersAdapter(Activity activity, String uri){
        super(activity, uri);
    }
}
