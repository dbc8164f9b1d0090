package com.jalrino.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.jalrino.R;
import com.jalrino.model.twitter.Tweet;

import java.util.List;

/**
 * The search screen's result rows (trends, saved searches), one title each.
 */
public class SearchResultsAdapter extends ArrayAdapter<Tweet> {

	public SearchResultsAdapter(Context context, List<Tweet> results) {
		super(context, R.layout.partial_search_list_item, android.R.id.title, results);
	}
}
