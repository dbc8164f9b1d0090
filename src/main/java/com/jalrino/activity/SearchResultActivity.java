/*
 * Shows tweet search results: initLayout puts a SearchResultFragment, held in searchState, into
 * the single-fragment layout.
 */
package com.jalrino.activity;

import android.support.v4.app.FragmentTransaction;

import com.jalrino.R;
import com.bridavik.fragments.search.SearchResultFragment;

public class SearchResultActivity extends BaseSearchResultActivity {
    final protected static String TAG8 = "SearchResultActivity";

	@Override
	protected void initLayout(){
		setContentView(R.layout.fragment_single_fragmentview);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		searchState = new SearchResultFragment();
		ft.replace(R.id.single_tweet_fragment, searchState);
		ft.commit();
	}
}
