package com.jalrino.util;

import android.content.Context;

import com.jalrino.BridavikApplication;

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
}
