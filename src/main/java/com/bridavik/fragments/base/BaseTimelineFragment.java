/*
 * Base list fragment for timelines. It pads its layout with a top gap for an ad unit, sends list
 * clicks, long clicks and D-pad presses through one invertible listener to subclass hooks, and
 * connects a shared sub-item detector so mentions, hashtags, links, media, profiles and reply-to
 * names in a row can be tapped. The lifecycle order matters: onAttach creates the handler,
 * onCreateView inflates the layout and applies the gap, and onViewCreated builds the click
 * listener before createListAdapter runs. That order means the listener already exists if
 * setListAdapter is reached from there and falls back to registering it. Subclasses fill in the
 * empty hooks for clicks, unread counts and opening the first message.
 */
package com.bridavik.fragments.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalrino.BridavikApplication;
import com.jalrino.BridavikMain;
import com.bridavik.R;
import com.bridavik.fragments.PicturePreviewDialogFragment;
import com.bridavik.fragments.echofragments.DirectMessageFragment;
import com.bridavik.fragments.echofragments.ListsFragment;
import com.bridavik.fragments.search.BaseSearchFragment;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.DisplayUnitConversionHelper;
import com.bridavik.helper.FPSWatcher;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.TweetMetadata;
import com.bridavik.helper.TweetSubItemsDetector;
import com.bridavik.helper.replies.ReplyToExtractor;
import com.bridavik.helper.replies.reply.ReplyReceiversPreviewDialog;
import com.jalrino.model.twitter.CommunicationEntity;
import com.jalrino.model.twitter.DirectMessage;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.ui.adapter.TweetAdapter;
import com.bridavik.ui.adapter.TweetSubItemsDetectorSupport;
import com.solronex.helper.UCLogger;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.VideoEntity;
import com.jalrino.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.List;

abstract public class BaseTimelineFragment extends BasePull2RefreshFragment {
    
    private final String TAG = "BaseTimelineFragment";
    
    protected boolean mAutoRefreshEnabled;
    /**
     * Created lazily on the first setListAdapter call and then reused, so each later adapter that
     * supports it receives the same detector and callbacks.
     */
    private TweetSubItemsDetector mTweetSubItemsDetector;


    /**
     * The base returns zero.
     */
    public int getUnreadItemsCount() {
        return 0;
    }


    /**
     * The parameter is a dp value despite its name; dpToPx converts it to pixels. The value is
     * always stored, but it is applied only once the layout exists. Before onCreateView it is just
     * logged together with the fragment state, and onCreateView then sets the gap again itself.
     */
    public void setTopAdGapInDp(int pixels) {
       
        mAdTopGap = pixels;
      
        if(mMainLayout == null) {
            UCLogger.w(TAG, "isAttached() "+ !isDetached());
            UCLogger.w(TAG, "isAdded "+ isAdded());
            UCLogger.w(TAG, "isRemoving "+ isRemoving());
            UCLogger.w(TAG, "isVisible "+ isVisible());            
        }
        if(mMainLayout != null) {
            int left = mMainLayout.getPaddingLeft();
            int right = mMainLayout.getPaddingRight();
            int bottom = mMainLayout.getPaddingBottom();
            // Search fragments always get zero top padding. The left, right and bottom padding are
            // kept as they are in every case.
            int topPadding = this instanceof BaseSearchFragment ? 0 : DisplayUnitConversionHelper.dpToPx( pixels);
            mMainLayout.setPadding(left, topPadding, right, bottom);
        }
        
    }
    
    public void hideTopGap() {
        setTopAdGapInDp(0);
    }

    public void showTopGap() {
        // 50 dp is the same value mAdTopGap starts with.
        setTopAdGapInDp(50);
    }

    /**
     * Once scrolling settles, each item in the visible range asks ImagePreviewHelper for a
     * 200-size preview of its linked URLs. It stops at the first link that yields a non-empty
     * image, which warms the preview cache before the user taps.
     */
    private class PrefetchScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView listView, int scrollState) {
            // Prefetch preview images of the visible items once scrolling stops
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                int first = getListView().getFirstVisiblePosition();
                int last = getListView().getLastVisiblePosition();

                for (int i = first; i < last; i++) {
                    try {

                        // An item that is not a CommunicationEntity, or a position the adapter
                        // can't serve, throws. The catch below logs it, and the loop moves on to
                        // the next position.
                        URLSpan[] spans = ((CommunicationEntity) getListAdapter()
                                .getItem(i))
                                .spans.getUrlSpans();
                        for (URLSpan span : spans) {
                            if (span instanceof StringSpanInfo) {
                                URLSpan u = span;
                                if (ImagePreviewHelper.getPreviewImage(u.getURL(), 200) != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        UCLogger.e(TAG, "error prefetching image", e);
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * In the base this does nothing, because clearUnreadCount is empty here.
     */
    public void requestMessageIndicatorsReset() {
        clearUnreadCount();
    }

    
    /**
     * This is the "selected" path: a long click normally, or a plain click when the click actions
     * are inverted. It opens the item's actions.
     */
    protected void onItemSelected(Object m) {
        onItemActionRequested(m);
    }

    
    
    protected void clearUnreadCount() {
    }

    protected boolean isAutoRefreshEnabled() {
        return false;
    }

    protected boolean shouldLoadOnStart() {
        return true;
    }

    protected void onItemClicked(Object m) {
    }

    protected void onItemLongClicked(Object m) {
    }

    /** The item's actions were asked for (its menu); subclasses show them. */
    protected void onItemActionRequested(Object m) {
    }

    /**
     * A single instance acts as the key, click and long-click listener. It captures the owner's
     * ListView when constructed, so it must be built after the view exists, which
     * setupListListener in onViewCreated ensures.
     */
    private static class InversableItemClickListener implements View.OnKeyListener,
            AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        /**
         * Controls which action is taken on a click: When true, the actions of
         * a normal click and a long click are swapped.
         */
        private final boolean isInversed;

        public InversableItemClickListener(BaseTimelineFragment owner,
                boolean isInversed) {
            this.isInversed = isInversed;
            this.owner = owner;
            this.listView = owner.getListView();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The click sound plays before the position is checked, so taps on header rows play it
            // too.
            BridavikApplication.getApp().getSoundThemePlayer().playClick();
            Object m = getItem(position);
            // Header and out-of-range positions give null, and nothing further happens for them.
            if (m != null) {
                // Highlight item in GUI
                listView.setItemChecked(position, true);
                if (isInversed) {
                    owner.onItemSelected(m);
                } else {
                    owner.onItemClicked(m);
                }
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                int position, long id) {
            Object m = getItem(position);
            // Returning false leaves the event unconsumed for header rows, so the list can handle
            // it normally.
            if (m == null)
                return false;
            if (isInversed) {
                owner.onItemClicked(m);
            } else {
                owner.onItemSelected(m);
            }
            return true;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // The D-pad center key with a selection below index 1 is not handled here and falls
            // through by returning false.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (listView.getSelectedItemPosition() > 0) {
                    owner.onItemLongClicked(listView.getSelectedItem());
                    return true;
                }
            }
            return false;
        }

        /**
         * Turns a ListView position into an adapter index by subtracting the header rows. For
         * example, with one header, position 3 maps to item 2, and position 0 becomes -1, which
         * gives null.
         */
        private Object getItem(int position) {
            position -= owner.getListView().getHeaderViewsCount();
            if (position >= 0 && position < owner.getListAdapter().getCount()) {
                return owner.getListAdapter().getItem(position);
            } else {
                return null;
            }
        }

        private BaseTimelineFragment owner;
        private ListView listView;
    }

    /**
     * Built by setupListListener. setListAdapter and the detector callbacks use it, so it must
     * exist before an adapter is set.
     */
    private InversableItemClickListener listener;

    protected void openFirstVisibleMessage() {
    }

    public boolean canHaveAdvertismentUnitOnTop() {
        return false;
    }

    /**
     * The inversion preference is read only at this point, so a later change takes effect only
     * when this runs again. Only the key listener is registered here; the click listeners are
     * attached in setListAdapter.
     */
    protected void setupListListener() {
        boolean isInversed = prefs.isInvertedContextClick();
        listener = new InversableItemClickListener(this, isInversed);
        getListView().setOnKeyListener(listener);
    }

    public TweetAdapter getTweetAdapter() {
        // Throws ClassCastException if the current adapter is not a TweetAdapter.
        return (TweetAdapter) getListAdapter();
    }

    protected abstract void createListAdapter();

    /**
     * Posts the delayed unread-count reset. setUserVisibleHint also creates it if that runs before
     * onAttach.
     */
    private Handler mHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mHandler = new Handler();
    }

    private View mMainLayout;

    private int mAdTopGap = 50;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, and it is stored before the gap is applied so
        // setTopAdGapInDp can pad it right away.
        mMainLayout = inflater.inflate(R.layout.fragment_list_layout, null);
        // The gap appears only when premium is off, the subclass allows an ad on top, and the host
        // is BridavikMain. Otherwise the top padding is zero.
        boolean shouldShowAdv = !prefs.isEnablePremium() && canHaveAdvertismentUnitOnTop() && ((getActivity() instanceof BridavikMain));
        if (shouldShowAdv) {
            showTopGap();
        } else {
            hideTopGap();
        }
        return mMainLayout;
    }

    public void setEmptyText(String empty_text) {
        // If the empty-state view doesn't exist, the call does nothing.
        if (emptyTextView != null) {
            emptyTextView.setText(empty_text);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener must exist before createListAdapter, because setListAdapter hands it to the
        // list view when the adapter doesn't support the detector.
        setupListListener();
        getListView().setSmoothScrollbarEnabled(false);
        createListAdapter();
        getListView().getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
    }

    public void scrollOrRefreshTimeline() {
        // The position counts header rows. For example, a first visible position of 5 jumps to the
        // top, while 0 or 1 starts a pull-to-refresh instead. ListsFragment is never refreshed
        // this way.
        if (getListView().getFirstVisiblePosition() > 1) {
            getListView().setSelection(0);
        } else {
            if (!(this instanceof ListsFragment)) {
                getPullToRefreshListView().setRefreshing();
            }
        }
    }

    protected long lastRefreshTime = 0;
    



    @Override
    public void onDestroyView() {
        // The listener is removed before super tears the view down, using the same instance that
        // onViewCreated added.
        getListView().getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
        super.onDestroyView();
    }

    /**
     * Counts one frame per draw pass for FPSWatcher. Returning true lets the frame draw; returning
     * false would cancel it.
     */
    private ViewTreeObserver.OnPreDrawListener mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            FPSWatcher.incFrame();
            return true;
        }
    };

    /** Has the main screen read its unread counters again (the tab switch broadcast). */
    protected void updateUnreadCounters() {
        sendTabSwitchBroadcast();
    }

    protected void sendTabSwitchBroadcast() {
        
        // When the fragment is detached there is no context to broadcast from, so nothing is sent.
        if(getActivity() == null) {
            return;
        }
        
        
        // The receiver of this action reads the extra flag to decide whether to refresh its
        // message indicators.
        Intent i = new Intent("Bridavik.Tabswitch");
        i.putExtra("EXTRA_UPDATE_MESSAGEINDICATORS", true);
        getActivity().sendBroadcast(i);
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        int bgcolor = ThemeHelper.getAdditionalThemeParameters().getBackgroundColor();
        // Using the background as the cache color hint makes the list's scrolling fade edges match
        // the themed background.
        getListView().setCacheColorHint(bgcolor);
        getListView().setBackgroundColor(ThemeHelper.getAdditionalThemeParameters().getBackgroundColor());
        getListView().setSelector(R.drawable.list_selector);
        getListView().setDrawSelectorOnTop(true);
    }



    public BaseTimelineFragment() {
        // Makes the fragment take part in the options menu callbacks.
        setHasOptionsMenu(true);
    }




    // Media types 4 and 5 are played as video
    private boolean isVideoInAttachment(Tweet pTweet) {
        // Only the first media entity is checked. An empty media array gives false.
        boolean videoIn = false;
        if (pTweet.getMediaEntities().length > 0) {
            MediaEntity mediaEntity = pTweet.getMediaEntities()[0];
            videoIn = (mediaEntity.getType() == 4) || (mediaEntity.getType() == 5);
        }
        return videoIn;
    }

    private boolean isVideoInAttachment(DirectMessage pDirectMessage) {
        boolean videoIn = false;
        if (pDirectMessage.getMediaEntities().length > 0) {
            MediaEntity mediaEntity = pDirectMessage.getMediaEntities()[0];
            videoIn = (mediaEntity.getType() == 4) || (mediaEntity.getType() == 5);
        }
        return videoIn;
    }


    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        // The detector and its callbacks are built only on the first call. Later adapters reuse
        // them, so the callbacks always act on whatever adapter is current.
        if (mTweetSubItemsDetector == null) {
            mTweetSubItemsDetector = new TweetSubItemsDetector();
            mTweetSubItemsDetector.setOnItemClickListener(new TweetSubItemsDetector.OnItemClickListener() {

                @Override
                public void mentionClicked(final String pMention) {
                    ActivityHelper.showProfile(getActivity(), pMention);
                }

                @Override
                public void hashtagClicked(final String pHashtag) {
                    ActivityHelper.performSearch(getActivity(), pHashtag);
                }

                @Override
                public void linkClicked(final String pLink) {
                    Intent performLinkAction = new Intent(Intent.ACTION_VIEW);
                    performLinkAction.setData(Uri.parse(pLink));
                    // With no app able to view the link, the error is logged instead of the
                    // fragment crashing.
                    try {
                        startActivity(performLinkAction);
                    } catch (ActivityNotFoundException e) {
                        UCLogger.e(TAG, "Can't start activity for intent " + performLinkAction.toString());
                    }
                }

                @Override
                public void itemClicked(AdapterView<?> pAdapterView, final View pView, final int pPosition, final long pId) {
                    // Need to add head-views count to work as with list click
                    // event, because that's what controller expects to work
                    int position = pPosition + getListView().getHeaderViewsCount();
                    // This round-trips with the listener's getItem. For example, detector position
                    // 2 plus one header gives 3, and getItem subtracts the header again to reach
                    // item 2.
                    listener.onItemClick(pAdapterView, pView, position, pId);
                }

                @Override
                public void longItemClick(AdapterView<?> pAdapterView, final View pView, int pPosition, final long pId) {
                    // Need to add head-views count to work as with list click
                    // event, because that's what controller expects to work
                    int position = pPosition + getListView().getHeaderViewsCount();
                    listener.onItemLongClick(pAdapterView, pView, position, pId);
                }

                @Override
                public void imageClicked(final int pPosition) {
                    Object item = getListAdapter().getItem(pPosition);
                    boolean loadedImage = false;
                    if (item instanceof Tweet) {
                        Tweet tweet = (Tweet) item;
                        ImagePreviewHelper.RemoteImage img = TweetAdapter.extractNativeMediaUrl(tweet);
                        TweetMetadata metadata = new TweetMetadata().parse(getActivity(), tweet);
                        // Because && binds tighter than ||, the dialog opens when a non-empty
                        // native image exists or when the metadata holds more than one picture.
                        // For example, no native image but 3 pictures opens the multi-image
                        // dialog.
                        if (img != null && img != ImagePreviewHelper.EMPTY_REMOTE_IMAGE || metadata.getPictures().size() > 1) {
                            PicturePreviewDialogFragment picturePreviewDialogFragment;
                            // A video attachment takes priority, and the first media entity is
                            // cast to VideoEntity.
                            if (isVideoInAttachment(tweet)) {
                                picturePreviewDialogFragment = new PicturePreviewDialogFragment((VideoEntity) tweet.getMediaEntities()[0]);
                            } else {
                                if (metadata != null && metadata.getPictures() != null) {
                                    if (metadata.getPictures().size() > 1) {
                                        ArrayList<String> imagesUrls = new ArrayList<String>();
                                        for (TweetMetadata.Item i : metadata.getPictures()) {
                                            imagesUrls.add(i.getUrl());
                                        }
                                        picturePreviewDialogFragment = new PicturePreviewDialogFragment(imagesUrls);
                                    } else {
                                        // This point is reached only with at most one picture, so
                                        // by the condition above img is non-null and non-empty
                                        // here.
                                        picturePreviewDialogFragment = new PicturePreviewDialogFragment(img.getFullImageUrl());
                                    }
                                } else {
                                    picturePreviewDialogFragment = new PicturePreviewDialogFragment(img.getFullImageUrl());
                                }
                            }
                            picturePreviewDialogFragment.setItsAVideoUrl(isVideoInAttachment(tweet));
                            picturePreviewDialogFragment.show(getFragmentManager(), "PicturePreviewDialogFragment");
                            loadedImage = true;
                        }

                        if (!loadedImage) {
                            // Fallback: only StringSpanInfo link spans are tried, in order, and
                            // the first with a non-empty 200-size preview opens the dialog with
                            // that link.
                            URLSpan[] spans = tweet.getDisplayText().getUrlSpans();
                            for (URLSpan span : spans) {
                                if (span instanceof StringSpanInfo) {
                                    URLSpan u = span;
                                    if (ImagePreviewHelper.getPreviewImage(u.getURL(), 200) != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                                        PicturePreviewDialogFragment picturePreviewDialogFragment = new PicturePreviewDialogFragment(u.getURL());
                                        picturePreviewDialogFragment.show(getFragmentManager(), "PicturePreviewDialogFragment");
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (item instanceof DirectMessage) {
                        // Direct messages have no multi-picture path. They also pass a private-URL
                        // flag and the image fetcher to the dialog.
                        DirectMessage tweet = (DirectMessage) item;
                        ImagePreviewHelper.RemoteImage img = TweetAdapter.extractNativeMediaUrl(tweet);
                        if (img != null && img != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                            PicturePreviewDialogFragment picturePreviewDialogFragment = null;
                            if (isVideoInAttachment(tweet)) {
                                picturePreviewDialogFragment = new PicturePreviewDialogFragment((VideoEntity) tweet.getMediaEntities()[0]);
                                picturePreviewDialogFragment.setIsPrivateUrl(isPrivateUrl(((VideoEntity) tweet.getMediaEntities()[0]).getSutableVideoUrl()));
                            } else {
                                picturePreviewDialogFragment = new PicturePreviewDialogFragment(img.getFullImageUrl());
                                picturePreviewDialogFragment.setIsPrivateUrl(isPrivateUrl(img.getFullImageUrl()));
                                picturePreviewDialogFragment.setImageFetcher(imageFetcher);
                            }
                            picturePreviewDialogFragment.setItsAVideoUrl(isVideoInAttachment(tweet));
                            picturePreviewDialogFragment.show(getFragmentManager(), "PicturePreviewDialogFragment");
                            loadedImage = true;
                        }
                        if (!loadedImage) {
                            URLSpan[] spans = tweet.getDisplayText().getUrlSpans();
                            for (URLSpan span : spans) {
                                if (span instanceof StringSpanInfo) {
                                    URLSpan u = span;
                                    if (ImagePreviewHelper.getPreviewImage(u.getURL(), 200) != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                                        PicturePreviewDialogFragment picturePreviewDialogFragment = new PicturePreviewDialogFragment(u.getURL());
                                        picturePreviewDialogFragment.setIsPrivateUrl(isPrivateUrl(u.getURL()));
                                        picturePreviewDialogFragment.setImageFetcher(imageFetcher);
                                        picturePreviewDialogFragment.show(getFragmentManager(), "PicturePreviewDialogFragment");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                private boolean isPrivateUrl(String pUrl) {
                    // Plain substring tests anywhere in the URL: containing any one of the three
                    // fragments gives true.
                    return pUrl.contains("twitter") || pUrl.contains("ton.") || pUrl.contains("video.twimg");
                }

                @Override
                public void quotedItemClick(long pTweetId) {
                    // Opens the tweet by its id alone, passing null for the second argument.
                    ActivityHelper.openTweet(getActivity(), null, pTweetId);
                }

                @Override
                public void profileClicked(int pPosition) {
                    CommunicationEntity item = (CommunicationEntity) getListAdapter().getItem(pPosition);
                    // In the direct-message screen a profile tap opens that message instead, which
                    // assumes every item there is a DirectMessage. Elsewhere it opens the sender's
                    // profile for the cached account.
                    if (BaseTimelineFragment.this instanceof DirectMessageFragment) {
                        DirectMessage m = (DirectMessage) item;
                        ((DirectMessageFragment) BaseTimelineFragment.this).openDirectMessage(m);
                    } else {
                        ActivityHelper.showProfile(getActivity(), "@" + item.getUserScreenName(), ((BridavikApplication) getActivity().getApplication()).getCachedApi().getAccount().getAccountId());
                    }
                }

                @Override
                public void avatarClicked(int pPosition) {
                }

                @Override
                public void replyToClicked(int pPosition) {
                    CommunicationEntity item = (CommunicationEntity) getListAdapter().getItem(pPosition);
                    if(item == null) {
                        return;
                    }
                    if (!(item instanceof Tweet)) {
                        return;
                    }
                    final Tweet tweet = (Tweet) item;
                    ReplyToExtractor mentionsExtractor = new ReplyToExtractor();
                    // If the text doesn't already name the replied-to user, "@name " is put in
                    // front so the extractor includes them. For example, a reply to user1 with
                    // text "thanks" is extracted from "@user1 thanks".
                    if (tweet.getText().contains(tweet.inReplyToScreenName)) {
                        mentionsExtractor.extract(tweet.getText());
                    } else {
                        mentionsExtractor.extract("@" + tweet.inReplyToScreenName + " " + tweet.getText());
                    }
                    List<String> replyToUsers = mentionsExtractor.getReplyToUsers();
                    final String[] users = replyToUsers.toArray(new String[replyToUsers.size()]);
                    // A single receiver opens that profile directly. Several receivers show a
                    // chooser, where each checkbox change opens that user's profile and apply does
                    // nothing.
                    if (users.length == 1) {
                        ActivityHelper.showProfile(getActivity(), users[0], tweet.account);
                        return;
                    }
                    if (replyToUsers == null || replyToUsers.isEmpty()) {
                        return;
                    }
                    new ReplyReceiversPreviewDialog().show(getActivity(), users, null, new ReplyReceiversPreviewDialog.OnDialogStateChanged() {
                        @Override
                        public void onApply() {
                        }

                        @Override
                        public void onSelectionChanged(int pPosition, boolean pChecked) {
                            ActivityHelper.showProfile(getActivity(), users[pPosition], tweet.account);
                        }
                    });
                }
            });
        }
        // Adapters that support the detector route their row clicks through it. Any other adapter,
        // including null, gets the plain click and long-click listeners on the list view.
        if(adapter != null && adapter instanceof TweetSubItemsDetectorSupport) {
            ((TweetSubItemsDetectorSupport)adapter).setTweetSubItemsDetector(mTweetSubItemsDetector);
        }else {
            getListView().setOnItemClickListener(listener);
            getListView().setOnItemLongClickListener(listener);
        }
    }



    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Fragment.setUserVisibleHint() may throw a NullPointerException
        try {
            // If the support library's call throws here, the rest is skipped entirely.
            super.setUserVisibleHint(isVisibleToUser);
        }catch(NullPointerException e) {
            return;
        }

        if (isVisibleToUser) {
            try {
                super.setUserVisibleHint(isVisibleToUser);
                if (isVisibleToUser) {
                    if (mHandler == null) {
                        mHandler = new Handler();
                    }
                    // Unread counts are cleared 3 seconds after the fragment becomes visible, on
                    // the handler's thread. A brief look at the tab does not start the timer
                    // early, but the reset still runs later even if the user has switched away.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearUnreadCount();
                        }
                    }, 3000);
                }
            }catch(NullPointerException e) {
                UCLogger.e(TAG, "NPE inside Fragment.setUserVisibleHint()", e);
            }catch(Exception e) {
                UCLogger.e(TAG, "Error inside Fragment.setUserVisibleHint()", e);
            }


        }

        if (isVisibleToUser) {

            if (getFragmentManager() == null) {
                return;
            }
            // On layouts with a single-tweet pane that is showing, the newly visible timeline
            // fills it with its first visible message.
            Fragment f = getFragmentManager().findFragmentById(R.id.single_tweet_fragment);
            if (f != null && getUserVisibleHint()) {
                if (f.isVisible()) {
                    openFirstVisibleMessage();
                }
            }
        }
    }

}
