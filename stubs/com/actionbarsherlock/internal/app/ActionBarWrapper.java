package com.actionbarsherlock.internal.app;

import android.view.View;

import com.actionbarsherlock.app.ActionBar;

/**
 * Stand-in for ActionBarSherlock's wrapper that shows the platform action bar as a Sherlock
 * {@link ActionBar}. It keeps no state of its own.
 */
public class ActionBarWrapper extends ActionBar {

	private final android.app.ActionBar nativeBar;

	public ActionBarWrapper(android.app.ActionBar nativeBar) {
		this.nativeBar = nativeBar;
	}

	/** Wraps the platform bar, or gives null where the window has none. */
	public static ActionBar wrap(android.app.ActionBar nativeBar) {
		return nativeBar == null ? null : new ActionBarWrapper(nativeBar);
	}

	public android.app.ActionBar unwrap() {
		return nativeBar;
	}

	@Override
	public void setTitle(CharSequence title) {
		nativeBar.setTitle(title);
	}

	@Override
	public void setTitle(int resId) {
		nativeBar.setTitle(resId);
	}

	@Override
	public void setCustomView(View view) {
		nativeBar.setCustomView(view);
	}

	@Override
	public void setCustomView(View view, LayoutParams layoutParams) {
		// Copies only the size and the four margins, so the custom view gets the platform's
		// default gravity; ActionBarSherlock's wrapper also copies the gravity its LayoutParams
		// carries, which this stub's lacks.
		android.app.ActionBar.LayoutParams params =
				new android.app.ActionBar.LayoutParams(layoutParams.width, layoutParams.height);
		params.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin,
				layoutParams.bottomMargin);
		nativeBar.setCustomView(view, params);
	}

	@Override
	public void setDisplayShowCustomEnabled(boolean showCustom) {
		nativeBar.setDisplayShowCustomEnabled(showCustom);
	}

	@Override
	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		nativeBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	@Override
	public void setHomeButtonEnabled(boolean enabled) {
		nativeBar.setHomeButtonEnabled(enabled);
	}

	@Override
	public void setDisplayShowTitleEnabled(boolean showTitle) {
		nativeBar.setDisplayShowTitleEnabled(showTitle);
	}

	@Override
	public void setDisplayShowHomeEnabled(boolean showHome) {
		nativeBar.setDisplayShowHomeEnabled(showHome);
	}

	@Override
	public void setDisplayUseLogoEnabled(boolean useLogo) {
		nativeBar.setDisplayUseLogoEnabled(useLogo);
	}
}
