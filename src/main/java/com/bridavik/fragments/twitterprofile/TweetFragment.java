package com.bridavik.fragments.twitterprofile;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.bridavik.R;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.UberCoreAPI;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.ui.adapter.TweetAdapter;
import com.jalrino.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.List;

/**
 * The tweets of one user (EXTRA_USER_SCREEN_NAME, else the selected account), newest first. A
 * refresh adds the newer tweets on top, pulling up at the end adds the older ones.
 */
public class TweetFragment extends BaseTweetTimelineWithAccountSelection {

	static final int PAGE_SIZE = 40;

	private String mUserScreenName;
	private boolean mFirstInit = true;

	public static TweetFragment newInstance(Bundle bundle) {
		TweetFragment fragment = new TweetFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
		if (state != null) {
			mUserScreenName = state.getString(EXTRA_USER_SCREEN_NAME);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mUserScreenName != null) {
			outState.putString(EXTRA_USER_SCREEN_NAME, mUserScreenName);
		}
	}

	@Override
	public String getCaption() {
		Activity activity = getActivity();
		return activity == null ? "" : CrashAvoidanceHelper.getString(this, R.string.general_tweets);
	}

	@Override
	protected void createAdapter() {
		TweetAdapter adapter = new TweetAdapter(getActivity(), new ArrayList<Tweet>(), -1);
		adapter.setmImageFetcher(imageFetcher);
		setListAdapter(adapter);
		timelineItems.clear();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(R.string.no_tweets);
	}

	@Override
	protected void onAccountChanged(TwitterAccount account) {
		super.onAccountChanged(account);
		Bundle args = getArguments();
		if (args == null || TextUtils.isEmpty(args.getString(EXTRA_USER_SCREEN_NAME))) {
			mUserScreenName = null;
		}
		mFirstInit = true;
		showContent();
	}

	@Override
	protected void showContent() {
		if (mFirstInit && !getStatusOfRefreshing()) {
			mFirstInit = false;
			updateContent();
		} else {
			hideProgressBar();
		}
	}

	@Override
	public void updateContent() {
		onRefresh(false);
	}

	@Override
	public void onRefresh(boolean loadMore) {
		if (getStatusOfRefreshing() || getActivity() == null) {
			return;
		}
		super.onRefresh(loadMore);
		if (TextUtils.isEmpty(mUserScreenName) && getTwitterAccount() != null) {
			mUserScreenName = getTwitterAccount().getUsername();
		}
		TweetAdapter adapter = getTweetAdapter();
		if (adapter == null || TextUtils.isEmpty(mUserScreenName)) {
			return;
		}
		if (!NetworkManager.getInstance().isNetworkAvailable() || api.getTwitterApi().isRateLimited()) {
			getPullToRefreshListView().onRefreshComplete();
			return;
		}
		Long oldest = adapter.getOldestId();
		Long newest = adapter.getNewestId();
		long sinceId = !loadMore && newest != null ? newest : 0;
		long maxId = loadMore && oldest != null ? oldest - 1 : 0;
		setStatusOfRefreshing(true);
		if (adapter.isEmpty()) {
			showProgressBar();
		}
		new LoadTweetsTask(this, loadMore, sinceId, maxId).execute();
	}

	private static class LoadTweetsTask extends AsyncTask<Void, Void, List<Tweet>> {
		private final TweetFragment fragment;
		private final boolean loadMore;
		private final long sinceId;
		private final long maxId;
		private Exception error;

		LoadTweetsTask(TweetFragment fragment, boolean loadMore, long sinceId, long maxId) {
			this.fragment = fragment;
			this.loadMore = loadMore;
			this.sinceId = sinceId;
			this.maxId = maxId;
		}

		@Override
		protected List<Tweet> doInBackground(Void... params) {
			try {
				TwitterApiWrapper twitterApi = fragment.api.getTwitterApi();
				if (fragment.getTwitterAccount() != null) {
					twitterApi.setAccount(fragment.getTwitterAccount());
				}
				return twitterApi.getUserTimeline(fragment.mUserScreenName, sinceId, maxId, PAGE_SIZE, true);
			} catch (Exception e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Tweet> tweets) {
			fragment.setStatusOfRefreshing(false);
			if (fragment.getActivity() == null) {
				return;
			}
			fragment.hideProgressBar();
			fragment.getPullToRefreshListView().onRefreshComplete();
			if (tweets == null) {
				if (!UberCoreAPI.checkApplicationStatusIsError(fragment.getActivity())) {
					NetworkManager.broadcastError(fragment, error, fragment.getActivity());
				}
				return;
			}
			TweetAdapter adapter = fragment.getTweetAdapter();
			if (adapter.getCount() == 0) {
				adapter.addThreadedList(tweets);
			} else if (loadMore) {
				adapter.addTweetsToBottom(tweets);
			} else {
				adapter.addTweetsToTop(tweets);
			}
			fragment.timelineItems.addAll(tweets);
			adapter.notifyDataSetChanged();
			if (adapter.getCount() == 0) {
				fragment.showEmptyViews();
			} else {
				fragment.hideEmptyViews();
			}
		}
	}
}
