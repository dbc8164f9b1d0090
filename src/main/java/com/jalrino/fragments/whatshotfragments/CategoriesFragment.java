/*
 * Lists the categories of suggested users. onViewCreated sets up an empty adapter, hides the list
 * behind the progress indicator and starts GetSuggestionsAsyncTask. Either listener then shows the
 * list again, filled with the categories on success. A tap passes the category's slug to
 * SuggestedUsersActivity.
 */
package com.jalrino.fragments.whatshotfragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.bridavik.net.NetworkManager;
import com.bridavik.net.tasks.BaseAsyncTask;
import com.bridavik.net.tasks.GetSuggestionsAsyncTask;
import com.bridavik.ui.adapter.SuggestedGroupsAdapter;
import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.activity.SuggestedUsersActivity;
import com.jalrino.model.twitter.Suggestion;

/**
 * The categories of suggested users; tapping one lists its users (SuggestedUsersActivity).
 */
public class CategoriesFragment extends ListFragment {

	private SuggestedGroupsAdapter adapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		BridavikApplication app = BridavikApplication.getApp();
		adapter = new SuggestedGroupsAdapter(getActivity(), null, app.getPrefs().getFontSize());
		setListAdapter(adapter);
		setEmptyText(getText(R.string.suggestions_none));
		// The progress indicator stays until one of the listeners calls setListShown(true).
		setListShown(false);

		GetSuggestionsAsyncTask task = new GetSuggestionsAsyncTask(app);
		task.setResponseListener(new BaseAsyncTask.ResponseListener<GetSuggestionsAsyncTask.GetSuggestionsResult>() {
			@Override
			public void success(GetSuggestionsAsyncTask.GetSuggestionsResult result) {
				// The view may be gone by the time the task answers; the list can't be shown then,
				// so the answer is dropped.
				if (getView() == null) {
					return;
				}
				// A null result clears the adapter and leaves the empty text visible.
				adapter.setItems(result != null ? result.suggestions : null);
				setListShown(true);
			}

			@Override
			public void failed(Exception e) {
				if (getView() == null) {
					return;
				}
				NetworkManager.broadcastError(CategoriesFragment.this, e, getActivity());
				// After an error the list is shown with its empty text, so the progress indicator
				// does not stay on screen.
				setListShown(true);
			}
		});
		task.execute(new Void[0]);
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		Suggestion category = (Suggestion) adapter.getItem(position);
		Intent intent = new Intent(getActivity(), SuggestedUsersActivity.class);
		intent.putExtra(SuggestedUsersActivity.EXTRA_CATEGORY_KEY, category.getSlug());
		startActivity(intent);
	}
}
