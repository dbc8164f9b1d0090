/*
 * Shows a Twitter account's lists and opens a chosen list either in a side pane or in its own
 * activity. Account selection, showContent, updateContent, refresh and the retry button each
 * cancel the running LoadListsTask and start a new one. The task fetches the user's lists in the
 * background and splits them into subscribed and owned groups, each headed by a label row. It
 * stores them through the application's timeline manager and, on the UI thread, loads them into
 * the shared mListsAdapter. Label rows are never opened.
 */
package com.bridavik.fragments.echofragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.jalrino.activity.SingleListActivity;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.fragments.base.BaseBridavikFragment;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.TwitterList;
import com.bridavik.model.twitter.TwitterListArray;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.ui.adapter.TwitterListAdapter;
import android.os.AsyncTask;

public class ListsFragment extends BaseTweetTimelineWithAccountSelection {

	private static final String TAG = ListsFragment.class.getSimpleName();

	private TwitterListAdapter mListsAdapter;

	private ViewGroup mMainView;

	private ProgressBar mListsProgress;
	private RelativeLayout mEmptyListsView;
	private LoadListsTask mListsTask;

	public static ListsFragment newInstance(Bundle args) {
		ListsFragment mfragment = new ListsFragment();
		mfragment.setArguments(args);
		return mfragment;
	}

	@Override
	protected void onItemClicked(Object item) {
		super.onItemClicked(item);
		// Only TwitterList rows open anything; other items are left to the base class.
		if (item instanceof TwitterList) {
			TwitterList ts = (TwitterList) item;
			openList(ts);
		}
	}

	/**
	 * With no single_tweet_fragment container in the activity, a real list starts
	 * SingleListActivity with the list under "EXTRA_LIST". With the container present, the pane's
	 * fragment is replaced by a SingleListFragment. Label rows do nothing either way.
	 */
	protected void openList(TwitterList list) {
		if (getActivity() == null) {
			return;
		}
		View singleTweetFragment = getActivity().findViewById(R.id.single_tweet_fragment);
		if (singleTweetFragment == null) {

			if (!list.isLabel) {
				Intent intent = new Intent(getActivity(), SingleListActivity.class);
				intent.putExtra("EXTRA_LIST", list);
				startActivity(intent);
			}

		} else {
			if (list.isLabel) {
				return;
			}

			Fragment fragment = new SingleListFragment();
			((SingleListFragment)fragment).setValues(null, list);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.single_tweet_fragment, fragment);
			ft.commit();
		}
	}

	@Override
	protected void openFirstVisibleMessage() {
		if(getListView() == null) return;

		// Walks down from the first visible row to the first non-label row. Example: row 0 is a
		// label and row 1 a list, with one header view, so row 1 opens and list view position 2 is
		// checked. If only labels follow, nothing opens.
		int position = getListView().getFirstVisiblePosition();
		if(mListsAdapter != null && mListsAdapter.getCount() > 0) {
			TwitterList selectedList = null;

			// skip the label rows and open the first real list
			for (int i = position; i < mListsAdapter.getCount(); i++) {
				TwitterList test = mListsAdapter.getItem(i);
				if (!test.isLabel) {
					position = i;
					selectedList = test;

					break;
				}
			}
			if(selectedList != null) {
				openList(selectedList);
				if (getListView().getChoiceMode() == AbsListView.CHOICE_MODE_SINGLE) {
					getListView().setItemChecked(position + getListView().getHeaderViewsCount(), true);
				}
			}
		}
		else {
			showSingleTweetPlaceholder();
		}
	}

	@Override
	protected void onAccountSelected(TwitterAccount account) {
		// A different account drops the old adapter before the base class runs. While attached, a
		// fresh empty adapter is then built and the lists reloaded.
		if (this.account != null && !this.account.equals(account)) {
			mListsAdapter = null;
		}
		super.onAccountSelected(account);
		if (getActivity() != null) {
			createAdapter();
			updateContent();
		}
	}

	@Override
	public void updateContent() {
		// Both updateContent and showContent do a full, non-appending reload.
		onRefresh(false);
	}

	@Override
	public void showContent() {
		onRefresh(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load starts here, once the view and the theme are in place.
		showContent();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent, so the root's XML layout params are not applied here.
		mMainView = (ViewGroup) inflater.inflate(R.layout.fragment_lists_layout, null);
		mListsProgress = (ProgressBar) mMainView.findViewById(R.id.progress1);
		return mMainView;
	}

	/**
	 * Carries the account, the append flag and the application into the background task.
	 */
	private class Params {
		public TwitterAccount account;
		public boolean isAppendind;
		public BridavikApplication app;

		public Params(TwitterAccount acc, boolean append, BridavikApplication application) {
			this.account = acc;
			this.isAppendind = append;
			this.app = application;
		}
	}


	private class LoadListsResult {
		/**
		 * Starts as an empty array, so a result with no lists still has a non-null array.
		 */
		public TwitterListArray lists = new TwitterListArray();
	}

	/**
	 * Reaches the fragment through fragmentRef, whose get() may return null. Being an inner class,
	 * it also reads the fragment's fields such as mListsProgress and mListsAdapter directly.
	 */
	private class LoadListsTask extends AbsAsyncTask<ListsFragment, Params, Object, LoadListsResult> {

		public LoadListsTask(ListsFragment fragment) {
			super(fragment);
		}

		/** Results are applied only while the fragment is there with its list adapter. */
		protected boolean checkFragmentAdapter() {
			return this.fragmentRef.get() != null && fragmentRef.get().getListAdapter() != null;
		}

		@Override
		protected void onPreExecute(ListsFragment fragment) {
			showLoadingState(fragment);
		}


		/**
		 * Shows the spinner and removes the empty view, so "no lists" is not shown while loading.
		 */
		protected void showLoadingState(ListsFragment fragment) {
			super.onPreExecute(fragment);
			if (mListsProgress != null) {
				mListsProgress.setVisibility(View.VISIBLE);
			}
			ListsFragment listsFragment = (fragmentRef != null && fragmentRef.get() != null) ? fragmentRef.get() :null;
			if(listsFragment != null) {
				listsFragment.hideListsEmptyView();
			}
		}

		@Override
		protected void onPostExecute(ListsFragment fragment, LoadListsResult loadTwitterResult) {
			// Results are dropped when the fragment or its adapter is gone.
			if (checkFragmentAdapter()) {
				applyLoadedLists(fragment, loadTwitterResult);
			}
		}

		protected void applyLoadedLists(ListsFragment fragment, LoadListsResult result) {
			super.onPostExecute(fragment, result);

			boolean wasEmpty;
			// The spinner is hidden before the list view check, so it clears even when the list
			// view is gone.
			if (mListsProgress != null) {
				mListsProgress.setVisibility(View.GONE);
			}
			if (fragment == null || fragment.getPullToRefreshListView() == null) {
				return;
			}
			fragment.getPullToRefreshListView().onRefreshComplete();
			// A null result comes from the background step when no application was found.
			if (result == null) {
				fragment.showListsEmptyView();
				return;
			}
			// Taken before the adapter's contents are replaced. Example: the adapter has 0 rows
			// and the result has 3, so wasEmpty is true.
			wasEmpty = (mListsAdapter.getCount() == 0 && result.lists != null && result.lists.size() > 0);

			mListsAdapter.setTwitterListArray(result.lists);
			fragment.getPullToRefreshListView().getRefreshableView().setAdapter(mListsAdapter);
			if (result.lists.isEmpty()) {
				fragment.showListsEmptyView();
				ListsFragment.this.showSingleTweetPlaceholder();
			} else if (wasEmpty) {
				Fragment listsSingleFragment = ListsFragment.this.getFragmentManager().findFragmentById(R.id.single_tweet_fragment);
				// The first list opens only when the side pane exists and is visible and this
				// fragment is visible to the user.
				if (listsSingleFragment != null && ListsFragment.this.getUserVisibleHint() && listsSingleFragment.isVisible()) {
					ListsFragment.this.openFirstVisibleMessage();
				}
			}

		}

		@Override
		protected LoadListsResult doInBackground(Params... params) {
			return loadListsInBackground(params);
		}

		protected LoadListsResult loadListsInBackground(Params... params) {
			TwitterListArray subscribedTo;
			TwitterListArray ownList;
			LoadListsResult result = new LoadListsResult();

			// Without params, account or username, the empty result is returned, which ends in the
			// empty view.
			if (params != null && params.length != 0 && params[0].account != null && !TextUtils.isEmpty(params[0].account.getUsername())) {
				String uname = params[0].account.getUsername();
				try {
					// The fragment's app field is filled from the activity when unset. If it is
					// still null, null is returned.
					if (app == null) {
						if(getActivity() != null)
						{
							app = ((BridavikApplication) getActivity().getApplication());
						}
						if (app == null) {
							return null;
						}
					}

					TwitterApiWrapper api = app.getCachedApi().getTwitterApi();
					api.setAccount(params[0].account);
					TwitterListArray listsAll = new TwitterListArray(api.getUserLists(uname));
					subscribedTo = new TwitterListArray();
					ownList = new TwitterListArray();

					if (listsAll == null) {
						return result;
					}

					for (TwitterList list : listsAll) {
						// Lists without an owner are skipped. Owner and username are compared
						// ignoring case, so owner "Alice" for user "alice" counts as owned.
						if (list == null || TextUtils.isEmpty(list.getListowner())) {
							continue;
						}
						if (list.getListowner().equalsIgnoreCase(uname)) {
							ownList.add(list);
						} else {
							subscribedTo.add(list);
						}
					}

					// each group gets a label row as its header
					if (subscribedTo.size() > 0) {
						subscribedTo.add(0, new TwitterList(CrashAvoidanceHelper.getString(ListsFragment.this, R.string.lists_subscribed_to).toUpperCase()));
						result.lists.addAll(subscribedTo);
					}

					if (ownList.size() > 0) {
						ownList.add(0, new TwitterList(CrashAvoidanceHelper.getString(ListsFragment.this, R.string.lists_my_lists).toUpperCase()));
						result.lists.addAll(ownList);
					}
					app.getTimelineManager().storeLists(params[0].account, result.lists);

				} catch (Exception e) {
					ListsFragment fragment = fragmentRef.get();
					if(fragment != null) {
						NetworkManager.broadcastError(fragment, e, fragment.getActivity());
					}
				}
			}

			return result;
		}
	}

	/**
	 * Without an account, no task runs and the empty view shows. The task is kept so the next load
	 * can cancel it.
	 */
	private void loadLists(boolean isAppending) {
		TwitterAccount acc = getTwitterAccount();
		if (acc != null) {
			Params params = new Params(acc, isAppending, app);
			mListsTask = (LoadListsTask) new LoadListsTask(this).execute(params);
		} else {
			showListsEmptyView();
		}
	}

	@Override
	protected void createAdapter() {
		if (getActivity() == null) {
			return;
		}
		mListsAdapter = new TwitterListAdapter(getActivity());
		setListAdapter(mListsAdapter);
	}

	/**
	 * Null or finished tasks are ignored; others are cancelled with interruption allowed.
	 */
	private void cancelTask(AbsAsyncTask task) {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}

	@Override
	public void onRefresh(boolean isAppending) {
		super.onRefresh(isAppending);
		// The previous load is cancelled first, so two loads do not run side by side.
		cancelTask(mListsTask);
		loadLists(isAppending);
	}

	@Override
	public String getCaption() {
		return uiListener.getTxt(R.string.general_lists).toString();
	}

	private void hideListsEmptyView() {
		if(getPullToRefreshListView() != null) {
			getPullToRefreshListView().setEmptyView(null);
		}
	}


	/**
	 * Relies on emptyContainer, which is set in onViewCreated.
	 */
	private void showListsEmptyView() {
		if (getPullToRefreshListView() != null) {
			getPullToRefreshListView().setEmptyView(emptyContainer);
			showEmptyViews();
		}
	}


	/**
	 * List rows are not tweets.
	 */
	protected boolean isTweetTimeline(){
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Pulling is disabled, so reloads come only from account changes, content requests and the
		// retry button.
		getPullToRefreshListView().setPullEnabled(false);
		this.emptyTextView = (TextView) view.findViewById(R.id.empty);
		this.emptyTextView.setText(R.string.no_lists);
		this.retryButton = (Button) view.findViewById(R.id.retry);
		this.emptyContainer = (LinearLayout)view.findViewById(R.id.center_holder);
		if(retryButton != null) {
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Retry drops any running load and starts a fresh, non-appending one.
					cancelTask(mListsTask);
					loadLists(false);
				}
			});
		}
	}

	/**
	 * Builds a full-size layout with a retry button centred in it, wired to the given listener.
	 */
	private RelativeLayout createEmptyViewWithRetryButton(View.OnClickListener listener) {
		RelativeLayout layout = new RelativeLayout(getActivity());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);

		Button retryBtn = new Button(getActivity());
		retryBtn.setOnClickListener(listener);
		retryBtn.setText(R.string.general_retry);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		retryBtn.setLayoutParams(params);
		layout.addView(retryBtn);

		return layout;
	}

	/**
	 * No ad unit is placed above the lists.
	 */
	@Override
	public boolean canHaveAdvertismentUnitOnTop() {
		return false;
	}
}
