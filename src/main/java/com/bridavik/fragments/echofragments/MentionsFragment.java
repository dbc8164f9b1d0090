/*
 * Shows the mentions timeline by reusing HomeTimelineFragment's loading and display. Only the
 * timeline type, the fetch call and the fragment tag are swapped in.
 */
package com.bridavik.fragments.echofragments;

import android.os.Bundle;

import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.model.twitter.Tweet;

import java.util.List;

/**
 * The tweets that mention the chosen account, kept and shown like the home timeline.
 */
public class MentionsFragment extends HomeTimelineFragment {

    /**
     * The arguments go through setArguments so that the platform can hand them back when it
     * recreates the fragment.
     */
    public static MentionsFragment newInstance(Bundle args) {
        MentionsFragment fragment = new MentionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getTimelineType() {
        return TwitterApiPlus.TYPE_MENTION;
    }

    @Override
    protected List<Tweet> fetch(TwitterAccount account, boolean older) {
        // The older flag goes to the mentions call unchanged.
        return api.fetchMentions(account, older);
    }

    @Override
    protected String getFragmentTag() {
        return "TAB_MENTIONS";
    }
}
