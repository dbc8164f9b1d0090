package com.jalrino.ui.widgets;

/** Told when an item of a sub item container is tapped. */
interface ActionBarListener {
	void onItemClicked(ActionBarItem item);
}
