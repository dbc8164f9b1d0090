package com.jalrino.widget;

/** What the widget's context menu (WidgetsContextMenu) was opened on: a tweet or a direct message. */
public enum ContextMenuMode {
	TWEET, DM
}
