/*
 * Finds tweets sent near the device. onRefresh takes the newest last known fix, works out the max
 * id, and starts one NearbyTask at a time, which searches within RADIUS_KM of that fix off the UI
 * thread. onPostExecute then replaces the list for a fresh load or appends to it for an older one.
 * It shows the empty view when nothing is left to show.
 */
package com.jalrino.fragments.search;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bridavik.R;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.search.BaseSearchFragment;
import com.bridavik.net.NetworkManager;
import com.jalrino.model.twitter.Tweet;

import java.util.List;

/**
 * Tweets sent near the device's last known location, matching the term when there is one
 * (search_nearby) or all of them (search_nearby_general). Pulling up loads older ones.
 */
public class NearbyTweetsFragment extends BaseSearchFragment {

	/** How far from the location tweets are searched. */
	static final int RADIUS_KM = 10;

	private NearbyTask mTask;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first results load here because getLastKnownLocation needs getActivity().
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
	public void onRefresh(boolean older) {
		super.onRefresh(older);
		// While a load is still running, a new request does nothing, so pulls don't start
		// overlapping searches.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		Location location = getLastKnownLocation();
		// No enabled provider has a fix, so the pull is ended and the no-location text is shown
		// without a search.
		if (location == null) {
			getPullToRefreshListView().onRefreshComplete();
			setEmptyText(R.string.nearby_no_location);
			showEmptyViews();
			return;
		}
		Long oldest = getTweetAdapter().getOldestId();
		// Older loads ask for ids below the oldest one shown; for example, oldest 1000 gives maxId
		// 999, so that tweet is not fetched twice. A fresh load, or a list with no oldest id,
		// passes 0.
		long maxId = older && oldest != null ? oldest - 1 : 0;
		if (getTweetAdapter().getCount() == 0) {
			showProgressBar();
		}
		mTask = new NearbyTask(location, older);
		mTask.execute(maxId);
	}

	/** The newest fix any enabled provider has, or null (also without the location permission). */
	private Location getLastKnownLocation() {
		LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			// Only enabled providers are asked, and the fix with the latest getTime wins.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		return best;
	}

	private class NearbyTask extends AsyncTask<Long, Void, List<Tweet>> {

		private final Location location;
		private final boolean older;

		NearbyTask(Location location, boolean older) {
			this.location = location;
			this.older = older;
		}

		@Override
		protected List<Tweet> doInBackground(Long... maxId) {
			try {
				return TwitterApiPlus.getInstance().getTwitterApi().searchNearby(mTerm, location.getLatitude(),
						location.getLongitude(), RADIUS_KM, maxId[0]);
			} catch (Exception e) {
				NetworkManager.broadcastError(NearbyTweetsFragment.this, e, getActivity());
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Tweet> tweets) {
			// The fragment may have left its activity while the search ran; then nothing is
			// touched.
			if (getActivity() == null || getPullToRefreshListView() == null) {
				return;
			}
			hideProgressBar();
			getPullToRefreshListView().onRefreshComplete();
			if (tweets != null) {
				// A fresh load replaces the list and an older load appends to it; on an error
				// (null) the list stays as it was.
				if (!older) {
					getTweetAdapter().clear();
				}
				getTweetAdapter().addThreadedList(tweets);
				getTweetAdapter().notifyDataSetChanged();
			}
			if (getTweetAdapter().getCount() == 0) {
				setEmptyText(R.string.no_tweets);
				showEmptyViews();
			}
		}
	}
}
