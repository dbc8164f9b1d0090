/*
 * Subclass keeping the context passed to its constructor; its click handler only copies that
 * context locally, so clicks open no receivers dialog.
 */
package com.bridavik.helper.replies;

import android.content.Context;
import android.view.View;

public class ReplyRecieversViewController extends ReplyRecieversController {


    private final Context mActivity;

    public ReplyRecieversViewController(Context activity) {

        this.mActivity = activity;

    }

    @Override
    public void onClick(View v) {
        Context mActivity = this.mActivity;
    }
}
