package com.jalrino.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.jalrino.activity.SendTweet;
import com.bridavik.dao.sqlite.AccountManager;
import com.jalrino.util.Theme2;
import com.jalrino.util.ThemeManager;

import java.util.Random;

public class Widget3X1 extends BaseWidget {

    @Override
    public int getLayoutId() {
        return R.layout.widget_3x1;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
        for (int widgetId : widgetIds) {
            updateWidget(context, appWidgetManager, widgetId, false);
        }
    }

    @Override
    public void onWidgetUpdate(Context context, int widgetId) {
        // Update the widget itself
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
        Theme2 theme = ThemeManager.getCurrentTheme();

        views.setTextViewText(R.id.tweetcount, Integer.toString(tweetStore.tweetCount));
        views.setTextViewText(R.id.mentioncount, Integer.toString(tweetStore.mentionCount));
        views.setTextViewText(R.id.dmscount, Integer.toString(tweetStore.dmCount));

        views.setViewVisibility(R.id.tweetcount, (tweetStore.tweetCount > 0)?View.VISIBLE:View.INVISIBLE);
        views.setViewVisibility(R.id.mentioncount, (tweetStore.mentionCount > 0)?View.VISIBLE:View.INVISIBLE);
        views.setViewVisibility(R.id.dmscount, (tweetStore.dmCount > 0)?View.VISIBLE:View.INVISIBLE);

        views.setInt(R.id.widget_3x1_main_layout, "setBackgroundResource", theme.getWidgetBackground());

        views.setImageViewResource(R.id.ButtonTimeline, theme.getTimelineButtonIcon());
        views.setImageViewResource(R.id.ButtonMentions, theme.getMentionsButtonIcon());
        views.setImageViewResource(R.id.ButtonMessages, theme.getMessagesButtonIcon());
        views.setImageViewResource(R.id.ButtonNewTweet, theme.getNewTweetButtonIcon());
        views.setTextColor(R.id.widget_account_label, theme.getWidgetTextColor());

        // Launch bridavik when clicking the logo
        Intent intent = new Intent(context, BridavikMain.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.ButtonLogo, pendingIntent );

        // Direct messages
        Intent dm_intent = new Intent(context, BridavikMain.class);
        dm_intent.putExtra("TabName", "TAB_DIRECT_MESSAGES");
        dm_intent.putExtra("EXTRA_SET_DMS", 0);
        dm_intent.setAction(Integer.toString(new Random().nextInt()));
        PendingIntent dmPendingIntent = PendingIntent.getActivity(context, 0, dm_intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.ButtonMessages, dmPendingIntent );

        // Mentions
        Intent mentions_intent = new Intent(context, BridavikMain.class);
        mentions_intent.putExtra("TabName", "TAB_MENTIONS");
        mentions_intent.putExtra("EXTRA_SET_MENTIONS", 0);
        mentions_intent.setAction(Integer.toString(new Random().nextInt()));
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, mentions_intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.ButtonMentions, mPendingIntent );

        // Tweets
        Intent tweet_intent = new Intent(context, BridavikMain.class);
        tweet_intent.setAction(Integer.toString(new Random().nextInt()));
        tweet_intent.putExtra("TabName", "TAB_TIMELINE");
        tweet_intent.putExtra("EXTRA_SET_TWEETS", 0);
        PendingIntent twPendingIntent = PendingIntent.getActivity(context, 0, tweet_intent, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.ButtonTimeline, twPendingIntent );

        // New tweet
        Intent intent2 = new Intent(context, SendTweet.class);
        PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.ButtonNewTweet, pendingIntent2 );

        if (AccountManager.getInstance().getActiveAccount() == null) {
            views.setTextViewText(R.id.widget_account_label, "Please login.");
        } else {
            views.setTextViewText(R.id.widget_account_label, "@" + AccountManager.getInstance().getActiveAccount().getUsername());
        }
        AppWidgetManager m = AppWidgetManager.getInstance(context);
        m.updateAppWidget(widgetId, views);
    }
}
