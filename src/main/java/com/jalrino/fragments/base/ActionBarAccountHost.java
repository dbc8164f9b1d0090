package com.jalrino.fragments.base;

import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;

/**
 * A screen with the account dropdown in its action bar; the account timelines it hosts show the
 * chosen account in it.
 */
public interface ActionBarAccountHost extends BaseTweetTimelineWithAccountSelection.AccountSwitcher {

	/** Shows the tab with this index (screens without tabs ignore it). */
	void setTabIndex(int index);
}
