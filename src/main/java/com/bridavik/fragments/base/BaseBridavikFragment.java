/*
 * Common base for the app's list fragments: it links them to the hosting activity, the shared
 * application objects, an avatar image fetcher and local broadcasts, and gives subclasses helpers
 * for progress, empty-state views, keyboard and UI-thread work. onAttach requires the activity to
 * implement UIInteractionListener and picks up app, preferences and the cached API, which onCreate
 * then needs to give the image fetcher its cache. Between onResume and onPause a receiver listens
 * for refresh, jump-to-top and init-spinner broadcasts; onDestroy releases the async task manager.
 * Subclasses supply updateContent and showContent, and getUniqueTag ties a fragment to its pager
 * item.
 */
package com.bridavik.fragments.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.async.AsyncTaskManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.PlaceHolderFragment;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.net.image.ImageFetcher;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.solronex.helper.UCLogger;

public abstract class BaseBridavikFragment extends ListFragment {

    private final String TAG = "BaseBridavikFragment";

    public static final String EXTRA_USER_SCREEN_NAME = "EXTRA_USER_SCREEN_NAME";

    public static final String BROADCAST_REFRESH = "timelines.refresh";
    public static final String BROADCAST_JUMP_TO_TOP = "timelines.jumptotop";
    public static final String BROADCAST_INIT_SPINNER = "broadcast.init.spinner";

    /**
     * Taken from the TwitterApiPlus singleton when the fragment object is constructed, before any
     * lifecycle call.
     */
    protected SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();

    protected final static int DEFAULT_POSITION = 0;

    protected boolean active = true;

    private String caption = "UnknownColumn";

    private int position;

    protected BridavikApplication app;

    protected ProgressBar progressBar;

    protected TextView emptyTextView;

    protected Button retryButton;

    private String uniqueTag; // tag used to recognize fragment in UberBarItem

    protected UIInteractionListener uiListener;

    /**
     * One manager per fragment, released in onDestroy.
     */
    private final AsyncTaskManager asyncTaskManager = new AsyncTaskManager();

    protected BridavikPreferences prefs;

    protected TwitterApiPlus api;

    private int mAvatarSize;
    protected ImageFetcher imageFetcher;

    private static final String IMAGE_CACHE_DIR = "cache";

    protected LinearLayout emptyContainer;

    public BaseBridavikFragment() {

        UCLogger.w(TAG, "empty constructor used");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses app from onAttach, which the fragment lifecycle runs before onCreate; a fetcher
        // that already exists is kept and only gets the cache again.
        mAvatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_size);
        if (imageFetcher == null) {
            imageFetcher = new ImageFetcher(getActivity(), mAvatarSize);
            imageFetcher.setLoadingImage(R.drawable.ic_avatar_loading);
            imageFetcher.setImageCache(app.getImageCache());

        } else {
            imageFetcher.setImageCache(app.getImageCache());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The failed cast is rethrown with a message naming the activity, so a host without
            // UIInteractionListener fails at attach time.
            uiListener = (UIInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement UIInteractionListener");
        }

        // Set again on every attach, so a fragment attached to a new activity takes that
        // activity's application objects.
        app = ((BridavikApplication) getActivity().getApplication());
        prefs = app.getPrefs();
        api = app.getCachedApi();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // findViewById gives null when the layout has no R.id.progress; hideProgressBar and
        // showProgressBar check for that.
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applied here because getView() already holds the created view by this point in the
        // lifecycle.
        applyTheme();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {

            // Any exception from releasing tasks is printed and swallowed so the rest of
            // destruction goes on.
            asyncTaskManager.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void markAllTweetsRead() {

    }

    public abstract void updateContent();

    /**
     * Shows the progress bar, which also hides the empty-state views, before asking the subclass
     * to reload; this method does not hide it again.
     */
    public void manualUpdateContent() {

        showProgressBar();
        updateContent();
    }

    protected void applyTheme() {
        if (emptyTextView != null) {
            emptyTextView.setTextColor(ThemeHelper.getAdditionalThemeParameters()
                    .getPrimaryColor());
        }
        getView().setBackgroundColor(
                ThemeHelper.getAdditionalThemeParameters().getBackgroundColor());
    }

    /**
     * When the fragment is detached the action is dropped with a log entry instead of failing on a
     * null activity.
     */
    protected final void runOnUiThreadSafely(Runnable action) {
        if (getActivity() == null) {
            UCLogger.i(TAG, "getActivity()==null -- failed to run action on UI thread");
        } else {
            getActivity().runOnUiThread(action);
        }
    }

    protected abstract void showContent();

    public void hideProgressBar() {
        UCLogger.i(getUniqueTag(), "::hideprogressbar");
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void showProgressBar() {

        hideEmptyViews();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers emptyContainer as the list's empty view and shows the progress bar; with no
     * emptyContainer only the empty-state views are hidden.
     */
    public void setEmptyView() {

        hideEmptyViews();
        if (emptyContainer != null) {
            getListView().setEmptyView(emptyContainer);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void showEmptyViews() {
        if (emptyTextView != null) {
            emptyTextView.setVisibility(View.VISIBLE);
        }
        if (retryButton != null) {
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideEmptyViews() {
        if (emptyTextView != null) {
            emptyTextView.setVisibility(View.GONE);
        }
        if (retryButton != null) {
            retryButton.setVisibility(View.GONE);
        }
    }

    public void hideRetryButton() {
        if (retryButton != null) {
            retryButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setEmptyText(CharSequence text) {
        if (emptyTextView != null) {
            emptyTextView.setText(text);
        }
    }

    public void setEmptyText(int id) {
        if (emptyTextView != null) {
            emptyTextView.setText(id);
        }
    }

    public BaseBridavikFragment setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public void setUiInteractionListener(UIInteractionListener interactionListener) {
        this.uiListener = interactionListener;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Behaves the same as runOnUiThreadSafely: the action is dropped when no activity is attached.
     */
    protected final void runOnUiIfAttached(Runnable action) {
        if (getActivity() == null) {
            UCLogger.i(TAG, "getActivity()==null -- failed to run action on UI thread");
        } else {
            getActivity().runOnUiThread(action);
        }
    }

    protected void showKeyboard(EditText editText) {

        // only when no hardware keyboard is exposed
        if (getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
            // The check above passes both when the hardware keyboard is hidden and when its state
            // is undefined.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                imm.showSoftInput(editText, 0);

            }
        }
    }

    protected void hideKeyboard(EditText editText) {

        // only when no hardware keyboard is exposed
        if (getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {

                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Get a handle to the asynctask manager
     *
     * @return a task manager to handle asynctasks
     */
    public AsyncTaskManager getAsyncTaskManager() {
        return this.asyncTaskManager;
    }

    public String getUniqueTag() {

        // Until setUniqueTag is called the tag is the class name plus hashCode, different for each
        // instance; MainScreenPager.getItemPosition compares this value with item app tags.
        return this.uniqueTag == null ? getClass().getName() + "@" + hashCode() : this.uniqueTag;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setUniqueTag(String uniqueTag) {

        this.uniqueTag = uniqueTag;
        UCLogger.d(TAG, "Unique tag was changed to" + uniqueTag);
    }

    public void ensurePrefs() {

        // Reads preferences through getActivity(), so the fragment has to be attached when this
        // runs.
        prefs = ((BridavikApplication) getActivity().getApplication()).getPrefs();
    }

    public BridavikPreferences getPrefs() {

        ensurePrefs();
        return prefs;
    }

    /**
     * Handles {@code broadcastReceiver} events like BROADCAST_REFRESH or
     * BROADCAST_JUMP_TO_TOP
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // handling here general broadcast which should be send to all fragments.
            if (BROADCAST_INIT_SPINNER.equals(intent.getAction())) {

                // Init-spinner is handled before the visibility check, so even a hidden fragment
                // updates its account indicator when the broadcast's tag extra equals its unique
                // tag; the early return keeps it out of the other branches.
                UCLogger.d(TAG, "Init spinner requested");
                String tag = intent.getStringExtra("tag");

                if (tag != null && tag.equals(getUniqueTag())) {

                    BaseBridavikFragment.this.updateAccountIndicator();
                }

                return;
            }


            // if fragment is attached and visible to user, then take part in broadcast
            if (getUserVisibleHint() && isVisible()) {
                // Refresh and jump-to-top reach only a fragment that is both the user-visible page
                // and shown, so a broadcast sent to all fragments acts on just the current one.
                UCLogger.d(TAG, "handling action: " + intent.getAction());
                if (BROADCAST_JUMP_TO_TOP.equals(intent.getAction())) {
                    UCLogger.d(TAG, "jumping to top");
                    getListView().setSelection(0);
                } else if (BROADCAST_REFRESH.equals(intent.getAction())) {
                    updateContent();
                    UCLogger.d(TAG, "Update content requested");
                }
            } else {
                UCLogger.d(TAG, "got broadcast, BUT was invisible.");
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        UCLogger.d(TAG, "register broadcast receiver");
        IntentFilter f = new IntentFilter();
        f.addAction(BROADCAST_REFRESH);
        f.addAction(BROADCAST_JUMP_TO_TOP);
        f.addAction(BROADCAST_INIT_SPINNER);
        // Paired with unregistration in onPause, so this receiver gets broadcasts only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, f);
        imageFetcher.setExitTasksEarly(false);
    }


    protected void updateAccountIndicator() {
        // Acts only when the activity implements AccountSwitcher; shouldShowAccountIndicator
        // returns false here, so unless a subclass overrides it the indicator is hidden.
        if (getActivity() instanceof BaseTweetTimelineWithAccountSelection.AccountSwitcher) {
            BaseTweetTimelineWithAccountSelection.AccountSwitcher switcher = (BaseTweetTimelineWithAccountSelection.AccountSwitcher) getActivity();

            if (shouldShowAccountIndicator()) {

                switcher.getAccountDropdown().showIndicator();
                switcher.getAccountDropdown().updateCurrentAccountView();

            } else {
                switcher.getAccountDropdown().hideIndicator();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        UCLogger.d(TAG, "unregister broadcast receiver");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (imageFetcher != null) {
            imageFetcher.clearMemoryCache();
        }
    }

    protected void showSingleTweetPlaceholder() {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // only when the fragment is attached and visible to the user
        if (getUserVisibleHint() && isVisible()) {
            // An existing single-tweet fragment is removed in one transaction, then a
            // PlaceHolderFragment is put into that container in a second one, but only if the
            // activity's layout has the container.
            FragmentManager fm = getFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.single_tweet_fragment);
            if (fragment != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
            if (activity.findViewById(R.id.single_tweet_fragment) != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.single_tweet_fragment, new PlaceHolderFragment());
                transaction.commit();
            }
        }
    }

    protected boolean shouldShowAccountIndicator() {
        // Default keeps the account indicator hidden; subclasses override it to show the indicator
        // and refresh the current account view.
        return false;
    }

    public String getCacheDir() {
        return IMAGE_CACHE_DIR;
    }

}
