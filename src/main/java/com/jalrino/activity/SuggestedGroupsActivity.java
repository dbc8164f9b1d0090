/*
 * Shows the suggested-user categories by placing a CategoriesFragment through showFragment, under
 * the categories title returned by getTitleResId.
 */
package com.jalrino.activity;

import android.os.Bundle;

import com.jalrino.R;
import com.jalrino.fragments.whatshotfragments.CategoriesFragment;

public class SuggestedGroupsActivity extends BridavikBaseInfoActivity {
    final static String TAG = "SuggestedGroupsActivity";

    @Override
    protected int getTitleResId() {
        return R.string.activity_title_categories;
    }

    @Override
    protected void setTitleText(CharSequence titleText) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CategoriesFragment cf = new CategoriesFragment();
        showFragment(cf);
    }
}
