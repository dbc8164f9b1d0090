package com.jalrino.activity;

import android.os.Bundle;

import com.jalrino.R;
import com.bridavik.fragments.twitterprofile.FavoriteFragment;

public class FavoritesActivity extends BridavikBaseInfoActivity {

	private final String TAG = "FavoritesActivity";

	/**
	 * Overridden as a no-op, so any title text passed in here is ignored.
	 */
	@Override
	protected void setTitleText(CharSequence title) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// The intent extras are handed straight to the favourites list as its arguments.
		showFragment(FavoriteFragment.newInstance(b));
	}

	@Override
	protected int getTitleResId() {
		return R.string.general_favorites;
	}
}
