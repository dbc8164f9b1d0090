/*
 * Followers adapter built with an empty uri that keeps its own load-more flag, starting true, in
 * place of the parent's.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;

public class RetweetedByAdapter extends FollowersAdapter {

    protected static final String TAG = "RetweetedByAdapter";
    private boolean canLoadMore = true;
    public RetweetedByAdapter(Activity activity) {
        super(activity, "");
    }

    @Override
    public boolean canLoadMore(){
        return canLoadMore;
    }


    @Override
    public void setCanLoadMore(boolean canLoadMore){
        this.canLoadMore = canLoadMore;
    }
}
