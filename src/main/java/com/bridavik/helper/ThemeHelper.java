package com.bridavik.helper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bridavik.R;
import com.jalrino.BridavikApplication;

/**
 * Reads the values of the app's two themes (dark and light, styles ThemeSherlockCustom and
 * ThemeSherlockLightCustom): colours and drawables given by theme attributes, drawables looked up
 * by name, and the sounds of user actions.
 */
public final class ThemeHelper {

	private static BaseThemeParameters parameters;
	private static BridavikApplication parametersApp;

	private ThemeHelper() {
	}

	/** The parameters of the theme chosen in the settings; rebuilt when the choice changes. */
	public static synchronized BaseThemeParameters getAdditionalThemeParameters() {
		BridavikApplication app = BridavikApplication.getApp();
		String name = app.getPrefs().getThemeName();
		if (parameters == null || parametersApp != app || !name.equalsIgnoreCase(parameters.moduleName)) {
			parameters = new BaseThemeParameters(name);
			parametersApp = app;
		}
		return parameters;
	}

	/** The style of a theme; UNDEFINED means the theme chosen in the settings. */
	static int styleOf(BridavikPreferences.ThemeName themeName) {
		switch (themeName) {
			case LIGHT:
				return R.style.ThemeSherlockLightCustom;
			case DARK:
				return R.style.ThemeSherlockCustom;
			default:
				return BridavikApplication.getApp().getPrefs().getThemeResId();
		}
	}

	public static TypedArray getThemeDrawableTypedArray(BridavikPreferences.ThemeName themeName, Context context, int attr) {
		return context.obtainStyledAttributes(styleOf(themeName), new int[] {attr});
	}

	/** As above, for the theme chosen in the application's settings. */
	public static TypedArray getThemeDrawableTypedArray(BridavikApplication app, Context context, int attr) {
		return context.obtainStyledAttributes(app.getPrefs().getThemeResId(), new int[] {attr});
	}

	public static int getThemeColor(BridavikPreferences.ThemeName themeName, Context context, int attr) {
		TypedArray a = getThemeDrawableTypedArray(themeName, context, attr);
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	public static Drawable getThemeDrawable(BridavikPreferences.ThemeName themeName, Context context, int attr) {
		TypedArray a = getThemeDrawableTypedArray(themeName, context, attr);
		try {
			return a.getDrawable(0);
		} finally {
			a.recycle();
		}
	}

	public static Drawable getThemeDrawable(BridavikApplication app, Context context, int attr) {
		TypedArray a = getThemeDrawableTypedArray(app, context, attr);
		try {
			return a.getDrawable(0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * The drawable resource of that name, in its variant for the current theme ("_dark" or
	 * "_light" appended) where there is one; null when there is none.
	 */
	public static Drawable getStyledDrawableByName(Context context, String name) {
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		String suffix = BridavikPreferences.THEME_LIGHT.equals(BridavikApplication.getApp().getPrefs().getThemeName())
				? "_light" : "_dark";
		int id = res.getIdentifier(name + suffix, "drawable", pkg);
		if (id == 0) {
			id = res.getIdentifier(name, "drawable", pkg);
		}
		return id == 0 ? null : res.getDrawable(id);
	}

	/** The background of a screen's bottom bar in the named theme ("dark" or "light"). */
	public static Drawable getBottomBarDrawable(String themeName, Context context) {
		BridavikPreferences.ThemeName name = BridavikPreferences.THEME_LIGHT.equalsIgnoreCase(themeName)
				? BridavikPreferences.ThemeName.LIGHT : BridavikPreferences.ThemeName.DARK;
		return getThemeDrawable(name, context, R.attr.themeBackgroundSplit);
	}

	/** Shows the icon in the view; a null icon leaves the view as it is. */
	public static void applyIcon(ImageView view, Drawable icon) {
		if (view != null && icon != null) {
			view.setImageDrawable(icon);
		}
	}

	public static void playMuteSound(Context context) {
		app(context).getSoundThemePlayer().playMute();
	}

	public static void playFollowSound(Context context) {
		app(context).getSoundThemePlayer().playFollow();
	}

	public static void playUnfollowSound(Context context) {
		app(context).getSoundThemePlayer().playUnfollow();
	}

	/** The sound theme has no retweet sound of its own; a retweet sends a tweet, so that sound plays. */
	public static void playRetweetSound(Context context) {
		app(context).getSoundThemePlayer().playSendTweet();
	}

	/** The sound theme has no favourite sound of its own; the click sound plays. */
	public static void playFavoriteSound(Context context) {
		app(context).getSoundThemePlayer().playClick();
	}

	private static BridavikApplication app(Context context) {
		return (BridavikApplication) context.getApplicationContext();
	}
}
