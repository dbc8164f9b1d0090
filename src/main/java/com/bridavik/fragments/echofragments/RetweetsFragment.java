/*
 * Shows the retweets-of-me timeline through HomeTimelineFragment's machinery, with its own
 * timeline type, fetch call and tag. It also turns off two parent features for this tab: marking
 * tweets as unread, and the advertisement unit at the top of the list.
 */
package com.bridavik.fragments.echofragments;

import android.os.Bundle;

import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.model.twitter.Tweet;

import java.util.List;

/**
 * The chosen account's tweets that others retweeted, kept and shown like the home timeline.
 */
public class RetweetsFragment extends HomeTimelineFragment {

    public static RetweetsFragment newInstance(Bundle args) {
        RetweetsFragment fragment = new RetweetsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getTimelineType() {
        return TwitterApiPlus.TYPE_RETWEETS_OF_ME;
    }

    @Override
    protected List<Tweet> fetch(TwitterAccount account, boolean older) {
        // The older flag goes to the retweets call unchanged.
        return api.fetchRetweetsOfMe(account, older);
    }

    @Override
    protected String getFragmentTag() {
        return "TAB_RETWEETS";
    }

    @Override
    protected boolean canMarkUnreadTweets() {
        // False keeps the parent from marking tweets as unread in this tab.
        return false;
    }

    @Override
    public boolean canHaveAdvertismentUnitOnTop() {
        // False keeps an advertisement unit from being placed above this list.
        return false;
    }
}
