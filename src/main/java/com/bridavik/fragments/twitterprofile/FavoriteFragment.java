/*
 * Lists the tweets favorited by a screen name from saved state or arguments, falling back to the
 * selected account's username, and reloads when the account changes. showContent starts the first
 * load once per init. updateContent and pull-to-refresh go through onRefresh, which builds a
 * RequestParams from the adapter's newest or oldest id and runs a LoadMoreItemsAsyncTask. Its
 * fetchTweets runs off the UI thread and sets the shared refreshing flag, and applyResults clears
 * that flag on the UI thread and places the page at the top or bottom. mLoadMoreItemsAsyncTask
 * keeps the latest task so detaching or switching accounts can cancel it.
 */
package com.bridavik.fragments.twitterprofile;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import com.bridavik.R;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.UberCoreAPI;
import com.bridavik.ui.adapter.FavoritesAdapter;
import com.bridavik.ui.adapter.TweetAdapter;
import android.os.AsyncTask;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends BaseTweetTimelineWithAccountSelection {

    public static final String TAG = "FavoritesFragment";
    private LoadMoreItemsAsyncTask mLoadMoreItemsAsyncTask;
    private String mUserScreenName;
    private TweetAdapter adapter;
    /**
     * True until the first automatic load starts, so showContent does not refetch when shown
     * again; account changes set it back.
     */
    private boolean mFirstInit = true;

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling with interruption keeps the task's onPostExecute from running after the
        // fragment leaves its activity.
        if (mLoadMoreItemsAsyncTask != null && mLoadMoreItemsAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadMoreItemsAsyncTask.cancel(true);
        }
    }

    @Override
    protected void onAccountChanged(TwitterAccount account) {
        super.onAccountChanged(account);
        // The refreshing flag is cleared here because a cancelled task never reaches applyResults,
        // and a flag left set would make showContent skip the new account's load.
        if (mLoadMoreItemsAsyncTask != null && mLoadMoreItemsAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadMoreItemsAsyncTask.cancel(true);
            setStatusOfRefreshing(false);
        }
        Activity activity = getActivity();
        if (activity != null) {
            if (getListAdapter() != null) {
                getTweetAdapter().clearWithNotify();
            }
            if (timelineItems != null) {
                timelineItems.clear();
            }
            // A null screen name makes fetchTweets take the new account's username, and mFirstInit
            // lets showContent start a fresh load.
            mUserScreenName = null;
            mFirstInit = true;
            showContent();
        }
    }

    public static FavoriteFragment newInstance(Bundle bundle) {
        FavoriteFragment fragment = new FavoriteFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onRefresh(boolean isLoadingMore) {
        UCLogger.i(TAG, "::onRefresh: " + isLoadingMore);
        // While a load is flagged as running, the call does nothing.
        if (getStatusOfRefreshing()) return;
        super.onRefresh(isLoadingMore);
        TweetAdapter tweetAdapter = (TweetAdapter) getListAdapter();
        RequestParams params = new RequestParams();
        // Loading more anchors on the oldest listed id and a refresh on the newest; with no tweets
        // listed the anchor is 0.
        if (isLoadingMore) {
            Long sinceId = tweetAdapter.getOldestId();
            params.tweetId = (sinceId != null ? sinceId : 0);
        } else {
            Long maxId = tweetAdapter.getNewestId();
            params.tweetId = (maxId != null ? maxId : 0);
        }
        try {
            params.screenName = mUserScreenName;
            params.loadMore = isLoadingMore;
            mLoadMoreItemsAsyncTask = new LoadMoreItemsAsyncTask();
            mLoadMoreItemsAsyncTask.execute(new RequestParams[]{params});
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null) UCLogger.e(TAG, message);
        }
    }

    @Override
    public String getCaption() {
        Activity activity = getActivity();
        return activity == null ? "" : CrashAvoidanceHelper.getText(this, R.string.general_favorites).toString();
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        // Keeps a typed reference to the adapter, so any adapter set here must be a TweetAdapter
        // or the cast throws.
        this.adapter = (TweetAdapter) adapter;
    }

    @Override
    protected void createAdapter() {
        // The adapter starts empty with room for ten tweets, and timelineItems is cleared so
        // showContent's first-load check sees no items.
        FavoritesAdapter adapter = new FavoritesAdapter(getActivity(), mUserScreenName, new ArrayList<Tweet>(10));
        adapter.setmImageFetcher(imageFetcher);
        setListAdapter(adapter);
        timelineItems.clear();
        setEmptyText(R.string.no_tweets);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The screen name comes from saved state when recreating, otherwise from the arguments,
        // which are then passed to super in place of the null saved state.
        if (savedInstanceState != null) {
            mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
        } else {
            savedInstanceState = getArguments();
            if (savedInstanceState != null)
                mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
        }
        super.onViewCreated(view, savedInstanceState);
        mFirstInit = true;
        setEmptyText(R.string.no_tweets);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts here, once the view is in place, as in the other lists.
        showContent();
    }

    @Override
    protected void loadPage(int page) {
        super.loadPage(page);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key the arguments use, so onCreate and onViewCreated read it back
        // after recreation.
        if (mUserScreenName != null) outState.putString("EXTRA_USER_SCREEN_NAME", mUserScreenName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
        } else {
            Bundle args = getArguments();
            if (args != null)
                mUserScreenName = args.getString("EXTRA_USER_SCREEN_NAME");
        }
    }

    @Override
    protected void showContent() {
        refreshApp();
        // If refreshApp leaves app2 null, nothing loads and the empty views are shown.
        if (app2 == null) {
            showEmptyViews();
            return;
        }
        // Only the first call with no items and no running load fetches; any other call just
        // clears the refreshing flag and hides the progress bar.
        if (mFirstInit && timelineItems.size() == 0 && !getStatusOfRefreshing()) {
            mFirstInit = false;
            updateContent();
        } else {
            setStatusOfRefreshing(false);
            hideProgressBar();
        }
    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }

    /**
     * One page of the list: the tweets newer than id, or with loadMore those from id on down. Runs
     * off the UI thread.
     */
    protected List<Tweet> loadTweets(String screenName, long id, boolean loadMore) {
        return api.getTwitterApi().getFavorites(screenName, id, loadMore);
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        return false;
    }

    @Override
    protected boolean isHeaderEnabled() {
        return false;
    }

    /**
     * Result of one fetch: tweets stays null when the fetch was skipped or failed, and loadMore
     * tells applyResults where to put them.
     */
    private static class ResponseParams {
        List<Tweet> tweets;
        boolean loadMore;
    }

    /**
     * Request built on the UI thread: tweetId is the anchor id, and it is 0 when the list was
     * empty.
     */
    private static class RequestParams {
        String screenName;
        boolean loadMore;
        long tweetId;
    }

    private class LoadMoreItemsAsyncTask extends AsyncTask {

        private static final String TAG = "LoadMoreItemsAsyncTask";

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchTweets((RequestParams[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyResults((ResponseParams) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            TweetAdapter adapter = getTweetAdapter();
            // The progress bar appears only while no tweets are listed.
            if (adapter == null || adapter.isEmpty()) {
                showProgressBar();
            }
        }

        protected ResponseParams fetchTweets(RequestParams... params) {
            if (params == null || params.length == 0) return null;
            UCLogger.d(TAG, "doInBG");
            try {
                boolean isLoadMore = params[0].loadMore;
                // When loading more, the oldest id is reduced by one so that tweet is not fetched
                // again: an oldest id of 1000 asks from 999 down, while a refresh with newest 2000
                // asks for tweets newer than 2000.
                long sinceId = isLoadMore ? params[0].tweetId - 1 : params[0].tweetId;
                String userScreenName = params[0].screenName;
                ResponseParams result = new ResponseParams();
                result.loadMore = isLoadMore;
                // A running load, no network or a rate-limited API skips the fetch, yet the empty
                // result still lets applyResults reset the UI.
                if (getStatusOfRefreshing() || !NetworkManager.getInstance().isNetworkAvailable() || app2.getCachedApi().getTwitterApi().isRateLimited()) {
                    return result;
                }
                setStatusOfRefreshing(true);
                try {
                    // Without a screen name, the selected account's username is used and also
                    // stored in mUserScreenName for later loads.
                    if(TextUtils.isEmpty(userScreenName) && getTwitterAccount() != null){
                        mUserScreenName = userScreenName = getTwitterAccount().getUsername();
                    }
                    result.tweets = loadTweets(userScreenName, sinceId, isLoadMore);
                } catch (Exception e) {
                    if (!UberCoreAPI.checkApplicationStatusIsError(getActivity()))
                        NetworkManager.broadcastError(FavoriteFragment.this, e, getActivity());
                }
                return result;
            } catch (Exception e) {
                if (getActivity() != null && !UberCoreAPI.checkApplicationStatusIsError(getActivity()))
                    NetworkManager.broadcastError(FavoriteFragment.this, e, getActivity());

                String message = e.getMessage();
                if (message != null) UCLogger.e(TAG, message);
                return null;
            }
        }

        protected void applyResults(ResponseParams data) {
            super.onPostExecute(data);
            UCLogger.d(TAG, "onPostExecute");
            // The flag and spinners are reset before the null check, so skipped and failed loads
            // are settled too.
            setStatusOfRefreshing(false);
            hideProgressBar();
            getPullToRefreshListView().onRefreshComplete();
            if (data == null || data.tweets == null) return;

            // timelineItems becomes just this page. An empty adapter takes it whole; otherwise
            // loadMore decides whether it goes to the bottom or the top.
            timelineItems = data.tweets;
            showEmptyViews();
            TweetAdapter tweetAdapter = (TweetAdapter) getListAdapter();
            try {
                if (tweetAdapter.getCount() == 0) {
                    UCLogger.d(TAG, "addThreadedLists");
                    tweetAdapter.addThreadedList(timelineItems);
                } else if (data.loadMore) {
                    UCLogger.d(TAG, "addToBottom");
                    tweetAdapter.addTweetsToBottom(timelineItems);
                } else {
                    UCLogger.d(TAG, "addTopTop");
                    tweetAdapter.addTweetsToTop(timelineItems);
                }
                tweetAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                String message = e.getMessage();
                if (message != null) UCLogger.e(TAG, message);
            }
        }
    }
}
