package com.bridavik.fragments.search;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.bridavik.R;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.base.BaseTweetTimelineFragment;
import com.bridavik.net.NetworkManager;
import com.bridavik.ui.adapter.TweetAdapter;
import com.jalrino.model.twitter.Tweet;

import java.util.ArrayList;

/**
 * The content of a search result screen (BaseSearchResultActivity): the search term, the search
 * action and whether the "save search" item is hidden are set by the activity before the
 * fragment's views exist. Results are listed as tweets.
 */
public abstract class BaseSearchFragment extends BaseTweetTimelineFragment {

	public static final String ACTION_SEARCH_TWEETS = "search_tweets";

	/** The search term. */
	public String mTerm;
	/** The search action: search_tweets, search_nearby, search_nearby_general or search_people. */
	public String mMode;
	/** True when the term is a saved search already. */
	public boolean hideSave;
	/** The last page loaded. */
	protected int page = 1;

	@Override
	protected void createListAdapter() {
		TweetAdapter adapter = new TweetAdapter(getActivity(), new ArrayList<Tweet>(), -1);
		adapter.setmImageFetcher(imageFetcher);
		setListAdapter(adapter);
		setEmptyText(R.string.no_tweets);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (!hideSave && ACTION_SEARCH_TWEETS.equals(mMode)) {
			menu.add(0, R.string.search_save, 0, R.string.search_save);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.string.search_save) {
			new SaveSearchTask().execute(mTerm);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Saves the term as a saved search of the current account. */
	private class SaveSearchTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... terms) {
			try {
				TwitterApiPlus.getInstance().saveSearch(terms[0]);
				return true;
			} catch (Exception e) {
				NetworkManager.broadcastError(BaseSearchFragment.this, e, getActivity());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean saved) {
			if (saved && getActivity() != null) {
				hideSave = true;
				getActivity().supportInvalidateOptionsMenu();
				Toast.makeText(getActivity(), R.string.search_saved, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
