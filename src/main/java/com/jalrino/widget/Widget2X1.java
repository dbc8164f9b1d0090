/*
 * Small widget showing three counts and a logo button that opens the main activity. onUpdate goes
 * through BaseWidget.updateWidget for each id. Once the mentions loader finishes, updateWidgets
 * calls onWidgetUpdate here, which draws the current sizes of the store's tweet, mention and
 * direct-message lists.
 */
package com.jalrino.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalrino.BridavikMain;
import com.jalrino.R;

public class Widget2X1 extends BaseWidget {

    private static final String TAG5 = "Widget2X1";

    @Override
    public int getLayoutId() {
        return R.layout.widget_post;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, false);
        }
    }

    @Override
    public void onWidgetUpdate(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());

        // The counts are list sizes read at draw time, not the store's separate counter fields
        // used by the scrollable widget.
        views.setTextViewText(R.id.tweetcount, Integer.toString(tweetStore.getTweets().size()));
        views.setTextViewText(R.id.mentioncount, Integer.toString(tweetStore.getMentions().size()));
        views.setTextViewText(R.id.dmscount, Integer.toString(tweetStore.getDirectMessages().size()));
        // Request code 0 with an identical intent, so every instance of this widget shares one
        // PendingIntent.
        views.setOnClickPendingIntent(R.id.ButtonLogo, PendingIntent.getActivity(context, 0, new Intent(context, BridavikMain.class), PendingIntent.FLAG_IMMUTABLE));

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

}
