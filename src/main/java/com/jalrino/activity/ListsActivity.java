/*
 * Shows the user-lists fragment under the adpt_listed title string.
 */
package com.jalrino.activity;

import android.os.Bundle;

import com.jalrino.R;
import com.bridavik.fragments.echofragments.UserListsFragment;

/**
 * Hosts a UserListsFragment built from the launching intent's extras.
 */
public class ListsActivity extends BridavikBaseInfoActivity {
    private final String logTag;

    /**
     * Any text passed here is discarded, so the title comes only from getTitleResId.
     */
    @Override
    protected void setTitleText(CharSequence text) {

    }

    public ListsActivity() {
        logTag = "ListsActivity";
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras go to the fragment unchanged, and are null when the intent carries none.
        showFragment (UserListsFragment.newInstance(getIntent().getExtras()));
    }

    @Override
    protected int getTitleResId() {
        return R.string.adpt_listed;
    }
}
