/*
 * Drives a home-screen widget that shows one of three lists per widget: timeline, mentions or
 * direct messages, chosen by mode numbers 0, 2 and 1 kept in the widget store. onUpdate starts
 * three loaders per widget, and each one refreshes its list and then redraws page 0 through
 * renderWidget. Button taps come back as broadcasts to this same provider class; onReceive
 * switches the mode, changes the page or forces a refresh, then redraws. renderWidget either binds
 * a self-scrolling list served by WidgetScrollService or fills up to four fixed rows with
 * fillTweetRow and wires up/down buttons that carry the target page. With no accounts, the clear
 * layout is shown instead.
 */
package com.jalrino.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.jalrino.activity.SendTweet;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.ui.ImageCache;
import com.jalrino.util.Theme2;
import com.jalrino.util.ThemeManager;
import com.solronex.helper.util.TimeFormatUtils;
import com.jalrino.model.twitter.CommunicationEntity;
import com.jalrino.model.twitter.DirectMessage;
import com.jalrino.model.twitter.Tweet;

public class BaseScrollableWidget extends BaseWidget {


    /**
     * Broadcast actions sent back to this provider by its buttons. onReceive maps MODE_TIMELINE to
     * mode 0, MODE_DM to 1 and MODE_MENTIONS to 2, matching the MODE_*_INDEX numbers in
     * BaseWidget.
     */
    public static final String MODE_TIMELINE = "mode_timeline";
    public static final String MODE_MENTIONS = "mode_mentions";
    public static final String MODE_DM = "mode_dm";
    public static final String ACTION_DOWN = "action_down";
    public static final String ACTION_UP = "action_up";
    public static final String ACTION_REFRESH = "action_refresh";
    public static final String ACTION_TWEET = "action_tweet";
    public static final String ACTION_SEARCH = "action_search";


    /**
     * Zero-based page index carried by the up/down intents. renderWidget clamps it before storing
     * it, so onReceive draws the value as received.
     */
    public static final String EXTRA_PAGE = "extra_page";

    /**
     * Rewritten from the SDK level on every render. It picks between the remote list (API 11 and
     * later) and the fixed rows with paging buttons.
     */
    private static boolean remoteListSupported = false;

    /**
     * Rows per page in fixed-row mode. fillTweetRow maps only positions 0 to 3, and renderWidget
     * hides spare rows only for 1 and 3, so other values leave rows unmapped or shown.
     */
    protected int getItemsPerPage() {
        return 4;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // With no accounts no loader starts; each widget just shows the clear layout that opens
        // the main activity.
        if (AccountManager.getInstance().getAccounts().size() == 0) {
            for (int widgetId : appWidgetIds) {
                showEmptyWidget(context, widgetId);
            }
        } else {

            // forceUpdate is false, so each loader fetches only if its list is older than the
            // cache timeout. Each loader redraws page 0 when it finishes, so a widget can be drawn
            // three times per update.
            for (int widgetId : appWidgetIds) {
                TimelineLoader timelineLoader = new TimelineLoader(this);
                timelineLoader.execute(new WidgetUpdateRequest(context, appWidgetManager, widgetId, false));

                MentionsLoader mentionsLoader = new MentionsLoader(this);
                mentionsLoader.execute(new WidgetUpdateRequest(context, appWidgetManager, widgetId, false));

                DirectMessagesLoader dmLoader = new DirectMessagesLoader(this);
                dmLoader.execute(new WidgetUpdateRequest(context, appWidgetManager, widgetId, false));
            }

        }
    }


    /**
     * Request code 0 is shared by every widget, which is fine because the intent is identical for
     * all of them.
     */
    protected void showEmptyWidget(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_4x3_clear);
        views.setOnClickPendingIntent(R.id.tweetholder, PendingIntent.getActivity(context, 0, new Intent(context, BridavikMain.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Theme2 theme = ThemeManager.getTheme();

        views.setTextColor(R.id.text_title, theme.getTextColor());
        views.setTextColor(R.id.text_content, theme.getTextColor());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(widgetId, views);
    }


    /**
     * Replaces BaseWidget.updateWidget without calling super, so calls made here only record the
     * context and start no count loaders.
     */
    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int widgetId, boolean forceUpdate) {

        this.appContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every broadcast that renderWidget builds puts the widget id under "appWidgetId".
        // Broadcasts without it get INVALID_APPWIDGET_ID.
        final int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);

        if (null != action) {
            // A tab switch stores the new mode, draws page 0 from what is already stored, and
            // forces a server load only when that widget's stored list is empty.
            if (action.equals(MODE_TIMELINE)) {
                tweetStore.setMode(appWidgetId, 0);
                renderWidget(context, appWidgetId, 0);
                if (tweetStore.getItems(appWidgetId).size() == 0) {
                    refreshWidget(context, appWidgetId);
                }
            } else if (action.equals(MODE_MENTIONS)) {
                tweetStore.setMode(appWidgetId, 2);
                renderWidget(context, appWidgetId, 0);
                if (tweetStore.getItems(appWidgetId).size() == 0) {
                    refreshWidget(context, appWidgetId);
                }

            } else if (action.equals(MODE_DM)) {
                tweetStore.setMode(appWidgetId, 1);
                renderWidget(context, appWidgetId, 0);
                if (tweetStore.getItems(appWidgetId).size() == 0) {
                    refreshWidget(context, appWidgetId);
                }

            } else if (action.equals(ACTION_DOWN)) {
                // No further clamping is needed here: renderWidget computed this page so that it
                // still has at least one item, or kept the current page.
                int page = intent.getIntExtra(EXTRA_PAGE, 0);
                renderWidget(context, appWidgetId, page);
            } else if (action.equals(ACTION_UP)) {
                int page = intent.getIntExtra(EXTRA_PAGE, 0);
                renderWidget(context, appWidgetId, page);
                // Reaching page 0 also triggers a forced refresh. Because the up intent on page 0
                // carries 0, pressing up at the top refreshes, and so does stepping from page 1 to
                // page 0.
                if (intent.getIntExtra(EXTRA_PAGE, 0) == 0) {
                    refreshWidget(context, appWidgetId);
                }
            } else if (action.equals(ACTION_REFRESH)) {
                refreshWidget(context, appWidgetId);
            } else if (action.equals(ACTION_SEARCH)) {
                ActivityHelper.showSearch(context);
            } else if (action.equals("widget_tweet_menu_action")) {
                Intent finalIntent = WidgetsContextMenu.createIntent(context);
                finalIntent.fillIn(intent, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(finalIntent);
            }
        }
        // Always runs, so the framework's own widget broadcasts still reach onUpdate and the other
        // AppWidgetProvider callbacks after the custom actions are handled.
        super.onReceive(context, intent);
    }

    /**
     * Shows the updating toast, then forces a load of only the widget's current mode; the loader
     * redraws page 0 when it finishes. For a mode other than 0, 1 or 2 the toast shows but nothing
     * loads.
     */
    private void refreshWidget(Context context, int appWidgetId) {
        Toast.makeText(context, CrashAvoidanceHelper.getString(context, R.string.widget_updating), Toast.LENGTH_LONG).show();
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // appContext is a static field of BaseWidget, so this write is shared by every provider
        // instance.
        this.appContext = context;

        switch (tweetStore.getMode(appWidgetId)) {
            case 0:
                TimelineLoader timelineLoader = new TimelineLoader(this);
                timelineLoader.execute(new WidgetUpdateRequest(context, appWidgetManager, appWidgetId, true));
                break;
            case 2:
                MentionsLoader mentionsLoader = new MentionsLoader(this);
                mentionsLoader.execute(new WidgetUpdateRequest(context, appWidgetManager, appWidgetId, true));
                break;
            case 1:
                DirectMessagesLoader dmLoader = new DirectMessagesLoader(this);
                dmLoader.execute(new WidgetUpdateRequest(context, appWidgetManager, appWidgetId, true));
                break;
        }
    }


    /**
     * Fills fixed row number position (0 to 3) with one item. The row's view ids are chosen first;
     * note that the layout ids count 1 to 4. A null entity hides the row with INVISIBLE, so it
     * keeps its space. Tapping the text or the sender opens the widget context menu for that item.
     */
    public void fillTweetRow(RemoteViews views, CommunicationEntity entity, int position, Context context, Bundle bundle) {
        int profileImage = 0;
        int timeLayout = 0;
        int retweetImage = 0;
        int tweetLabel = 0;
        int userName2 = 0;
        int layout = 0;
        int userLabel = 0;

        Theme2 theme = ThemeManager.getTheme();

        switch (position) {
            case 0:
                profileImage = R.id.ImageFromTouit0;
                timeLayout = R.id.TextTouitTime0;
                retweetImage = R.id.ImageRetweet0;
                tweetLabel = R.id.TextTouitText0;
                userName2 = R.id.TextTouitFrom0;
                layout = R.id.LinearLayoutTweet1;
                userLabel = R.id.TextTouitSender0;
                break;
            case 1:
                profileImage = R.id.ImageFromTouit1;
                timeLayout = R.id.TextTouitTime1;
                retweetImage = R.id.ImageRetweet1;
                tweetLabel = R.id.TextTouitText1;
                userName2 = R.id.TextTouitFrom1;
                layout = R.id.LinearLayoutTweet2;
                userLabel = R.id.TextTouitSender1;
                break;
            case 2:
                profileImage = R.id.ImageFromTouit2;
                timeLayout = R.id.TextTouitTime2;
                retweetImage = R.id.ImageRetweet2;
                tweetLabel = R.id.TextTouitText2;
                userName2 = R.id.TextTouitFrom2;
                layout = R.id.LinearLayoutTweet3;
                userLabel = R.id.TextTouitSender2;
                break;
            case 3:
                profileImage = R.id.ImageFromTouit3;
                timeLayout = R.id.TextTouitTime3;
                retweetImage = R.id.ImageRetweet3;
                tweetLabel = R.id.TextTouitText3;
                userName2 = R.id.TextTouitFrom3;
                layout = R.id.LinearLayoutTweet4;
                userLabel = R.id.TextTouitSender3;
                break;
        }

        if (entity == null) {
            views.setViewVisibility(layout, View.INVISIBLE);
        } else {
            views.setViewVisibility(layout, View.VISIBLE);

            views.setTextViewText(tweetLabel, entity.spans);
            views.setTextViewText(userLabel, entity.userName + " @" + entity.userScreenName);
            // A retweetedStatusId above 0 marks a retweet. The second test below overrides the
            // visibility set here, so a plain tweet ends with the icon GONE, not INVISIBLE.
            if (entity instanceof Tweet) {
                if (((Tweet) entity).retweetedStatusId > 0)
                    views.setViewVisibility(retweetImage, View.VISIBLE);
                else
                    views.setViewVisibility(retweetImage, View.INVISIBLE);

                ImageCache.assignRemoteImageToIcon(((Tweet) entity).getAvatarHash(), ((Tweet) entity).getAvatarUrl(), views, profileImage, 72, false);

                if (((Tweet) entity).retweetedStatusId > 0) {
                    views.setTextViewText(userName2, CrashAvoidanceHelper.getString(context, R.string.general_retweeted_by) + " " + ((Tweet) entity).retweeterName);
                    views.setViewVisibility(retweetImage, View.VISIBLE);
                    views.setViewVisibility(userName2, View.VISIBLE);
                } else {
                    views.setViewVisibility(retweetImage, View.GONE);
                    views.setViewVisibility(userName2, View.GONE);
                }
            } else {
                // Any entity that is not a Tweet is cast to DirectMessage, so only those two kinds
                // are expected here.
                ImageCache.assignRemoteImageToIcon(((DirectMessage) entity).getAvatarHash(), ((DirectMessage) entity).getAvatarUrl(), views, profileImage, 72, false);

            }
            // sortOrder is passed as the creation time that is shown as a relative distance.
            views.setTextViewText(timeLayout, TimeFormatUtils.getCreatedAsDistance(entity.sortOrder));
            views.setTextColor(userLabel, theme.getNameColor());
            views.setTextColor(tweetLabel, theme.getTextColor());
            views.setTextColor(userLabel, theme.getNameColor());

            // Any theme whose name is not "dark" (case-insensitive) gets an opaque white row. The
            // dark theme gets near-black at alpha 0x80, about half transparent.
            if (!theme.name.equalsIgnoreCase("dark")) {
                views.setInt(layout, "setBackgroundColor", Color.argb(0xFF, 0xFF, 0xFF, 0xFF));

                views.setTextColor(userName2, theme.getSecondaryTextColor());
                views.setTextColor(timeLayout, theme.getTimeColor());
            } else {
                views.setInt(layout, "setBackgroundColor", Color.argb(0x80, 0x11, 0x11, 0x11));

                views.setTextColor(userName2, theme.getTimeColor());
                views.setTextColor(timeLayout, theme.getTimeColor());
            }

            Intent contextMenuIntent = WidgetsContextMenu.createIntent(context);
            // PendingIntent matching ignores extras. With request code 0 and FLAG_UPDATE_CURRENT,
            // all rows would share one PendingIntent carrying the last row's extras; a random
            // action makes each row's intent distinct.
            contextMenuIntent.setAction(Math.random() + "");

            if (entity instanceof Tweet) {
                contextMenuIntent.putExtra("EXTRA_STATUS_ID", entity.messageId);
                contextMenuIntent.putExtra("EXTRA_TWEET", entity);
                contextMenuIntent.putExtra("widget_context_menu_mode", ContextMenuMode.TWEET);
            }
            if (entity instanceof DirectMessage) {
                contextMenuIntent.putExtra("EXTRA_MESSAGE", entity);
                contextMenuIntent.putExtra("widget_context_menu_mode", ContextMenuMode.DM);
            }
            // The bundle from renderWidget carries the current TabName, which is merged over the
            // extras above.
            if (bundle != null) {
                contextMenuIntent.putExtras(bundle);
            }

            PendingIntent clickPI = PendingIntent.getActivity(context, 0, contextMenuIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            views.setOnClickPendingIntent(tweetLabel, clickPI);
            views.setOnClickPendingIntent(userLabel, clickPI);
        }
    }


    /**
     * Reached through BaseWidget.updateWidgets and always redraws from page 0.
     */
    @Override
    public void onWidgetUpdate(Context context, int appWidgetId) {
        super.onWidgetUpdate(context, appWidgetId);
        renderWidget(context, appWidgetId, 0);
    }

    /**
     * Rebuilds the whole widget for one id and pushes it with updateAppWidget. currentPage is used
     * only in fixed-row mode.
     */
    public void renderWidget(Context context, int appWidgetId, int currentPage) {

        if (AccountManager.getInstance().getAccounts().size() == 0) {
            showEmptyWidget(context, appWidgetId);
        } else {
            RemoteViews views;

            Theme2 theme = ThemeManager.getTheme();

            remoteListSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

            views = new RemoteViews(context.getPackageName(), R.layout.widget_4x2_new);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            Intent btn1Intent;
            PendingIntent btn1PendingIntent;

            // Each tab broadcasts to this.getClass(), so a subclass receives its own taps. The
            // widget id is the request code, so widgets do not share PendingIntents, and the
            // different actions keep the three tabs apart.
            btn1Intent = new Intent(context, this.getClass());
            btn1Intent.putExtra("appWidgetId", appWidgetId);
            btn1Intent.setAction(MODE_TIMELINE);
            btn1PendingIntent = PendingIntent.getBroadcast(context, appWidgetId, btn1Intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.ButtonTimeline, btn1PendingIntent);

            btn1Intent = new Intent(context, this.getClass());
            btn1Intent.putExtra("appWidgetId", appWidgetId);
            btn1Intent.setAction(MODE_MENTIONS);
            btn1PendingIntent = PendingIntent.getBroadcast(context, appWidgetId, btn1Intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.ButtonMentions, btn1PendingIntent);

            btn1Intent = new Intent(context, this.getClass());
            btn1Intent.putExtra("appWidgetId", appWidgetId);
            btn1Intent.setAction(MODE_DM);
            btn1PendingIntent = PendingIntent.getBroadcast(context, appWidgetId, btn1Intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.ButtonMessages, btn1PendingIntent);

            btn1Intent = new Intent(context, this.getClass());
            btn1Intent.setAction(ACTION_REFRESH);
            btn1Intent.putExtra("appWidgetId", appWidgetId);
            // Without FLAG_UPDATE_CURRENT a matching PendingIntent is reused unchanged; the per-widget request code
            // keeps the stored id correct.
            btn1PendingIntent = PendingIntent.getBroadcast(context, appWidgetId, btn1Intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.ButtonRefresh, btn1PendingIntent);

            // Opens the compose activity directly rather than broadcasting. ACTION_TWEET is set
            // only as the action of that activity intent.
            btn1Intent = new Intent(context, SendTweet.class);
            btn1Intent.setAction(ACTION_TWEET);
            btn1PendingIntent = PendingIntent.getActivity(context, appWidgetId, btn1Intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.ButtonNewTweet, btn1PendingIntent);

            btn1Intent = new Intent(context, this.getClass());
            btn1Intent.setAction(ACTION_SEARCH);
            btn1Intent.putExtra("appWidgetId", appWidgetId);
            btn1PendingIntent = PendingIntent.getBroadcast(context, appWidgetId, btn1Intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.ButtonSearch, btn1PendingIntent);

            btn1Intent = new Intent(context, BridavikMain.class);
            btn1PendingIntent = PendingIntent.getActivity(context, appWidgetId, btn1Intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.ButtonLogo, btn1PendingIntent);

            // For a mode other than 0, 1 or 2 the header stays empty, no tab is marked active and
            // the extras carry no TabName.
            String headerText = "";
            Bundle extras = new Bundle();
            switch (tweetStore.getMode(appWidgetId)) {
                case 0:
                    headerText = CrashAvoidanceHelper.getString(context, R.string.general_timeline);
                    views.setInt(R.id.ButtonTimeline, "setBackgroundResource", R.drawable.widget_tab_active);
                    views.setInt(R.id.ButtonMentions, "setBackgroundResource", R.drawable.widget_tab_inactive);
                    views.setInt(R.id.ButtonMessages, "setBackgroundResource", R.drawable.widget_tab_inactive);
                    extras.putString("TabName", "TAB_TIMELINE");

                    break;
                case 1:
                    headerText = CrashAvoidanceHelper.getString(context, R.string.general_directs);
                    views.setInt(R.id.ButtonTimeline, "setBackgroundResource", R.drawable.widget_tab_inactive);
                    views.setInt(R.id.ButtonMentions, "setBackgroundResource", R.drawable.widget_tab_inactive);
                    views.setInt(R.id.ButtonMessages, "setBackgroundResource", R.drawable.widget_tab_active);
                    extras.putString("TabName", "TAB_DIRECT_MESSAGES");
                    break;
                case 2:
                    headerText = CrashAvoidanceHelper.getString(context, R.string.general_mentions);
                    views.setInt(R.id.ButtonTimeline, "setBackgroundResource", R.drawable.widget_tab_inactive);
                    views.setInt(R.id.ButtonMentions, "setBackgroundResource", R.drawable.widget_tab_active);
                    views.setInt(R.id.ButtonMessages, "setBackgroundResource", R.drawable.widget_tab_inactive);
                    extras.putString("TabName", "TAB_MENTIONS");
                    break;
            }

            views.setTextViewText(R.id.widget_mode_label, headerText);

            views.setTextColor(R.id.widget_mode_label, theme.getTextColor());
            views.setTextColor(R.id.widget_account_label, theme.getSecondaryTextColor());
            views.setTextViewText(R.id.widget_account_label, "@" + AccountManager.getInstance().getActiveAccount().getUsername());

            // The counters come from the store's shared totals, not from this widget's list, and a
            // count of 0 is hidden with INVISIBLE.
            views.setTextViewText(R.id.tweetcount, Integer.toString(tweetStore.tweetCount));
            views.setTextViewText(R.id.mentioncount, Integer.toString(tweetStore.mentionCount));
            views.setTextViewText(R.id.dmscount, Integer.toString(tweetStore.dmCount));

            views.setViewVisibility(R.id.tweetcount, tweetStore.tweetCount > 0 ? View.VISIBLE : View.INVISIBLE);
            views.setViewVisibility(R.id.mentioncount, tweetStore.mentionCount > 0 ? View.VISIBLE : View.INVISIBLE);
            views.setViewVisibility(R.id.dmscount, tweetStore.dmCount > 0 ? View.VISIBLE : View.INVISIBLE);

            views.setInt(R.id.LinearLayoutTop, "setBackgroundResource", theme.getWidgetTopBackground());
            views.setInt(R.id.LinearLayoutBottom, "setBackgroundResource", theme.getWidgetBottomBackground());
            views.setImageViewResource(R.id.ButtonNewTweet, theme.getNewTweetButtonIcon());
            views.setImageViewResource(R.id.ButtonSearch, theme.getSearchButtonIcon());
            views.setImageViewResource(R.id.ButtonTimelineImage, theme.getTimelineIcon());
            views.setImageViewResource(R.id.ButtonMentionsImage, theme.getMentionsIcon());
            views.setImageViewResource(R.id.ButtonMessagesImage, theme.getMessagesIcon());

            if (remoteListSupported) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // On a lock-screen host the direct-messages tab is hidden. hasCategory is
                    // checked because getInt falls back to -1 when the option is absent.
                    final Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                    final boolean hasCategory = options.containsKey(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY);
                    final int category = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
                    final boolean isKeyguard = hasCategory && category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
                    if (isKeyguard)
                        views.setViewVisibility(R.id.ButtonMessages, View.GONE);
                }

                views.setImageViewResource(R.id.ButtonRefresh, theme.getRefreshIcon());
                // The list scrolls by itself, so the paging buttons are hidden.
                views.setViewVisibility(R.id.ButtonScrollDown, View.GONE);
                views.setViewVisibility(R.id.ButtonScrollUp, View.GONE);
                views.setViewVisibility(R.id.LinearLayoutBottomInfo, View.VISIBLE);

                Intent serviceIntent = new Intent(context, WidgetScrollService.class);
                serviceIntent.putExtra("appWidgetId", appWidgetId);
                // Intent matching ignores extras, so the intent's own URI is set as its data. That
                // makes the service intents of different widget ids distinct, and each widget gets
                // its own list data.
                serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

                views.setViewVisibility(R.id.list_scrollable, View.VISIBLE);
                views.setViewVisibility(R.id.widget_list_noscroll, View.GONE);

                views.setRemoteAdapter(R.id.list_scrollable, serviceIntent);

                final Intent onClickIntent = new Intent(context, this.getClass());
                onClickIntent.setAction("widget_tweet_menu_action");
                // One template serves every list row. It has no widget id and request code 0,
                // because each row adds its own extras by fill-in (which needs it mutable).
                final PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                views.setPendingIntentTemplate(R.id.list_scrollable, onClickPendingIntent);

                // Makes the host ask the remote adapter for fresh rows, even when the service
                // intent is unchanged.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_scrollable);
            } else {
                views.setImageViewResource(R.id.ButtonScrollUp, theme.getScrollUpIcon());
                views.setImageViewResource(R.id.ButtonScrollDown, theme.getScrollDownIcon());
                views.setViewVisibility(R.id.widget_list_noscroll, View.VISIBLE);

                // Row i shows item currentPage * perPage + i. For example, page 2 with 4 per page
                // shows items 8 to 11. An index past the end throws, and the catch draws that row
                // empty.
                for (int i = 0; i < getItemsPerPage(); i++) {
                    try {
                        fillTweetRow(views, (CommunicationEntity) tweetStore.getItems(appWidgetId).get(currentPage * getItemsPerPage() + i), i, context, extras);
                    } catch (Exception e) {
                        fillTweetRow(views, null, i, context, extras);
                    }

                }

                views.setViewVisibility(R.id.widget_list_msgs_layout, View.GONE);
                // Rows beyond the page size are removed with GONE so they take no space.
                if (getItemsPerPage() == 1) {
                    views.setViewVisibility(R.id.LinearLayoutTweet2, View.GONE);
                    views.setViewVisibility(R.id.LinearLayoutTweet3, View.GONE);
                    views.setViewVisibility(R.id.LinearLayoutTweet4, View.GONE);
                } else if (getItemsPerPage() == 3) {
                    views.setViewVisibility(R.id.LinearLayoutTweet4, View.GONE);
                }

                Intent down = new Intent(context, this.getClass());
                down.setAction(ACTION_DOWN);
                down.putExtra("appWidgetId", appWidgetId);
                // Moves down only if an item exists at index (currentPage + 1) * perPage. For
                // example, 9 items on page 1: 8 >= 8, so the intent carries page 2. With 8 items:
                // 7 >= 8 is false, so it stays on page 1.
                int page = (tweetStore.getItems(appWidgetId).size() - 1 >= (currentPage + 1) * getItemsPerPage()) ? currentPage + 1 : currentPage;
                down.putExtra(EXTRA_PAGE, page);
                // Up and down share the request code but differ in action, so they remain separate
                // PendingIntents. FLAG_UPDATE_CURRENT replaces the stored page extra on every
                // render.
                views.setOnClickPendingIntent(R.id.ButtonScrollDown, PendingIntent.getBroadcast(context, appWidgetId, down, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                Intent up = new Intent(context, this.getClass());
                up.setAction(ACTION_UP);
                up.putExtra("appWidgetId", appWidgetId);
                // Clamped at 0, so pressing up on the first page sends page 0, which onReceive
                // treats as a refresh.
                page = currentPage > 0 ? currentPage - 1 : 0;
                up.putExtra(EXTRA_PAGE, page);
                views.setOnClickPendingIntent(R.id.ButtonScrollUp, PendingIntent.getBroadcast(context, appWidgetId, up, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }

    /** Loads one list of the store (see StoreLoader), then draws the widget's first page. */
    abstract static class ListLoader extends StoreLoader {
        ListLoader(BaseScrollableWidget widget, int mode) {
            super(widget, mode);
        }

        /**
         * Calls renderWidget directly instead of going through updateWidgets, so every list loader
         * draws the widget when it finishes.
         */
        @Override
        protected void render(WidgetUpdateRequest request) {
            ((BaseScrollableWidget) widget).renderWidget(request.context, request.appWidgetId, 0);
        }
    }

    /**
     * Each of these three loaders only fixes the mode number: 0 timeline, 2 mentions, 1 direct
     * messages.
     */
    static class TimelineLoader extends ListLoader {
        TimelineLoader(BaseScrollableWidget widget) {
            super(widget, MODE_TIMELINE_INDEX);
        }
    }

    static class MentionsLoader extends ListLoader {
        MentionsLoader(BaseScrollableWidget widget) {
            super(widget, MODE_MENTIONS_INDEX);
        }
    }

    static class DirectMessagesLoader extends ListLoader {
        DirectMessagesLoader(BaseScrollableWidget widget) {
            super(widget, MODE_DM_INDEX);
        }
    }
}
