/*
 * Builds and posts Android notifications for incoming messages (mentions, replies, tweets, quotes,
 * direct messages, follows, favorites and retweets) and cancels them again. showNotification
 * ignores a message id it has already seen. Otherwise it assembles a NotificationCompat
 * notification with a type-specific tap target, quick-action PendingIntents, an account-chosen
 * sound and lights, then passes it to NotificationHelper.notify. Posting and cancelling both turn
 * a type and message id into a notification id through sanitizeMessageIdForNotification. With
 * collapsing on, they share a per-type counter kept in multiprocess shared preferences, which the
 * clear methods reset. The static shownMessageTimes map is shared by all instances in the process.
 */
package com.bridavik.helper.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalrino.BridavikApplication;
import com.jalrino.BridavikMain;
import com.bridavik.R;
import com.bridavik.SingleDirectMessageActivity;
import com.jalrino.ConversationTweetActivity;
import com.jalrino.activity.SendTweet;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.NotificationHelper;
import com.bridavik.helper.NotificationHelper.NOTIFICATION_TYPE;
import com.bridavik.model.CommunicationNotification;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.service.FavoriteService;
import com.jalrino.service.RetweetService;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseNotificationHelper implements INotificationHelper {

    protected static final String logTag = "Notificationhelper";
    /**
     * Maps a message id to the SystemClock.elapsedRealtime() at which it was first shown;
     * showNotification checks and fills it, and cleanupShownMessages prunes it. Being static and
     * concurrent, it is shared by all instances and threads of one process, but not across
     * processes.
     */
    protected static ConcurrentHashMap<Long, Long> shownMessageTimes = new ConcurrentHashMap<Long, Long>();
    /**
     * Age in milliseconds (one minute) past which cleanupShownMessages forgets a message id, after
     * which the same id can be shown again.
     */
    private static final long MESSAGES_MAXLIFE = 60000L;

    /**
     * Posts an already built notification. With collapsing on, the notification id is the type's
     * ordinal, so each new notification replaces the previous one of its type and number carries
     * the running per-type count. For example, the third mention since the last clear raises the
     * stored count from 2 to 3 and shows 3. With collapsing off, the id comes from the message id
     * and no count is kept.
     */
    @Override
    public void notify(CommunicationNotification comNot, Notification noti, Context context) {

        SharedPreferences prefs = BridavikPreferences.getMultiprocessSharedPrefs(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (BridavikPreferences.isCollapseNotifications(prefs)) {
            noti.number = increaseAndGetLatestNotificationCountForType(comNot.notificationType, prefs);
            // The first notification after a reset gets count 1, which is turned into 0 so that a
            // lone notification carries no number; a count appears from the second one on.
            if (noti.number == 1)
                noti.number = 0;
        }

        // The clear methods use the same mapping, so they cancel the id posted here as long as the
        // collapse preference has not changed in between.
        int notif_id = sanitizeMessageIdForNotification(comNot.notificationType, comNot.messageId, prefs);
        Log.e("Notif!!! > + ", "" + notif_id);
        nm.notify(notif_id, noti);
    }

    /**
     * Reads the stored count for the type (0 when absent), stores the count plus one with a
     * synchronous commit, and returns the new value. The key is a fixed prefix followed by the
     * type's ordinal, so reordering the enum constants would remap stored counts.
     */
    private int increaseAndGetLatestNotificationCountForType(NOTIFICATION_TYPE type, SharedPreferences prefs) {

        int oldCount;
        int newCount;

        SharedPreferences.Editor e = prefs.edit();
        oldCount = prefs.getInt("current_notification_count_for_type" + type.ordinal(), 0);
        newCount = oldCount + 1;
        e.putInt("current_notification_count_for_type" + type.ordinal(), newCount);
        e.commit();

        return newCount;
    }

    /**
     * Cancels the notification for one message and resets its type's counter, so with collapsing
     * on the next notify of that type starts again at 1, which is shown as 0.
     */
    @Override
    public void clearNotification(NOTIFICATION_TYPE type, long tweet_id, Context context) {

        SharedPreferences prefs = BridavikPreferences.getMultiprocessSharedPrefs(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int notif_id = sanitizeMessageIdForNotification(type, tweet_id, prefs);
        Log.e("Notif!!! < - ", "" + notif_id);
        nm.cancel(notif_id);

        resetNotificationCountForType(type, prefs);
    }

    /**
     * Writes 0 under the same key that increaseAndGetLatestNotificationCountForType uses,
     * committing synchronously.
     */
    private static void resetNotificationCountForType(NOTIFICATION_TYPE type, SharedPreferences prefs) {

        SharedPreferences.Editor e = prefs.edit();
        e.putInt("current_notification_count_for_type" + type.ordinal(), 0);
        e.commit();
    }

    /**
     * Turns a type and message id into the int id used with NotificationManager. With collapsing
     * on, it returns the type's ordinal whatever the id is. With collapsing off, it narrows the
     * long id to int, keeping its low 32 bits, so 4294967297 becomes 1. The preference is read at
     * call time, so toggling collapsing between notify and a clear makes them compute different
     * ids.
     */
    public int sanitizeMessageIdForNotification(NOTIFICATION_TYPE type, long tweet_id, SharedPreferences prefs) {

        int res = 0;

        if (BridavikPreferences.isCollapseNotifications(prefs)) {
            res = type.ordinal();
        }
        else {
            res = new Long(tweet_id).intValue();
        }

        return res;
    }

    /**
     * Cancels the collapsed notification of every type and zeroes every counter. Passing the
     * ordinal as the message id makes the result the ordinal in both preference modes, so with
     * collapsing off it cancels ids 0, 1, 2 and so on rather than any message's id.
     */
    @Override
    public void clearAllCollapsedNotifications(Context ctx) {

        SharedPreferences prefs = BridavikPreferences.getMultiprocessSharedPrefs(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        for (NOTIFICATION_TYPE notif : NOTIFICATION_TYPE.values()) {
            nm.cancel(sanitizeMessageIdForNotification(notif, notif.ordinal(), prefs));
            resetNotificationCountForType(notif, prefs);
        }
    }

    /**
     * Cancels one notification per element and resets the type's counter after each. Every element
     * must be a Tweet, since each one is cast. An empty list cancels nothing and leaves the
     * counter as it was.
     */
    @Override
    public void clearNotification(NOTIFICATION_TYPE type, List notifications, FragmentActivity ctx) {

        SharedPreferences prefs = BridavikPreferences.getMultiprocessSharedPrefs(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        Iterator<Tweet> itr = notifications.iterator();
        while (itr.hasNext()) {
            Tweet t = (Tweet) itr.next();
            nm.cancel(sanitizeMessageIdForNotification(type, t.getId(), prefs));
            resetNotificationCountForType(type, prefs);
        }
    }

    /**
     * Asks listeners to refresh their counters for a mention, reply or direct message. It returns
     * without broadcasting only when both accounts are known and their ids differ; if either is
     * null, the broadcast still goes out. Types other than MENTION, REPLY and DM send nothing.
     */
    @Override
    public void sendWidgetsUpdateBroadcast(TwitterAccount acc, NOTIFICATION_TYPE type, Context ctx) {

        final AccountManager accountManager = AccountManager.getInstance();
        TwitterAccount currentlyActiveAcc = accountManager.getActiveAccount();

        if (acc != null && currentlyActiveAcc != null) {
            if (acc.getAccountId() != currentlyActiveAcc.getAccountId()) {
                return;
            }
        }

        // Mentions and replies raise the mentions flag; the DM branch below sends the same intent
        // but with the direct-messages flag instead.
        if (type == NOTIFICATION_TYPE.MENTION || type == NOTIFICATION_TYPE.REPLY) {
            Intent broadcast = new Intent();
            broadcast.setAction("bridavik.broadcast.update.counters");
            broadcast.putExtra("EXTRA_COUNTERS", true);
            broadcast.putExtra("EXTRA_UPDATE_COUNTERS_BY_REFRESHING", true);
            broadcast.putExtra("EXTRA_INCREMENT_MENTIONS", true);

            ctx.sendBroadcast(broadcast);
        }

        if (type == NOTIFICATION_TYPE.DM) {
            Intent broadcast = new Intent();
            broadcast.setAction("bridavik.broadcast.update.counters");
            broadcast.putExtra("EXTRA_COUNTERS", true);
            broadcast.putExtra("EXTRA_UPDATE_COUNTERS_BY_REFRESHING", true);
            broadcast.putExtra("EXTRA_INCREMENT_DMS", true);

            ctx.sendBroadcast(broadcast);
        }
    }

    /**
     * True below API 20 (KITKAT_WATCH), where showNotification picks the dark action icons; from
     * API 20 on, it picks the light ones.
     */
    @Override
    public boolean needDarkIcon() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return true;
        }
        return false;
    }

    /**
     * Cancels the given ids exactly as passed, without sanitizeMessageIdForNotification and
     * without touching the counters; an empty array does nothing.
     */
    @Override
    public void clearNotification(Context context, int[] highest_ids_that_been_read) {

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int len = highest_ids_that_been_read.length;
        for (int i = 0; i < len; i++) {
            mNM.cancel(highest_ids_that_been_read[i]);
        }
    }

    /**
     * Removes entries whose age exceeds MESSAGES_MAXLIFE. For example, an id shown at elapsed time
     * 10000 is kept at 70000 (age exactly 60000) and dropped at 70001. Keys are gathered first and
     * removed in a second loop. Pruning happens only when this is called, which here is after a
     * new message is recorded.
     */
    @Override
    public void cleanupShownMessages()
    {
        UCLogger.d(logTag, "Cleanup in savedMessages");
        ArrayList<Long> oldKeys = new ArrayList<Long>();
        long now = SystemClock.elapsedRealtime();
    	
        for (Map.Entry<Long, Long> element : shownMessageTimes.entrySet())
        {
            long msgAge = now - element.getValue();
            if (msgAge > MESSAGES_MAXLIFE)
                oldKeys.add(element.getKey());
        }
        for (Long key : oldKeys)
        {
            shownMessageTimes.remove(key);
        }

        if (oldKeys.size() > 0)
            UCLogger.d(logTag, "removed " + oldKeys.size() + " messages");        
    }

    /**
     * Builds and posts the notification for one message. An id already in shownMessageTimes is
     * ignored, so a second call for the same message does nothing. Because the check comes before
     * cleanup, an id older than a minute still blocks a repeat until some cleanup has run.
     */
    @Override
    public void showNotification(final Context ctx, final CommunicationNotification comNot, BridavikPreferences prefs) {

        if (shownMessageTimes.containsKey(comNot.messageId))
        {
            UCLogger.d(logTag, "This message is already shown");
            return;            
        }
        shownMessageTimes.put(comNot.messageId, SystemClock.elapsedRealtime());
        // The new id is recorded before pruning, so it survives the cleanup with an age of zero.
        cleanupShownMessages();

        int icon_reply_id = 0;
        int icon_retweet_id = 0;
        int icon_favorite_id = 0;

        if (needDarkIcon()) icon_reply_id = R.drawable.ic_reply_dark;
        else icon_reply_id = R.drawable.ic_reply_light;

        if (needDarkIcon()) icon_retweet_id = R.drawable.ic_retweet_dark;
        else icon_retweet_id = R.drawable.ic_retweet_light;

        if (needDarkIcon()) icon_favorite_id = R.drawable.ic_favorites_dark;
        else icon_favorite_id = R.drawable.ic_favorites_light;

        String tickerText = null;
        String actionText = null;

        // The title is always the app name; the message text serves as ticker, body and expanded
        // text.
        String title = CrashAvoidanceHelper.getString(ctx, R.string.app_name);
        tickerText = comNot.text;
        actionText = comNot.text;

        // The PendingIntent to launch our activity if the user selects this
        // notification

        Intent actionIntent = new Intent(ctx, BridavikMain.class);

        PendingIntent replyAction = null;
        PendingIntent retweetAction = null;
        PendingIntent favoriteAction = null;

        //broadcast about new message if it is DM
        switch (comNot.notificationType) {
            case DM:
                actionIntent.putExtra("TabName", "TAB_DIRECT_MESSAGES");
                // For DM, buildContentIntent sends the NEW_MESSAGE_RECEIVED broadcast.
                break;
            // Mentions, replies and tweets get three quick actions. Reply opens SendTweet
            // prefilled with the usernames that Tweet.getReplyUsernames finds in the text, or
            // empty text if it finds none. Retweet and favorite start their services with the
            // message id.
            case MENTION:
            case REPLY:
            case TWEET:
                actionIntent.putExtra("TabName", "TAB_MENTIONS");
                String reply_names = Tweet.getReplyUsernames(comNot.text);
                // The message id is the request code, so each message gets its own PendingIntent
                // per target component and keeps its own extras.
                replyAction = PendingIntent.getActivity(ctx, (int) comNot.messageId, new Intent(ctx, SendTweet.class)
                                .putExtra("EXTRA_REPLY_STATUS_ID", comNot.messageId)
                                .putExtra(Intent.EXTRA_TEXT, reply_names == null ? "" : reply_names)
                                .putExtra("EXTRA_USER_ID", comNot.recipientUserId)
                                .putExtra("notification_id", 1)
                                .putExtra("TabName", "TAB_MENTIONS")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                retweetAction = PendingIntent.getService(ctx, (int) comNot.messageId, new Intent(ctx, RetweetService.class)
                                .putExtra("tweet_id", comNot.messageId)
                                .putExtra("EXTRA_SUER_ID", comNot.recipientUserId)
                                .putExtra("notification_id", 1)
                                .putExtra("TabName", "TAB_MENTIONS"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                favoriteAction = PendingIntent.getService(ctx, (int) comNot.messageId, new Intent(ctx, FavoriteService.class)
                                .putExtra("tweet_id", comNot.messageId)
                                .putExtra("EXTRA_USER_ID", comNot.recipientUserId)
                                .putExtra("notification_id", 1),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                break;
            case FAVORITE:
                actionIntent.putExtra("TabName", "TAB_FAVORITES");
                break;
            case RETWEET:
                actionIntent.putExtra("TabName", "TAB_RETWEETS");
                break;
            case QUOTE:
                actionIntent = new Intent(ctx, ConversationTweetActivity.class);
                actionIntent
                        .putExtra("EXTRA_STATUS_ID", comNot.messageId)
                        .putExtra("bridavik.sender_id", comNot.senderId)
                        .putExtra("EXTRA_RECIPIENT_USER_ID", comNot.recipientUserId)
                        .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
                break;
        }

        // actionIntent, with the tab or conversation extras set above, is used only by
        // buildContentIntent's default branch. Every type named in the switch above has its own
        // branch there.
        PendingIntent contentIntent = buildContentIntent(ctx, comNot, actionIntent);

        actionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // pick the notification sound, respecting the account's quiet hours
        Uri defaultSound = null;
        // Sound choice: when an account matches the recipient, its named raw resource is used
        // unless the name is "none" or quiet hours cover the current hour. Quiet hours hold when
        // hour >= quietFrom and hour < quietTo; with from 1 and to 6, hour 3 is silent and hour 6
        // plays.
        final AccountManager accountManager = AccountManager.getInstance();
        TwitterAccount acc = accountManager.getAccountByUserId(comNot.recipientUserId);
        Calendar calendar = Calendar.getInstance();

        if (acc != null) {
            if (!acc.getNotificationSoundName().equals("none")
                    && (acc.isQuietEnabled() == false || calendar.get(Calendar.HOUR_OF_DAY) < acc.getQuietFrom() || calendar
                    .get(Calendar.HOUR_OF_DAY) >= acc.getQuietTo()))
                defaultSound = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/" + acc.getNotificationSoundName());
        }
        else {
            // With no account for the recipient, the active account's sound is used and quiet
            // hours are not checked.
            if (!AccountManager.getInstance().getActiveAccount().getNotificationSoundName().equals("none"))
                defaultSound = Uri.parse("android.resource://" + ctx.getPackageName() + "/raw/"
                        + AccountManager.getInstance().getActiveAccount().getNotificationSoundName());
        }

        // The type's enum name is passed as the notification channel id, so each type posts to a
        // channel of that name.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx, comNot.notificationType.name())
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setLargeIcon(BitmapFactory.decodeResource(BridavikApplication.getApp().getResources(), R.drawable.appicon_ut))
                        .setContentTitle(title)
                        .setTicker(tickerText)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentText(actionText)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(actionText).setBigContentTitle(title))
                        .setAutoCancel(true);

        // defaults collects DEFAULT_* bits. It gains DEFAULT_VIBRATE only when the account's sound
        // name is "vibrate"; in that case the sound set just below is still the raw resource of
        // that name.
        int defaults = 0;
        if (defaultSound != null) {
            builder.setSound(defaultSound);

            if (acc != null) {
                try {
                    if (!acc.getNotificationSoundName().equals("none") && defaultSound != null) {
                        if (acc.getNotificationSoundName().equals("vibrate"))
                            defaults |= Notification.DEFAULT_VIBRATE;
                        else
                            builder.setSound(defaultSound);
                    }
                } catch (Exception e) {
                    UCLogger.e(logTag, "cant set sound for notification", e);
                }
            }
        }

        // always use the default lights
        defaults |= Notification.DEFAULT_LIGHTS;
        // DEFAULT_LIGHTS was just added, so defaults is never zero here and setDefaults always
        // runs.
        if (defaults != 0)
            builder.setDefaults(defaults);

        // These three types get reply, retweet and favorite buttons. The switch above built
        // non-null PendingIntents for each of them, so the content-intent fallback is not reached.
        if (comNot.notificationType == NOTIFICATION_TYPE.MENTION
                || comNot.notificationType == NOTIFICATION_TYPE.REPLY
                || comNot.notificationType == NOTIFICATION_TYPE.TWEET) {

            builder.addAction(icon_reply_id,
                    CrashAvoidanceHelper.getString(ctx, R.string.menu_reply),
                    (replyAction != null ? replyAction : contentIntent));

            builder.addAction(icon_retweet_id,
                    CrashAvoidanceHelper.getString(ctx, R.string.menu_retweet),
                    (retweetAction != null ? retweetAction : contentIntent));

            builder.addAction(icon_favorite_id,
                    CrashAvoidanceHelper.getString(ctx, R.string.menu_favorite),
                    (favoriteAction != null ? favoriteAction : contentIntent));

        }

        // DMs get only a reply button. No reply PendingIntent is built for DM, so it reuses the
        // content intent, which opens the single direct message screen.
        if (comNot.notificationType == NOTIFICATION_TYPE.DM) {
            builder.addAction(icon_reply_id,
                    CrashAvoidanceHelper.getString(ctx, R.string.menu_reply),
                    (replyAction != null ? replyAction : contentIntent));
        }

        Notification notification = builder.build();

        // Auto-cancel is also set on the built flags, and lights are requested alongside
        // DEFAULT_LIGHTS.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // Repeats the account's vibrate-or-sound choice directly on the built Notification's
        // fields.
        if (acc != null && !acc.getNotificationSoundName().equals("none") && defaultSound != null) {
            if (acc.getNotificationSoundName().equals("vibrate"))
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            else
                notification.sound = defaultSound;
        }

        // Posting is handed to the static NotificationHelper.notify.
        NotificationHelper.notify(comNot, notification, ctx);
    }

    /**
     * Every branch uses request code 0 and FLAG_IMMUTABLE (which targets from API 31 need) with a time-based data URI, so each call yields
     * a distinct PendingIntent instead of reusing an earlier one.
     */
    PendingIntent buildContentIntent(final Context ctx, final CommunicationNotification comNot, Intent actionIntent) {

        PendingIntent contentIntent = null;

        // different intents for defferenet types
        switch (comNot.notificationType) {
            case QUOTE:
                contentIntent = PendingIntent.getActivity(ctx, 0,
                        new Intent(ctx, ConversationTweetActivity.class)
                                .putExtra("EXTRA_STATUS_ID", comNot.messageId)
                                .putExtra("bridavik.sender_id", comNot.senderId)
                                .putExtra("EXTRA_RECIPIENT_USER_ID", comNot.recipientUserId)
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_IMMUTABLE);
                break;
            case TWEET:
            case MENTION:
            case REPLY:
                // Like QUOTE, these open the conversation, but they also pass the mentions tab
                // name.
                contentIntent = PendingIntent.getActivity(ctx, 0,
                        new Intent(ctx, ConversationTweetActivity.class)
                                .putExtra("EXTRA_STATUS_ID", comNot.messageId)
                                .putExtra("bridavik.sender_id", comNot.senderId)
                                .putExtra("EXTRA_RECIPIENT_USER_ID", comNot.recipientUserId)
                                .putExtra("TabName", "TAB_MENTIONS")
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_IMMUTABLE);
                break;
            case DM:
                contentIntent = PendingIntent.getActivity(ctx, 0,
                        new Intent(ctx, SingleDirectMessageActivity.class)
                                .putExtra("EXTRA_MESSAGE_ID", comNot.messageId)
                                .putExtra("bridavik.sender_id", comNot.senderId)
                                .putExtra("EXTRA_ACTION_SCREENNAME", comNot.senderUserName)
                                .putExtra("EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", comNot.networkUpdateCanBeSkipped)
                                .putExtra("EXTRA_USER_ID", comNot.senderId)
                                .putExtra("EXTRA_ACTION_RECIPIENT_ID", comNot.recipientUserId)
                                .putExtra("notification_id", 1)
                                .putExtra("TabName", "TAB_DIRECT_MESSAGES")
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_IMMUTABLE);
                // The NEW_MESSAGE_RECEIVED broadcast is limited to this app's package. It fires
                // each time a DM content intent is built, which is before the notification is
                // posted.
                ctx.sendBroadcast(new Intent("NEW_MESSAGE_RECEIVED")
                        .setPackage(ctx.getPackageName())
                        .putExtra("EXTRA_MESSAGE_ID", comNot.messageId)
                        .putExtra("bridavik.sender_id", comNot.senderId)
                        .putExtra("EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", comNot.networkUpdateCanBeSkipped)
                        .putExtra("EXTRA_ACTION_SCREENNAME", comNot.senderUserName)
                        .putExtra("EXTRA_ACTION_RECIPIENT_ID", comNot.recipientUserId));
                break;
            // Follows, favorites and retweets open the main screen on a profile; the user_id extra
            // carries the sender's user name.
            case FOLLOW:
            case FAVORITE:
            case RETWEET:
                contentIntent = PendingIntent.getActivity(ctx, 0,
                        new Intent(ctx, BridavikMain.class)
                                .setAction("profile")
                                .putExtra("open_from_notification", "profile")
                                .putExtra("user_id", comNot.senderUserName)
                                .setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime())), PendingIntent.FLAG_IMMUTABLE);
                break;
            // Any type not listed above falls back to actionIntent as prepared by
            // showNotification.
            default:
                contentIntent = PendingIntent.getActivity(ctx, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);
                break;
        }
        return contentIntent;

    }
}
