package com.actionbarsherlock.app;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for ActionBarSherlock's action bar (com.actionbarsherlock.app.ActionBar). Only the
 * members the app calls; the Sherlock activities return it over the platform action bar.
 */
public abstract class ActionBar {

	public abstract void setTitle(CharSequence title);

	public abstract void setTitle(int resId);

	public abstract void setCustomView(View view);

	public abstract void setCustomView(View view, LayoutParams layoutParams);

	public abstract void setDisplayShowCustomEnabled(boolean showCustom);

	public abstract void setDisplayHomeAsUpEnabled(boolean showHomeAsUp);

	public abstract void setHomeButtonEnabled(boolean enabled);

	public abstract void setDisplayShowTitleEnabled(boolean showTitle);

	public abstract void setDisplayShowHomeEnabled(boolean showHome);

	public abstract void setDisplayUseLogoEnabled(boolean useLogo);

	/** Layout parameters of a custom view in the bar. */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
