package com.actionbarsherlock.view;

/**
 * Stand-in for ActionBarSherlock's options menu interface (com.actionbarsherlock.view.Menu). Only
 * the members the app calls; the Sherlock activities hand it the platform menu wrapped.
 */
public interface Menu {

	/** Adds an item titled from a string resource and returns it. */
	MenuItem add(int groupId, int itemId, int order, int titleRes);

	/** The item with this id, or null. */
	MenuItem findItem(int id);
}
