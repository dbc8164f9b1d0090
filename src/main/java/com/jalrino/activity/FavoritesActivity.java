package com.jalrino.activity;

import android.os.Bundle;

import com.jalrino.R;
import com.jalrino.fragments.favorites.FragmentArgs;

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
		// The intent extras are handed straight to FragmentArgs to choose the fragment.
		FragmentArgs args = FragmentArgs.fromBundle(b);
		showFragment(args);
	}

	@Override
	protected int getTitleResId() {
		return R.string.general_favorites;
	}
}
