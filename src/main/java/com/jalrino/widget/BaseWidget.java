/*
 * Base widget provider that owns the shared store and the background loading. StoreLoader tasks
 * run off the main thread for one mode. They refetch from the server when forced or when that list
 * is older than CACHE_TIMEOUT_MS. They refill the list with up to PAGE_SIZE stored items that are
 * not marked deleted, then run render on the main thread. updateWidget starts three such loaders,
 * and only the mentions loader redraws, through updateWidgets and then onWidgetUpdate, which
 * subclasses override to draw. Helpers build avatar cache names and send a counters broadcast.
 */
package com.jalrino.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.ImageCache;
import com.jalrino.util.io.FileNameUtil;
import com.jalrino.model.twitter.DirectMessage;
import com.jalrino.model.twitter.Tweet;
import com.solronex.helper.UCLogger;

import java.util.List;

public class BaseWidget extends AppWidgetProvider {

    protected static final String TAG = "BaseWidget";

    protected static int updateCount = 0;
    protected static final String TIMELINE_KEY_PREFIX = "widget_timeline";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, so a list is refetched at most once every thirty minutes
     * unless an update is forced.
     */
    protected static final long CACHE_TIMEOUT_MS = 30 * 60 * 1000;

    /**
     * Static and shared by every provider instance. onEnabled and updateWidget overwrite it.
     */
    protected static Context appContext;

    protected static final int DEFAULT_MODE = 2;

    protected boolean initialized = false;

    protected boolean enabled = false;

    protected WidgetStore tweetStore = WidgetStore.getInstance();

    protected static final int PAGE_SIZE = 20;

    /**
     * Mode numbers that index the store's lists. BaseScrollableWidget uses the same numbers for
     * its tabs.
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

    /**
     * Calls onWidgetUpdate once per id, in array order. The base onWidgetUpdate does nothing.
     */
    public void updateWidgets(Context context, int[] appWidgetIds) {
        int N = appWidgetIds.length;

        for (int i = 0; i < N; ++i) {
            int appWidgetId = appWidgetIds[i];
            onWidgetUpdate(context, appWidgetId);
        }

    }

    public void onWidgetUpdate(Context context, int appWidgetId) {
    }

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

    /**
     * True when forced or once the age reaches the timeout. For example, a list stamped at t is
     * stale at t + 1,800,000 but not at t + 1,799,999.
     */
    private boolean shouldRefresh(long clearStoreTime, boolean forceUpdate) {
        return forceUpdate || ((System.currentTimeMillis() - clearStoreTime) >= CACHE_TIMEOUT_MS);
    }


    protected String getTimelineKey(TwitterAccount account) {
        return TIMELINE_KEY_PREFIX + account.getAccountId();
    }

    /**
     * Builds the name as token, "_", the encoded user id, then the url's extension. The extension
     * runs from the last '.' and includes the dot. For example, ".png" (4 chars) is kept, but
     * ".jpeg" (5) becomes ".jpg". The url must contain a '.'.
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
        ImageCache.assignRemoteImageToIcon(fileName, url, container, layout, 0, true);
    }

    /**
     * Keeps the input order and skips tweets flagged deleted, so the stored list can be shorter
     * than the input.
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


    /**
     * Does nothing without a context. Any receiver for COUNTERS_ACTION gets an intent whose only
     * payload is the EXTRA_COUNTERS flag.
     */
    protected void sendCountersBroadcast(Context context) {


        if (context != null) {
            Intent intent = new Intent();
            intent.setAction(COUNTERS_ACTION);
            intent.putExtra("EXTRA_COUNTERS", true);
            context.sendBroadcast(intent);
        }
    }

    /* Broadcast action for counter updates */
    public static final String COUNTERS_ACTION = "bridavik.broadcast.update.counters";

    /**
     * Brings one list of the store (by mode number) up to date for a widget: from the server when
     * forced or when the list was fetched more than CACHE_TIMEOUT_MS ago, then the newest PAGE_SIZE
     * stored items of the active account. Then the widget is drawn again.
     */
    protected abstract static class StoreLoader extends AsyncTask<WidgetUpdateRequest, Void, WidgetUpdateRequest> {

        protected final BaseWidget widget;
        private final int mode;

        protected StoreLoader(BaseWidget widget, int mode) {
            this.widget = widget;
            this.mode = mode;
        }

        @Override
        protected WidgetUpdateRequest doInBackground(WidgetUpdateRequest... requests) {
            // Only the first request is used, so each loader instance serves a single widget.
            WidgetUpdateRequest request = requests[0];
            TwitterAccount account = AccountManager.getInstance().getActiveAccount();
            // With no active account the stored list is left as it was, but render still runs
            // after this returns.
            if (account == null) {
                return request;
            }
            TwitterApiPlus api = TwitterApiPlus.getInstance();
            WidgetStore store = widget.tweetStore;
            if (widget.shouldRefresh(store.getClearStoreTime(mode), request.forceUpdate)) {
                try {
                    if (mode == MODE_TIMELINE_INDEX) {
                        api.fetchHomeTimeline(account, false);
                    } else if (mode == MODE_MENTIONS_INDEX) {
                        api.fetchMentions(account, false);
                    } else {
                        api.UpdateDirectMessagesForAccount(account, BridavikPreferences.getLastDirectMessageCheck(api.getDatabase()),
                                api.getLatestDbForAccount(account));
                    }
                    // The time is stamped only after the fetch succeeds, so a failed fetch is
                    // tried again on the next run.
                    store.setClearStoreTime(mode, System.currentTimeMillis());
                } catch (Exception e) {
                    UCLogger.e(TAG, "widget refresh failed, showing the stored items", e);
                }
            }
            List list = store.getList(mode);
            // The list is cleared and refilled while holding its own lock, so other code that
            // synchronizes on the same list never sees it half-filled.
            synchronized (list) {
                list.clear();
                if (mode == MODE_DM_INDEX) {
                    List<DirectMessage> messages = api.DBgetDirectMessages(account);
                    // Takes the first min(PAGE_SIZE, size) messages. For example, 35 stored
                    // messages give items 0 to 19, and 5 give all 5.
                    widget.addVisibleMessages(list, messages.subList(0, Math.min(PAGE_SIZE, messages.size())));
                } else {
                    widget.addVisibleTweets(list, api.getCachedTweets(account,
                            mode == MODE_TIMELINE_INDEX ? TwitterApiPlus.TYPE_TIMELINE : TwitterApiPlus.TYPE_MENTION, PAGE_SIZE));
                }
            }
            return request;
        }

        @Override
        protected void onPostExecute(WidgetUpdateRequest request) {
            // AsyncTask runs this on the main thread, where the RemoteViews update is pushed.
            render(request);
        }

        /** Draws the widget again once the list is loaded. */
        protected void render(WidgetUpdateRequest request) {
            widget.updateWidgets(request.context, new int[] {request.appWidgetId});
        }
    }

    static class TimelineCountLoader extends StoreLoader {
        TimelineCountLoader(BaseWidget widget) {
            super(widget, MODE_TIMELINE_INDEX);
        }

        /** The widget is drawn once per update: by MentionsCountLoader, which updateWidget starts last. */
        @Override
        protected void render(WidgetUpdateRequest request) {
        }
    }

    static class MentionsCountLoader extends StoreLoader {
        MentionsCountLoader(BaseWidget widget) {
            super(widget, MODE_MENTIONS_INDEX);
        }
    }

    static class DirectMessagesCountLoader extends StoreLoader {
        DirectMessagesCountLoader(BaseWidget widget) {
            super(widget, MODE_DM_INDEX);
        }

        /**
         * Draws nothing either; the mentions loader's redraw covers this update.
         */
        @Override
        protected void render(WidgetUpdateRequest request) {
        }
    }
}
