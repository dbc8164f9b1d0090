package com.jalrino.ui.widgets;

/** How an action bar header shows: the title alone, or the title over a sub title. */
public enum HeaderStyle {
	SIMPLE, WITH_SUB_TITLE
}
