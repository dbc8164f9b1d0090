/*
 * Searches users by the term, one page at a time. onRefresh picks the page and starts one
 * PeopleTask at a time. onPostExecute replaces the adapter's users for page 1 or appends them for
 * later pages. The page counter carries over between calls, so it is stepped back when a next-page
 * load fails.
 */
package com.jalrino.fragments.search;

import android.os.AsyncTask;
import android.os.Bundle;

import com.bridavik.R;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.search.BaseSearchFragment;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.net.NetworkManager;
import com.bridavik.ui.adapter.SearchUsersAdapter;
import com.jalrino.model.twitter.User;

import java.util.List;

/**
 * The users matching the term (search_people), a page at a time; pulling up loads the next page.
 * Tapping a user opens the profile.
 */
public class PeopleSearchFragment extends BaseSearchFragment {

	private SearchUsersAdapter mAdapter;
	private PeopleTask mTask;

	@Override
	protected void createListAdapter() {
		mAdapter = new SearchUsersAdapter(getActivity(), mTerm) {
		};
		setListAdapter(mAdapter);
		setEmptyText(R.string.search_no_people);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateContent();
	}

	@Override
	public void updateContent() {
		onRefresh(false);
	}

	@Override
	protected void showContent() {
	}

	@Override
	public void onRefresh(boolean nextPage) {
		super.onRefresh(nextPage);
		// While a load is still running, further pulls are ignored, so the page counter can't move
		// twice.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		// A fresh load restarts at page 1; a pull-up goes, for example, from page 3 to page 4.
		page = nextPage ? page + 1 : 1;
		if (mAdapter.getCount() == 0) {
			showProgressBar();
		}
		mTask = new PeopleTask(nextPage);
		mTask.execute(page);
	}

	@Override
	protected void onItemClicked(Object item) {
		if (item instanceof User) {
			ActivityHelper.showProfile(getActivity(), ((User) item).getScreenName());
		}
	}

	@Override
	protected void onItemSelected(Object item) {
		// A selected item opens the profile just as a tap does.
		onItemClicked(item);
	}

	private class PeopleTask extends AsyncTask<Integer, Void, List<User>> {

		private final boolean nextPage;

		PeopleTask(boolean nextPage) {
			this.nextPage = nextPage;
		}

		@Override
		protected List<User> doInBackground(Integer... page) {
			try {
				return TwitterApiPlus.getInstance().getTwitterApi().searchUsers(mTerm, page[0]);
			} catch (Exception e) {
				NetworkManager.broadcastError(PeopleSearchFragment.this, e, getActivity());
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<User> users) {
			if (getActivity() == null || getPullToRefreshListView() == null) {
				return;
			}
			hideProgressBar();
			getPullToRefreshListView().onRefreshComplete();
			if (users != null) {
				if (nextPage) {
					mAdapter.addThreadedList(users);
				} else {
					mAdapter.setUsers(users);
				}
			} else if (nextPage) {
				// Steps the counter back, so after a failure on page 4 it is 3 again and the next
				// pull-up asks for page 4 once more.
				page--;
			}
			// The empty views show on an error, or when page 1 has no users; an empty later page
			// leaves the list as it is.
			if (users == null || (users.isEmpty() && !nextPage)) {
				showEmptyViews();
			}
		}
	}
}
