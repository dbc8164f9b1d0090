package com.jalrino.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

/**
 * One widget to bring up to date: which widget, and whether the server must be asked even when the
 * stored items are recent.
 */
public class WidgetUpdateRequest {

	public final Context context;
	public final AppWidgetManager appWidgetManager;
	public final int appWidgetId;
	public final boolean forceUpdate;

	public WidgetUpdateRequest(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean forceUpdate) {
		this.context = context;
		this.appWidgetManager = appWidgetManager;
		this.appWidgetId = appWidgetId;
		this.forceUpdate = forceUpdate;
	}
}
