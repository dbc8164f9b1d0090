/*
 * Searches tweets for mTerm and fills the list adapter with the matches. updateContent acts only
 * when mMode is "search_tweets": it checks the network and the rate limit, shows the progress bar
 * and starts a SearchTweetsTask, while pull-to-refresh starts one through onRefresh. The task
 * queries in the background and hands its list to displayTweets on the UI thread. Whether the list
 * is empty, and which tweet is first or last, decide the id the query is anchored on.
 */
package com.bridavik.fragments.search;

import android.os.Bundle;
import android.view.View;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.NetworkException;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.UberCoreAPI;
import com.bridavik.ui.adapter.TweetAdapter;
import android.os.AsyncTask;
import com.solronex.helper.UCLogger;

import java.util.List;

/**
 * Search result fragment for bridavik
 *
 */
public class SearchResultFragment extends BaseSearchFragment {

    public SearchResultFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first results load here because the task reaches the application through
        // getActivity().
        updateContent();
    }

    @Override
    public void onRefresh(boolean isLoadingMore) {
        super.onRefresh(isLoadingMore);

        // A pull loads newer tweets, while loading more increments page before copying it into the
        // request.
        SearchParams params = new SearchParams();
        params.term = mTerm;
        if (isLoadingMore) {
            page++;
            params.page = page;
        } else {
            params.page = 1;
        }
        params.appending = isLoadingMore;
        new SearchTweetsTask().execute(new SearchParams[]{params});
    }

    /**
     * Shared failure path: it hides the progress bar, shows the empty views only when nothing is
     * listed so earlier results stay visible, and ends the pull-to-refresh spinner.
     */
    private void onError() {
        hideProgressBar();
        if (getListAdapter().getCount() == 0) {
            showEmptyViews();
        }
        getPullToRefreshListView().onRefreshComplete();
    }

    @Override
    public void updateContent() {
        if (mMode != null && mMode.equals("search_tweets")) {
            if (!NetworkManager.getInstance().isNetworkAvailable()) {
                getPullToRefreshListView().onRefreshComplete();
                // The broadcast is skipped while the application status is already an error, but
                // the UI is reset either way.
                if (!UberCoreAPI.checkApplicationStatusIsError(getActivity()))
                    NetworkManager.broadcastError(SearchResultFragment.this, new NetworkException(CrashAvoidanceHelper.getString(this, R.string.alert_connection_failed_sentence)), getActivity());
                onError();
                return;
            }

            if (app2.getCachedApi().getTwitterApi().isRateLimited()) {
                getPullToRefreshListView().onRefreshComplete();
                if (!UberCoreAPI.checkApplicationStatusIsError(getActivity()))
                    NetworkManager.broadcastError(SearchResultFragment.this, new NetworkException(CrashAvoidanceHelper.getString(this, R.string.alert_rate_limit_title)), getActivity());
                onError();
                return;
            }

            SearchParams params = new SearchParams();
            params.term = mTerm;
            params.page = 1;
            params.appending = false;
            showProgressBar();
            new SearchTweetsTask().execute(new SearchParams[]{params});
        }
    }

    /**
     * doInBackground runs searchTweets off the UI thread, and onPostExecute passes its list, or
     * null on failure, to displayTweets.
     */
    protected class SearchTweetsTask extends AsyncTask {
        boolean appending = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return searchTweets((SearchParams[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            displayTweets((List<Tweet>) result);
        }

        protected List<Tweet> searchTweets(SearchParams... params) {
            // do in background
            try {
                appending = params[0].appending;
                List<Tweet> searchResult;
                // The query is anchored on a tweet id: 0 when nothing is listed, otherwise the
                // oldest id minus one when appending and the newest id plus one when not. With 900
                // at the top and 500 at the bottom, appending asks with 499 and a refresh asks
                // with 901.
                if (getListAdapter().getCount() == 0) {
                    long max_id = 0;
                    searchResult = ((BridavikApplication) getActivity().getApplication()).getCachedApi().getTwitterApi().searchTwitter(params[0].term,
                            max_id, appending);
                } else {
                    long max_id = ((Tweet) getListAdapter().getItem(appending ? getListAdapter().getCount() -1 : 0)).getId() + (appending ? -1 : 1);
                    searchResult = ((BridavikApplication) getActivity().getApplication()).getCachedApi().getTwitterApi().searchTwitter(params[0].term,
                            max_id, appending);
                }
                return searchResult;
            } catch (Exception e) {
                if (!UberCoreAPI.checkApplicationStatusIsError(getActivity()))
                    NetworkManager.broadcastError(null, e, getActivity());
                UCLogger.e("SearchResultActivity", "", e);
                return null;
            }
        }

        protected void displayTweets(List<Tweet> result) {
            hideProgressBar();
            // New tweets go through addThreadedList whether appending or not, and a null or empty
            // result shows the empty views only when the list has nothing yet.
            if (result != null && result.size() > 0) {
                // process result
                ((TweetAdapter) getListAdapter()).addThreadedList(result);
                ((TweetAdapter) getListAdapter()).notifyDataSetChanged();
            } else if (getListAdapter().getCount() == 0) {
                showEmptyViews();
            }
            getPullToRefreshListView().onRefreshComplete();
        }
    }

    @Override
    protected void showContent() {
        //Do nothing here
    }

    /** One search request: the term, the page and whether the results extend the list. */
    static class SearchParams {
        String term;
        int page;
        boolean appending;
    }
}
