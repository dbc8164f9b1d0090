package com.jalrino.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.jalrino.util.io.FileNameUtil;
import com.jalrino.model.twitter.Account;
import com.jalrino.model.twitter.DirectMessage;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.ui.TweetImageLoader;

import java.util.List;

/**
 * Base provider holding the shared WidgetStore and the mode numbers the subclasses use.
 */
public class BaseWidget extends AppWidgetProvider {

    protected static final String TAG = "BaseWidget";

    protected static int updateCount = 0;
    protected static final String TIMELINE_KEY_PREFIX = "widget_timeline";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes.
     */
    protected static final long CACHE_TIMEOUT_MS = 30 * 60 * 1000;

    /**
     * Static, so all provider instances share the last context stored by any update path.
     */
    protected static Context appContext;

    protected static final int DEFAULT_MODE = 2;

    protected boolean initialized = false;

    protected boolean enabled = false;

    protected WidgetStore tweetStore = WidgetStore.getInstance();

    protected static final int PAGE_SIZE = 20;

    /**
     * Mode numbers stored in WidgetStore. BaseScrollableWidget uses the same values as literals.
     */
    static final int MODE_TIMELINE_INDEX = 0;
    static final int MODE_DM_INDEX = 1;
    static final int MODE_MENTIONS_INDEX = 2;

    protected SharedPreferences prefs;


    @Override
    public void onEnabled(Context context) {
        appContext = context;
        super.onEnabled(context);
    }


    public int getLayoutId() {
        return 0;
    }

    public void updateWidgets(Context context, int[] appWidgetIds) {
        int N = appWidgetIds.length;

        for (int i = 0; i < N; ++i) {
            int appWidgetId = appWidgetIds[i];
            onWidgetUpdate(context, appWidgetId);
        }

    }

    public void onWidgetUpdate(Context context, int appWidgetId) {
    }

    /**
     * Starts one count loader per mode, each passing forceUpdate through.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int widgetId, boolean forceUpdate) {

        this.appContext = context;

        TimelineCountLoader timelineLoader = new TimelineCountLoader(this);
        timelineLoader.execute(new WidgetUpdateRequest(context, appWidgetManager, widgetId, forceUpdate));

        DirectMessagesCountLoader dmLoader = new DirectMessagesCountLoader(this);
        dmLoader.execute(new WidgetUpdateRequest(context, appWidgetManager, widgetId, forceUpdate));

        MentionsCountLoader mentionsLoader = new MentionsCountLoader(this);
        mentionsLoader.execute(new WidgetUpdateRequest(context, appWidgetManager, widgetId, forceUpdate));
    }

    private boolean shouldRefresh(long clearStoreTime, boolean forceUpdate) {
        // True when forced or when at least 30 minutes have passed since clearStoreTime. A store
        // cleared 31 minutes ago refreshes; one cleared 10 minutes ago does not.
        return forceUpdate || ((System.currentTimeMillis() - clearStoreTime) >= CACHE_TIMEOUT_MS);
    }


    protected String getTimelineKey(Account account) {
        return TIMELINE_KEY_PREFIX + account.getId();
    }

    /**
     * Name is token + "_" + encoded user id + extension. The extension is the text from the url's
     * last '.': ".png" is kept, ".jpeg" (5 chars) becomes ".jpg". A url with no '.' makes
     * substring(-1) throw.
     */
    static String buildImageFileName(String token, long userId, String url) {

        String res = token + "_"
                + FileNameUtil.encode(String.valueOf(userId));


        if (url.substring(url.lastIndexOf('.')).length() > 4)
            res += ".jpg";
        else
            res += url.substring(url.lastIndexOf('.'));
        return res;
    }

    protected static void loadAvatar(RemoteViews container, int layout, String token, long userId, String url) {
        String fileName = buildImageFileName(token, userId, url);
        TweetImageLoader.loadImage(fileName, url, container, layout, 0, true);
    }

    /**
     * Appends non-deleted items in their original order and leaves existing contents alone.
     */
    protected void addVisibleTweets(List tweetsToStore, List newTweets) {
        for (Tweet t : (List<Tweet>) newTweets) {
            if (!t.deleted) {
                tweetsToStore.add(t);
            }
        }
    }

    protected void addVisibleMessages(List dmsToStore, List newMessages) {
        for (DirectMessage m : (List<DirectMessage>) newMessages) {
            if (!m.deleted) {
                dmsToStore.add(m);
            }
        }
    }


    protected void sendCountersBroadcast(Context context) {


        // With a null context nothing is sent.
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(COUNTERS_ACTION);
            intent.putExtra("EXTRA_COUNTERS", true);
            context.sendBroadcast(intent);
        }
    }

    /* Broadcast action for counter updates */
    public static final String COUNTERS_ACTION = "bridavik.broadcast.update.counters";
}
