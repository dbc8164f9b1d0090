package com.actionbarsherlock.view;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Stand-in for ActionBarSherlock's menu item interface (com.actionbarsherlock.view.MenuItem). Only
 * the members the app calls; each hands on to the platform menu item it wraps.
 */
public interface MenuItem {

	int SHOW_AS_ACTION_ALWAYS = android.view.MenuItem.SHOW_AS_ACTION_ALWAYS;

	int getItemId();

	MenuItem setTitle(CharSequence title);

	MenuItem setIcon(Drawable icon);

	MenuItem setVisible(boolean visible);

	MenuItem setEnabled(boolean enabled);

	MenuItem setActionView(View view);

	void setShowAsAction(int actionEnum);
}
