package com.bridavik.fragments.echofragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.bridavik.R;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.base.BaseBridavikFragment;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.adapter.TweetAdapter;
import com.jalrino.fragments.base.TimelineGap;
import com.jalrino.model.twitter.CommunicationEntity;
import com.jalrino.model.twitter.Tweet;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The home timeline of the chosen account: the tweets kept in the local store, newest first, with
 * a "load more" row where a refresh left a gap. Pulling down fetches newer tweets, pulling up
 * older ones; a tap on the gap row fills the gap.
 */
public class HomeTimelineFragment extends BaseTweetTimelineWithAccountSelection {

    private static final String TAG = "HomeTimelineFragment";

    /** How many stored tweets are shown, grown by each load of older ones. */
    private int shownLimit;

    public static HomeTimelineFragment newInstance(Bundle args) {
        HomeTimelineFragment fragment = new HomeTimelineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** The kind of the timeline's rows in the local store. */
    protected int getTimelineType() {
        return TwitterApiPlus.TYPE_TIMELINE;
    }

    /** Fetches newer (or older) tweets of the account from the server into the local store. */
    protected List<Tweet> fetch(TwitterAccount account, boolean older) {
        return api.fetchHomeTimeline(account, older);
    }

    @Override
    protected String getFragmentTag() {
        return "TAB_TIMELINE";
    }

    @Override
    protected boolean canSaveScrollState() {
        return true;
    }

    @Override
    protected boolean isAutoRefreshAllowed() {
        return true;
    }

    @Override
    protected boolean canMarkUnreadTweets() {
        return true;
    }

    @Override
    public boolean canHaveAdvertismentUnitOnTop() {
        return true;
    }

    @Override
    protected void createAdapter() {
        TweetAdapter adapter = new TweetAdapter(getActivity(), new ArrayList<CommunicationEntity>(),
                prefs.getLastReadMessageTimestamp(getFragmentTag()));
        adapter.setmImageFetcher(imageFetcher);
        setListAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        setEmptyText(R.string.no_tweets);
        // Tweet rows take their own taps; the gap row is a plain list item.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof TimelineGap) {
                    fillGap((TimelineGap) item);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showContent();
    }

    /** Shows the stored tweets; with none stored yet, fetches the newest. */
    @Override
    protected void showContent() {
        if (account == null || getListAdapter() == null) {
            showEmptyViews();
            return;
        }
        if (shownLimit == 0) {
            shownLimit = prefs.getCacheSizeForTweets();
        }
        showStored();
        if (timelineItems.isEmpty()) {
            updateContent();
        } else {
            jumpToTimelinePosition();
        }
    }

    /** Puts the stored tweets of the timeline (and its gap) into the list. */
    @SuppressWarnings("unchecked")
    protected void showStored() {
        List<CommunicationEntity> items = new ArrayList<CommunicationEntity>(
                api.getCachedTweets(account, getTimelineType(), shownLimit));
        TimelineGap gap = api.getGap(account, getTimelineType());
        if (gap != null) {
            items.add(gap);
        }
        Collections.sort(items);
        timelineItems.clear();
        timelineItems.addAll(items);
        getTweetAdapter().setTweets(items, prefs.getLastReadMessageTimestamp(getFragmentTag()));
        if (items.isEmpty()) {
            showEmptyViews();
        } else {
            hideEmptyViews();
        }
    }

    @Override
    public void updateContent() {
        showProgressBar();
        onRefresh(false);
    }

    @Override
    public void onRefresh(boolean older) {
        if (account == null || getStatusOfRefreshing()) {
            return;
        }
        setStatusOfRefreshing(true);
        getAsyncTaskManager().add(new FetchTask(this, account, older)).execute();
    }

    /** Loads the tweets missing where the gap row is. */
    void fillGap(TimelineGap gap) {
        if (gap.isLoading() || account == null) {
            return;
        }
        gap.setLoading(true);
        getTweetAdapter().notifyDataSetChanged();
        getAsyncTaskManager().add(new FillGapTask(this, account)).execute();
    }

    @Override
    protected void onAccountChanged(TwitterAccount account) {
        shownLimit = 0;
        if (getView() != null) {
            showContent();
        }
    }

    /** A load has ended: the list shows the store again, or the error when it stays empty. */
    void onLoaded(List<Tweet> fetched, boolean older, RuntimeException error) {
        loaded(fetched, older, error, true);
    }

    /** As onLoaded; the refreshing state is ended only when the load was the refresh itself. */
    private void loaded(List<Tweet> fetched, boolean older, RuntimeException error, boolean endsRefresh) {
        if (endsRefresh) {
            setStatusOfRefreshing(false);
            hideProgressBar();
            if (getPullToRefreshListView() != null) {
                getPullToRefreshListView().onRefreshComplete();
            }
        }
        if (getView() == null) {
            return;
        }
        if (older && fetched != null) {
            shownLimit += fetched.size();
        }
        if (!older && fetched != null) {
            shownLimit += fetched.size();
            prefs.setFragmentAutoUpdateTag(getFragmentTag(), System.currentTimeMillis());
        }
        showStored();
        if (error != null) {
            UCLogger.e(TAG, "loading the timeline failed", error);
            String message = error.getMessage() != null ? error.getMessage() : error.toString();
            if (timelineItems.isEmpty()) {
                setEmptyText(message);
                showEmptyViews();
            } else if (uiListener != null) {
                uiListener.showMessage(-1, message);
            }
        }
    }

    /** Fetches newer or older tweets, then shows the store. */
    static class FetchTask extends AbsAsyncTask<HomeTimelineFragment, Void, Void, List<Tweet>> {
        private final TwitterAccount account;
        private final boolean older;
        private RuntimeException error;

        FetchTask(HomeTimelineFragment fragment, TwitterAccount account, boolean older) {
            super(fragment);
            this.account = account;
            this.older = older;
        }

        @Override
        protected List<Tweet> doInBackground(Void... params) {
            HomeTimelineFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            try {
                return fragment.fetch(account, older);
            } catch (RuntimeException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onResult(BaseBridavikFragment fragment, List<Tweet> result) {
            ((HomeTimelineFragment) fragment).onLoaded(result, older, error);
        }

        @Override
        protected void onCancelled(HomeTimelineFragment fragment) {
            fragment.setStatusOfRefreshing(false);
        }
    }

    /** Fetches the tweets of the timeline's gap, then shows the store. */
    static class FillGapTask extends AbsAsyncTask<HomeTimelineFragment, Void, Void, List<Tweet>> {
        private final TwitterAccount account;
        private final TwitterApiPlus api;
        private final int type;
        private RuntimeException error;

        FillGapTask(HomeTimelineFragment fragment, TwitterAccount account) {
            super(fragment);
            this.account = account;
            this.api = fragment.api;
            this.type = fragment.getTimelineType();
        }

        @Override
        protected List<Tweet> doInBackground(Void... params) {
            try {
                return api.fillGap(account, type);
            } catch (RuntimeException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onResult(BaseBridavikFragment fragment, List<Tweet> result) {
            ((HomeTimelineFragment) fragment).loaded(result, true, error, false);
        }
    }
}
