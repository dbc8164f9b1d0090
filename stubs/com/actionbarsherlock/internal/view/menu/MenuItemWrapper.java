package com.actionbarsherlock.internal.view.menu;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;

/**
 * Stand-in for ActionBarSherlock's wrapper that shows a platform menu item as a Sherlock
 * {@link MenuItem}. It keeps no state of its own.
 */
public class MenuItemWrapper implements MenuItem {

	private final android.view.MenuItem nativeItem;

	public MenuItemWrapper(android.view.MenuItem nativeItem) {
		this.nativeItem = nativeItem;
	}

	public android.view.MenuItem unwrap() {
		return nativeItem;
	}

	@Override
	public int getItemId() {
		return nativeItem.getItemId();
	}

	@Override
	public MenuItem setTitle(CharSequence title) {
		nativeItem.setTitle(title);
		return this;
	}

	@Override
	public MenuItem setIcon(Drawable icon) {
		nativeItem.setIcon(icon);
		return this;
	}

	@Override
	public MenuItem setVisible(boolean visible) {
		nativeItem.setVisible(visible);
		return this;
	}

	@Override
	public MenuItem setEnabled(boolean enabled) {
		nativeItem.setEnabled(enabled);
		return this;
	}

	@Override
	public MenuItem setActionView(View view) {
		nativeItem.setActionView(view);
		return this;
	}

	@Override
	public void setShowAsAction(int actionEnum) {
		nativeItem.setShowAsAction(actionEnum);
	}
}
