/*
 * Hosts a FollowersFragment built from the launching intent's extras, under the followers title
 * string. onCreate shows or hides the search input depending on isQuickSearch, and closes the
 * screen when no fragment could be built.
 */
package com.jalrino.activity;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.jalrino.R;
import com.bridavik.fragments.twitterprofile.FollowersFragment;

public class FollowersActivity extends BridavikBaseInfoActivity {
	private final String logTag;
	private FollowersFragment fragment;

	@Override
	protected void setTitleText(CharSequence text) {
		// Title text is passed on to the fragment. Before onCreate assigns the fragment, or when
		// newInstance returned null, the text is dropped.
		if (fragment != null)
			fragment.setTitleText(text);
	}

	public FollowersActivity() {
		logTag = "FollowersActivity";
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = FollowersFragment.newInstance(getIntent().getExtras());
		if (isQuickSearch()) {
			showSearchInput();
		} else {
			hideSearchInput();
		}
		if (fragment != null) {
			showFragment (fragment);
		} else {
			finish();
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.general_followers;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button only hides the keyboard here; every item, home included, is
                // still handled by the base class.
                hideKeyboard();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
