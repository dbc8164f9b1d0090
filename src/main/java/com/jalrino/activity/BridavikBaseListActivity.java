package com.jalrino.activity;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalrino.model.twitter.Tweet;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;

/**
 * Base activity holding a list view and its adapter
 * 
 * 
 */
public abstract class BridavikBaseListActivity extends BridavikBaseActivity {
	static final String TAG2 = "BridavikBaseListActivity";

	private ListView listView;
    ListAdapter listAdapter;
	
	protected TweetAdapter tweetAdapter;

	public ListView getListView() {
		// The list view is looked up once and cached. It needs the content view to be set first,
		// and a null result is not cached, so the lookup is retried.
		if (listView != null) {
			return listView;
		}
		listView = (ListView) findViewById(android.R.id.list);
		return listView;
	}

	public ListAdapter getListAdapter() {
		return listAdapter;
	}
	
	protected void setListAdapter(ListAdapter adapter){
		this.listAdapter = adapter;
		getListView().setAdapter(adapter);
	}

    public void onListRefresh(boolean refreshing) {
    }

    public boolean selectTweet(final long statusId) {
		try {
			// Any exception here, for example with no tweetAdapter set, switches to the stored
			// timeline. That path returns true only if the stored tweet is not null.
			ArrayList<Tweet> allTs = (ArrayList<Tweet>) tweetAdapter.getTweets();
			for (Tweet s : allTs) {
				if (s.id == statusId) {
                    currentTweet = s;
					return true;
				}
			}
		} catch (Exception e) {
			try {
                currentTweet = app.getTimelineManager().getTweet(statusId);
                UCLogger.e(TAG2, "Current Status:  " + statusId + " msg: " + (currentTweet == null ? "null" : currentTweet.getText()));
                return currentTweet != null;
            } catch (Exception e1) {
                e1.printStackTrace();
                return false;
			}
		}
		// Not in the adapter: fall back to the stored timeline
		boolean found = false;
		try {
			// Returns true only for a non-null tweet. Lookup errors give false.
			currentTweet = app.getTimelineManager().getTweet(statusId);
			found = currentTweet != null;
		} catch (Exception e) {
		}
		return found;
	}
}
