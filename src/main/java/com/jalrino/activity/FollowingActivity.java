/*
 * Hosts a FollowingFragment built from the launching intent's extras, titled with the following
 * string.
 */
package com.jalrino.activity;

import android.os.Bundle;

import com.jalrino.R;
import com.bridavik.fragments.twitterprofile.FollowingFragment;

public class FollowingActivity extends BridavikBaseInfoActivity {
	private final String logTag;

	/**
	 * Title changes are discarded, so the title comes only from getTitleResId.
	 */
	@Override
	protected void setTitleText(CharSequence text) {

	}

	public FollowingActivity() {
		logTag = "FollowingActivity";
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showFragment (FollowingFragment.newInstance(getIntent().getExtras()));
	}

	@Override
	protected int getTitleResId() {
		return R.string.general_following;
	}
}
