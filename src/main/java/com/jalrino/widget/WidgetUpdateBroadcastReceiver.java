package com.jalrino.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.jalrino.BridavikMain;

public class WidgetUpdateBroadcastReceiver extends BroadcastReceiver {

	public static final String ACCOUNT_KEY            = "EXTRA_ACCOUNT";
	public static final String COUNTERS_KEY           = "EXTRA_COUNTERS";
	public static final String INCREMENT_TWEETS_KEY   = "EXTRA_INCREMENT_TWEETS";
	public static final String INCREMENT_MENTIONS_KEY = "EXTRA_INCREMENT_MENTIONS";
	public static final String INCREMENT_DMS_KEY      = "EXTRA_INCREMENT_DMS";
	public static final String SET_TWEETS_KEY         = "EXTRA_SET_TWEETS";
	public static final String SET_MENTIONS_KEY       = "EXTRA_SET_MENTIONS";
	public static final String SET_DMS_KEY            = "EXTRA_SET_DMS";

	@Override
	public void onReceive(Context context, Intent intent) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] ids4x4 = widgetManager.getAppWidgetIds(new ComponentName(context, Widget4X4.class));
		int[] ids4x3 = widgetManager.getAppWidgetIds(new ComponentName(context, Widget4X3.class));
		int[] ids4x2 = widgetManager.getAppWidgetIds(new ComponentName(context, Widget4X2.class));
		int[] ids3x1 = widgetManager.getAppWidgetIds(new ComponentName(context, Widget3X1.class));

		if (intent.hasExtra("account") || (intent.getAction() != null && intent.getAction().equals(BridavikMain.ACTION_THEME_LOADED))) {
			if (ids4x4.length > 0) {
				Widget4X4 w = new Widget4X4();
				w.onUpdate(context, widgetManager, ids4x4);
			}
			if (ids4x3.length > 0) {
				Widget4X3 w = new Widget4X3();
				w.onUpdate(context, widgetManager, ids4x3);
			}
			if (ids4x2.length > 0) {
				Widget4X2 w = new Widget4X2();
				w.onUpdate(context, widgetManager, ids4x2);
			}
			if (ids3x1.length > 0) {
				Widget3X1 w = new Widget3X1();
				w.onUpdate(context, widgetManager, ids3x1);
			}
		}

		if (intent.hasExtra(COUNTERS_KEY)) {
			if (intent.hasExtra(INCREMENT_TWEETS_KEY)) {
				WidgetStore.getInstance().tweetCount += 1;
			}
			if (intent.hasExtra(INCREMENT_MENTIONS_KEY)) {
				WidgetStore.getInstance().mentionCount += 1;
			}
			if (intent.hasExtra(INCREMENT_DMS_KEY)) {
				WidgetStore.getInstance().dmCount += 1;
			}
			
			if (intent.hasExtra(SET_TWEETS_KEY)) {
				int s = intent.getIntExtra(SET_TWEETS_KEY, 0);
				WidgetStore.getInstance().tweetCount = s;
			}
			if (intent.hasExtra(SET_MENTIONS_KEY)) {
				int s = intent.getIntExtra(SET_MENTIONS_KEY, 0);
				WidgetStore.getInstance().mentionCount = s;
			}
			if (intent.hasExtra(SET_DMS_KEY)) {
				int s = intent.getIntExtra(SET_DMS_KEY, 0);
				WidgetStore.getInstance().dmCount = s;
			}

			if (ids4x4.length > 0) {
				Widget4X4 w = new Widget4X4();
				w.updateWidgets(context, ids4x4);
			}
			if (ids4x3.length > 0) {
				Widget4X3 w = new Widget4X3();
				w.updateWidgets(context, ids4x3);
			}
			if (ids4x2.length > 0) {
				Widget4X2 w = new Widget4X2();
				w.updateWidgets(context, ids4x2);
			}
			if (ids3x1.length > 0) {
				Widget3X1 w = new Widget3X1();
				w.updateWidgets(context, ids3x1);
			}
		}
	}

	public static void sendAccountUpdate(Context context) {
		Intent broadcast = new Intent(context, WidgetUpdateBroadcastReceiver.class);
		broadcast.putExtra("account", 0);
		context.sendBroadcast(broadcast);
	}

}
