package com.bridavik.fragments.base;

import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.uberbar.FragmentMenuItem;
import com.bridavik.ui.uberbar.UberBarItem;

/**
 * Gives the main screen's pager the fragment of a tab.
 */
public final class UberFragmentsFactory {

	private UberFragmentsFactory() {
	}

	/**
	 * The tab's fragment, tagged with the tab's app tag (the pager finds its page by it) and, for
	 * account timelines, showing the given account when there is one.
	 */
	public static BaseBridavikFragment createFragment(UberBarItem item, TwitterAccount account) {
		BaseBridavikFragment fragment = ((FragmentMenuItem) item).getFragment();
		fragment.setUniqueTag(item.getAppTag());
		if (account != null && fragment instanceof BaseTweetTimelineFragment) {
			((BaseTweetTimelineFragment) fragment).setTwitterAccount(account);
		}
		return fragment;
	}
}
