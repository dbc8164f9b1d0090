/*
 * Lists a user's favorites page by page, and loads nothing unless a non-empty screen name came
 * from saved state or the arguments. A refresh resets page to 1 and runs FillBufferAsyncTask,
 * which replaces the adapter's contents; loading more runs LoadMoreTweetsAsyncTask for the current
 * page and appends. Each successful load increments page, so after a refresh page is 2 and the
 * next load-more fetches page 2. Both tasks extend AbsAsyncTask, reach the fragment through
 * fragmentRef and call the Twitter API off the UI thread.
 */
package com.bridavik.fragments.twitterprofile;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;

import com.bridavik.R;
import com.bridavik.activity.BridavikBaseActivity;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.fragments.base.BaseTweetTimelineFragment;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.net.NetworkManager;
import com.bridavik.ui.adapter.FavoritesAdapter;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends BaseTweetTimelineFragment {
    public static final String TAG = "com.bridavik.fragments.twitterprofile.FavoritesFragment";
    private static final int MAX_TWEETS_COUNT = BridavikBaseActivity.MAX_LOAD_MORE;
    private String mUserScreenName;
    /**
     * Next page to fetch: it starts at 1, refresh resets it to 1, and it moves on only after a
     * successful load.
     */
    public int page = 1;
    /**
     * Typed view of the list adapter, kept in step by setListAdapter and used directly by both
     * tasks.
     */
    private TweetAdapter adapter;

    public static FavoritesFragment newInstance(Bundle bundle) {
        FavoritesFragment fragment = new FavoritesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void createAdapter() {
        FavoritesAdapter adapter;
        // An empty or missing screen name leaves the fragment without an adapter and shows the
        // empty views; otherwise the new adapter is filled at once through onRefresh(false).
        if (mUserScreenName == null || mUserScreenName.equals("")) {
            showEmptyViews();
        } else {
            adapter = new FavoritesAdapter(getActivity(), mUserScreenName, new ArrayList<Tweet>(10));
            adapter.setmImageFetcher(imageFetcher);
            setListAdapter(adapter);
            timelineItems.clear();
            setEmptyText(R.string.no_tweets);
            onRefresh(false);
        }
    }

    @Override
    protected void showContent() {
        // showContent and updateContent both reload from page 1.
        onRefresh(false);
    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }

    @Override
    public void onRefresh(boolean isLoadingMoreItems) {
        super.onRefresh(isLoadingMoreItems);
        if (mUserScreenName == null || mUserScreenName.equals("")) {
            Log.i(TAG, "User screen name was null in onRefresh");
        } else {
            // Load-more asks for the current page. A refresh resets page to 1 first and passes the
            // screen name and page as plain objects.
            if (isLoadingMoreItems) {
                LoadMoreTweetsAsyncTask loadMoreTweetsAsyncTask = new LoadMoreTweetsAsyncTask(this);
                long sinceId = 0;
                if (adapter.getCount() > 0)
                    sinceId = adapter.getOldestId().longValue();
                loadMoreTweetsAsyncTask.execute(new LoadMoreTweetsAsyncTask.Params(page, mUserScreenName));
            } else {
                page = 1;
                new FillBufferAsyncTask(this).execute(mUserScreenName, Integer.valueOf(page));
            }
        }
    }

    @Override
    public String getCaption() {
        Activity activity = getActivity();
        return activity == null ? "" : CrashAvoidanceHelper.getText(this, R.string.general_favorites).toString();
    }

    @Override
    protected boolean isHeaderEnabled() {
        return false;
    }

    /**
     * Appends one page of favorites. doInBackground returns a LoadMoreResult holding either the
     * tweets or the exception, and the fragment callbacks forward to onTweetsLoaded and
     * onTweetsCancelled.
     */
    private static class LoadMoreTweetsAsyncTask extends AbsAsyncTask<FavoritesFragment, LoadMoreTweetsAsyncTask.Params, LoadMoreResult<List<Tweet>>> {
        public LoadMoreTweetsAsyncTask(FavoritesFragment fragment) {
            super(fragment);
        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Params... params) {
            try {
                List<Tweet> l = fragmentRef.get().api.getTwitterApi().getFavorites(params[0].screenName, params[0].page);
                return new LoadMoreResult<List<Tweet>>(l);
            } catch (Exception e) {
                // A failure whose string form equals the connection-failed text returns null
                // without a broadcast; any other failure is broadcast and returned inside the
                // result.
                e.printStackTrace();
                if (e.toString().equals("Connection failed. Please try again."))
                    return null;
                else {
                    NetworkManager.broadcastError(fragmentRef.get(), e, fragmentRef.get().getActivity());
                    return new LoadMoreResult<List<Tweet>>(e);
                }
            }
        }

        @Override
        protected boolean isReady() {
            // Requires the fragment to still exist and its tweet adapter to pass
            // isAdapterAvailable.
            return fragmentRef.get() != null && isAdapterAvailable(fragmentRef.get().getTweetAdapter());
        }

        @Override
        protected void onFragmentResult(FavoritesFragment fragment, LoadMoreResult<List<Tweet>> result) {
            onTweetsLoaded(fragment, result);
        }

        @Override
        protected void onFragmentCancelled(FavoritesFragment fragment) {
            onTweetsCancelled(fragment);
        }

        protected void onTweetsLoaded(FavoritesFragment fragment, LoadMoreResult<List<Tweet>> result) {
            super.onFragmentResult(fragment, result);
            fragment.getPullToRefreshListView().onRefreshComplete();
            // Only a successful page is appended and advances page, so after a failure the next
            // load-more asks for the same page again.
            if (result.isSuccess()) {
                fragment.adapter.addThreadedList(result.result);
                fragment.adapter.notifyDataSetChanged();
                fragment.page++;
            }
        }

        /**
         * Cancelling still ends the pull-to-refresh spinner.
         */
        protected void onTweetsCancelled(FavoritesFragment fragment) {
            super.onFragmentCancelled(fragment);
            fragment.getPullToRefreshListView().onRefreshComplete();
        }

        /**
         * Fixed request for one page: the page number and the screen name to list.
         */
        private static class Params {
            final long page;
            final String screenName;

            public Params(long page, String screenName) {
                this.page = page;
                this.screenName = screenName;
            }
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        // Because of the cast, only a TweetAdapter may be set.
        this.adapter = (TweetAdapter) adapter;
    }

    @Override
    protected boolean isLoadMoreEnabled() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The screen name comes from saved state when recreating, otherwise from the arguments,
        // which are then handed to super in place of the missing saved state.
        if (savedInstanceState != null) {
            mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
        } else {
            savedInstanceState = getArguments();
            if (savedInstanceState != null)
                mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
        }
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_tweets);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key the arguments use, so a recreated fragment reads it back in
        // onCreate or onViewCreated.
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

    /**
     * Loads the page given in params[1] for the screen name in params[0] and replaces the whole
     * list with it.
     */
    private static class FillBufferAsyncTask extends AbsAsyncTask<FavoritesFragment, Object, LoadMoreResult<List<Tweet>>> {
        public FillBufferAsyncTask(FavoritesFragment fragment) {
            super(fragment);
        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Object... params) {
            // A null screen name is broadcast as a "Loading user favorites failed." error and
            // returned as a failed result.
            if (params[0] != null) {
                String screenName = params[0].toString();
                int page = (Integer) params[1];
                try {
                    UCLogger.i(FavoritesFragment.TAG, "Loading favorites page  " + page);
                    List<Tweet> fav = fragmentRef.get().api.getTwitterApi().getFavorites(screenName, page);
                    return new LoadMoreResult<List<Tweet>>(fav);
                } catch (TwitterException e) {
                    // Reason 3 returns null with no broadcast, which onFavoritesLoaded shows as
                    // the protected-timeline text without a retry button; other Twitter errors are
                    // broadcast and returned as failures.
                    if (e.getReason() == 3) {
                        return null;
                    } else {
                        NetworkManager.broadcastError(fragmentRef.get(), e, fragmentRef.get().getActivity());
                        return new LoadMoreResult<List<Tweet>>(e);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A connection-failed message is returned as a failure without a broadcast,
                    // while any other exception is broadcast first.
                    if (e.toString().equals("Connection failed. Please try again."))
                        return new LoadMoreResult<List<Tweet>>(e);
                    else {
                        NetworkManager.broadcastError(fragmentRef.get(), e, fragmentRef.get().getActivity());
                        return new LoadMoreResult<List<Tweet>>(e);
                    }
                }

            } else {
                Exception e = new Exception("Loading user favorites failed.");
                NetworkManager.broadcastError(fragmentRef.get(), e, fragmentRef.get().getActivity());
                return new LoadMoreResult<List<Tweet>>(e);
            }
        }

        @Override
        protected boolean isReady() {
            return fragmentRef.get() != null && isAdapterAvailable(fragmentRef.get().getTweetAdapter());
        }

        @Override
        protected void onFragmentResult(FavoritesFragment fragment, LoadMoreResult<List<Tweet>> result) {
            onFavoritesLoaded(fragment, result);
        }

        @Override
        protected void onFragmentCancelled(FavoritesFragment fragment) {
            onFavoritesCancelled(fragment);
        }

        protected void onFavoritesLoaded(FavoritesFragment fragment, LoadMoreResult<List<Tweet>> result) {
            super.onFragmentResult(fragment, result);
            fragment.getPullToRefreshListView().onRefreshComplete();
            // Three outcomes. Null shows the protected-timeline empty text and hides retry.
            // Success clears the adapter, adds the page, advances page and shows the empty views
            // if the page had no tweets. Any failure just shows the empty views.
            if (result == null) {
                fragment.showEmptyViews();
                fragment.setEmptyText(R.string.profile_timeline_protected);
                fragment.hideRetryButton();
            } else if (result.isSuccess()) {
                fragment.adapter.clear();
                fragment.adapter.addThreadedList(result.result);
                fragment.page++;
                fragment.adapter.notifyDataSetChanged();
                if (result.result.isEmpty()) fragment.showEmptyViews();
            } else {
                fragment.showEmptyViews();
            }
        }

        protected void onFavoritesCancelled(FavoritesFragment fragment) {
            super.onFragmentCancelled(fragment);
            fragment.getPullToRefreshListView().onRefreshComplete();
        }
    }

}
