/*
 * Shows suggested users for one category. The optional category extra, or null when absent, is
 * passed with the application object to a SuggestedUsersFragment.
 */
package com.jalrino.activity;

import android.os.Bundle;

import com.jalrino.R;
import com.jalrino.fragments.whatshotfragments.SuggestedUsersFragment;

public class SuggestedUsersActivity extends BridavikBaseInfoActivity {
    final static String TAG = "SuggestedUsersActivity";

    public final static String EXTRA_CATEGORY_KEY = "EXTRA_CATEGORY";

    @Override
    protected int getTitleResId() {
        return R.string.title_suggestedUsers;
    }

    @Override
    protected void setTitleText(CharSequence titleText) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Stays null when the intent lacks the extra. The fragment receives null in that case.
        String category = null;
        if (getIntent().hasExtra(EXTRA_CATEGORY_KEY)) {
            category = getIntent().getStringExtra(EXTRA_CATEGORY_KEY);
        }
        
        SuggestedUsersFragment suf = new SuggestedUsersFragment(category, app);
        showFragment(suf);
    }
}
