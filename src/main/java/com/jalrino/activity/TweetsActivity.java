/*
 * Shows tweets under the general tweets title by passing the intent's extras unchanged to
 * TweetsFragment.newInstance and showing the result.
 */
package com.jalrino.activity;

import android.os.Bundle;

import com.jalrino.R;
import com.jalrino.fragments.tweets.TweetsFragment;

public class TweetsActivity extends BridavikBaseInfoActivity
{
    private final String TAG = "TweetsActivity";

    @Override
    protected int getTitleResId()
    {
        return R.string.general_tweets;
    }

    @Override
    protected void setTitleText(CharSequence titleText)
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TweetsFragment fr = TweetsFragment.newInstance(this.getIntent().getExtras());
        showFragment(fr);
    }

}
