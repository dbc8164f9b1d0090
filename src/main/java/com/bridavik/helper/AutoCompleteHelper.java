/*
 * Supports autocomplete in a text field and the rebuilding of the suggestion data behind it.
 * extractWord finds the word around a cursor position by scanning outward to the nearest
 * separator, and it keeps the opening separator in the word so callers can see which separator
 * started it. The update methods rebuild the stored client, hashtag and friend data in the
 * background. First hideItemContent hides an item's content behind its progress view, then
 * showItemContent restores it, and after that an OnUpdateCompletedListener is notified.
 */
package com.bridavik.helper;

import android.view.View;
import android.view.ViewGroup;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.legacytasks.base.TaskParams;
import com.bridavik.net.tasks.SyncFriendsTask;
import android.os.AsyncTask;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AutoCompleteHelper {
    private static final String TAG = "AutoCompleteHelper";

    /**
     * Characters that bound a word. A word's start separator stays in its returned text, and only
     * a space is stripped back out by trimCharSequence.
     */
    private static char[] mSeparators = {' ', '@', '#', '%'};

    private static boolean isSeparator(char c) {
        for (int i = 0; i < mSeparators.length; i++) {
            if (c == mSeparators[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips only leading and trailing ' ' characters, not tabs or newlines. Null and empty input
     * come back unchanged, and an input of nothing but spaces shrinks to an empty sequence.
     */
    private static CharSequence trimCharSequence(CharSequence charSequence) {
        if (charSequence == null || charSequence.length() == 0)
            return charSequence;

        while (charSequence.length() > 0 && charSequence.charAt(0) == ' ')
            charSequence = charSequence.subSequence(1, charSequence.length());
        while (charSequence.length() > 0 && charSequence.charAt(charSequence.length() - 1) == ' ')
            charSequence = charSequence.subSequence(0, charSequence.length() - 1);

        return charSequence;
    }

	/**
	 * Result of extractWord. startIndex is inclusive and points at the start separator itself, or
	 * is 0 when there is none. endIndex is exclusive and points at the end separator, or is the
	 * text length. text is that range with spaces trimmed, so its length can differ from endIndex
	 * - startIndex. For null or empty input, every field except text is null.
	 */
	public static class Word {
		public final CharSequence text;
		public final Integer startIndex;
		public final Integer endIndex;
		public final Character startSeparator;
		public final Character endSeparator;

		public Word(final CharSequence text, final Integer startIndex, final Integer endIndex, final Character startSeparator, final Character endSeparator) {
			this.text = text;
			this.startIndex = startIndex;
			this.endIndex = endIndex;
			this.startSeparator = startSeparator;
			this.endSeparator = endSeparator;
		}
	}

    public static AutoCompleteHelper.Word extractWord(CharSequence str, int position) {
        if (str == null || str.length() == 0)
            return new AutoCompleteHelper.Word(str, null, null, null, null);

        CharSequence leftSubStr = str.subSequence(0, position);
        CharSequence rightSubStr = str.subSequence(position, str.length());
        Character cBegin = null, cEnd = null;

        Integer sIdx = null, eIdx = null;

        // Scans left from the character just before the cursor. A separator sitting exactly at
        // position therefore falls in the right half and ends the word instead of starting it.
        for (int i = leftSubStr.length() - 1; i > -1; i--) {
            Character currentChar = leftSubStr.charAt(i);
            if (isSeparator(currentChar)) {
                sIdx = i;
                cBegin = currentChar;
                break;
            }
        }
        // No separator to the left, so the word starts at the beginning of the text and
        // startSeparator stays null.
        if (sIdx == null)
            sIdx = 0;

        for (int i = 0; i < rightSubStr.length(); i++) {
            Character currentChar = rightSubStr.charAt(i);
            if (isSeparator(currentChar)) {
                eIdx = position + i;
                cEnd = currentChar;
                break;
            }
        }
        // No separator to the right, so the word runs to the end of the text and endSeparator
        // stays null.
        if (eIdx == null)
            eIdx = str.length();

        CharSequence word = str.subSequence(sIdx, eIdx);
        // Trimming matters when the start separator is a space. For "hi @bob x" at position 9 the
        // range is " x", which is returned as "x" with startSeparator ' '.
        return new AutoCompleteHelper.Word(trimCharSequence(word), sIdx, eIdx, cBegin, cEnd);
    }

    /**
     * Switches an item to its loading look: the R.id.item child is hidden and the
     * R.id.refreshProgress child is shown. Null or non-ViewGroup views are skipped, and so are
     * absent children.
     */
    public static void hideItemContent(View item) {
        if (item == null || !(item instanceof ViewGroup))
            return;
        ViewGroup container = (ViewGroup) item;
        View itemContent = container.findViewById(R.id.item);
        if (itemContent != null)
            itemContent.setVisibility(View.GONE);
        View progress = container.findViewById(R.id.refreshProgress);
        if (progress != null)
            progress.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of hideItemContent, with the same handling of null views and missing children.
     */
    public static void showItemContent(View item) {
        if (item == null || !(item instanceof ViewGroup))
            return;
        ViewGroup container = (ViewGroup) item;
        View itemContent = container.findViewById(R.id.item);
        if (itemContent != null)
            itemContent.setVisibility(View.VISIBLE);
        View progress = container.findViewById(R.id.refreshProgress);
        if (progress != null)
            progress.setVisibility(View.GONE);
    }

    private static BridavikApplication getApplication() {
        return BridavikApplication.getApp();
    }

    /**
     * Returns null when no application instance is available. Each loader then returns early and
     * leaves the stored data untouched.
     */
    private static TwitterApiPlus getApiPlus() {
        TwitterApiPlus twitter = null;
        BridavikApplication app = getApplication();
        if (app != null)
            twitter = app.getCachedApi();
        return twitter;
    }

    /**
     * Rebuilds the stored client list from the locally stored timeline. onPreExecute hides the
     * view's content on the UI thread, and doInBackground does the database work. onPostExecute
     * then restores the content and calls onSuccess. The view travels through the task's params,
     * so the same view comes back to onPostExecute.
     */
    public static void updateClients(final View view, final OnUpdateCompletedListener listener) {
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadClients((View[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                onClientsLoaded((View) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                hideItemContent(view);
            }

            protected View loadClients(View... params) {
                View view = null;
                if (params != null && params.length > 0)
                    view = params[0];
                TwitterApiPlus twitter = getApiPlus();
                if (twitter == null)
                    return view;
                // Old entries are cleared before reinsertion, so the list reflects only the
                // entries read next.
                twitter.clearClients();
                List<Tweet> tweets = twitter.DBgetTimeline(-1, 0);
                for (Tweet tweet : tweets) {
                    if (tweet.source == null)
                        continue;
                    // Each source is stored with a '%' prefix, the same separator extractWord
                    // keeps at the start of a word. Entries without a source are skipped.
                    twitter.insertClient("%" + tweet.source);
                }
                return view;
            }

            protected void onClientsLoaded(View v) {
                super.onPostExecute(v);
                showItemContent(v);
                // Only onSuccess is ever reported here. That includes the case where getApiPlus
                // returned null and nothing was rebuilt.
                if (listener != null)
                    listener.onSuccess();
            }
        };
        task.execute(new View[]{view});
    }

    /**
     * Same flow as updateClients, but it clears the stored hashtags and refills them from
     * HashtagHelper.extractHashtagsFromTimeline. Each hashtag is inserted as given, with no prefix
     * added.
     */
    public static void updateHashtags(final View view, final OnUpdateCompletedListener listener) {
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadHashtags((View[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                onHashtagsLoaded((View) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                hideItemContent(view);
            }

            protected View loadHashtags(View... params) {
                View view = null;
                if (params != null && params.length > 0)
                    view = params[0];
                TwitterApiPlus twitter = getApiPlus();
                if (twitter == null)
                    return view;
                twitter.clearHashTags();
                ArrayList<Tweet> tweets = twitter.DBgetTimeline(-1, 0);
                Collection<String> hashTags = HashtagHelper.extractHashtagsFromTimeline(tweets);
                for (String hashTag : hashTags) {
                    twitter.insertHashTag(hashTag);
                }
                return view;
            }

            protected void onHashtagsLoaded(View v) {
                super.onPostExecute(v);
                showItemContent(v);
                if (listener != null)
                    listener.onSuccess();
            }
        };
        task.execute(new View[]{view});
    }

    private static TwitterAccount getSelectedAccount() {
        return AccountManager.getInstance().getActiveAccount();
    }

    /**
     * Runs a SyncFriendsTask for the active account, with the view's content hidden during the
     * sync. The listener gets onFailed when finishSync receives a non-null error string, wrapped
     * in an Exception, and onSuccess otherwise. An exception thrown while building or starting the
     * task, such as a null view at view.getContext(), is also reported through onFailed.
     */
    public static void updateFriends(final BridavikApplication app, final View view, final OnUpdateCompletedListener completedListener) {
        UCLogger
                .i(TAG,
                        "SyncFriendsTask requested - resetting last sync time");
        try {
            SyncFriendsTask task = new SyncFriendsTask() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    hideItemContent(view);
                }

                @Override
                protected void onPostExecute(String o) {
                    // Routes the result through finishSync, so the base class's completion work
                    // runs before the view and listener are updated.
                    finishSync(o);
                }

                @Override
                protected void finishSync(final String error) {
                    super.finishSync(error);

                    showItemContent(view);
                    if (completedListener != null && error != null)
                        completedListener.onFailed(new Exception(error));
                    else if (completedListener != null)
                        completedListener.onSuccess();
                }
            };
            task.execute(new TaskParams[]{new TaskParams(getApplication(), AccountManager.getInstance()
                    .getActiveAccount(), view.getContext())});
        } catch (Exception e) {
            if (completedListener != null)
                completedListener.onFailed(e);
            e.printStackTrace();
        }
    }

    /**
     * Same SyncFriendsTask flow as updateFriends, but without hiding or showing the view, and with
     * an extra false argument in TaskParams. view is still required, because its context is read.
     */
    public static void updateFollowers(final View view, final OnUpdateCompletedListener completedListener) {
        try {
            SyncFriendsTask task = new SyncFriendsTask() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                }

                @Override
                protected void onPostExecute(String o) {
                    finishSync(o);
                }

                @Override
                protected void finishSync(final String error) {
                    super.finishSync(error);

                    if (completedListener != null && error != null)
                        completedListener.onFailed(new Exception(error));
                    else if (completedListener != null)
                        completedListener.onSuccess();
                }
            };
            task.execute(new TaskParams[]{new TaskParams(getApplication(), AccountManager.getInstance()
                    .getActiveAccount(), view.getContext(), false)});
        } catch (Exception e) {
            if (completedListener != null)
                completedListener.onFailed(e);
            e.printStackTrace();
        }
    }

    /**
     * Completion callback for the update methods. updateClients and updateHashtags only call
     * onSuccess, while the two sync methods call exactly one of the two methods per finishSync.
     */
    public interface OnUpdateCompletedListener {
        public void onSuccess();

        public void onFailed(Exception e);
    }
}
