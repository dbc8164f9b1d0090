/*
 * Static helpers that build Intents and start the app's screens (profile, search, tweet composer,
 * direct message, single tweet), plus theme switching, a launcher shortcut and screen
 * measurements. Most showTweetBox overloads funnel into prepareIntentForSendTweet, which packs
 * text, reply, account, place, selection and mention extras for SendTweet. The reply-from-tweet
 * variant first gathers the @names to prefill. sendDirectMessage reuses a visible fragment in the
 * single_tweet_fragment container when there is one, and otherwise starts an activity. The only
 * shared state is a cached status bar height.
 */
package com.bridavik.helper;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.SingleDirectMessageActivity;
import com.jalrino.ConversationTweetActivity;
import com.jalrino.activity.BridavikMuted;
import com.jalrino.activity.BridavikProfile;
import com.jalrino.activity.SearchActivity;
import com.jalrino.activity.SearchResultActivity;
import com.jalrino.activity.SendTweet;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.SingleDirectMessageFragment;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.model.twitter.User;
import com.jalrino.model.twitter.MentionEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

public class ActivityHelper {
    private static final String TAG = "ActivityHelper";
    /**
     * Status bar height in pixels cached across calls; 0 means not measured yet, so
     * getStatusBarHeight keeps measuring until it gets a nonzero value.
     */
    private static int mStatusBarHeight;

    public static void applyTheme(Activity activity, int theme) {
        if (activity == null) {
            return;
        }
        Application app = activity.getApplication();
        // The theme is only saved and applied when the application is an BridavikApplication;
        // otherwise nothing happens.
        if (app instanceof BridavikApplication) {
            ((BridavikApplication) app).getPrefs().setSelectedTheme(theme);
            // The activity is finished and a new instance of the same class is started, so the
            // screen is rebuilt after the theme preference changes.
            activity.finish();
            activity.startActivity(new Intent(activity, activity.getClass()));
        }
    }

    /**
     * Broadcasts the launcher's install-shortcut action with an intent aimed at the package's main
     * component; the "duplicate" extra set to false asks the launcher not to add a second copy.
     */
    public static void createApplicationShortcut(Activity context) {
        final Intent shortcutIntent = new Intent();
        // The class name is the package name followed by ".BridavikMain".
        shortcutIntent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".BridavikMain"));
        // NEW_TASK is needed because the launcher starts the intent from outside any task;
        // CLEAR_TOP drops activities above an existing instance of the target.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        shortcut.putExtra("duplicate", false);
        // The name extra is left out when the lookup yields null or an empty string.
        String appName = CrashAvoidanceHelper.getString(context, R.string.app_name);
        if (!TextUtils.isEmpty(appName)) {
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        }
        // Set shortcut icon
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context,
                R.drawable.appicon_ut);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        // Ask the launcher to install the shortcut
        shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        context.sendBroadcast(shortcut);
    }

    public static void openList(Context context, String listAccessString) {
    }

    /**
     * Starts the result screen with action "search_tweets"; the hide_save extra is only put when
     * true, so otherwise it is absent.
     */
    public static void performSearch(Context context, String searchTerm, boolean hideSave) {
        Intent i = new Intent(context, SearchResultActivity.class);
        i.setAction("search_tweets");
        i.putExtra("search_term", searchTerm);
        if (hideSave) {
            i.putExtra("hide_save", true);
        }
        context.startActivity(i);
    }

    public static void performSearch(Context context, String searchTerm) {
        performSearch(context, searchTerm, false);
    }

    public static void showSearch(Context context) {
        Intent i = new Intent(context, SearchActivity.class);
        // NEW_TASK lets this start from a non-activity context; CLEAR_TOP brings an existing
        // search screen forward and removes the screens stacked above it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * Opens the search that the main screen was asked to show while it was away (the old
     * SearchLauncher's pending dialog; BridavikMain clears the request).
     */
    public static void showPendingDialog(Activity activity) {
        showSearch(activity);
    }

    public static void showProfile(Context context, String username) {
        // Uses account id 0 when the caller gives none.
        showProfile(context, username, 0);
    }

    public static void showProfile(Context context, String username, long accountId) {
        if (context == null) {
            return;
        }
        Intent i = new Intent(context, BridavikProfile.class);
        i.putExtra("EXTRA_ACCOUNT_ID", accountId);
        if (username.indexOf("@") == 0) {
            i.setData(Uri.parse("http://twitter.com/" + username.replace("@", "")));
        } else {
            i.setData(Uri.parse("http://twitter.com/" + username));
        }
        context.startActivity(i);
    }

    public static void showMuted(Context context) {
        if (context == null) {
            return;
        }
        Intent i = new Intent(context, BridavikMuted.class);
        context.startActivity(i);
    }

    public static void showProfile(Context context, User user, int accountId) {
        showProfile(context, user.screenName, accountId);
    }

    public static void openDMComposer(Context context, User user) {
        ActivityHelper.sendDirectMessage(context, user.screenName, user.getId());
    }

    public static void showTweetBox(Context context, Tweet status) {
        if (status == null) {
            return;
        }
        StringBuilder users = new StringBuilder();
        List<String> existingUsers = new ArrayList<String>();
        int selectionStart = -1;

        // the tweet's author
        String username = status.userScreenName;
        if (!Tweet.matchesUserName(username, false)) {
            users.append("@" + username);
            existingUsers.add("@" + username);
            // Index just past "@" plus the name, e.g. "@bob" gives 4, where the following mentions
            // begin.
            selectionStart = 1 + username.length();
        }

        // mentioned users; stops at the first match that is too short
        String text = status.getText();
        Matcher m = TwitterApiPlus.USER_MATCHER.matcher(text);
        // Trimming makes each match comparable with the "@" + name entries already stored in
        // existingUsers.
        while (m.find() && m.group().trim().length() > 1) {
            username = m.group().trim();
            // skip duplicates and own names
            if (existingUsers.contains(username) || Tweet.matchesUserName(username, false)) {
                continue;
            }
            if (users.length() > 0) users.append(' ');
            users.append(username);
            existingUsers.add(username);
        }
        // The selection ends at the end of the whole prefix, so it runs through the last mention.
        int selectionEnd = users.toString().length();
        if (users.length() > 0) {
            // The composer gets the replied-to tweet as "@author: text" for context.
            String originalText = "@" + status.userScreenName + ": " + status.getText();
            showTweetBox(context, users.toString(), status.id, selectionStart, selectionEnd, originalText);
        } else {
            // When no names remain, for example replying to one's own tweet with no other
            // mentions, a toast is shown and the composer is not opened.
            Toast.makeText(context, R.string.dialog_no_users_to_reply, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showTweetBox(Context context, CharSequence text, long replytoStatusId,
                                    String originalText) {
        showTweetBox(context, text, replytoStatusId, -1, -1, originalText);
    }

    public static void quoteTweet(Context context, Tweet tweet) {

        String quoteId = "https://twitter.com/" + tweet.getUserScreenName() + "/statuses/" + tweet.getId();
        String quoteTxt = context.getString(R.string.quote_hint);

        showTweetBox(context, quoteTxt + " " + quoteId , -1, -1, -1, null);
    }

    /**
     * Hands the quoted tweet's id, screen name and text to the composer as extras, not as link
     * text.
     */
    public static void showTweetBoxQuoted(Context context, Tweet tweet) {
        Intent i = new Intent(context, SendTweet.class);
        i.putExtra("EXTRA_QUOTE_ID", tweet.getId());
        i.putExtra("EXTRA_QUOTE_SCREENNAME", tweet.getUserScreenName());
        i.putExtra("EXTRA_QUOTE_TEXT", tweet.getText());
        // Casts the context to Activity, so callers must pass an Activity or a ClassCastException
        // is thrown; the preview extra is added only when parsing produced metadata.
        TweetMetadata.PreviewMetaData metaData = new TweetMetadata().parse((Activity) context, tweet).getPreviewMetadada();
        if (metaData != null) {
            i.putExtra("EXTRA_PREVIEW_METADATA", metaData);
        }
        i.putExtra("EXTRA_QUOTE_USERNAME", tweet.userScreenName);

        context.startActivity(i);
    }

    /**
     * Forwards with no reply-to user, no mentions and no selection.
     */
    public static void showTweetBox(Context context, CharSequence text, long replyToStatusId,
                                    int accountId, int placeId, String originalText, String excludeReplyUserIds) {
        context.startActivity(prepareIntentForSendTweet(context, text, replyToStatusId, accountId,
                placeId, originalText, excludeReplyUserIds));
    }

    public static void showTweetBox(Context context, CharSequence text, long replyToStatusId,
                                    int accountId, int placeId, String originalText, String excludeReplyUserIds,
                                    MentionEntity[] entities) {
        context.startActivity(prepareIntentForSendTweet(context, text, null, replyToStatusId, accountId,
                placeId, originalText, excludeReplyUserIds, entities, -1, -1));
    }

    public static void showTweetBox(Context context, CharSequence text, long replyToStatusId,
                                    int accountId, int placeId, String originalText, String excludeReplyUserIds,
                                    MentionEntity[] entities, int selectionStart, int selectionEnd) {
        context.startActivity(prepareIntentForSendTweet(context, text, null, replyToStatusId, accountId,
                placeId, originalText, excludeReplyUserIds, entities, selectionStart,
                selectionEnd));
    }

    public static void showTweetBox(Context context, CharSequence text, String replyToUser,
                                    long replyToStatusId, int accountId, int placeId, String originalText,
                                    String excludeReplyUserIds, MentionEntity[] entities, int selectionStart,
                                    int selectionEnd) {
        context.startActivity(prepareIntentForSendTweet(context, text, replyToUser, replyToStatusId, accountId,
                placeId, originalText, excludeReplyUserIds, entities, selectionStart, selectionEnd));
    }

    /**
     * The metadata bundle is merged after the standard extras, so any of its keys with the same
     * name overwrite them.
     */
    public static void showTweetBox(Context context, CharSequence text, long replyToStatusId,
                                    Bundle metadatas, String originalText) {
        Intent i = prepareIntentForSendTweet(context, text, replyToStatusId, -1, -1, originalText, null);
        if (metadatas != null) {
            i.putExtras(metadatas);
        }
        context.startActivity(i);
    }

    /**
     * Builds its own intent without ACTION_VIEW, account or place extras; the selection is only
     * sent when both bounds differ from -1.
     */
    public static void showTweetBox(Context context, CharSequence text, long replyToStatusId,
                                    int selectionStart, int selectionEnd, String originalText) {
        Intent i = new Intent(context, SendTweet.class);
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.putExtra("EXTRA_REPLY_STATUS_ID", replyToStatusId);
        i.putExtra("EXTRA_ORIGINAL_TEXT", originalText);
        if (selectionStart != -1 && selectionEnd != -1) {
            int selection[] = new int[]{selectionStart, selectionEnd};
            i.putExtra("EXTRA_SELECTION", selection);
        }
        context.startActivity(i);
    }

    /**
     * Overload chain: closeAfterSend defaults to true and the dismiss listener to null.
     */
    public static void sendDirectMessage(Context context, String username, long userId) {
        sendDirectMessage(context, username, userId, true);
    }

    public static void sendDirectMessage(Context context, String username, long userId, SingleDirectMessageFragment.OnDissmissListener onDissmissListener) {
        sendDirectMessage(context, username, userId, true, onDissmissListener);
    }

    public static void sendDirectMessage(Context context, String username, long userId, boolean closeAfterSend) {
        sendDirectMessage(context, username, userId, closeAfterSend, null);
    }

    /**
     * If the activity shows a visible fragment in the single_tweet_fragment container, the DM is
     * opened there; otherwise a separate activity is started. The fragment paths always set
     * close-after-send to false and ignore closeAfterSend. The activity path passes the screen
     * name and close flag but not the user id or the listener.
     */
    public static void sendDirectMessage(Context context, String username, long userId, boolean closeAfterSend, SingleDirectMessageFragment.OnDissmissListener onDissmissListener) {
        Fragment singleDirectMessageFragment = null;
        if (context instanceof FragmentActivity) {
            singleDirectMessageFragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment);
        }
        if (singleDirectMessageFragment != null && singleDirectMessageFragment.isVisible()) {
            Bundle args = new Bundle();
            // A visible fragment of another type is replaced by a new DM fragment; an existing DM
            // fragment is updated in place with the new conversation arguments.
            if (!(singleDirectMessageFragment instanceof SingleDirectMessageFragment)) {
                FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                args.putString("EXTRA_CONVERSATION_USER_SCREEN_NAME", username);
                args.putLong("EXTRA_CONVERSATION_USER_ID", userId);
                singleDirectMessageFragment = SingleDirectMessageFragment.newInstance(args, onDissmissListener);
                ((SingleDirectMessageFragment)singleDirectMessageFragment).setCloseAfterSendFlag(false);
                fragmentTransaction.replace(R.id.single_tweet_fragment, singleDirectMessageFragment);
                // Pushing the replacement on the back stack lets Back restore the fragment that
                // was showing before.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }else {
                ((SingleDirectMessageFragment)singleDirectMessageFragment).setCloseAfterSendFlag(false);
                args.putString("EXTRA_CONVERSATION_USER_SCREEN_NAME", username);
                args.putLong("EXTRA_CONVERSATION_USER_ID", userId);
                SingleDirectMessageFragment newFragment = (SingleDirectMessageFragment) singleDirectMessageFragment;
                newFragment.updateContent(args);
            }
        } else {
            // Reached when the context is not a FragmentActivity or nothing visible is in the
            // container.
            Intent i = new Intent(context, SingleDirectMessageActivity.class);
            i.putExtra("EXTRA_ACTION_SCREENNAME" , username);
            i.putExtra("EXTRA_CLOSE_AFTER_SEND_FLAG", closeAfterSend);
            context.startActivity(i);
        }
    }

    /**
     * Opens a single tweet; the tweet may be null, then only the status id is passed.
     */
    public static void openTweet(Context context, Tweet tweet, long stateId, boolean isCanDM, String attachedTab) {
        // The Tweet is optional, but the status id is always sent; the tab name is only added when
        // non-null.
        Intent i = new Intent(context, ConversationTweetActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.putExtra("EXTRA_STATUS_ID", stateId);
        if (tweet != null) {
            i.putExtra("EXTRA_TWEET", tweet);
        }
        i.putExtra("EXTRA_CAN_DM", isCanDM);
        // NEW_TASK allows starting from a non-activity context; the slide-in animation can only be
        // applied when the context is an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (attachedTab != null) {
            i.putExtra("TabName", attachedTab);
        }
        context.startActivity(i);
        if (context instanceof Activity)
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, -1);
    }

    /**
     * Overloads default isCanDM to true and the attached tab to null.
     */
    public static void openTweet(Context context, Tweet tweet, long stateId, boolean isCanDM) {
        openTweet(context, tweet, stateId, isCanDM, null);
    }

    public static void openTweet(Context context, Tweet tweet, long stateId) {
        openTweet(context, tweet, stateId, true);
    }

    public static void openTweet(Context context, Tweet tweet, long stateId, String attachedTab) {
        openTweet(context, tweet, stateId, true, attachedTab);
    }

    /**
     * Status bar height > 0 if visible, or 0 if hidden
     */
    public static int getStatusBarHeight(Activity activity) {
        // Height is the full display height minus the visible frame height, e.g. 1920 - 1845 = 75.
        // A result of 0, with the bar hidden, is not cached, so the next call measures again.
        if (mStatusBarHeight == 0) {
            int phoneScreenSize[] = getScreenSize(activity);
            int availableScreenSize[] = getAvailableScreenSize(activity);
            mStatusBarHeight = phoneScreenSize[1] - availableScreenSize[1];
        }
        return mStatusBarHeight;
    }

    /**
     * Width and height in pixels of the default display, taken from its DisplayMetrics.
     */
    public static int[] getScreenSize(Activity activity) {
        int result[] = new int[2];
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        result[0] = outMetrics.widthPixels;
        result[1] = outMetrics.heightPixels;
        return result;
    }

    /**
     * Same measurement, but the WindowManager comes from the system service, so any Context works.
     */
    public static int[] getScreenSize(Context context) {
        int result[] = new int[2];
        WindowManager wm = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        result[0] = outMetrics.widthPixels;
        result[1] = outMetrics.heightPixels;
        return result;
    }

    /**
     * Size of the decor view's visible display frame, the part of the window not covered by system
     * decoration.
     */
    public static int[] getAvailableScreenSize(Activity activity) {
        int result[] = new int[2];
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        result[0] = rectangle.right - rectangle.left;
        result[1] = rectangle.bottom - rectangle.top;
        return result;
    }

    /**
     * Short form with no reply-to user, no mentions and no selection.
     */
    private static Intent prepareIntentForSendTweet(Context context, CharSequence text,
                                                    long replyToStatusId, int accountId, int placeId, String originalText, String excludeReplyUserIds) {
        return prepareIntentForSendTweet(context, text, null, replyToStatusId, accountId, placeId, originalText, excludeReplyUserIds, null, -1, -1);
    }

    private static Intent prepareIntentForSendTweet(Context context, CharSequence text, String replyToUser,
                                                    long replyToStatusId, int accountId, int placeId, String originalText, String excludeReplyUserIds,
                                                    MentionEntity[] entities, int selectionStart, int selectionEnd) {
        Intent i = new Intent(context, SendTweet.class);
        i.setAction(Intent.ACTION_VIEW);
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.putExtra("EXTRA_PLACE_ID", placeId);
        i.putExtra("EXTRA_ACCOUNT_ID", accountId);
        i.putExtra("EXTRA_REPLY_STATUS_ID", replyToStatusId);
        // Reply extras are only added when the status id is above -1, so -1 marks a new tweet; an
        // id of 0 counts as a reply here.
        if (replyToStatusId > -1) {
            i.putExtra("REPLY_TO_TEXT", text);
            i.putExtra("REPLY_TO_USER", replyToUser);
        }
        i.putExtra("EXTRA_ORIGINAL_TEXT", originalText);
        i.putExtra("EXTRA_EXCLUDE_REPLY_USER_IDS", excludeReplyUserIds);
        if (selectionStart != -1 && selectionEnd != -1) {
            int selection[] = new int[]{selectionStart, selectionEnd};
            i.putExtra("EXTRA_SELECTION", selection);
        }
        if (entities != null && entities.length > 0) {
            // The array is copied into an ArrayList because putParcelableArrayListExtra requires
            // one; null or empty arrays add no extra.
            i.putParcelableArrayListExtra("EXTRA_MENTIONS", new ArrayList<Parcelable>(Arrays.asList(entities)));
        }
        return i;
    }
}
