package com.jalrino.ui.widgets;

import java.util.ArrayList;

/**
 * Holds a tab item's sub items and shows them next to the tab bar.
 */
interface ActionBarContainer {

	void setItemWidth(int width);

	void setItemHeight(int height);

	boolean isAnimating();

	void setListener(ActionBarListener listener);

	void show(ActionBarItem source);

	void hide();

	/** True when it slides in as a view of the screen (then it needs the bar's parent layout). */
	boolean supportsSlide();

	void addItemAtEnd(ActionBarItem item);

	void addItem(ActionBarItem item, Integer index);

	int removeItem(ActionBarItem item);

	void clearItems();

	ArrayList getItems();

	/** A sliding container is added to the tab bar's parent layout. */
	default boolean needsParentLayout() {
		return supportsSlide();
	}

	default int indexOfItem(ActionBarItem item) {
		return getItems().indexOf(item);
	}

	/** Hides the sub items. */
	default void collapse() {
		hide();
	}
}
