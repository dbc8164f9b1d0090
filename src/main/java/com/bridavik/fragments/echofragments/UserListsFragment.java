/*
 * Shows the Twitter lists of one user, named by the screen name taken from the saved state or the
 * fragment arguments, and opens a list's own screen when a row is tapped. Every refresh goes
 * through onRefresh, which cancels any running LoadListsTask and starts a new one. The task
 * fetches one page of lists in the background and appends it to the shared adapter. A pull from
 * the bottom passes the last row's cursor to ask for the next page, while a plain refresh uses -1
 * and is ignored once rows exist. The first non-empty page is prefixed with a heading row.
 */
package com.bridavik.fragments.echofragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.jalrino.activity.SingleListActivity;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.fragments.base.BaseBridavikFragment;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.TwitterList;
import com.bridavik.model.twitter.TwitterListArray;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.ui.adapter.TwitterListAdapter;
import android.os.AsyncTask;

/**
 * Paged list of a user's Twitter lists; the adapter keeps all loaded pages, and each row carries
 * the cursor of the next page.
 */
public class UserListsFragment extends BaseTweetTimelineWithAccountSelection {
	
	private static final String TAG = "ListsFragment";

	private TwitterListAdapter mTwitterListsAdapter;
	/**
	 * Kept so a newer refresh can cancel a task still in flight.
	 */
	private LoadListsTask mLoadListsTask;
	private TwitterList mTwitterList = null;
	/**
	 * Null or empty means onRefresh never starts a load.
	 */
	private String mUserScreenName;

	public static UserListsFragment newInstance(Bundle extra) {
		UserListsFragment fragment = new UserListsFragment();
		fragment.setArguments(extra);
		return fragment;
	}

	@Override
	protected void onItemSelected(Object o) {
		super.onItemSelected(o);
		// Heading rows are skipped, so only real lists open SingleListActivity.
		if (o instanceof TwitterList) {
			TwitterList list = (TwitterList) o;
			if (!list.isLabel) {
				Intent i = new Intent(getActivity(), SingleListActivity.class);
				i.putExtra("EXTRA_LIST", list);
				startActivity(i);
			}
		}
	}

	@Override
	public void updateContent() {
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
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void createAdapter() {
		// Without an activity no adapter is made, and onRefresh reads mTwitterListsAdapter without
		// a null check.
		if(getActivity() == null) {
			return;
		}
		mTwitterListsAdapter = new TwitterListAdapter(getActivity());
		setListAdapter(mTwitterListsAdapter);
		getListView().setClickable(false);
		// set list padding
		getListView().setPadding(12, 4, 12, 4);
	}

	@Override
	public void onRefresh(boolean isRefreshAvtion) {
		// Here true means "append the next page", not "reload from scratch".
		super.onRefresh(isRefreshAvtion);
		// A pull up with no rows, or after the last page (cursor 0), has no next page to load.
		if (isRefreshAvtion && (mTwitterListsAdapter.getCount() == 0 || mTwitterListsAdapter.getItem(mTwitterListsAdapter.getCount()-1).current_cursor == 0)) {
			getPullToRefreshListView().onRefreshComplete();
			return;
		}
		if (mUserScreenName != null && !mUserScreenName.equals("")) {
			if (mLoadListsTask != null && mLoadListsTask.getStatus() != AsyncTask.Status.FINISHED) {
				mLoadListsTask.cancel(true);
			}
			// Paging reuses the cursor stored on the last row; a first load passes -1, which the
			// Twitter API reads as "first page".
			Params params = new Params(mUserScreenName, isRefreshAvtion, app, isRefreshAvtion ? mTwitterListsAdapter.getItem(mTwitterListsAdapter.getCount()-1).current_cursor : -1);
			mLoadListsTask = (LoadListsTask) new LoadListsTask(this).execute(new Params[]{params});
		}
	}
	
	@Override
	public String getCaption() {		
		// While the adapter holds lists, the caption is the generic lists title.
		if (this.getListAdapter() instanceof TwitterListAdapter) {
			return uiListener.getTxt(R.string.general_lists).toString();
		}
		
		return mTwitterList == null ? "Twitter List" : mTwitterList.getListname();
	}
	
	/**
	 * True only when an adapter is set and it is not the list adapter.
	 */
	protected boolean isTweetListShown() {
		if (getListAdapter() == null){
			return false;
		} else {
			return !(getListAdapter() instanceof TwitterListAdapter);
		}
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
		} else {
			// fall back to the arguments, which are also handed to the superclass
			savedInstanceState = getArguments();
			if (savedInstanceState != null) {
				mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
			}
		}
    	super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.dialogtitle_selectlist_no_lists);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mUserScreenName != null) {
			outState.putString("EXTRA_USER_SCREEN_NAME", mUserScreenName);
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// get params
		if (savedInstanceState != null) {
			mUserScreenName = savedInstanceState.getString("EXTRA_USER_SCREEN_NAME");
		} else {
			Bundle bundle = getArguments();
			if (bundle != null) {
				mUserScreenName = bundle.getString("EXTRA_USER_SCREEN_NAME");
			}
		}
    }

    private class LoadListsTask extends AbsAsyncTask<UserListsFragment, Params, Object, LoadListsResult> {

		public LoadListsTask(UserListsFragment fragmentListsFragment) {
			super(fragmentListsFragment);
		}

		@Override
		protected void onResult(BaseBridavikFragment fragment, LoadListsResult o) {
			if (isTargetAvailable()) {
				// The result is dropped when the fragment is gone or has no adapter.
				showResult((UserListsFragment) fragment, o);
			}
		}

		@Override
		protected LoadListsResult doInBackground(Params... paramArrayOfParams) {
			return loadLists(paramArrayOfParams);
		}

		protected void showResult(UserListsFragment fragmentListsFragment, LoadListsResult result) {
			super.onResult(fragmentListsFragment, result);
			// Pull-to-refresh is stopped before the result is checked, so the spinner ends even on
			// a null result.
			if (fragmentListsFragment == null || fragmentListsFragment.getPullToRefreshListView() == null) {
				return;
			}
			fragmentListsFragment.getPullToRefreshListView().onRefreshComplete();
			// Null comes only from loadLists when no application object could be found.
			if (result == null) {
				fragmentListsFragment.showEmptyViews();
				return;
			} else {
				// has result
				mTwitterListsAdapter.addLists(result.lists);
				if (mTwitterListsAdapter.getCount() == 0) {
					fragmentListsFragment.showEmptyViews();
				}
			}
		}

		/**
		 * Load user lists
		 */
		protected LoadListsResult loadLists(Params...params) {
			// A plain refresh with rows already shown returns an empty result, so the adapter is
			// not filled twice.
			if (!params[0].isAppendind && mTwitterListsAdapter.getCount() > 0) {
				return new LoadListsResult();	
			} 			
			// load lists
			LoadListsResult result = new LoadListsResult();
			try {
				// Falls back to the activity's application; with neither, null is returned and the
				// empty views are shown.
				if (app == null) {
					if (getActivity() != null) {
						app = (BridavikApplication) getActivity().getApplication();
					}
					if (app == null) {
						return null;
					}
				}
				TwitterApiWrapper api = app.getCachedApi().getTwitterApi();
				TwitterListArray tl = new TwitterListArray(api.userLists(params[0].screenname, params[0].cursor));

				// The heading row goes first, and only on the first page that has any lists.
				if (mTwitterListsAdapter.getCount() == 0 && !tl.isEmpty()) {
					result.lists.add(new TwitterList(CrashAvoidanceHelper.getText(UserListsFragment.this, R.string.general_Twitter_lists).toString()));
				}
				result.lists.addAll(tl);
			} catch (Exception e) {
				UserListsFragment fragmentListsFragment = fragmentRef.get();
				if (fragmentListsFragment != null) {
					NetworkManager.broadcastError(fragmentListsFragment, e, fragmentListsFragment.getActivity());
				}
			}
			return result;
		}

		protected boolean isTargetAvailable() {
			// Results are delivered only while the fragment exists and has its adapter.
			return fragmentRef.get() != null && 
					fragmentRef.get().getListAdapter() != null;
		}
	}

	/**
	 * Input of one load: isAppendind chooses paging over a first load, and cursor picks the page.
	 */
	private class Params {
		public BridavikApplication app;
		public String screenname;
		public boolean isAppendind;
		public long cursor = -1;

		public Params(String screenname, boolean isAppendind, BridavikApplication app, long cursor) {
			this.screenname = screenname;
			this.isAppendind = isAppendind;
			this.app = app;
			this.cursor = cursor;
		}
	}	

	/**
	 * Rows to append; it stays empty when nothing was fetched.
	 */
	private class LoadListsResult {
		public TwitterListArray lists = new TwitterListArray();
	}
}
