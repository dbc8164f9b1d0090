package com.bridavik.fragments.twitterprofile;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.base.BaseTimelineFragment;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.UberCoreAPI;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.ui.adapter.FollowersAdapter;
import com.jalrino.model.twitter.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The followers of a user (EXTRA_USER_SCREEN_NAME, else the active account), a page at a time:
 * pulling up at the end loads the next page while the server gives a next cursor. A tap opens the
 * user's profile; in quick-search mode (EXTRA_QUICK_SEARCH, the new-message picker) it opens a
 * direct message to the user instead.
 */
public class FollowersFragment extends BaseTimelineFragment {

	public static final String EXTRA_QUICK_SEARCH = "EXTRA_QUICK_SEARCH";

	protected String screenName;
	private boolean quickSearch;
	/** Cursor of the next page: -1 before the first, 0 when there is none. */
	private long nextCursor = -1;
	private boolean loading;
	private final List<User> loadedUsers = new ArrayList<User>();
	private String filter;
	private UsersAdapter adapter;
	private String titleText;

	/**
	 * The fragment for the extras, or null when they name no user and no account is signed in.
	 */
	public static FollowersFragment newInstance(Bundle extras) {
		return init(new FollowersFragment(), extras);
	}

	static <T extends FollowersFragment> T init(T fragment, Bundle extras) {
		Bundle args = extras != null ? new Bundle(extras) : new Bundle();
		if (TextUtils.isEmpty(args.getString(EXTRA_USER_SCREEN_NAME))) {
			TwitterAccount account = AccountManager.getInstance().getActiveAccount();
			if (account == null) {
				return null;
			}
			args.putString(EXTRA_USER_SCREEN_NAME, account.getUsername());
		}
		fragment.setArguments(args);
		return fragment;
	}

	/** The page of users after the cursor; FollowingFragment asks for friends instead. */
	protected TwitterApiWrapper.UserPage fetchPage(TwitterApiWrapper twitterApi, String screenName, long cursor) {
		return twitterApi.getFollowersList(screenName, cursor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			screenName = args.getString(EXTRA_USER_SCREEN_NAME);
			quickSearch = args.getBoolean(EXTRA_QUICK_SEARCH, false);
		}
	}

	/** The caption the host gives this list. */
	public void setTitleText(CharSequence text) {
		titleText = text == null ? null : text.toString();
		setCaption(titleText);
	}

	@Override
	public String getCaption() {
		if (!TextUtils.isEmpty(titleText)) {
			return titleText;
		}
		Activity activity = getActivity();
		return activity == null ? "" : CrashAvoidanceHelper.getString(this, R.string.general_followers);
	}

	@Override
	protected void createListAdapter() {
		if (getActivity() == null) {
			return;
		}
		adapter = new UsersAdapter(getActivity(), screenName);
		setListAdapter(adapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(R.string.no_users);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showContent();
	}

	@Override
	protected void showContent() {
		if (nextCursor == -1 && !loading) {
			updateContent();
		}
	}

	/** Loads the first page again. */
	@Override
	public void updateContent() {
		load(-1);
	}

	@Override
	public void onRefresh(boolean pullUp) {
		super.onRefresh(pullUp);
		if (!pullUp) {
			load(-1);
		} else if (nextCursor > 0) {
			load(nextCursor);
		} else if (getPullToRefreshListView() != null) {
			// Every page is shown already.
			getPullToRefreshListView().onRefreshComplete();
		}
	}

	/** Keeps only the loaded users whose name or screen name contains the text (empty: all). */
	public void setFilter(CharSequence text) {
		filter = text == null ? "" : text.toString().trim().toLowerCase(Locale.US);
		showUsers();
	}

	private void showUsers() {
		if (adapter == null) {
			return;
		}
		List<User> shown = new ArrayList<User>();
		for (User user : loadedUsers) {
			if (TextUtils.isEmpty(filter) || contains(user.screenName, filter) || contains(user.name, filter)) {
				shown.add(user);
			}
		}
		adapter.setUsers(shown);
		adapter.setCanLoadMore(nextCursor > 0);
	}

	private static boolean contains(String value, String part) {
		return value != null && value.toLowerCase(Locale.US).contains(part);
	}

	@Override
	protected void onItemClicked(Object item) {
		if (!(item instanceof User) || getActivity() == null) {
			return;
		}
		User user = (User) item;
		if (quickSearch) {
			ActivityHelper.sendDirectMessage(getActivity(), user.screenName, user.getId());
		} else {
			ActivityHelper.showProfile(getActivity(), user.screenName);
		}
	}

	@Override
	protected void onItemSelected(Object item) {
		onItemClicked(item);
	}

	private void load(long cursor) {
		if (loading || TextUtils.isEmpty(screenName)) {
			return;
		}
		if (!NetworkManager.getInstance().isNetworkAvailable()) {
			if (!UberCoreAPI.checkApplicationStatusIsError(getActivity())) {
				NetworkManager.broadcastError(this, new com.bridavik.model.NetworkException(
						CrashAvoidanceHelper.getString(this, R.string.alert_connection_failed_sentence)), getActivity());
			}
			if (getPullToRefreshListView() != null) {
				getPullToRefreshListView().onRefreshComplete();
			}
			return;
		}
		loading = true;
		if (loadedUsers.isEmpty()) {
			showProgressBar();
		}
		new LoadUsersTask(this, cursor).execute();
	}

	/** Fetches one page; a failure is shown as a network error and leaves the list as it was. */
	private static class LoadUsersTask extends AsyncTask<Void, Void, TwitterApiWrapper.UserPage> {
		private final FollowersFragment fragment;
		private final long cursor;
		private Exception error;

		LoadUsersTask(FollowersFragment fragment, long cursor) {
			this.fragment = fragment;
			this.cursor = cursor;
		}

		@Override
		protected TwitterApiWrapper.UserPage doInBackground(Void... params) {
			try {
				TwitterApiWrapper twitterApi = fragment.api.getTwitterApi();
				TwitterAccount account = AccountManager.getInstance().getActiveAccount();
				if (account != null) {
					twitterApi.setAccount(account);
				}
				return fragment.fetchPage(twitterApi, fragment.screenName, cursor);
			} catch (Exception e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(TwitterApiWrapper.UserPage page) {
			fragment.loading = false;
			if (fragment.getActivity() == null) {
				return;
			}
			fragment.hideProgressBar();
			if (fragment.getPullToRefreshListView() != null) {
				fragment.getPullToRefreshListView().onRefreshComplete();
			}
			if (page == null) {
				if (!UberCoreAPI.checkApplicationStatusIsError(fragment.getActivity())) {
					NetworkManager.broadcastError(fragment, error, fragment.getActivity());
				}
				return;
			}
			if (cursor == -1) {
				fragment.loadedUsers.clear();
			}
			fragment.loadedUsers.addAll(page.users);
			fragment.nextCursor = page.nextCursor;
			fragment.showUsers();
			if (fragment.loadedUsers.isEmpty()) {
				fragment.showEmptyViews();
			} else {
				fragment.hideEmptyViews();
			}
		}
	}

	/** The list's rows: one user each. */
	static class UsersAdapter extends FollowersAdapter {
		UsersAdapter(Activity activity, String userScreenName) {
			super(activity, userScreenName);
		}
	}
}
