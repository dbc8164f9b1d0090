package com.jalrino.ui.widgets;

/** How a bar item places its content. */
public enum ItemAlignment {
	CENTER, LEFT
}
