package com.jalrino.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ThemeHelper;

/**
 * The colours, icons and widget backgrounds of the theme chosen in the settings, as the screens and
 * the home-screen widgets use them. Drawables are for views; the widget getters give resource ids,
 * as RemoteViews need them. Everything is read from the theme's parameters
 * ({@link ThemeHelper#getAdditionalThemeParameters()}).
 */
public class Theme2 {

	/** The theme's name: "dark" or "light". */
	public String name;

	private BaseThemeParameters parameters;

	/** The parameters are read with the application's context, whichever context is given. */
	public Theme2(Context context) {
		load();
	}

	/** Reads the theme chosen in the settings (again). */
	public void load() {
		parameters = ThemeHelper.getAdditionalThemeParameters();
		name = parameters.moduleName;
	}

	// --- colours ---

	public int getPrimaryColor() {
		return parameters.getPrimaryColor();
	}

	public int getSecondaryColor() {
		return parameters.getSecondaryColor();
	}

	/** Main text. */
	public int getTextColor() {
		return parameters.getPrimaryColor();
	}

	public int getSecondaryTextColor() {
		return parameters.getSecondaryColor();
	}

	/** The author's name on a tweet. */
	public int getNameColor() {
		return parameters.getTweetNameColor();
	}

	/** The time of a tweet. */
	public int getTimeColor() {
		return parameters.getSmallTextColor();
	}

	/** Words picked out in a text, in the colour of links. */
	public int getHighlightColor() {
		return parameters.getLinkColor();
	}

	public int getWidgetTextColor() {
		return parameters.getPrimaryColor();
	}

	// --- icons of the screens ---

	public Drawable getNewTweetIcon() {
		return parameters.getComposeDrawable();
	}

	public Drawable getSearchIcon() {
		return parameters.getSearchDrawable();
	}

	public Drawable getFeaturedAppsIcon() {
		return parameters.getFeaturedDrawable();
	}

	public Drawable getLocationIcon() {
		return parameters.getLocationOffDrawable();
	}

	public Drawable getLocationActiveIcon() {
		return parameters.getLocationOnDrawable();
	}

	public Drawable getTakePhotoIcon() {
		return parameters.getTakePhotoDrawable();
	}

	public Drawable getAttachPhotoIcon() {
		return parameters.getAttachPhotoDrawable();
	}

	/** Buffer switched off. */
	public Drawable getBufferIconDefault() {
		return parameters.getBufferOffDrawable();
	}

	/** Buffer switched on. */
	public Drawable getBufferIconActive() {
		return parameters.getBufferOnDrawable();
	}

	/** Buffer offered but not selected. */
	public Drawable getBufferIconAlt() {
		return parameters.getBufferSelectedDrawable();
	}

	/** Behind the text being written. */
	public Drawable getTweetBackground() {
		return new ColorDrawable(parameters.getBackgroundColor());
	}

	// --- home-screen widgets (resource ids) ---

	public int getWidgetBackground() {
		return parameters.getWidgetRoundedCornersResourceId();
	}

	public int getWidgetTopBackground() {
		return parameters.getWidgetRoundedCornersTop();
	}

	public int getWidgetBottomBackground() {
		return parameters.getWidgetRoundedCornersBottom();
	}

	public int getTimelineIcon() {
		return parameters.getHomeDrawableResourceId();
	}

	public int getMentionsIcon() {
		return parameters.getMentionsDrawableResourceId();
	}

	public int getMessagesIcon() {
		return parameters.getDirectDrawableResourceId();
	}

	public int getTimelineButtonIcon() {
		return parameters.getHomeDrawableResourceId();
	}

	public int getMentionsButtonIcon() {
		return parameters.getMentionsDrawableResourceId();
	}

	public int getMessagesButtonIcon() {
		return parameters.getDirectDrawableResourceId();
	}

	public int getNewTweetButtonIcon() {
		return parameters.getComposeDrawableResourceId();
	}

	public int getSearchButtonIcon() {
		return parameters.getSearchDrawableResourceId();
	}

	public int getRefreshIcon() {
		return parameters.getRefreshDrawableResourceId();
	}

	public int getScrollUpIcon() {
		return parameters.getWidgetScrollUpDrawableResourceId();
	}

	public int getScrollDownIcon() {
		return parameters.getWidgetScrollDownDrawableResourceId();
	}
}
