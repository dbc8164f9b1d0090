/*
 * Resolves colors, drawables and drawable resource ids for the theme chosen at construction. The
 * constructor turns a module name into a theme name and captures the application context. Most
 * getters then pass the theme name, the context and a theme attribute to ThemeHelper, while a few
 * pass the application instead. Resource-id getters read the first entry of a TypedArray from
 * ThemeHelper and recycle it through getResourceIdAndRecycle. getShareLoveDrawable(int) adds an
 * unread indicator on top of the base icon.
 */
package com.bridavik.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.ui.UnreadIndicatorDrawable;

/**
 * Base theme parameters.
 */
public class BaseThemeParameters {

	/**
	 * Kept exactly as passed in. The theme derived from it lives in mThemeName.
	 */
	public String moduleName;

	/**
	 * Theme name
	 */
	private BridavikPreferences.ThemeName mThemeName = BridavikPreferences.ThemeName.UNDEFINED;

	/**
	 * Application context.
	 */
	private final Context mContext;

	/**
	 * Application instance.
	 */
	private final BridavikApplication mApplication;

	/**
	 * Class constructor.
	 * 
	 * @param moduleName
	 *            Module name
	 */
	public BaseThemeParameters(final String moduleName) {
		// The theme is decided once here. The application instance must already exist, because its
		// context is read straight away.
		this.moduleName = moduleName;
		// A null name leaves the theme UNDEFINED. "dark" in any letter case gives DARK, and any
		// other non-null name gives LIGHT.
		if (moduleName != null) {
			if (moduleName.equalsIgnoreCase("dark")) {
				mThemeName = BridavikPreferences.ThemeName.DARK;
			} else {
				mThemeName = BridavikPreferences.ThemeName.LIGHT;
			}
		}
		// get instance of the application for the context
		mApplication = BridavikApplication.getApp();
		// get application context
		mContext = mApplication.getApplicationContext();
	}

	/**
	 * Chosen directly by theme rather than through ThemeHelper. On API level 11 and up, LIGHT
	 * gives black and DARK gives white, while an UNDEFINED theme falls out of the switch.
	 */
	public int getEditTextColor() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			switch (mThemeName) {
			case LIGHT:
				return Color.BLACK;
			case DARK:
				return Color.WHITE;
			}
		}
		return Color.BLACK; // Default for pre-Honeycomb or undefined theme
	}

	/**
	 * Same mapping as getEditTextColor on newer API levels, but the fallback is white instead of
	 * black.
	 */
	public int getCheckboxTextColor() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			switch (mThemeName) {
			case LIGHT:
				return Color.BLACK;
			case DARK:
				return Color.WHITE;
			}
		}
		return Color.WHITE; // Default for pre-Honeycomb or undefined theme
	}

	/**
	 * Returns link color in a good for selected theme.
	 * 
	 * @return color
	 */
	public int getLinkColor() {
		// Resolves the same themeUserNameColor attribute as getTweetNameColor, so the two getters
		// share one color.
		return ThemeHelper.getThemeColor(mThemeName, mContext,
				R.attr.themeUserNameColor);
	}

	/**
	 * Returns small text color in a good for selected theme.
	 * 
	 * @return color
	 */
	public int getSmallTextColor() {
		return ThemeHelper.getThemeColor(mThemeName, mContext,
				R.attr.themeSmallTextColor);
	}

	/**
	 * Returns background color in a good for selected theme.
	 * 
	 * @return color
	 */
	public int getBackgroundColor() {
		return ThemeHelper.getThemeColor(mThemeName, mContext,
				R.attr.themeBackgroundColor);
	}

	/**
	 * Returns tweet name color in a good for selected theme.
	 * 
	 * @return color
	 */
	public int getTweetNameColor() {
		return ThemeHelper.getThemeColor(mThemeName, mContext,
				R.attr.themeUserNameColor);
	}

	/**
	 * Returns primary color in a good for selected theme.
	 * 
	 * @return color
	 */
	public int getPrimaryColor() {
		return ThemeHelper.getThemeColor(mThemeName, mContext,
				R.attr.themePrimaryColor);
	}

	/**
	 * Returns secondary color in a good for selected theme.
	 * 
	 * @return color
	 */
	public int getSecondaryColor() {
		return ThemeHelper.getThemeColor(mThemeName, mContext,
				R.attr.themeSecondaryColor);
	}

	/**
	 * Returns the rotate left icon according to the selected theme.
	 * 
	 * @return drawable
	 */
	public Drawable getRotateLeftDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeRotateLeftDrawable);
	}

	/**
	 * Returns the rotate right icon according to the selected theme.
	 * 
	 * @return drawable
	 */
	public Drawable getRotateRightDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeRotateRightDrawable);
	}

	public Drawable getShareMediaDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeShareMediaDrawable);
	}

	public Drawable getDownloadMediaDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeDownloadMediaDrawable);
	}

	public Drawable getBrowseMediaDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeBrowseMediaDrawable);
	}

	public Drawable getTakePhotoDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeTakePhotoDrawable);
	}

	public Drawable getAttachPhotoDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeAttachPhotoDrawable);
	}

	public Drawable getAttachVideoDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeAttachVideoDrawable);
	}

	public Drawable getLocationOnDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeLocationOnDrawable);
	}

	public Drawable getLocationOffDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeLocationOffDrawable);
	}

	/**
	 * The buffer drawables go through ThemeHelper's overload that takes the application, so
	 * mThemeName is not passed for them. getFeaturedDrawable and getFeaturedDrawableResourceId do
	 * the same.
	 */
	public Drawable getBufferOnDrawable() {
		return ThemeHelper.getThemeDrawable(mApplication, mContext,
				R.attr.themeBufferOnDrawable);
	}

	public Drawable getBufferDisabledDrawable() {
		return ThemeHelper.getThemeDrawable(mApplication, mContext,
				R.attr.themeBufferDisabledDrawable);
	}

	public Drawable getBufferSelectedDrawable() {
		return ThemeHelper.getThemeDrawable(mApplication, mContext,
				R.attr.themeBufferSelectedDrawable);
	}

	public Drawable getBufferOffDrawable() {
		return ThemeHelper.getThemeDrawable(mApplication, mContext,
				R.attr.themeBufferOffDrawable);
	}

	public Drawable getSendDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeSendDrawable);
	}

	public Drawable getComposeDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeComposeDrawable);
	}

	/**
	 * Returns the resource id behind the attribute rather than a loaded drawable, or 0 when the
	 * attribute does not resolve to a resource.
	 */
	public int getComposeDrawableResourceId() {
		TypedArray a = ThemeHelper.getThemeDrawableTypedArray(mThemeName,
				mContext, R.attr.themeComposeDrawable);
		return getResourceIdAndRecycle(a);
	}

	/**
	 * With a positive count, draws an UnreadIndicatorDrawable over the top-right corner of the
	 * base icon. A count of zero or less returns the base icon alone.
	 */
	public Drawable getShareLoveDrawable(int count) {
		// Get the base drawable
		Drawable d = getShareLoveDrawable();

		// Overlay the indicator if count is positive
		if (count > 0) {
			// A null base drawable fails at getIntrinsicWidth and ends in the catch below, which
			// hands the same null back.
			try {
				Drawable[] layers = new Drawable[2];
				layers[0] = d;

				// Layer 2 displays the indicator
				UnreadIndicatorDrawable unreadDrawable = new UnreadIndicatorDrawable(
						mContext);
				// Placement uses intrinsic sizes, so the indicator is positioned against the base
				// icon's natural size, not its final bounds.
				int dw = d.getIntrinsicWidth();
				int dh = d.getIntrinsicHeight();
				int udw = unreadDrawable.getIntrinsicWidth();
				int udh = unreadDrawable.getIntrinsicHeight();

				if (count < 10) {
					unreadDrawable.setText("+");
				} else {
					unreadDrawable.setText("+");
				}

				layers[1] = unreadDrawable;
				LayerDrawable layerDrawable = new LayerDrawable(layers);
				// The insets push layer 1 to the top-right: left inset dw - udw and bottom inset
				// dh - udh. With a 48x48 icon and a 16x16 indicator the insets are 32, 0, 0, 32,
				// so the indicator fills x 32..48 and y 0..16.
				layerDrawable.setLayerInset(1, dw - udw, 0, 0, dh - udh);
				return layerDrawable;
			} catch (Exception e) {
				// On failure, fall back to the plain drawable
				return d;
			}
		} else {
			return d;
		}
	}

	public Drawable getShareLoveDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeShareLoveDrawable);
	}

	public Drawable getFeaturedDrawable() {
		return ThemeHelper.getThemeDrawable(mApplication, mContext,
				R.attr.themeMenuFeaturedDrawable);
	}

	public int getFeaturedDrawableResourceId() {
		TypedArray a = ThemeHelper.getThemeDrawableTypedArray(mApplication,
				mContext, R.attr.themeMenuFeaturedDrawable);
		return getResourceIdAndRecycle(a);
	}

	public Drawable getSearchDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeSearchDrawable);
	}

	public int getSearchDrawableResourceId() {
		TypedArray a = ThemeHelper.getThemeDrawableTypedArray(mThemeName,
				mContext, R.attr.themeSearchDrawable);
		return getResourceIdAndRecycle(a);
	}

	public Drawable getTrashDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeTrashDrawable);
	}

	public Drawable getSaveDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeSaveDrawable);
	}

	public Drawable getFavoriteDrawable() {
		return ThemeHelper.getThemeDrawable(mThemeName, mContext,
				R.attr.themeFavoriteDrawable);
	}

	/**
	 * The home, mentions, direct and refresh icons are exposed in this class only as resource ids,
	 * each resolved from the stored theme name.
	 */
	public int getHomeDrawableResourceId() {
		TypedArray a = ThemeHelper.getThemeDrawableTypedArray(mThemeName,
				mContext, R.attr.themeHomeDrawable);
		return getResourceIdAndRecycle(a);
	}

	public int getMentionsDrawableResourceId() {
		TypedArray a = ThemeHelper.getThemeDrawableTypedArray(mThemeName,
				mContext, R.attr.themeMentionsDrawable);
		return getResourceIdAndRecycle(a);
	}

	public int getDirectDrawableResourceId() {
		TypedArray a = ThemeHelper.getThemeDrawableTypedArray(mThemeName,
				mContext, R.attr.themeDirectDrawable);
		return getResourceIdAndRecycle(a);
	}

	public int getRefreshDrawableResourceId() {
		TypedArray a = ThemeHelper.getThemeDrawableTypedArray(mThemeName,
				mContext, R.attr.themeRefreshDrawable);
		return getResourceIdAndRecycle(a);
	}

	/**
	 * Resolves themeBackgroundSplit to a resource id, or 0 when it has none.
	 */
	public int getSplitDrawableResourceId() {
		TypedArray a = ThemeHelper.getThemeDrawableTypedArray(mThemeName,
				mContext, R.attr.themeBackgroundSplit);
		return getResourceIdAndRecycle(a);
	}

	/**
	 * The widget getters, including getWidgetRoundedCornersTop and getWidgetRoundedCornersBottom
	 * whose names lack ResourceId, all return resource ids rather than drawables.
	 */
	public int getWidgetRoundedCornersResourceId() {
		TypedArray a = ThemeHelper.getThemeDrawableTypedArray(mThemeName,
				mContext, R.attr.themeWidgetBackgroundDrawable);
		return getResourceIdAndRecycle(a);
	}

	public int getWidgetScrollUpDrawableResourceId() {
		TypedArray a = ThemeHelper.getThemeDrawableTypedArray(mThemeName,
				mContext, R.attr.themeWidgetScrollUpDrawable);
		return getResourceIdAndRecycle(a);
	}

	public int getWidgetScrollDownDrawableResourceId() {
		TypedArray a = ThemeHelper.getThemeDrawableTypedArray(mThemeName,
				mContext, R.attr.themeWidgetScrollDownDrawable);
		return getResourceIdAndRecycle(a);
	}

	public int getWidgetRoundedCornersTop() {
		TypedArray a = ThemeHelper.getThemeDrawableTypedArray(mThemeName,
				mContext, R.attr.themeWidgetRoundedCornersTop);
		return getResourceIdAndRecycle(a);
	}

	public int getWidgetRoundedCornersBottom() {
		TypedArray a = ThemeHelper.getThemeDrawableTypedArray(mThemeName,
				mContext, R.attr.themeWidgetRoundedCornersBottom);
		return getResourceIdAndRecycle(a);
	}

	/**
	 * Expects the wanted attribute at index 0 and returns 0 when it has no resource. The array is
	 * recycled here, so callers must not read it afterwards and need not recycle it themselves.
	 */
	private static int getResourceIdAndRecycle(TypedArray a) {
		int id = a.getResourceId(0, 0);
		a.recycle();
		return id;
	}

}
