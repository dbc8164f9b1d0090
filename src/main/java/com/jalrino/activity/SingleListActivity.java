/*
 * Shows one Twitter list. The list taken from the intent is handed to a SingleListFragment, which
 * is shown, and the list's name becomes the action bar title.
 */
package com.jalrino.activity;

import android.os.Bundle;

import com.bridavik.fragments.echofragments.SingleListFragment;
import com.bridavik.model.twitter.TwitterList;

public class SingleListActivity extends BridavikBaseInfoActivity
{
    public final static String EXTRA_LIST_KEY = "EXTRA_LIST";
    private final String TAG = "SingleListActivity";
    private TwitterList tweetList;

    @Override
    protected int getTitleResId()
    {
        return 0;
    }

    @Override
    protected void setTitleText(CharSequence titleText)
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requires a serialized TwitterList under EXTRA_LIST. Without it, the activity finishes at
        // once.
        if (getIntent().hasExtra(EXTRA_LIST_KEY))
        {
            // The extra must deserialize to a TwitterList. The same object feeds the fragment and
            // the title below.
            tweetList = (TwitterList) getIntent().getSerializableExtra(EXTRA_LIST_KEY);
            SingleListFragment tlf = new SingleListFragment();
            tlf.setValues(null, tweetList);
            this.showFragment(tlf);

            // The title is set only when an action bar exists. The fragment is shown either way.
            if(getSupportActionBar() != null)
            {
                getSupportActionBar().setTitle(tweetList.getListname());
            }
        }
        else
        {
            finish();
        }
    }
}
