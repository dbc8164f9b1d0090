package com.bridavik.fragments.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dialog.TweetDialog;
import com.bridavik.fragments.ConversationTweetFragment;
import com.jalrino.fragments.base.TimelineGap;
import com.jalrino.fragments.base.TimelineState;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.MessageHelper;
import com.jalrino.model.twitter.CommunicationEntity;
import com.jalrino.model.twitter.DirectMessage;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.adapter.TweetAdapter;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BaseTweetTimelineFragment extends BaseTimelineFragment implements DialogInterface.OnDismissListener {

    private static final String TAG = "BaseTweetTimelineFragment";

    protected TwitterAccount account;
    protected List timelineItems = new ArrayList();
    protected BridavikApplication app2 = BridavikApplication.getApp();

    public BaseTweetTimelineFragment() {
        super();
        // The account is taken at construction. It is null when AccountManager has no instance.
        setTwitterAccount(getActiveTwitterAccount());
    }

    private TwitterAccount getActiveTwitterAccount() {
        AccountManager accountManager = AccountManager.getInstance();
        if (accountManager != null) {
            return accountManager.getActiveAccount();
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition(false);
        refreshAutoUpdateTag();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View myLayout, Bundle savedState) {
        super.onViewCreated(myLayout, savedState);
        // set scroll listener
        getPullToRefreshListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is the raw list position, header rows included, so 0 means the very top
                // row.
                lastVisibleItemPosition = firstVisibleItem;

                // Scrolling back inside the cache size lets the cache-limit toast show again.
                if (prefs != null && firstVisibleItem < prefs.getCacheSizeForTweets()) {
                    cacheLimitMessageShown = false;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // mark the visible items as read once scrolling stops
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && getListAdapter() instanceof TweetAdapter) {

                    // Scroll positions include header rows, so the headers are subtracted to get
                    // adapter indices. With headers, first can go below 0; handleUnreadMarks
                    // clamps it.
                    int first = view.getFirstVisiblePosition() - getListView().getHeaderViewsCount();
                    int last = view.getLastVisiblePosition() - getListView().getHeaderViewsCount();
                    handleUnreadMarks(first, last);
                    commitReadMarks();

                    active = false;
                    // onReachedTop fires only when scrolling stops with the first row visible.
                    if (lastVisibleItemPosition == 0) {
                        onReachedTop();
                    }
                }
            }

        });

        // Single-choice mode with a selector is used only when the single-tweet pane exists, so
        // the opened row stays highlighted.
        if (getFragmentManager().findFragmentById(R.id.single_tweet_fragment) != null) {
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            getListView().setSelector(R.drawable.list_selector);
            getListView().setDrawSelectorOnTop(true);
        } else {
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        }

    }

    private boolean cacheLimitMessageShown = false;

    private void checkForCacheLimit(int totalCount) {
        if (!cacheLimitMessageShown && getActivity() != null) {
            if (prefs != null) {
                if (totalCount > prefs.getCacheSizeForTweets()) {
                    Toast.makeText(getActivity(), String.format(getText(R.string.info_timeline_cache_limit_reached).toString(), String.valueOf(prefs.getCacheSizeForTweets())), Toast.LENGTH_LONG).show();
                    cacheLimitMessageShown = true;
                }
            }
        }
    }

    public void setTwitterAccount(TwitterAccount acc) {
        account = acc;
    }

    public TwitterAccount getTwitterAccount() {
        return account;
    }


    private void handleUnreadMarks(int firstItem, int lastItem) {
        if (!canMarkUnreadTweets()) {
            return;
        }
        if (prefs.isUnreadAutomanaged() && getListAdapter() != null) {
            ArrayList<Long> tweetIds = new ArrayList<Long>();
            ArrayList<Long> directIds = new ArrayList<Long>();
            ListAdapter adapter = getListAdapter();
            // Indices are clamped into the adapter range before any getItem call.
            firstItem = Math.max(0, firstItem);
            lastItem = Math.min(lastItem, adapter.getCount());
            for (int i = firstItem; i < lastItem; i++) {
                Object obj = adapter.getItem(i);
                if (obj == null) {
                    continue;
                }
                if (obj instanceof TimelineGap) {
                    continue;
                }
                if (obj instanceof Tweet) {
                    Tweet tw = (Tweet) obj;
                    tweetIds.add(tw.id);
                    tw.isRead = true;
                } else {
                    DirectMessage dm = (DirectMessage) obj;
                    directIds.add(dm.getId());
                    dm.isRead = true;
                }
            }
            ((TweetAdapter) getListAdapter()).notifyDataSetChanged();
            // Both id lists are sent even when empty.
            api.setTweetRead(tweetIds);
            api.setDirectsRead(directIds);
        }
    }

    /**
     * The read marks were stored; the host refreshes its unread indicators.
     */
    protected void commitReadMarks() {
        if (canMarkUnreadTweets() && prefs != null && prefs.isUnreadAutomanaged()) {
            updateUnreadCounters();
        }
    }

    protected String getFragmentTag() {
        return "BaseTweetTimelineFragment";
    }

    protected boolean canSaveScrollState() {
        return false;
    }

    protected boolean isAutoRefreshAllowed() {
        return false;
    }

    /**
     * These default to off. Subclasses override them to enable unread marking, scroll saving and
     * auto refresh.
     */
    protected boolean canMarkUnreadTweets() {
        return false;
    }

    /**
     * update the auto update tag of this fragment, triggered by onPause
     */
    protected void refreshAutoUpdateTag() {
        // update the tag only if the last update occurred at least 2 min ago.
        if (System.currentTimeMillis() - prefs.getFragmentAutoUpdateTag(getFragmentTag()) >= 120000) {
            prefs.setFragmentAutoUpdateTag(getFragmentTag(), System.currentTimeMillis());
        }
    }

    /**
     * save the current scroll position, triggered by onPause
     */
    protected void saveScrollPosition(boolean adding) {
        if (!canSaveScrollState()) {
            return;
        }

        ListView listView = getListView();
        ListAdapter adapter = getListAdapter();
        int headerViewsCount = listView.getHeaderViewsCount();
        int firstItemPosition = listView.getFirstVisiblePosition();

        // adjust scroll position when user has scrolled the list.
        if (firstItemPosition > headerViewsCount) {
            firstItemPosition -= headerViewsCount;
        }

        if (adapter != null && adapter.getCount() > 0 && firstItemPosition >= 0) {
            long timestamp = 0;
            long id = -1;
            long itemTimestamp = -1;
            try {
                Object obj;
                try {
                    // An out-of-range index falls back to the last adapter item, so state is still
                    // saved.
                    obj = adapter.getItem(firstItemPosition); // might throw an out of bounds exception
                } catch (Exception e) {
                    // sometimes getItem won't return correct position as it is out of bounds
                    e.printStackTrace();
                    obj = adapter.getItem(adapter.getCount() - 1);
                }
                timestamp = MessageHelper.getCreatedAtTimeStamp(obj);
                // Any item that is not a CommunicationEntity throws here. The outer catch then
                // swallows it and no timeline state is saved.
                CommunicationEntity baseTweet = (CommunicationEntity) obj;
                id = baseTweet.id;

                long accountid = account.getAccountId();
                int yPos = 0;
                // This is always the first attached child. yPos is its top edge, which is negative
                // when that row is partly scrolled off.
                View firstItemView = getItemView(listView, firstItemPosition);

                if (firstItemView != null) {
                    yPos = firstItemView.getTop();
                    UCLogger.d(TAG, "yPos = " + yPos);
                }

                api.saveTimelineState(getFragmentTag(), timestamp, id, accountid, yPos, itemTimestamp);
                // The last-read timestamp comes from adapter item 0, the top of the list, not from
                // the saved position.
                prefs.setLastReadMessageTimestamp(getFragmentTag(), MessageHelper.getCreatedAtTimeStamp(adapter.getItem(0)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This runs even when nothing was saved. onScrollStateChanged resets it to false when
        // scrolling stops.
        active = true;
    }

    private View getItemView(ListView listView, int position) {
        return listView.getChildAt(0);
    }

    protected void onTweetSelected(Tweet status) {
        openTweet(status);
    }

    @Override
    protected void onItemClicked(Object item) {
        if (item instanceof Tweet) {
            openTweet((Tweet) item);
        }
    }

    @Override
    protected void onItemLongClicked(Object item) {
        if (item instanceof Tweet) {
            showTweetDialog((Tweet) item);
        }
    }

    @Override
    protected void onItemActionRequested(Object item) {
        if (item instanceof Tweet) {
            showTweetDialog((Tweet) item);
        }
    }

    /**
     * open the current tweet, create single tweet view if fragment is present in
     * the activity, else create a new Activity for the tweet details
     */
    protected void openTweet(Tweet status) {
        if (getActivity() == null) {
            return;
        }
        if (getActivity().findViewById(R.id.single_tweet_fragment) == null) {
            if (status != null) {
                ActivityHelper.openTweet(getActivity(), status, status.id);
            }
        } else {
            FragmentTransaction t = getFragmentManager().beginTransaction();
            ConversationTweetFragment mQuizFragment = new ConversationTweetFragment();
            mQuizFragment.setCanDM(true);
            // commitAllowingStateLoss does not throw after the state is saved, but the transaction
            // can then be lost on restore. The commit is also asynchronous, so updateTweet runs
            // before the fragment is attached.
            t.replace(R.id.single_tweet_fragment, mQuizFragment).commitAllowingStateLoss();
            mQuizFragment.updateTweet(status);
        }
    }

    protected void showTweetDialog(Tweet status) {
        if (getActivity() == null) {
            return;
        }
        // check for tweet adapter
        if (!(getListAdapter() instanceof TweetAdapter)) {
            return;
        }
        // set favorite info

        app2.getCachedApi().adjustFavoriteSettingInTweet(status);

        TweetDialog dialog = new TweetDialog(getActivity(), status, uiListener);

        dialog.setTweetAdapter(getTweetAdapter());
        // Dismissal is routed to onDismiss, which forwards the dialog's performed action to
        // onDialogResult.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (dialogInterface instanceof TweetDialog) {
            TweetDialog dialog = (TweetDialog) dialogInterface;
            onDialogResult(dialog.performedAction);
        }
    }

    protected void onDialogResult(int action) {
        // The callback is called directly with a null Message rather than posted, so it runs at
        // once on this thread and must not read msg.
        Handler.Callback removeCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ListAdapter mAdapter = getListAdapter();
                if (mAdapter != null && mAdapter.isEmpty()) {
                    showEmptyViews();
                }
                return true;
            }
        };
        switch (action) {
            // 12290 falls through and runs the empty check twice; 12291 runs it once; every other
            // action does nothing.
            case 12290:
                removeCallback.handleMessage(null);
                // falls through
            case 12291:
                removeCallback.handleMessage(null);
                break;
            default:
                // just do nothing
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        performAutoRefreshIfEnabled();
    }

    /**
     * handle the auto refresh functionality<br>
     * called by onResume
     */
    public void performAutoRefreshIfEnabled() {
        if (prefs == null) {
            // With no prefs the refresh check is skipped entirely, not retried.
            UCLogger.i(TAG, "prefs is null - this happens when fast switching between accounts and fragment does not receive prefs object early enough. delayed 80ms not");
            return;
        }

        if (AccountManager.getInstance().getActiveAccount() == null) {
            UCLogger.i(TAG, "Accounts have been remove - skipping update...");
            return;
        }

        UCLogger.i(TAG, "ECHOSYNC REFRESH ON LAUNCH - time since last update: " + (System.currentTimeMillis() - prefs.getFragmentAutoUpdateTag(getFragmentTag())) + " auto: " + prefs.isAutoRefresh());
        // refresh if allowed, the last update is at least 2 min old and auto refresh or desktop sync is enabled
        if (isAutoRefreshAllowed()) {

            // Refresh needs both a tag at least 2 min old and either auto refresh or desktop sync
            // enabled.
            if (System.currentTimeMillis() - prefs.getFragmentAutoUpdateTag(getFragmentTag()) >= 120000 && (prefs.isAutoRefresh() || AccountManager.getInstance().getActiveAccount().isSyncDesktop())) {
                UCLogger.i(TAG, "ECHOSYNC REFRESH ON LAUNCH TRIGGERED");
                // refresh
                onRefresh(false);
            }
        }
    }

    /**
     * jumps to the last read timeline position if available
     */
    public void jumpToTimelinePosition() {
        if (account == null) {
            return;
        }
        if (prefs != null && !prefs.isEnableRememberTimeline()) {
            return;
        }
        String tag = getFragmentTag();
        if (timelineItems.size() == 0) {
            return;
        }

        TimelineState state = api.getTimelineState(tag, account.getAccountId());
        int position = 0;

        if (state != null) {
            int size = timelineItems.size();
            int index = 0;
            while (index < size) {
                Object obj = timelineItems.get(index);
                // Items newer than the saved timestamp are skipped, and the first item at or
                // before it becomes the position. For timestamps 500, 400, 300 and a saved 400,
                // the index is 1.
                if (MessageHelper.getCreatedAtTimeStamp(obj) > state.getTimestamp()) {
                    index++;
                    continue;
                } else {
                    if (timelineItems.get(index) instanceof Tweet) {
                        UCLogger.i(TAG, "TPOS Found Last Timelineposition position of total (" + size + "): " + index + " at Timestamp " + new Date(MessageHelper.getCreatedAtTimeStamp(obj)) + " :" + ((CommunicationEntity) timelineItems.get(index)).getSpansText());
                    }
                    break;
                }
            }
            // no item at or before the saved timestamp: start at the top
            if (index >= size)
                index = 0;
            if (index > size)
                index = size;
            if (index < 0)
                index = 0;

            position = index;

            ListView listView = getListView();
            listView.setSelectionFromTop(position, state.getYPos());

            // The saved state is deleted after use, so each save produces at most one jump.
            api.deleteTimelineState(getFragmentTag(), account.getAccountId());
        }

        // This stays 0 when no state was stored.
        lastVisibleItemPosition = position;

    }

    private int lastVisibleItemPosition;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The check keeps the item from being added twice when the menu is created again. The
        // string resource id doubles as the item id.
        if (menu.findItem(R.string.menu_jump_to_top) == null) {
            menu.add(0, R.string.menu_jump_to_top, 3, R.string.menu_jump_to_top);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(R.string.menu_jump_to_top) != null) {
            menu.findItem(R.string.menu_jump_to_top).setVisible(canJumpToTop());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.menu_jump_to_top) {
            return jumpToTop();
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean jumpToTop() {
        if (!canJumpToTop()) {
            return false;
        }
        if (getPullToRefreshListView() == null) {
            return false;
        }
        getListView().setSelection(0);

        return true;
    }

    protected void refreshApp() {
        // app2 is replaced only when it is null and an activity is attached.
        if (app2 == null && getActivity() != null) {
            app2 = (BridavikApplication) getActivity().getApplication();
        }
    }

    protected boolean canJumpToTop() {
        return true;
    }

    /**
     * called when scrolling stops at the top of the timeline<br>
     * should return immediately and be overriden if necessary
     */
    protected void onReachedTop() {
        // do nothing
    }

}
