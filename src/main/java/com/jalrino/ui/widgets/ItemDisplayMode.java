package com.jalrino.ui.widgets;

/** What a bar item shows: its label, its icon, or both. */
public enum ItemDisplayMode {
	TEXT, ICON, ICON_AND_TEXT
}
