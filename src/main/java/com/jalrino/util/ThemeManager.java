package com.jalrino.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ThemeHelper;
import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.activity.BridavikBaseActivity;

/**
 * Applies the chosen theme to the app's screens.
 */
public class ThemeManager {

	private final Context context;
	private final BridavikApplication app;

	public ThemeManager(Context context, BridavikApplication app) {
		this.context = context;
		this.app = app;
	}

	/** The application's theme manager. */
	public static ThemeManager getInstance() {
		return BridavikApplication.getApp().getThemeManager();
	}

	/** The theme chosen in the settings. */
	public static Theme2 getCurrentTheme() {
		return new Theme2(BridavikApplication.getApp());
	}

	/** The theme chosen in the settings (the widgets' name for getCurrentTheme). */
	public static Theme2 getTheme() {
		return getCurrentTheme();
	}

	private BaseThemeParameters parameters() {
		return ThemeHelper.getAdditionalThemeParameters();
	}

	/** The background colour of lists in the chosen theme. */
	public int getListBackgroundColor() {
		return parameters().getBackgroundColor();
	}

	public Drawable getSearchDrawable() {
		return parameters().getSearchDrawable();
	}

	public static void setupActionBar(BridavikApplication app, Activity activity, int titleRes, ActionBar bar, boolean homeAsUp) {
		setupActionBar(app, activity, activity.getText(titleRes), bar, homeAsUp);
	}

	/**
	 * Shows the title in the bar and, with homeAsUp, the Up affordance on the app icon; then
	 * applies the theme to the bar.
	 */
	public static void setupActionBar(BridavikApplication app, Activity activity, CharSequence title, ActionBar bar, boolean homeAsUp) {
		if (bar == null) {
			activity.setTitle(title);
			return;
		}
		bar.setTitle(title);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
		bar.setHomeButtonEnabled(homeAsUp);
		applyActionBarTheme(app, activity, bar, homeAsUp);
	}

	public static void setupActivity(BridavikApplication app, Activity activity, int titleRes, ActionBar bar, boolean homeAsUp) {
		setupActivity(app, activity, activity.getText(titleRes), bar, homeAsUp);
	}

	/**
	 * For screens without a Sherlock bar (null): the title and Up affordance go to the platform
	 * action bar; the window gets the theme's list background.
	 */
	public static void setupActivity(BridavikApplication app, Activity activity, CharSequence title, ActionBar bar, boolean homeAsUp) {
		activity.setTitle(title);
		if (bar != null) {
			setupActionBar(app, activity, title, bar, homeAsUp);
		} else if (activity.getActionBar() != null) {
			activity.getActionBar().setDisplayHomeAsUpEnabled(homeAsUp);
			activity.getActionBar().setHomeButtonEnabled(homeAsUp);
			applyPlatformBarBackground(app, activity);
		}
		activity.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getAdditionalThemeParameters().getBackgroundColor()));
	}

	/** The theme's background for the window, then the bar. */
	public static void applyTheme(BridavikApplication app, Activity activity, ActionBar bar, boolean homeAsUp) {
		activity.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeHelper.getAdditionalThemeParameters().getBackgroundColor()));
		applyActionBarTheme(app, activity, bar, homeAsUp);
	}

	/** The action bar gets the theme's bar background; with homeAsUp it shows the Up affordance. */
	public static void applyActionBarTheme(BridavikApplication app, Activity activity, ActionBar bar, boolean homeAsUp) {
		if (bar != null && homeAsUp) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
		applyPlatformBarBackground(app, activity);
	}

	private static void applyPlatformBarBackground(BridavikApplication app, Activity activity) {
		if (activity.getActionBar() != null) {
			Drawable background = ThemeHelper.getThemeDrawable(app, activity, R.attr.themeBackgroundSplit);
			if (background != null) {
				activity.getActionBar().setBackgroundDrawable(background);
			}
		}
	}

	/** Shows the indeterminate progress of the action bar while the screen is loading. */
	public static void updateLoadingIndicator(Activity activity) {
		if (activity instanceof BridavikBaseActivity) {
			activity.setProgressBarIndeterminateVisibility(((BridavikBaseActivity) activity).isLoading());
		}
	}

	private static BridavikPreferences.ThemeName nameOf(Theme theme) {
		if (theme == null) {
			return BridavikPreferences.ThemeName.UNDEFINED;
		}
		return theme == Theme.LIGHT ? BridavikPreferences.ThemeName.LIGHT : BridavikPreferences.ThemeName.DARK;
	}

	/** A thin line between items, in the theme's secondary colour. */
	public static Drawable getSeparatorDrawable(Theme theme, Context context) {
		return new ColorDrawable(ThemeHelper.getThemeColor(nameOf(theme), context, R.attr.themeSecondaryColor));
	}

	/** The background of bars and their items in the theme. */
	public static Drawable getBackgroundDrawable(Theme theme, Context context) {
		return new ColorDrawable(ThemeHelper.getThemeColor(nameOf(theme), context, R.attr.themeBackgroundColor));
	}

	public static Drawable getDividerDrawable(int color, Context context) {
		return new ColorDrawable(color);
	}

	public static Drawable getBottomBarBackground(BridavikApplication app, Context context) {
		return ThemeHelper.getThemeDrawable(app, context, R.attr.themeBackgroundSplit);
	}

	/** An image view shows the drawable; any other view gets it as its background. */
	@SuppressWarnings("deprecation")
	public static void applyDrawable(View view, Drawable drawable) {
		if (view == null) {
			return;
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
}
