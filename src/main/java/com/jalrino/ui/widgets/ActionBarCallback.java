package com.jalrino.ui.widgets;

/** Told of taps on the tab bar's items. */
public interface ActionBarCallback {

	/** A tab item was tapped; index is its page. */
	void onItemClick(ActionBarItem item, int index);

	/** An item of a tab's sub items was tapped. */
	void onSubItemClick(ActionBarItem item);
}
