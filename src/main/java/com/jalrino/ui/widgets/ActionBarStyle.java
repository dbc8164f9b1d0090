package com.jalrino.ui.widgets;

/** Where the tab bar shows an item's sub items: in a panel sliding up beside it, or in a dialog. */
enum ActionBarStyle {
	SLIDING_VIEW, DIALOG
}
