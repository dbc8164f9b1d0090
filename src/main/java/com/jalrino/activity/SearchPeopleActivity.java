/*
 * Shows people search results: initLayout puts a PeopleSearchFragment, held in searchState, into
 * the single-fragment layout.
 */
package com.jalrino.activity;

import android.support.v4.app.FragmentTransaction;

import com.jalrino.R;
import com.jalrino.fragments.search.PeopleSearchFragment;

public class SearchPeopleActivity extends BaseSearchResultActivity {
	private final static String TAG7 = "SearchPeopleActivity";

	@Override
	protected void initLayout(){
		setContentView(R.layout.fragment_single_fragmentview);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		searchState = new PeopleSearchFragment();
		ft.replace(R.id.single_tweet_fragment, searchState);
		ft.commit();		
	}
}
