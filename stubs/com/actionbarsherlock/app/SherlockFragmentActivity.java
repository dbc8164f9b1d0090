package com.actionbarsherlock.app;

import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.internal.app.ActionBarWrapper;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Stand-in for ActionBarSherlock's SherlockFragmentActivity (the real library reads fragment
 * internals Support 28 lacks). It hands on to the platform action bar and options menu: the
 * platform menu callbacks are final here and call the Sherlock-typed ones subclasses override.
 */
public class SherlockFragmentActivity extends FragmentActivity {

	/** The platform action bar seen as a Sherlock one, or null where the window has none. */
	public ActionBar getSupportActionBar() {
		return ActionBarWrapper.wrap(getActionBar());
	}

	@Override
	public final boolean onCreateOptionsMenu(android.view.Menu menu) {
		return onCreateOptionsMenu(new MenuWrapper(menu));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(((MenuWrapper) menu).unwrap());
	}

	@Override
	public final boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return onPrepareOptionsMenu(new MenuWrapper(menu));
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(((MenuWrapper) menu).unwrap());
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(new MenuItemWrapper(item));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(((MenuItemWrapper) item).unwrap());
	}
}
