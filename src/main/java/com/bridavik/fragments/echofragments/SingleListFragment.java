/*
 * Loads a Twitter list's tweets in pages of PAGE_SIZE, one AsyncTask at a time, and merges each
 * page into a TweetAdapter. The list comes from setValues or from saved state, and it is saved
 * again on every onSaveInstanceState. onActivityCreated triggers the first load through
 * updateContent and onRefresh(false). Each later refresh derives its id bounds from the tweets the
 * adapter already holds.
 */
package com.bridavik.fragments.echofragments;

import android.os.AsyncTask;
import android.os.Bundle;

import com.bridavik.R;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.base.BaseTweetTimelineFragment;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.TwitterList;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.ui.adapter.TweetAdapter;
import com.jalrino.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.List;

/**
 * The tweets of one Twitter list, newest first; pulling up loads older ones.
 */
public class SingleListFragment extends BaseTweetTimelineFragment {

	private static final String STATE_LIST = "EXTRA_LIST";
	private static final int PAGE_SIZE = 50;

	private TwitterList mList;
	/**
	 * This is the only running load; onRefresh checks its status to refuse overlapping loads.
	 */
	private LoadListTweetsTask mTask;

	/** The list to show, read for the account given (null: the active account). */
	public void setValues(TwitterAccount account, TwitterList list) {
		if (account != null) {
			setTwitterAccount(account);
		}
		mList = list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state is read only when setValues supplied no list, so a list given before
		// creation wins over the saved one.
		if (mList == null && savedInstanceState != null) {
			mList = (TwitterList) savedInstanceState.getSerializable(STATE_LIST);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_LIST, mList);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateContent();
	}

	@Override
	protected void createListAdapter() {
		TweetAdapter adapter = new TweetAdapter(getActivity(), new ArrayList<Tweet>(), -1);
		adapter.setmImageFetcher(imageFetcher);
		setListAdapter(adapter);
		setEmptyText(R.string.no_tweets);
	}

	@Override
	public String getCaption() {
		return mList != null ? mList.getListname() : super.getCaption();
	}

	@Override
	public void updateContent() {
		onRefresh(false);
	}

	@Override
	protected void showContent() {
		// A reload happens only when nothing is shown yet; otherwise showing the tab keeps the
		// rows it has.
		if (getListAdapter() == null || getListAdapter().getCount() == 0) {
			updateContent();
		}
	}

	/** Newer tweets than the newest shown, or with older set those before the oldest shown. */
	@Override
	public void onRefresh(boolean older) {
		super.onRefresh(older);
		// Without a list there is nothing to request, and while a task is still pending or running
		// a second one is not started.
		if (mList == null || (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED)) {
			return;
		}
		Long oldest = getTweetAdapter().getOldestId();
		Long newest = getTweetAdapter().getNewestId();
		// For example, with newest 500 and oldest 100, a normal refresh sends sinceId 500 and
		// maxId 0. A pull-up sends sinceId 0 and maxId 99, which excludes tweet 100 because it is
		// already shown. 0 is passed for a bound that is not set.
		long sinceId = !older && newest != null ? newest : 0;
		long maxId = older && oldest != null ? oldest - 1 : 0;
		// The progress bar appears only for an empty list; otherwise the pull-to-refresh indicator
		// is the only feedback.
		if (getTweetAdapter().getCount() == 0) {
			showProgressBar();
		}
		mTask = new LoadListTweetsTask();
		mTask.execute(sinceId, maxId);
	}

	private class LoadListTweetsTask extends AsyncTask<Long, Void, List<Tweet>> {

		@Override
		protected List<Tweet> doInBackground(Long... ids) {
			try {
				TwitterApiWrapper api = TwitterApiPlus.getInstance().getTwitterApi();
				if (getTwitterAccount() != null) {
					api.setAccount(getTwitterAccount());
				}
				// ids[0] is the sinceId and ids[1] is the maxId, in the order onRefresh passed
				// them.
				return api.getListStatuses(mList, ids[0], ids[1], PAGE_SIZE);
			} catch (Exception e) {
				// The failure is broadcast and null is returned, which onPostExecute handles like
				// an empty page.
				NetworkManager.broadcastError(SingleListFragment.this, e, getActivity());
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Tweet> tweets) {
			// The fragment may have been detached, or its view destroyed, while the request ran.
			if (getActivity() == null || getPullToRefreshListView() == null) {
				return;
			}
			hideProgressBar();
			getPullToRefreshListView().onRefreshComplete();
			if (tweets != null && !tweets.isEmpty()) {
				getTweetAdapter().addThreadedList(tweets);
				getTweetAdapter().notifyDataSetChanged();
			} else if (getTweetAdapter().getCount() == 0) {
				showEmptyViews();
			}
		}
	}
}
