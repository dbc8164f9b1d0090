/*
 * Shows one tweet as a row of a list, along with the tweets it replies to, fetched one hop at a
 * time up the reply chain, and related tweets placed above it, all through NewConversationAdapter.
 * updateTweet sets the main tweet, and updateContent, which onStart also calls, builds the adapter
 * once and starts background tasks for the author's details, the reply chain and related tweets.
 * Each task hands its result back to the fragment through its own applyResult method. The options
 * menu drives reply, retweet, favorite, mute and browser actions. Further tasks block, unblock,
 * follow and unfollow the author, then refresh the adapter's follow state and broadcast a delayed
 * timeline update. Fields such as currentTweet, user, friendshipStatus and the mute flags are
 * shared: tasks and listeners write them, and the menu and click handlers read them.
 */
package com.bridavik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrino.BridavikApplication;
import com.jalrino.BridavikMain;
import com.bridavik.R;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.dialog.DialogFactory;
import com.bridavik.fragments.base.BaseBridavikFragment;
import com.bridavik.fragments.base.DoFollowUnfollowListener;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.BridavikSyncAPI;
import com.bridavik.helper.MuteHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.UserActionHelper;
import com.bridavik.misc.RuntimeCache;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.model.twitter.User;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.legacytasks.TwitterHandler;
import com.jalrino.ui.StringUrlSpan;
import com.bridavik.ui.adapter.NewConversationAdapter;
import com.jalrino.widget.CustomRelativeLayout;
import android.os.AsyncTask;
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;
import com.solronex.ui.MyLinkify;
import com.jalrino.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Handles clicks on the profile button, the avatar and the follow button, and takes follow and
 * unfollow requests through DoFollowUnfollowListener so they run against this fragment's account
 * and adapter.
 */
public class ConversationTweetFragment extends BaseBridavikFragment implements View.OnClickListener,
        DoFollowUnfollowListener {
	static final String LOG_TAG = "SingleTweetFragment";

	public static final String EXTRA_USER = "EXTRA_USER";
	public static final String EXTRA_TWEET_ID = "EXTRA_ID";
	/**
	 * Item id that onOptionsItemSelected matches to open the first URL found in the tweet text in
	 * a browser.
	 */
	private static final int OPEN_IN_BROWSER_MENU_ID = 206;
	private static final int BLOCK_USER_MENU_ID = 200;
	
	protected ProgressBar progressBar2;

	private ImageView icon;
	/**
	 * True when the tweet's source client is muted for the active account. onCreateOptionsMenu and
	 * the MuteHelper listener set it, and the mute-client menu action reads it to choose between
	 * mute and unmute.
	 */
	private boolean mClientMuted;

	private CustomRelativeLayout mUserInfoHolder;

	/**
	 * Same role as mClientMuted, but for the tweet's author, or the original author's screen name
	 * when the tweet is a retweet.
	 */
	private boolean mUserMuted;
	private RelativeLayout mHeaderInfo;
	private Button  btnFollow;
	private View btnUserInfoProfile;
	private TextView mEmptyView;

	MenuItem favoriteMenuItem;
	MenuItem retweetMenuItem;
	MenuItem longPressMenuItem;
	/**
	 * Kept so the MuteHelper listener can retitle these items after a mute or unmute. They stay
	 * null until the menu is built, which the listener checks before touching them.
	 */
	MenuItem muteUserMenuItem;
	MenuItem muteClientMenuItem;
	
	private User user;
	private Handler mHandler = new Handler();
	/**
	 * The main tweet of the screen. updateContent does nothing while it is null, and
	 * onOptionsItemSelected falls through to the superclass.
	 */
	private Tweet currentTweet = null;
	/**
	 * Written by UpdateContentAsyncTask when the tweet's author matches one of the stored
	 * accounts.
	 */
	boolean userIsMe = false;
	/**
	 * Read only in onCreateOptionsMenu, so a change shows up the next time the menu is created.
	 */
	boolean canDM = false;
	/**
	 * Follow-state code. UserActionHelper's listener writes it, as do the block and unblock
	 * results. isFollowButtonVisible treats codes 0 and 2 as "show the follow button".
	 */
	private int friendshipStatus = 0;

	private boolean isBlocked =false;
	private RuntimeCache cache = RuntimeCache.getInstance();
	private AccountManager accountManager = AccountManager.getInstance();
	/**
	 * Held so that a newer updateContent or onDestroyView can cancel a lookup that is still
	 * running.
	 */
	private UpdateContentAsyncTask updateTask = null;
	
	private MuteHelper mMuteHelper;
	private UserActionHelper mUserActionsHelper;
	
	private View mBirdLogo;
    /**
     * True when the main tweet is a reply. It makes updateContent start the reply-chain walk from
     * the tweet's inReplyToStatusId.
     */
    private boolean conversationViewModeEnabled;
    /**
     * Created by the first showTweets call. While it is null, updateContent treats the screen as
     * not yet loaded; after that, further updateContent calls do nothing.
     */
    private NewConversationAdapter conversationAdapter;
    private LoadMoreConversatonsAsyncTask loadMoreConversatonsAsyncTask;

    private UserActionHelper getUserActionHelper(){
	    return mUserActionsHelper;
	}
    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected here.
     * Because the instance is not retained, a recreated fragment starts with no adapter and no
     * running tasks.
     */
    public ConversationTweetFragment() {
	    super();
	    setHasOptionsMenu(true);
	    setRetainInstance(false);
	}
    private MuteHelper getMuteHelper(){
	    return mMuteHelper;
	}    
    private View ghostFooterView;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    // Inflated without a parent. The layout's single-tweet container is hidden, and the main
	    // tweet appears as a row of the list instead, which showTweets makes visible.
	    View root = inflater.inflate(R.layout.main_singletweetfragment, null);
	    View container1 = root.findViewById(R.id.singletweet_container);
	    container1.setVisibility(View.GONE);
	    
	    return root;
	}
    
	@Override
    public void onStart() {
	    super.onStart();
	    this.updateContent();
	}

	@Override
	public void onStop() {
	    super.onStop();
	    // Stops the reply-chain walk when the fragment stops, but only if that task is still
	    // running and not already cancelled. The update task is cancelled later, in onDestroyView.
	    if (loadMoreConversatonsAsyncTask != null && loadMoreConversatonsAsyncTask.getStatus() != AsyncTask.Status.FINISHED && !loadMoreConversatonsAsyncTask.isCancelled()){
    	    loadMoreConversatonsAsyncTask.cancel(true);
	    }
	}
	
    /**
     * Adds tweets to the conversation list and scrolls so the main tweet sits at the top. The
     * first call builds the adapter and the list setup. Later calls only add rows: addToTop true
     * puts related tweets above, and false threads the reply chain or the main tweet in through
     * addThreadedList. After each batch the list is reselected at getOwnTweetPosition, so rows
     * added above the main tweet do not push it out of view.
     */
    protected void showTweets(List<Tweet> result, boolean addToTop) {
	    if (conversationAdapter==null){
	        conversationAdapter = new NewConversationAdapter(getActivity(), this, getListView());
	        // Uses currentTweet.id, so currentTweet must be set before the first call, as
	        // updateContent ensures.
	        conversationAdapter.setMainTweetId(currentTweet.id);
	        
	        ListView listView = getListView();
            listView.setVisibility(View.VISIBLE);
                            
	        // A blank, non-selectable footer whose height follows the list's own height after
	        // layout passes (set only when it differs, since setting it lays the list out again).
	        // It leaves enough room below the last row for setSelection to bring the main tweet to
	        // the top, even when few or no tweets follow it.
	        this.ghostFooterView = new View(app);
            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    ViewGroup.LayoutParams params = ConversationTweetFragment.this.ghostFooterView.getLayoutParams();
                    if (conversationAdapter != null && (params == null || params.height != getListView().getHeight())) {
                        ConversationTweetFragment.this.ghostFooterView.setLayoutParams(
                            new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, getListView().getHeight()));
                    }
                }
            });
            // Added before setListAdapter; on older Android releases a ListView rejects footers
            // added after its adapter is set. The false argument keeps the blank footer from being
            // selected or clicked.
            listView.addFooterView(ghostFooterView, new Object(), false);
                                      
	        setListAdapter(conversationAdapter);
	    }
        if (addToTop) {
            conversationAdapter.addTweetsToTop(result);
        } else {
            conversationAdapter.addThreadedList(result);
        }
        conversationAdapter.notifyDataSetChanged();
        // Scrolls to the main tweet's row. For example, with three related tweets added on top,
        // the main tweet's position moves down by three and the list jumps there.
        getListView().setSelection(conversationAdapter.getOwnTweetPosition());
        // If the selection still sits above the main tweet after setSelection, the same selection
        // is tried once more 100 ms later on a new Handler.
        if (getListView().getSelectedItemPosition() < conversationAdapter.getOwnTweetPosition()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getListView().setSelection(conversationAdapter.getOwnTweetPosition());
                }
            }, 100);
        }
	}

    /**
     * Sets the main tweet and, once attached, loads its conversation. A null tweet is ignored.
     * Because updateContent only acts while the adapter is null, a second tweet passed after
     * loading does not rebuild the list.
     */
    public void updateTweet(Tweet currentTweet) {
        if (currentTweet == null) {
            return;
        }
        this.currentTweet = currentTweet;
        // For example, inReplyToStatusId 42 turns conversation mode on, and the chain walk later
        // starts at 42. A value of 0 shows the tweet with its related tweets only.
        this.conversationViewModeEnabled = currentTweet.inReplyToStatusId>0;
        // When the fragment is not yet added, the load waits for onStart, which calls
        // updateContent.
        if (isAdded()) {
            updateContent();
        }
    }
    
    /**
     * Fetches the tweet by id on LoadTweetTask, which then calls updateTweet(Tweet) with the
     * result. A failed fetch yields null, which updateTweet ignores.
     */
    public void updateTweet(long id) {
        new LoadTweetTask().execute(new Long[]{Long.valueOf(id)});
    }
    
	public void setCanDM(boolean b) {
		canDM = b;
	}

	public boolean isCanDM() {
		return canDM;
	}

	@Override
	public void updateContent() {
	    // Does anything only for the first load of a set tweet. It shows the main tweet at once as
	    // the only row, then starts the background tasks that fill in the author details and the
	    // surrounding tweets.
	    if (this.currentTweet != null && conversationAdapter==null){
            List<Tweet> list = new ArrayList<Tweet>();
            list.add(currentTweet);
            this.showTweets(list, false);
            
            // Cancels a still-running earlier lookup so only one task writes user, userIsMe and
            // the follow state into the fragment.
            if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED && !updateTask.isCancelled()){
                UCLogger.d(LOG_TAG, "Cancelling update task");
                updateTask.cancel(true);
            }
            updateTask = new UpdateContentAsyncTask(this);
            updateTask.execute(new Tweet[]{this.currentTweet});
            
            // The reply chain is walked only for replies, starting from the tweet this one
            // answers.
            if (conversationViewModeEnabled){
                if (loadMoreConversatonsAsyncTask != null && loadMoreConversatonsAsyncTask.getStatus() != AsyncTask.Status.FINISHED && !loadMoreConversatonsAsyncTask.isCancelled()){
                    UCLogger.d(LOG_TAG, "Cancelling update task");
                    loadMoreConversatonsAsyncTask.cancel(true);
                }
                loadMoreConversatonsAsyncTask = new LoadMoreConversatonsAsyncTask(this);
                loadMoreConversatonsAsyncTask.execute(new Long[]{Long.valueOf(this.currentTweet.inReplyToStatusId)});
            }
            // This task is not stored in a field, so neither onStop nor onDestroyView cancels it.
            FindRelatedTweetsTask findRelatedTweetsTask = new FindRelatedTweetsTask(this);
            findRelatedTweetsTask.execute(new Long[]{Long.valueOf(this.currentTweet.id)});
		}
    }	
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // Cancels the author lookup when the view goes away, so it does not deliver into a
	    // fragment without a view. The field is then cleared so a new view starts a fresh task.
	    if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED && !updateTask.isCancelled()){
	        UCLogger.d(LOG_TAG, "Cancelling update task on fragment destroy");
	        updateTask.cancel(true);
	    }
	    updateTask = null;
	}
	
	/**
	 * Fetches tweets related to the main tweet and adds them above it. Being a non-static inner
	 * class, it also keeps a reference to the enclosing fragment.
	 */
	private class FindRelatedTweetsTask extends BaseAsyncTask {

	    public FindRelatedTweetsTask(ConversationTweetFragment fragment) {
            super(fragment);
        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Object... id) {
            return findRelatedTweets((Long[])id);
        }
	    
	    @Override
        protected void onResult(BaseBridavikFragment fragment, Object result) {
	        applyResult((ConversationTweetFragment)fragment, (LoadMoreResult<List<Tweet>>)result);
	    }
	    
	    /**
	     * Reads through the shared TwitterApiPlus instance rather than the fragment's api field.
	     * On failure it broadcasts the error and wraps the exception in the result, so applyResult
	     * skips showTweets but still hides the progress bar.
	     */
	    protected LoadMoreResult<List<Tweet>> findRelatedTweets(Long... id) {
            try {
                TwitterApiPlus twitterApiPlus = TwitterApiPlus.getInstance();
                List<Tweet> tweets = twitterApiPlus.getTwitterApi().getRelated(id[0]);
                return new LoadMoreResult<List<Tweet>>(tweets);
            } catch (Exception e) {
                NetworkManager.broadcastError(fragmentRef.get(), e, fragmentRef.get().getActivity());
                UCLogger.e(LOG_TAG, "Loading more conversation failed", e);
                return new LoadMoreResult<List<Tweet>>(e);
            }
        }
	    
	    protected void applyResult(ConversationTweetFragment fragment, LoadMoreResult<List<Tweet>> result) {
	        super.onResult(fragment, result);
            if (result.isSuccess()) {
	            // Related tweets go above the main tweet, and showTweets then scrolls back to the
	            // main tweet.
	            fragment.showTweets(result.result, true);
            }
	        fragment.hideProgressBar();
	    }
	}

	   /**
	    * Walks the reply chain upward from the tweet the main tweet answers, then threads the
	    * collected tweets into the list.
	    */
	   private static class LoadMoreConversatonsAsyncTask extends BaseAsyncTask {

	        @Override
	        protected boolean shouldDeliverResult() {
	            return false;
	        }
	        
	        public LoadMoreConversatonsAsyncTask(ConversationTweetFragment fragment) {
	            super(fragment);
	        }

	        @Override
	        protected LoadMoreResult<List<Tweet>> doInBackground(Object... id) {
	            return loadConversation((Long[])id);
	        }
	        
	        @Override
	        protected void onResult(BaseBridavikFragment fragment, Object result) {
	            applyResult((ConversationTweetFragment)fragment, (LoadMoreResult<List<Tweet>>)result);
	        }
	        
	        /**
	         * Follows inReplyToStatusId links until one is 0 or less. For example, if the main
	         * tweet C replies to B and B replies to A, where A's inReplyToStatusId is 0, the walk
	         * starts at B's id and returns [B, A]. An exception stops the walk and is broadcast,
	         * but the tweets gathered so far are still returned.
	         */
	        protected LoadMoreResult<List<Tweet>> loadConversation(Long... id) {
	            List<Tweet> list = null;
                try {
                    list = new ArrayList<Tweet>();
                    long inReplyToId = id[0];
                    while (inReplyToId > 0) {
                        Tweet tweet = getTweet(inReplyToId);
                        list.add(tweet);
                        inReplyToId = tweet.inReplyToStatusId;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    NetworkManager.broadcastError(fragmentRef.get(), e, fragmentRef.get().getActivity());
                }
                
                return new LoadMoreResult<List<Tweet>>(list);
            }
	        
	        /**
	         * Adds whatever the walk collected, which may be a partial chain after an error,
	         * through addThreadedList, then hides the progress bar.
	         */
	        protected void applyResult(ConversationTweetFragment fragment, LoadMoreResult<List<Tweet>> result) {
	            super.onResult(fragment, result);
	            Log.e(LOG_TAG, "LoadMoreConversatonsAsyncTask finished()");
	            fragment.showTweets(result.result, false);
	            fragment.hideProgressBar();
	        }
	        
	        /**
	         * Tries the local store through TwitterApiPlus first and goes to the network only when
	         * the tweet is not found there. This runs once per hop of the chain.
	         */
	        private Tweet getTweet(long id) {
                TwitterApiPlus api = fragmentRef.get().api;
                Tweet tweet = api.getTweet(id);
                if (tweet == null) {
                    tweet = api.getTwitterApi().getTweet(id);
                }
                return tweet;
            }
	    }
	
	/**
	 * Resolves the tweet's author, checks whether the author is one of the signed-in accounts and,
	 * if not, reads the follow state. The results travel to the fragment in a Bundle.
	 */
	private static class UpdateContentAsyncTask extends BaseAsyncTask {

	    private static final String BUNDLE_IS_ME = "is_me";
	    private static final String BUNDLE_USER = "user";

	    @Override
	    protected Bundle doInBackground(Object... tweet) {
	        return buildUpdateBundle((Tweet[])tweet);
	    }
	    
	    public UpdateContentAsyncTask(ConversationTweetFragment fragment) {
            super(fragment);
        }

	    /**
	     * Returns true when the user's id equals the user id of any stored account. On a match it
	     * also switches the fragment's api to that account, so later calls through it act as that
	     * account.
	     */
	    public boolean detectMyAccounts(User user){
	        UCLogger.d(LOG_TAG, "Detecting acounts");
	        if (user == null){
	            return false;
	        }
	        final long searched = user.id;
	        final List<TwitterAccount> accounts = fragmentRef.get().accountManager.getAccounts();
	        for (int i = 0, size = accounts.size(); i < size; i++) {
                final TwitterAccount account = accounts.get(i);
                if (account.getUserId() == searched) {
                    fragmentRef.get().api.getTwitterApi().setAccount(account);
                    return true;
                }
            }
	        return false;
	    }
	    /**
	     * Builds the result Bundle, checking isCancelled between steps so a cancelled task returns
	     * null before the next network call. For the viewer's own account, the bundle holds only
	     * is_me and user, because the friendship lookup is skipped. Any exception is broadcast,
	     * and the method returns null.
	     */
	    protected Bundle buildUpdateBundle(Tweet... tweet) {
	        Bundle bundle = new Bundle();
            final Tweet currentedTweet = tweet[0];
	        if (isCancelled()) return null; 
	        User user = null;
	        try {
	            user = getUserToTweet(currentedTweet);
	            
	            if (isCancelled()) return null;
	            boolean isMe = detectMyAccounts(user);
	            if (isCancelled()) return null;
	            if (!isMe){
	                bundle = buildUserBundle(currentedTweet.userScreenName);
	            }
	            if (isCancelled()) return null;
	            bundle.putBoolean(BUNDLE_IS_ME, isMe);
	            bundle.putParcelable(BUNDLE_USER, user);
	        } catch (Exception ex) {
	            NetworkManager.broadcastError(fragmentRef.get(), ex, fragmentRef.get().getActivity());
	            return null;
	        }
	        return bundle;

	    }

	    @Override
	    protected void onResult(BaseBridavikFragment fragment, Object result) {
	        applyResult((ConversationTweetFragment)fragment, (Bundle)result);
	    }
	    
	    /**
	     * A null bundle, from cancellation or failure, only hides the progress bar. Otherwise the
	     * author and the is_me flag go into the fragment, UserActionHelper checks the user, and
	     * the adapter receives the following code. getInt returns 0 when the key is absent, as in
	     * the own-account case.
	     */
	    protected void applyResult(final ConversationTweetFragment fragment, Bundle bundle) {
		    if (bundle != null) {
                fragment.userIsMe = bundle.getBoolean(BUNDLE_IS_ME);
                fragment.user = bundle.getParcelable(BUNDLE_USER);
                fragment.isBlocked = bundle.getBoolean(BUNDLE_IS_BLOCKED);
                fragment.getUserActionHelper().check(fragment.user);
                fragment.conversationAdapter.setFollowing(bundle.getInt(BUNDLE_IS_FOLLOWING));
		    }
	        fragment.hideProgressBar();
	    }
	    
	    /**
	     * Looks in the runtime cache first and fetches from the network on a miss, caching what it
	     * gets. A failed fetch is broadcast and gives null.
	     */
	    private User getUser(String screenname){
	        User user = fragmentRef.get().cache.getUser(screenname);
	        if (user == null){
                try {
                    user = fragmentRef.get().api.getTwitterApi().show(screenname);
                    fragmentRef.get().cache.addUser(user);
                } catch (Exception e) {
                    NetworkManager.broadcastError(fragmentRef.get(), e, fragmentRef.get().getActivity());
                    return null;
                }
	        }
	        return user;
	    }
	 	    
	    /**
	     * Prefers the user object embedded in the tweet and falls back to a lookup by screen name
	     * when the tweet carries none. A null tweet gives null.
	     */
	    private User getUserToTweet(Tweet tweet) {
	        if (tweet==null)return null;
	        if (tweet.user == null){
	            return getUser(tweet.userScreenName);
	        }
	        return tweet.user;
	    }
	    
	}
	/**
	 * Common base for this fragment's tasks. It holds the bundle keys shared by every result and
	 * helpers that check the fragment reference from AbsAsyncTask before using it.
	 */
	private static abstract class BaseAsyncTask extends AbsAsyncTask<ConversationTweetFragment, Object, Void, Object> {
	    protected static final String BUNDLE_USERNAME = "username";
	    protected static final String BUNDLE_IS_FOLLOWING = "is_following";
	    protected static final String BUNDLE_IS_BLOCKED = "is_blocked";


	    public BaseAsyncTask(ConversationTweetFragment fragment) {
	        super(fragment);
	    }

	    /**
	     * Returns the shared Bundle.EMPTY when the fragment is gone. Otherwise it returns a new
	     * bundle with the username and the friendship code that isFriendship reports between the
	     * active account's username and that user.
	     */
	    protected Bundle buildUserBundle(String username) {
	        Bundle bundle = Bundle.EMPTY;
	        if (fragmentRef.get() != null) {
	            TwitterApiPlus api = fragmentRef.get().api;
	            TwitterApiWrapper twApi = api.getTwitterApi();
	            String myusername = api.getAccount().getUsername();
	            bundle = new Bundle();
	            bundle.putString(BUNDLE_USERNAME, username);
	            bundle.putInt(BUNDLE_IS_FOLLOWING, twApi.isFriendship(myusername, username));
	           
	        }
	        return bundle;
	    }
	    
	    /**
	     * Shows the toast through the application context, and only while the fragment is still
	     * attached to an activity.
	     */
	    protected void showToast(String message) {
	        if (fragmentRef.get() != null && fragmentRef.get().getActivity()!=null) {
	            Toast.makeText(fragmentRef.get().app, message, Toast.LENGTH_SHORT).show();
	        }
	    }

	    /**
	     * Returns the resource text, or an empty string when the fragment is gone or detached, so
	     * callers can build messages without checking for null.
	     */
	    protected String getStringById(int resId) {
	        CharSequence value = null;
	        if (fragmentRef.get() != null && fragmentRef.get().getActivity()!=null) {
	            value = fragmentRef.get().getActivity().getText(resId);
	        }
	        return value!=null?value.toString():"";
	    }
	}
	@Override
	protected void showContent() {
		UCLogger.d(LOG_TAG, "showTweet");
		final BaseThemeParameters additionalThemeParameters = ThemeHelper.getAdditionalThemeParameters();
		final ListView listView = getListView();
        listView.setCacheColorHint(additionalThemeParameters.getBackgroundColor());
        listView.setBackgroundColor(additionalThemeParameters.getBackgroundColor());
        listView.setFooterDividersEnabled(true);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    initView();
	    
        final BaseThemeParameters additionalThemeParameters = ThemeHelper.getAdditionalThemeParameters();
        getListView().setCacheColorHint(additionalThemeParameters.getBackgroundColor());

        // progressBar is the base class's field, which the tasks' hideProgressBar calls act on.
        progressBar2 = (ProgressBar) view.findViewById(R.id.progressweb);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		
	    // The listener stores the follow state UserActionHelper reports in friendshipStatus and
	    // routes messages through CrashAvoidanceHelper. A follow or unfollow schedules a timeline
	    // refresh. The block, check and progress callbacks do nothing here.
	    mUserActionsHelper = new UserActionHelper(new UserActionHelper.UserActionListener(){
            @Override
            public void setFriendshipStatus(int status) {
                friendshipStatus = status;
            }
    
            @Override
            public int getFriendshipStatus() {
                return friendshipStatus;
            }
    
            @Override
            public void onBlocked(Bundle bundle) {
                
            }
    
            @Override
            public void onUnblocked(Bundle bundle) {
                
            }
    
            @Override
            public void onCheck(Bundle bundle) {
                
            }

            @Override
            public void showProgress() {
                
            }

            @Override
            public void hideProgress() {
                
            }

            @Override
            public void showToastMessage(String message) {
                CrashAvoidanceHelper.showToast(getActivity(), message);
            }

            @Override
            public CharSequence getTextById(int resId) {
                return CrashAvoidanceHelper.getText(ConversationTweetFragment.this, resId);
            }

            @Override
            public void setBlockStatus(boolean blocked) {

            }

            @Override
            public boolean getBlockStatus() {
                return false;
            }

            @Override
            public void onFollow(Bundle bundle) {
                broadcastTimelineUpdate();
                
            }

            @Override
            public void onUnfollow(Bundle bundle) {
                broadcastTimelineUpdate();
                
            }
    
        
        });	    
	    
	    // Mute results arrive through the listener below, which keeps the mute flags and the menu
	    // titles in step with what was muted.
	    mMuteHelper = new MuteHelper(getActivity(), false);
	    mMuteHelper.setListener(new MuteHelper.MuteActionListener() {
            @Override
            public void muted(String term, MuteHelper.MuteTermType type) {
                // Sets the flag for the kind of term muted and flips the matching menu item to its
                // unmute title, if the menu has been built.
                switch (type) {
                case USER:
                    mUserMuted = true;
                    if (muteUserMenuItem != null) {
                        muteUserMenuItem.setTitle(R.string.menu_unmute_user);
                    }
                    break;
                case CLIENT:
                    mClientMuted = true;
                    if (muteClientMenuItem != null) {
                        muteClientMenuItem.setTitle(R.string.menu_unmute_client);
                    }
                    break;
                }
                // The toast drops the term's first character before appending the localised
                // "muted" text.
                Toast.makeText(getActivity(), term.substring(1)+" "+getResources().getString(R.string.muted_lower_case) , Toast.LENGTH_SHORT).show();
            }

            @Override
            public void unmuted(String term, MuteHelper.MuteTermType type) {
                // The mirror of muted: it clears the flag and restores the mute title, so the next
                // menu tap mutes again.
                switch (type) {
                case USER:
                    mUserMuted = false;
                    if (muteUserMenuItem != null) {
                        muteUserMenuItem.setTitle(R.string.menu_mute_user);
                    }
                    break;
                case CLIENT:
                    mClientMuted = false;
                    if (muteClientMenuItem != null) {
                        muteClientMenuItem.setTitle(R.string.menu_mute_client);
                    }
                    break;
                }
                Toast.makeText(getActivity(), term.substring(1)+" "+getResources().getString(R.string.unmuted_lower_case) , Toast.LENGTH_SHORT).show();
            }

            @Override
            public void error() {
                
            }

            @Override
            public void canceled() {
                
            }

            @Override
            public void continued() {
                
            }
        
        });
}

	/**
	 * Applies theme colours and the live-preview text preferences to a tweet container's views.
	 * Names use the name colour; date, source, retweeted-by and location use the secondary colour;
	 * and the tweet text uses the primary colour, the chosen size and style, and the theme's link
	 * colour.
	 */
	public static void handleColorTheming(View tweetcontainer, Context context) {
		BaseThemeParameters additionalThemeParameters = ThemeHelper.getAdditionalThemeParameters();

		TextView tv;		
		tv = (TextView) tweetcontainer.findViewById(R.id.realname);
		setTextStyle(tv, additionalThemeParameters.getTweetNameColor(), Typeface.BOLD);
		
		tv = (TextView) tweetcontainer.findViewById(R.id.username);		
		setTextStyle(tv, additionalThemeParameters.getTweetNameColor(), Typeface.NORMAL);
		
		tv = (TextView) tweetcontainer.findViewById(R.id.date);
		setTextStyle(tv, additionalThemeParameters.getSecondaryColor(), Typeface.NORMAL);

		tv = (TextView) tweetcontainer.findViewById(R.id.source);
		setTextStyle(tv, additionalThemeParameters.getSecondaryColor(), Typeface.NORMAL);
		
		tv = (TextView) tweetcontainer.findViewById(R.id.retweetedby);		
		setTextStyle(tv, additionalThemeParameters.getSecondaryColor(), Typeface.NORMAL);
		
		tv = (TextView) tweetcontainer.findViewById(R.id.location);
		setTextStyle(tv, additionalThemeParameters.getSecondaryColor(), Typeface.NORMAL);

		Drawable retweetDrawable = context.getResources().getDrawable(
				R.drawable.ic_stat_retweeted);

		Drawable locationDrawable = context.getResources().getDrawable(
				R.drawable.ic_stat_location);

		tweetcontainer.findViewById(R.id.retweetedby_icon);
		tweetcontainer.findViewById(R.id.location_icon);

		final BridavikPreferences bridavikPreferences = new BridavikPreferences(
				context);
		// Typeface styles are bit flags. Italic alone gives 2 and bold alone gives 1, both
		// together give 3, which is BOLD_ITALIC, and neither gives 0, which is NORMAL.
		int textStyle = 0;
		if (bridavikPreferences.isItalicStyleSelectedForLivePreview()) {
			textStyle += Typeface.ITALIC;
		}
		if (bridavikPreferences.isBoldStyleSelectedForLivePreview()) {
			textStyle += Typeface.BOLD;
		}
		TextView tweet_text = (TextView) tweetcontainer
				.findViewById(R.id.tweet_text);
		
		// TextView.setTextSize(float) reads the preference value as scaled pixels, so the size
		// also follows the system font scale.
		setTextSizeAndStyle(tweet_text, additionalThemeParameters
				.getPrimaryColor(), textStyle, bridavikPreferences
				.getLivePreviewFontSize());
		
		tweet_text.setLinkTextColor(additionalThemeParameters.getLinkColor());
	}

	private static void setTextSizeAndStyle(TextView tv, int color, int style,
			int size) {
		tv.setTextSize(size);
		setTextStyle(tv, color, style);
	}

	private static void setTextStyle(TextView tv, int color, int style) {
		tv.setTextColor(color);
		// A null typeface makes TextView pick the default family and apply only the style flags.
		tv.setTypeface(null, style);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		String userScreenname = null;
		String source = null;

		if (currentTweet != null) {
			// For a retweet, the mute target is screenName; otherwise it is userScreenName. The
			// mute-user menu handler uses the same rule, so the title and the action refer to the
			// same account.
			userScreenname = currentTweet.retweetedStatusId > 0 ? currentTweet.screenName
					: currentTweet.userScreenName;
			source = currentTweet.source;
		}

        	if(isCanDM())
			menu.add(0, R.string.general_send_direct_message, 0, R.string.general_send_direct_message);

		int muteUserMenuItemTitle = R.string.menu_mute_user;
		int muteClientMenuItemTitle = R.string.menu_mute_client;

		final TwitterAccount account = AccountManager.getInstance().getActiveAccount();
		if (userScreenname != null) {
			// Account id 0 is passed when there is no active account.
			mUserMuted = getMuteHelper().isUserMuted(userScreenname, account != null ? account.getAccountId() : 0);
			if (mUserMuted) {
				muteUserMenuItemTitle = R.string.menu_unmute_user;
			}
		}

		if (source != null) {
			mClientMuted = mMuteHelper.isClientMuted(source, account != null
					? account.getAccountId()
					: 0);
			if (mClientMuted) {
				muteClientMenuItemTitle = R.string.menu_unmute_client;
			}
		}

		muteUserMenuItem = menu.add(0, R.string.menu_mute_user, 0,
				muteUserMenuItemTitle);
		muteClientMenuItem = menu.add(0, R.string.menu_mute_client, 0,
				muteClientMenuItemTitle);

		final Drawable replay = ThemeHelper.getStyledDrawableByName(getActivity(), "ic_reply");		
		final Drawable favoriteOn = ThemeHelper.getStyledDrawableByName(getActivity(), "ic_favorites_enabled");
		MenuItem replyMenuItem = menu.add(0, R.string.menu_reply, 0, R.string.menu_reply).setIcon(replay);
		MenuItemCompat.setShowAsAction(replyMenuItem , MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		
		// Retweet is offered only for public tweets.
		if (currentTweet != null && currentTweet.isPublic) {
            final Drawable retweet = ThemeHelper
                    .getStyledDrawableByName(getActivity(),
                            "ic_retweet");

            retweetMenuItem = menu.add(0, R.string.menu_retweet, 0, R.string.menu_retweet);
            longPressMenuItem = retweetMenuItem;
            MenuItemCompat.setShowAsAction(retweetMenuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

            // When the action-bar layout gives an ImageButton, taps and long presses on it are
            // routed back into onOptionsItemSelected as if the item itself were chosen. Otherwise
            // the item just shows the retweet icon.
            MenuItemCompat.setActionView(retweetMenuItem, R.layout.partial_actionbar_button);
            final ImageButton retweetButton = (ImageButton) MenuItemCompat.getActionView(retweetMenuItem);
            if (retweetButton != null) {
                retweetButton.setImageDrawable(retweet);
                retweetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(retweetMenuItem);
                    }
                });
                retweetButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        onOptionsItemSelected(longPressMenuItem);
                        return true;
                    }
                });
            } else {
                retweetMenuItem.setIcon(retweet);
            }
        }

		favoriteMenuItem = menu.add(0, R.string.menu_favorite, 0, R.string.menu_favorite).setIcon(favoriteOn);
		MenuItemCompat.setShowAsAction(favoriteMenuItem , MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		// Sets the favourite item's title and icon from the tweet's current favorited flag.
		toggleFavoriteButton();

	}

	/**
	 * Starts the favourite request and returns true once it is handed off. The confirmation text
	 * is read up front, and the toast and menu refresh happen in onDone only if onError has not
	 * fired.
	 */
	protected boolean addToFavorites() {
		if (currentTweet == null) return false;
		BridavikApplication application = (BridavikApplication)getActivity().getApplication();
		final String infoAddedToFavorites = CrashAvoidanceHelper.getString(this, R.string.info_added_to_favorites); 
		TwitterHandler.makeFavorite(application, 
									getActivity(),
									currentTweet,
									uiListener,
									null,
									new TwitterHandler.ActionListener() {
										
										// Set by onError so that the later onDone call skips the
										// success toast and menu refresh.
										private boolean mHasError;

										public void onDone() {
											if (!mHasError){
												CrashAvoidanceHelper.showToast(getActivity(), infoAddedToFavorites);
												toggleFavoriteButton();
											}
										}
										
										public void onError(Exception ex) {
											mHasError = true;
										}
									}
							);
		return true;
	}
	
	/**
	 * Shows unfavourite with the selected icon when the tweet is favourited, and favourite with
	 * the themed icon otherwise. It does nothing before the menu exists or while no tweet is set.
	 */
	private void toggleFavoriteButton() {
		if (currentTweet != null) {
			if (favoriteMenuItem != null) {
				if (currentTweet.favorited) {
					favoriteMenuItem.setTitle(R.string.dialog_unfavorite);
					favoriteMenuItem.setIcon(R.drawable.ic_favorite_selected);
				}
				else {
					favoriteMenuItem.setTitle(R.string.dialog_favorite);
					final Drawable favoriteOn = ThemeHelper.getStyledDrawableByName(getActivity(), "ic_favorite");
					favoriteMenuItem.setIcon(favoriteOn);
				}
			}
		}
	}
	
	/**
	 * Mirror of addToFavorites, using destroyFavorite and the removed-from-favourites message.
	 */
	protected boolean removeFromFavorites() {
		if (currentTweet == null) return false;
		BridavikApplication application = (BridavikApplication)getActivity().getApplication();
		final String infoRemovedFromFavorites = CrashAvoidanceHelper.getString(this, R.string.info_removed_favorites); 
		TwitterHandler.destroyFavorite(application, 
									getActivity(),
									currentTweet,
									uiListener,
									null,
									new TwitterHandler.ActionListener() {

										private boolean mHasError;

										public void onDone() {
											if (!mHasError){
												CrashAvoidanceHelper.showToast(getActivity(), infoRemovedFromFavorites);
												toggleFavoriteButton();
											}
										}
										
										public void onError(Exception ex) {
											mHasError = true;
										}
									}
							);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (currentTweet == null) {
			return super.onOptionsItemSelected(item);
		}

		Intent intent = null;
		switch (item.getItemId()) {
		  case R.string.general_send_direct_message:
		    // Opens a direct message to the tweet's author, passing -1 as the third argument.
		    ActivityHelper.sendDirectMessage(getActivity(), currentTweet.userScreenName, -1);
		    
		    return true;
		case OPEN_IN_BROWSER_MENU_ID:
				// Opens the first URL in the tweet text as a new task.
				// Browser.EXTRA_APPLICATION_ID lets the browser reuse one window for links coming
				// from this app. Text with no URL does nothing.
				StringUrlSpan stringUrlSpan = currentTweet.getDisplayText();
				String url = getFirstUrl(stringUrlSpan);
				if (!TextUtils.isEmpty(url)) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());				
					startActivity(intent);
				}
			return true;
		case R.string.menu_reply:
			ActivityHelper.showTweetBox(getActivity(), currentTweet);
			return true;
		// Mutes or unmutes the tweet's source client according to mClientMuted. The MuteHelper
		// listener then flips the flag and the title.
		case R.string.menu_mute_client: {
		    final String source = currentTweet.source;
		    if (mClientMuted) {
		        getMuteHelper().unmute(source, MuteHelper.MuteTermType.CLIENT, "menu");
		    } else {
		        getMuteHelper().mute(source, MuteHelper.MuteTermType.CLIENT, "menu");
		        
		    }
		    return true;
		}
		case R.string.menu_mute_user: {
		    String user;
		    if (currentTweet.retweetedStatusId > 0) {
                user = currentTweet.screenName;
            } else {
                user = currentTweet.userScreenName;
            }
            
		    if (mUserMuted) {
		        getMuteHelper().unmute(user,MuteHelper.MuteTermType.USER, "menu");
		    } else {
		        getMuteHelper().mute(user,MuteHelper.MuteTermType.USER, "menu");
		    }
		    return true;
		}
		// Offers retweet options in a choice dialog. The listener acts on the index of the chosen
		// entry.
		case R.string.menu_retweet:
		    final String text = CrashAvoidanceHelper.getString(this, R.string.menu_retweet);
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Index 0 sends a native retweet as the active account, with uiListener
                        // receiving progress.
                        case 0:
                            final AccountManager accountManager = AccountManager.getInstance();
                            final BridavikApplication application = (BridavikApplication) getActivity().getApplication();
                            final TwitterAccount activeAccount = accountManager.getActiveAccount();
                            TwitterHandler.reTweet(application, getActivity(), currentTweet, activeAccount, uiListener);
                            break;
                        // Index 1 opens the compose box with a quoted retweet. For author "ann"
                        // and text "hi", the box starts with "RT @ann hi", and the last argument
                        // is "@ann: hi".
                        case 1:
                            if (currentTweet == null) {
                                return;
                            }
                            ActivityHelper.showTweetBox(getActivity(),
                                    "RT @" + currentTweet.userScreenName + " " + currentTweet.getText(), -1,
                                    "@" + currentTweet.userScreenName + ": " + currentTweet.getText());
                            break;
                    }
                }
            };
		    DialogFactory.createChoiceDialog(getActivity(), CrashAvoidanceHelper.getString(this, R.string.dialogtitle_retweet_options), new CharSequence[] { text }, listener, null).show();
            return true;
		case R.string.menu_favorite:
			// The current favorited flag chooses the direction, so the same item both adds and
			// removes a favourite.
			if (currentTweet.favorited) {
				removeFromFavorites();
			} else {
				addToFavorites();
			}
			return true;
		}		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the URL of the first span that is a StringSpanInfo. When there is none, it searches
	 * the plain text, plus a trailing space, with MyLinkify's web URL pattern. It returns null
	 * when neither finds a URL.
	 */
	private String getFirstUrl(StringUrlSpan stringSpan) {
		URLSpan[] urlSpans = stringSpan.getSpans();
		String firstUrl = null;
		for (URLSpan urlSpan : urlSpans) {
			if (urlSpan instanceof StringSpanInfo) {
				StringSpanInfo stringSpanInfo = (StringSpanInfo) urlSpan;
				firstUrl = stringSpanInfo.getURL();
				break;
			}
		}
		if (firstUrl == null) {
			String text = stringSpan.toString() + " ";
			Matcher matcher = MyLinkify.WEB_URL_PATTERN.matcher(text);
			matcher.matches();
			if (matcher.find()) {
				firstUrl = matcher.group();
			}
		}
		return firstUrl;
	}

	public boolean isUserBlocked() {
		return isBlocked;
	}

	public boolean isUserMe() {
	    return userIsMe;
	}
	
    /**
     * Starts the block task for the given user, but only while a tweet is shown.
     */
    public void blockuser(String screenname, long id) {
        if (currentTweet != null) {
            final BlockUserAsyncTask.BlockUserParams params = new BlockUserAsyncTask.BlockUserParams(screenname, id, (BridavikApplication) getActivity().getApplication());
            BlockUserAsyncTask blockUserAsyncTask = new BlockUserAsyncTask(this);
            blockUserAsyncTask.execute(new BlockUserAsyncTask.BlockUserParams[]{params});
        }
    }

    public static class BlockUserAsyncTask extends BaseAsyncTask {
        
        public BlockUserAsyncTask(ConversationTweetFragment fragment){
            super(fragment);
        }
        
        @Override
        protected Bundle doInBackground(Object... params) {
            return blockUser2((BlockUserParams[]) params);
        }

        @Override
        protected void onFinished(BaseBridavikFragment fragment) {
            applyFinished((ConversationTweetFragment) fragment);
        }

        protected void applyFinished(ConversationTweetFragment fragment) {
            super.onFinished(fragment);
            ThemeHelper.playMuteSound(fragment.getActivity());
        }
        
        @Override
        protected void onResult(BaseBridavikFragment fragment, Object result) {
            applyResult((ConversationTweetFragment)fragment, (Bundle)result);
        }
        
        
        protected Bundle blockUser2(BlockUserParams... params) {
            // The steps run in this order: block on Twitter, record the analytics event, sync the
            // block to the Bridavik service, drop the user's local tweets, then read the fresh
            // friendship status. Any failure along the way is broadcast and returns null, which
            // applyResult reports with an error toast.
            final String screenname = params[0].screenname;

            try {
                final TwitterApiPlus api = fragmentRef.get().api;
                final TwitterApiWrapper twApi = api.getTwitterApi();
                twApi.blockUser(screenname);
                
                final AnalyticsHelper event = AnalyticsHelper.getInstance();
                event.event("block_user", null);
                // block the user via the Bridavik service.
                BridavikSyncAPI.setBlock(AccountManager.getInstance().getActiveAccount(), params[0].id, false);
                
                // now remove the tweets on this device.
                api.removeAllTweetsByUsername(screenname);
                return buildUserBundle(screenname);
            } catch (Exception e) {
                NetworkManager.broadcastError(fragmentRef.get(), e, fragmentRef.get().getActivity());
                e.printStackTrace();
            }
            return null;
        }
        
        /**
         * Hides the progress bar and then either reports the error or applies the block. On
         * success, the toast names the current tweet's author, that author's local tweets are
         * removed again, the blocked flag and follow code are read from the bundle (false and 0
         * when absent), the adapter is updated, and a timeline refresh is scheduled.
         */
        protected void applyResult(ConversationTweetFragment fragment, Bundle bundle) {
            super.onResult(fragment, bundle);
            fragment.hideProgressBar();
            final Activity context = fragment.getActivity();
            if (bundle != null) {
                final String text = String.format("%s %s %s", context.getText(R.string.info_user_blocked_1), fragment.currentTweet.userScreenName, context.getText(R.string.info_user_blocked_2));
                showToast(text);

                // now remove the tweets on this device.
                fragment.api.removeAllTweetsByUsername(fragment.currentTweet.userScreenName);

                fragment.isBlocked  = bundle.getBoolean(BUNDLE_IS_BLOCKED);
                fragment.friendshipStatus = bundle.getInt(BUNDLE_IS_FOLLOWING, 0);
                fragment.conversationAdapter.setFollowing(fragment.friendshipStatus);
                
                fragment.broadcastTimelineUpdate();
            } else {
                showToast("Some error occured while blocking!");
            }
        }

        /**
         * Arguments for the block and unblock tasks. Those tasks read only screenname and id.
         */
        public static class BlockUserParams {
            public String screenname;
            public long id;
            public Context ctx;

            public BlockUserParams(String screenname, long id, Context ctx) {
                this.screenname = screenname;
                this.id = id;
                this.ctx = ctx;
            }
        }
    }
	
	/**
	 * Unlike blockuser, this runs whether or not a tweet is shown.
	 */
	public void unblockuser(String screenname, long id) {
		BlockUserAsyncTask.BlockUserParams params = new BlockUserAsyncTask.BlockUserParams(screenname, id, (BridavikApplication) getActivity().getApplication());
		UnblockUserAsyncTask unBlockUserAsyncTask = new UnblockUserAsyncTask(this);
		unBlockUserAsyncTask.execute(new BlockUserAsyncTask.BlockUserParams[]{params});
	}
	
	private static class UnblockUserAsyncTask extends BaseAsyncTask {
		
		public UnblockUserAsyncTask(ConversationTweetFragment fragment){
			super(fragment);
		}
		
		@Override
		protected Bundle doInBackground(Object... params) {
			return unblockUser2((BlockUserAsyncTask.BlockUserParams[]) params);
		}

		@Override
		protected void onResult(BaseBridavikFragment fragment, Object result) {
			applyResult((ConversationTweetFragment)fragment, (Bundle)result);
		}
		
		/**
		 * Unblocks on Twitter, syncs the unblock through BridavikSyncAPI (passing true where
		 * blocking passes false), records the analytics event and returns the fresh user bundle.
		 * Tweets removed from the device while blocking are not brought back here. Any failure is
		 * broadcast and gives null.
		 */
		protected Bundle unblockUser2(BlockUserAsyncTask.BlockUserParams... params) {
			final String screenname = params[0].screenname;

            try {
				final TwitterApiPlus api = fragmentRef.get().api;
				final TwitterApiWrapper twApi = api.getTwitterApi();
				twApi.unblockUser(screenname);

				// unblock the user via the Bridavik service.
				BridavikSyncAPI.setBlock(AccountManager.getInstance().getActiveAccount(), params[0].id, true);

		        final AnalyticsHelper event = AnalyticsHelper.getInstance();
                event.event("unblock_user", null);

		        return buildUserBundle(screenname);
            } catch (Exception e) {
                e.printStackTrace();
                NetworkManager.broadcastError(fragmentRef.get(), e, fragmentRef.get().getActivity());
            }
            return null;
		}
		
		/**
		 * Builds the confirmation toast from the username in the bundle, then updates the blocked
		 * flag, the follow code (0 when absent) and the adapter, and schedules a timeline refresh.
		 */
		protected void applyResult(final ConversationTweetFragment fragment, Bundle bundle) {
		    super.onResult(fragment, bundle);
			fragment.hideProgressBar();
			if (bundle != null) {
			    final String username = bundle.getString(BUNDLE_USERNAME);
			    final String text = getStringById(R.string.info_user_unblocked_1) +" "+ username +" "+ getStringById(R.string.info_user_unblocked_2);
			    showToast(text);
			    
			    fragment.isBlocked = bundle.getBoolean(BUNDLE_IS_BLOCKED);
                fragment.friendshipStatus = bundle.getInt(BUNDLE_IS_FOLLOWING, 0);
                fragment.conversationAdapter.setFollowing(fragment.friendshipStatus);
			    
				fragment.broadcastTimelineUpdate();
			} else {
			    showToast("Some error occured while unblocking!");
			}
		}
	}
	
	@Override
	public void follow(String username) {
	    getUserActionHelper().follow(username);
	}
	

    /**
     * Follows a user by screen name and reports the result in a toast, playing the follow sound
     * when it finishes.
     */
    private static class FollowAsyncTask extends BaseAsyncTask {

        private static final String BUNDLE_USER = "user";

        public FollowAsyncTask(ConversationTweetFragment fragment) {
            super(fragment);
        }

        @Override
        protected Bundle doInBackground(Object... params) {
            return followUser((String[]) params);
        }

        @Override
        protected void onFinished(BaseBridavikFragment fragment) {
            applyFinished((ConversationTweetFragment) fragment);
        }

        protected void applyFinished(ConversationTweetFragment fragment) {
            super.onFinished(fragment);
            ThemeHelper.playFollowSound(fragment.getActivity());
        }

        @Override
        protected void onResult(BaseBridavikFragment fragment, Object result) {
            applyResult((ConversationTweetFragment)fragment, (Bundle)result);
        }

        protected void applyResult(ConversationTweetFragment fragment, Bundle bundle) {
            super.onResult(fragment, bundle);
            if (bundle != null) {
                fragment.isBlocked  = bundle.getBoolean(BUNDLE_IS_BLOCKED);
                final User user = bundle.getParcelable(BUNDLE_USER);
                // A followed user with no name is reported as already followed. Every "%s" in that
                // message is replaced with the screen name; for "Already following %s" and "ann",
                // the toast reads "Already following ann".
                if (user.name == null) {
                    final CharSequence stringUserAlreadyFollowed = getStringById(R.string.suggested_users_already_follwing);
                    final String s = stringUserAlreadyFollowed.toString().replaceAll("%s", user.screenName);
                    showToast(s);
                } else {
                    showToast(getStringById(R.string.info_now_following) + " " + user.screenName);
                    fragment.broadcastTimelineUpdate();
                }
            } else {
                showToast("Some error occured while following!");
            }
        }

        /**
         * Follows the user, then adds the returned user object to the fresh friendship bundle.
         * Failures are broadcast and give null.
         */
        protected Bundle followUser(String... params) {
            final String screenname = params[0];

            try {
                final TwitterApiWrapper twitterApi = fragmentRef.get().api.getTwitterApi();
                final User followedUser = twitterApi.befriend(screenname);
                final Bundle bundle = buildUserBundle(screenname);
                bundle.putParcelable(BUNDLE_USER, followedUser);
                return bundle;
            } catch (Exception e) {
                e.printStackTrace();
                NetworkManager.broadcastError(fragmentRef.get(), e, fragmentRef.get().getActivity());
            }
            return null;
        }

    }
	
    @Override
    public void unfollow(String username){
        new UnfollowAsyncTask(this).execute(new String[]{username});
    }
    
    private static class UnfollowAsyncTask extends BaseAsyncTask {

        private static final String BUNDLE_USERNAME = "username";

        public UnfollowAsyncTask(ConversationTweetFragment fragment) {
            super(fragment);
        }
        
        @Override
        protected Bundle doInBackground(Object... params) {
            return unfollowUser((String[]) params);
        }
        
        @Override
        protected void onResult(BaseBridavikFragment fragment, Object result) {
            applyResult((ConversationTweetFragment)fragment, (Bundle)result);
        }
        
        @Override
        protected void onFinished(BaseBridavikFragment fragment) {
            applyFinished((ConversationTweetFragment) fragment);
        }
      
        protected void applyFinished(ConversationTweetFragment fragment) {
            super.onFinished(fragment);
            // Returns after the base handling when no fragment is passed, so no sound is played.
            if (fragment==null){return;}
            ThemeHelper.playUnfollowSound(fragment.getActivity());
        }

        /**
         * Removes the user's local tweets before breaking the friendship, so they are already gone
         * even if the unfollow request then fails. On success, the bundle also carries the
         * username for the toast.
         */
        protected Bundle unfollowUser(String... p) {
            try {
                final TwitterApiPlus twitterApiPlus = fragmentRef.get().api;
                twitterApiPlus.removeAllTweetsByUsername(p[0]);
                
                final TwitterApiWrapper twitterApi = twitterApiPlus.getTwitterApi();
                twitterApi.breakFriendship(p[0]);
                
                final Bundle bundle = buildUserBundle(p[0]);
                bundle.putString(BUNDLE_USERNAME, p[0]);
                return bundle;
            } catch (Exception e) {
                UCLogger.i("UnFollowTask EXCEPTION", ": " + e.toString());
                e.printStackTrace();
                NetworkManager.broadcastError(fragmentRef.get(), e, fragmentRef.get().getActivity());
            }
            return null;
        }

        /**
         * On success it shows the unfollow toast, schedules a timeline refresh and reads the
         * blocked flag; otherwise it shows an error toast.
         */
        protected void applyResult(ConversationTweetFragment fragment, Bundle bundle) {
            super.onResult(fragment, bundle);

            if (bundle != null) {
                showToast(getStringById(R.string.info_unfollow)+" "+bundle.getString(BUNDLE_USERNAME)+".");
                fragment.broadcastTimelineUpdate();
                fragment.isBlocked  = bundle.getBoolean(BUNDLE_IS_BLOCKED);
            } else {
                showToast("Some error occured while following!");
            } 
        }
    }
    

    /**
     * Sends the timeline-update broadcast two seconds later on the fragment's handler. If the
     * fragment has lost its activity by then, the exception is caught and logged instead of
     * crashing.
     */
    void broadcastTimelineUpdate() {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    final Intent intent = new Intent();
                    intent.setAction(BridavikMain.BRIDAVIK_UPDATE_TIMELINE);
                    LocalBroadcastManager.
                    getInstance(getActivity()).sendBroadcast(intent);
                } catch (Exception e) {
                    UCLogger.i(LOG_TAG, "Switched on/off very fast? View was not visible any more");
                }

            }
        }, 2000);
    }
    
    /**
     * Sends a retweet on a new thread as the given account, if one is passed, and marks the tweet
     * as retweeted in the local store. UI work, such as the toast, the sound and hiding the
     * progress bar, is posted back to mHandler.
     */
    public void reTweet(final TwitterAccount account, final long id) {
        final BridavikApplication app = (BridavikApplication) getActivity().getApplication();
        showProgressBar();
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (account != null) {
                            app.getCachedApi().getTwitterApi().setAccount(account);
                        }
                        app.getCachedApi().getTwitterApi();
                        // With fewer than 2 calls left in the server rate limit, it gives up
                        // without sending; for example, a value of 1 only hides the progress bar.
                        // Only values of 2 or more go on to send.
                        if (TwitterApiWrapper.server_rate_limit < 2) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressBar();
                                }
                            });
                            return;
                        }
                        UCLogger.i(LOG_TAG, "rate limit ok - starting send");
                        try {
                            app.getCachedApi().getTwitterApi().sendReTweet(account, id);
                            app.getCachedApi().markAsRetweeted(id);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(
                                            getActivity(),
                                            CrashAvoidanceHelper.getText(ConversationTweetFragment.this, R.string.info_retweet_sent),
                                            Toast.LENGTH_LONG).show();
                                    ThemeHelper.playRetweetSound(getActivity());
                                }
                            });
                        } catch (TwitterException e) {
                            NetworkManager.broadcastError(ConversationTweetFragment.this, e, getActivity());
                        }
                    } catch (TwitterException e) {
                        NetworkManager.broadcastError(ConversationTweetFragment.this, e, getActivity());
                    }
                    // Reached after a successful send or a caught TwitterException, so the
                    // progress bar shown at the start is hidden on every path that does not return
                    // early.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressBar();
                        }
                    });
                }
            });
            t.start();
        } catch (TwitterException e) {
            hideProgressBar();
            NetworkManager.broadcastError(this, e, getActivity());
            UCLogger.i(LOG_TAG,
                    "Twitter Exception while sending" + e.toString());
        }

    }

    @Override
    public void onClick(View v) {
        // The profile button opens the author's profile. Before the user has loaded, it passes the
        // screen name and the tweet's account; afterwards, it passes the loaded user and the
        // cached api's account id.
        if (v.equals(btnUserInfoProfile) && currentTweet != null) {
            if (this.user == null) {
                UCLogger.e(LOG_TAG, "passing account_id "+currentTweet.account);
                ActivityHelper.showProfile(getActivity(), currentTweet.userScreenName, currentTweet.account);
            } else {
                UCLogger.e(LOG_TAG, "passing account_id "+this.user.getScreenName());
                ActivityHelper.showProfile(getActivity(), this.user, ((BridavikApplication) getActivity().getApplication()).getCachedApi().getAccount().getAccountId());
            }
        } else if (v.equals(icon)) {
        	// The avatar opens its image only when the view's tag is a Tweet; other tags are
        	// ignored.
        	Object tag = v.getTag();
            if (tag == null || !(tag instanceof Tweet)){
                return;
            }
            Tweet tweet = (Tweet)tag;
            String url = tweet.avatarUrl;
            // Rewrites the avatar URL toward a larger image. For example, ".../pic_normal.png"
            // becomes ".../pic.png", and "-48-" in a path becomes "-96-".
            url = url.replaceFirst("_normal", "").replaceFirst("_reasonably_small", "").replaceFirst("-48-", "-96-");
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(Browser.EXTRA_APPLICATION_ID, this.getActivity().getPackageName());
            i.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
            this.startActivity(i);
        } else if (v.getId() == R.id.btnFollow) {
            // Follows only when isFollowButtonVisible allows it, and follows the loaded user
            // object.
            if (isFollowButtonVisible()) {
                getUserActionHelper().follow(user);
            }
        }
    }

    /**
     * True only for status 0 or 2. For example, 0 and 2 give true, and 1, 4 or 5 give false.
     */
    private boolean isFollowButtonVisible() {
        return friendshipStatus == 0
                || (friendshipStatus == 2
                    && friendshipStatus != 4 && friendshipStatus != 5);
    }
    
    private void resetViews() {
    }
    
    private void initView() {
    }
    
    /**
     * Loads one tweet by id off the main thread. AsyncTask runs onPostExecute on the main thread,
     * so updateTweet can touch the views.
     */
    private class LoadTweetTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return loadTweet((Long[])params);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            onTweetLoaded((Tweet)result);
        }
        
        /**
         * Fetches from the network through the shared TwitterApiPlus instance, without checking
         * the local store first. Errors are logged and give null.
         */
        protected Tweet loadTweet(Long... id){
            try {
                TwitterApiPlus twitterApiPlus = TwitterApiPlus.getInstance();
                TwitterApiWrapper twitterApi = twitterApiPlus.getTwitterApi();
                return twitterApi.getTweet(id[0]);
            } catch (Exception e) {
                UCLogger.e(LOG_TAG, "error loading tweet by id:", e);
                return null;
            }
        }
        
        protected void onTweetLoaded(Tweet tweet) {
            updateTweet(tweet);
        }
    }
}
