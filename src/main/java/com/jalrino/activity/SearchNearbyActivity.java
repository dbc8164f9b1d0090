/*
 * Shows nearby tweets: initLayout puts a NearbyTweetsFragment, held in searchState, into the
 * single-fragment layout and titles the bar with the nearby string.
 */
package com.jalrino.activity;

import android.support.v4.app.FragmentTransaction;

import com.jalrino.R;
import com.jalrino.fragments.search.NearbyTweetsFragment;

public class SearchNearbyActivity extends BaseSearchResultActivity {

	@Override
	protected void initLayout(){
		setContentView(R.layout.fragment_single_fragmentview);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		searchState = new NearbyTweetsFragment();
		ft.replace(R.id.single_tweet_fragment, searchState);
		ft.commit();

		getSupportActionBar().setTitle(R.string.general_nearby);
	}

}
