package com.jalrino.util;

import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for nested preference screens, which open in a dialog of their own.
 */
public final class PreferenceUtils {

	private static final List<PreferenceScreen> screens = new ArrayList<PreferenceScreen>();

	private PreferenceUtils() {
	}

	/**
	 * Once the nested screen is open, a tap on its dialog's home view (homeId) goes to listener.
	 * The screen is held until release().
	 */
	public static void setHomeClickListener(final PreferenceScreen screen, final int homeId, final View.OnClickListener listener) {
		if (screen == null) {
			return;
		}
		screens.add(screen);
		screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Dialog dialog = screen.getDialog();
				if (dialog != null) {
					if (dialog.getActionBar() != null) {
						dialog.getActionBar().setDisplayHomeAsUpEnabled(true);
					}
					View home = dialog.findViewById(homeId);
					if (home != null) {
						home.setOnClickListener(listener);
					}
				}
				return false;
			}
		});
	}

	/** Lets go of the screens given to setHomeClickListener. */
	public static void release() {
		for (PreferenceScreen screen : screens) {
			screen.setOnPreferenceClickListener(null);
		}
		screens.clear();
	}
}
