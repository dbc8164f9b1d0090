package com.jalrino.ui.widgets;

/** Whether a bar item's sub items are shown. */
public enum PanelState {
	COLLAPSED, EXPANDED
}
