package com.actionbarsherlock.internal.view.menu;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Stand-in for ActionBarSherlock's wrapper that shows a platform menu as a Sherlock {@link Menu}.
 */
public class MenuWrapper implements Menu {

	private final android.view.Menu nativeMenu;

	public MenuWrapper(android.view.Menu nativeMenu) {
		this.nativeMenu = nativeMenu;
	}

	public android.view.Menu unwrap() {
		return nativeMenu;
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		// Wraps anew each call; ActionBarSherlock's wrapper reuses one per platform item.
		return new MenuItemWrapper(nativeMenu.add(groupId, itemId, order, titleRes));
	}

	@Override
	public MenuItem findItem(int id) {
		android.view.MenuItem item = nativeMenu.findItem(id);
		return item == null ? null : new MenuItemWrapper(item);
	}
}
