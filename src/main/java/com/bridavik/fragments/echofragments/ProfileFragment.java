/*
 * Shows a user profile screen: a header with avatar, banner, names, bio, location and website, a
 * list of detail entries, and a grid of the user's media tweets, with follow, block, mute, reply
 * and edit actions. The target is either the active account or a screen name from the arguments or
 * saved state. showContent resolves it and either reuses the loaded User or fetches it with
 * GetUserAsyncTask, after which fillUserInfo fills the views and runs FillUserInfoTask to load
 * images and the gallery off the main thread. UserActionHelper reads and writes friendshipStatus
 * and isBlocked through a listener, and its callbacks redraw the follow button, menu items and
 * status text. The flags mReloading, mIsBusy and mUpdateUser coordinate loads with clicks,
 * broadcasts and resume, and finishTasks resets them.
 */
package com.bridavik.fragments.echofragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrino.BridavikApplication;
import com.jalrino.BridavikMain;
import com.jalrino.fragments.tweets.TweetsFragment;
import com.bridavik.R;
import com.jalrino.activity.BridavikEditProfileActivity;
import com.jalrino.activity.FavoritesActivity;
import com.jalrino.activity.FollowersActivity;
import com.jalrino.activity.FollowingActivity;
import com.jalrino.activity.ListsActivity;
import com.jalrino.activity.TweetsActivity;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.adapter.UserInfoAdapter;
import com.bridavik.fragments.base.BaseTimelineFragment;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.fragments.twitterprofile.FavoriteFragment;
import com.bridavik.fragments.twitterprofile.FollowersFragment;
import com.bridavik.fragments.twitterprofile.FollowingFragment;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.MuteHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.UserActionHelper;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.model.twitter.User;
import com.bridavik.net.BroadcastHelper;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.UberCoreAPI;
import com.bridavik.net.tasks.GetUserAsyncTask;
import com.bridavik.ui.adapter.MediaGalleryGridAdapter;
import com.jalrino.ui.widgets.CachedImageView;
import com.jalrino.ui.widgets.sdkfixes.MyViewPager;
import android.os.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.ui.MyLinkify;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class ProfileFragment extends BaseTweetTimelineWithAccountSelection {

    /**
     * Bundle key for whether the profile is the active account's own. handleArgs reads it only
     * when no "username" is given, and onSaveInstanceState always writes it.
     */
    public static final String EXTRA_IS_OWN_ACCOUNT = "EXTRA_IS_OWN_ACCOUNT";
    private final static String TAG = "ProfileFragment";
    /**
     * Loaded user, null until GetUserAsyncTask delivers one. reloadUser and onDestroyView clear it
     * so the next showUser fetches again instead of reusing it.
     */
    private User mUser;
    private ViewGroup mLayout;
    private CoordinatorLayout mLayoutScroll;
    /**
     * True from reloadUser until the fill task finishes or a fetch fails. While set it blocks
     * further reloads, profile editing and info-list clicks.
     */
    private boolean mReloading = false;
    /**
     * True only while GetUserAsyncTask is fetching. It is checked together with mReloading before
     * editing the profile or opening a detail entry.
     */
    private boolean mIsBusy = false;
    private final AccountManager mAccountManager = AccountManager.getInstance();
    private boolean mIsOwnProfile;
    private String mUserScreenName;
    private Button btnFollow;
    /**
     * Friendship code written by UserActionHelper through the listener set in onViewCreated.
     * updateTitle maps 1, 2 and 3 to status strings, and isFollowButtonVisible shows the follow
     * button for 0 and 2.
     */
    private int friendshipStatus = 0;
    /**
     * Block state shared with UserActionHelper. It chooses both the block or unblock menu title
     * and the action taken when that item is clicked.
     */
    private boolean isBlocked = false;
    private View mBirdLogo;
    /**
     * Created with the fragment. View updates from the background fill task and the delayed
     * timeline broadcast are posted to it so they run on its looper's thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set by the account broadcast while the profile is not visible. onResume then reloads once
     * and clears it.
     */
    private boolean mUpdateUser;
    private FillUserInfoTask mFillUserInfoTask;
    private GetUserAsyncTask mGetUserTask;
    private ListView mUserInfoList;
    private MuteHelper mMuteHelper;
    private boolean mUserMuted;
    private MenuItem mMuteUserItem;
    private MenuItem mUnfollowUserItem;
    private OnTitleChangeListener mOnTitleChangeListener;
    private CachedImageView mProfilePicture;
    private CachedImageView mProfileBanner;
    private TextView profileStatusText;
    private RelativeLayout profileBannerLayout;
    private TextView mUserFullNameView;
    private TextView mUserScreenNameView;
    private TextView mUserBioView;
    private TextView mUserWebView;
    private TextView mUserLocationView;
    private View mUserVerifiedView;
    private View mUserProtectedView;
    private MenuItem mBlockerMenuItem;
    /**
     * Banner URL of the loaded user. A null or empty value hides the banner layout and leaves the
     * in-header status line untouched.
     */
    private String profileBannerUrl;
    private TextView mediapagerTitle;


    RecyclerView mediaGrid;
    /**
     * Refilled on the background thread by fillMediaGallery and handed to the grid adapter from a
     * handler runnable. It is cleared at the start of every fill.
     */
    List<Tweet> mediaTweets = new ArrayList<>(0);
    private UserActionHelper mUserActionsHelper;


    private MuteHelper getMuteHelper() {
        return mMuteHelper;
    }

    private UserActionHelper getUserActionHelper() {
        return mUserActionsHelper;
    }


    /**
     * Because && binds tighter than ||, this evaluates as status 0, or status 2 and not 4 and not
     * 5. So it is true for exactly 0 and 2: status 2 gives true, while 1 and 3 give false.
     */
    private boolean isFollowButtonVisible() {
        return ((friendshipStatus == 0) || (friendshipStatus == 2) && (friendshipStatus != 4) &&
                (friendshipStatus != 5));

    }

    /**
     * Follows the shown user only while the follow state allows it. The helper's onFollow callback
     * then redraws the button and the block item and schedules a timeline refresh.
     */
    private final View.OnClickListener mFollowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            BridavikApplication.getApp();


            if (isFollowButtonVisible()) {
                final UserActionHelper userActionHelper = getUserActionHelper();
                userActionHelper.follow(getUser());
            }
        }

    };

    private LinearLayout mediaPagerContainer;
    private MyViewPager mediaPager;

    /**
     * Posts, 2000 ms later, a local broadcast with action BridavikMain.BRIDAVIK_UPDATE_TIMELINE.
     * The UserActionHelper callbacks call it after follow, unfollow, block and unblock.
     */
    void postTimelineRefresh() {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The runnable may run after the fragment has been detached and getActivity() is
                // null, so any exception is only logged.
                try {
                    final Intent intent = new Intent();
                    intent.setAction(BridavikMain.BRIDAVIK_UPDATE_TIMELINE);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                } catch (final Exception e) {
                    UCLogger.i(TAG, "Switched on/off very fast? View was not visible any more");
                }
            }
        }, 2000);
    }

    /**
     * Re-anchors the full-name view, then sets the visibility of the follow button, the Unfollow
     * menu item and the bird logo from mIsOwnProfile and friendshipStatus, then refreshes the
     * title. Helper callbacks call it, so it returns early once onDestroyView has cleared mLayout.
     */
    public void setFollowButton() {
        if (mLayout == null) {
            UCLogger.w(TAG, "setFollowButton() was called after view was destroyed");
            return;
        }

        final View userFullName = mLayout.findViewById(R.id.user_fullname);

        if (userFullName != null && btnFollow != null && mBirdLogo != null) {

            final ViewGroup.LayoutParams params = userFullName.getLayoutParams();
            if (params instanceof RelativeLayout.LayoutParams) {
                final RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) params;
                // The new LayoutParams copy the size, margins and alignWithParent but none of the
                // old rules. Only the LEFT_OF and RIGHT_OF rules added below then apply, whatever
                // the layout file or an earlier call had set.
                final RelativeLayout.LayoutParams rightMarginRelLayoutParams = new RelativeLayout.LayoutParams(params.width, params.height);
                rightMarginRelLayoutParams.alignWithParent = relParams.alignWithParent;
                rightMarginRelLayoutParams.setMargins(relParams.leftMargin, relParams.topMargin, relParams.rightMargin, relParams.bottomMargin);

                if (isFollowButtonVisible() && !mIsOwnProfile) {
                    // Keep the full name aligned next to the follow button
                    rightMarginRelLayoutParams.addRule(RelativeLayout.LEFT_OF, btnFollow.getId());
                } else {
                    // Otherwise keep it aligned next to the twitter bird
                    rightMarginRelLayoutParams.addRule(RelativeLayout.LEFT_OF, mBirdLogo.getId());
                }

                // Keeps the name to the right of the avatar, because that rule was dropped when
                // the params were rebuilt.
                if (mProfilePicture != null) {
                    rightMarginRelLayoutParams.addRule(RelativeLayout.RIGHT_OF, mProfilePicture.getId());
                }
                userFullName.setLayoutParams(rightMarginRelLayoutParams);
                userFullName.requestLayout();
            }
        }


        // Set button visible if:
        // - it's not your own profile
        // - you are not following the user
        if (mIsOwnProfile) {
            btnFollow.setVisibility(View.INVISIBLE);
            if (mUnfollowUserItem != null) {
                mUnfollowUserItem.setVisible(false);
            }
        } else if (isFollowButtonVisible()) {
            btnFollow.setVisibility(View.VISIBLE);
            if (mUnfollowUserItem != null) {
                mUnfollowUserItem.setVisible(false);
            }
        } else {
            btnFollow.setVisibility(View.INVISIBLE);
            if (mUnfollowUserItem != null) {
                mUnfollowUserItem.setVisible(true);
            }
        }
        // The bird logo takes the follow button's place and is visible exactly when the button is
        // INVISIBLE. For example, status 3 on another user's profile shows the bird and makes
        // Unfollow appear in the menu.
        mBirdLogo.setVisibility(btnFollow.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);

        updateTitle();
    }

    public void setOnTitleChangeListener(final OnTitleChangeListener listener) {
        this.mOnTitleChangeListener = listener;
    }

    /**
     * Builds the friendship text from friendshipStatus. For example, status 2 formats
     * profile_user_is_following_you with the screen name, and any value other than 1, 2 or 3 uses
     * profile_not_following_each_other. It does nothing until a user is loaded.
     */
    private void updateTitle() {

        if (mUser == null) {
            return;
        }

        String statusText;
        switch (friendshipStatus) {
            case 1:
                statusText = String.format(CrashAvoidanceHelper.getString(this, R.string.profile_you_follow), mUser.getScreenName());
                break;
            case 2:
                statusText = String.format(CrashAvoidanceHelper.getString(this, R.string.profile_user_is_following_you), mUser.getScreenName());
                break;
            case 3:
                statusText = CrashAvoidanceHelper.getString(this, R.string.profile_following_each_other);
                break;
            default:
                statusText = CrashAvoidanceHelper.getString(this, R.string.profile_not_following_each_other);
                break;
        }


        // The in-header status line is updated only when a banner exists. It is hidden when the
        // loaded user's id equals the active account's user id.
        if (profileBannerUrl != null && profileBannerUrl.length() > 0) {
            profileStatusText.setText(statusText);
            if (AccountManager.getInstance().getActiveAccount().getUserId() != mUser.id)
                profileStatusText.setVisibility(View.VISIBLE);
            else
                profileStatusText.setVisibility(View.INVISIBLE);
        }

        // The listener gets the text even when there is no banner, but only while the fragment is
        // attached.
        if (getActivity() != null && mOnTitleChangeListener != null) {
            mOnTitleChangeListener.onTitleChanged(statusText);
        }
    }

    /**
     * Acts only after onCreateOptionsMenu has created the mute item. The title follows mUserMuted,
     * which preFillUserInfo and the mute callbacks set. Own profiles hide the item.
     */
    public void setMuteButton() {
        if (mMuteUserItem != null) {
            if (mIsOwnProfile) {
                if (mMuteUserItem != null) {
                    mMuteUserItem.setVisible(false);
                }
            } else {
                if (mUserMuted) {
                    mMuteUserItem.setTitle(R.string.menu_unmute_user);
                } else {
                    mMuteUserItem.setTitle(R.string.menu_mute_user);
                }
                mMuteUserItem.setVisible(true);
            }
        }
    }

    /**
     * Acts only after onCreateOptionsMenu has created the block item. The title follows isBlocked,
     * which UserActionHelper updates. Own profiles hide the item.
     */
    public void setBlockButton() {
        if (mBlockerMenuItem != null) {
            if (mIsOwnProfile) {
                if (mBlockerMenuItem != null) {
                    mBlockerMenuItem.setVisible(false);
                }
            } else {
                if (isBlocked) {
                    mBlockerMenuItem.setTitle(R.string.menu_unblock_user);
                } else {
                    mBlockerMenuItem.setTitle(R.string.menu_block_user);
                }
                mBlockerMenuItem.setVisible(true);
            }
        }
    }

    public User getUser() {
        return this.mUser;
    }

    @Override
    public String getCaption() {
        // Caption text comes from the base class's uiListener.
        return uiListener.getTxt(R.string.general_profile).toString();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments, so a recreated fragment keeps the
        // username and own-profile flag written by onSaveInstanceState.
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            bundle = getArguments();
        }
        handleArgs(bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the user fetch only while it is RUNNING, so a PENDING fetch is left alone. The
        // fill task is cancelled only through finishTasks.
        if (mGetUserTask != null && mGetUserTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetUserTask.cancel(true);
        }
    }

    /**
     * With no bundle at all, the own profile is shown. With a "username", the own flag is
     * recomputed against the active account, so a name equal to that account's username yields
     * true even if EXTRA_IS_OWN_ACCOUNT was false. Without a username, the boolean extra decides
     * and defaults to false.
     */
    private void handleArgs(final Bundle bundle) {
        if (bundle == null) {
            mIsOwnProfile = true;
        } else {
            UCLogger.d(TAG, "Got some args. We are at the ProfileActivity probably?");
            mUserScreenName = bundle.getString("username");
            if (mUserScreenName == null) {
                mIsOwnProfile = bundle.getBoolean(EXTRA_IS_OWN_ACCOUNT);
            } else {
                // if mUserScreenName is not null, we will override this value anyways:
                mIsOwnProfile = checkProfile(mUserScreenName);
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Writes the same keys that handleArgs reads. The username is skipped when null, so a
        // restored own profile falls back to the boolean.
        super.onSaveInstanceState(outState);
        if (mUserScreenName != null) {
            outState.putString("username", mUserScreenName);
        }
        outState.putBoolean(EXTRA_IS_OWN_ACCOUNT, mIsOwnProfile);
    }

    /**
     * Shows progress and then takes one of three paths. A null name just stops. If mUser's screen
     * name exactly equals the requested one, mUser is reused. Otherwise the header is reset and
     * GetUserAsyncTask starts. On success, the fill task's updateInterface hides the progress bar.
     */
    private void showUser(final String username) {
        showProgressBar();

        if (username == null) {
            mReloading = false;
            hideProgressBar();
            return;
        }

        if (mUser != null && mUser.getScreenName() != null && username != null && mUser.getScreenName().equals(username)) {
            updateAdapterUser(mUser);
            fillUserInfo();
            return;
        }

        // Clears the header and shows a loading avatar before the fetch, so the previous user's
        // details do not stay on screen while the new one loads.
        preFillUserInfo(getTwitterAccount());
        mGetUserTask = new GetUserAsyncTask();
        mGetUserTask.setUserLoadedListener(new GetUserAsyncTask.UserLoadedListener() {
            @Override
            public void userLoaded(final User user) {
                mIsBusy = false;
                // The user and banner URL are stored before filling, because fillUserInfo,
                // updateTitle and loadProfileImage read these fields, not the callback argument.
                mUser = user;
                profileBannerUrl = user.profileBannerUrl;

                updateAdapterUser(user);
                fillUserInfo();
            }

            @Override
            public void loadFailed(final Exception e) {


                // An error is broadcast only if checkApplicationStatusIsError returns false. In
                // both cases the progress bar is hidden and both flags are cleared, so editing and
                // reloads work again.
                if (!UberCoreAPI.checkApplicationStatusIsError(getActivity())) {
                    NetworkManager.broadcastError(ProfileFragment.this, e, getActivity());
                }


                hideProgressBar();
                mReloading = false;

                mIsBusy = false;
            }
        });

        // Set before execute, so menu and list clicks are refused until one of the listener
        // methods clears it.
        mIsBusy = true;
        mGetUserTask.execute(new GetUserAsyncTask.GetUserAsyncTaskParams(app, username, 0));

    }

    /**
     * The own profile uses the trimmed username of the account from getTwitterAccount(). With no
     * account it passes null, which only hides progress. Any other profile uses the screen name
     * taken from the arguments.
     */
    private void showUser() {

        if (mIsOwnProfile) {
            final TwitterAccount account = getTwitterAccount();
            showUser(account != null ? account.getUsername().trim() : null);
        } else {
            showUser(mUserScreenName);
        }

    }


    // full name, screen name, location, bio, link,

    private void fillUserInfo(final User user) {


        // Copies the user's fields into the header views. An empty name, location, bio or website
        // hides and clears its view, so nothing from a previous user remains. A null user changes
        // nothing.
        if (user != null) {

            if (!TextUtils.isEmpty(user.name)) {
                showTextView(mUserFullNameView, user.name);
                // The gallery title is mUser's name followed by the localized info_media_gallery
                // string. While the fragment is detached, a fixed English suffix is used instead.
                if (mediapagerTitle != null)

                    mediapagerTitle.setText(mUser.getName() +

                            (getActivity() != null ? getActivity().getResources().getString(R.string.info_media_gallery) : "'s MEDIA"));

                //open twitter profile on click
                UserNameClickListener onClickListener = new UserNameClickListener(user.screenName);

                if (onClickListener != null && mUserFullNameView != null)
                    mUserFullNameView.setOnClickListener(onClickListener);

            } else {
                hideTextView(mUserFullNameView, true);
            }

            // The screen name gets an "@" prefix, so abc shows as @abc. An empty screen name
            // leaves the view blank.
            if (mUserScreenNameView != null)
                mUserScreenNameView.setText(!TextUtils.isEmpty(user.screenName) ? "@" + user.screenName : "");

            if (mUserVerifiedView != null)
                mUserVerifiedView.setVisibility(user.verified ? View.VISIBLE : View.GONE);

            if (mUserProtectedView != null)
                mUserProtectedView.setVisibility(user.protectedUser ? View.VISIBLE : View.GONE);

            //Location
            if (!TextUtils.isEmpty(user.getLocation())) {
                showTextView(mUserLocationView, user.getLocation());
            } else {
                hideTextView(mUserLocationView, true);
            }

            //Bio
            if (!TextUtils.isEmpty(user.getDescription())) {
                showTextView(mUserBioView, user.getDescription());
            } else {
                hideTextView(mUserBioView, true);
            }


            // Clicking opens the website only when MyLinkify.WEB_URL_PATTERN2 finds a match in it.
            // Otherwise the listener is cleared, so a link from a previously shown user cannot
            // stay attached.
            final String website = user.getUrl();
            if (!TextUtils.isEmpty(website)) {
                showTextView(mUserWebView, website);
                final Matcher webMatcher2 = MyLinkify.WEB_URL_PATTERN2.matcher(website);
                if (mUserWebView != null) {
                    if (webMatcher2.find()) {
                        mUserWebView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(website));
                                startActivity(intent);
                            }
                        });
                    } else {
                        mUserWebView.setOnClickListener(null);
                    }
                }
            } else {
                hideTextView(mUserWebView, true);
            }


        }


    }

    /**
     * Runs on the fill task's worker thread. It requests mUser's timeline from the cached API and
     * keeps tweets that have media entities and a retweetedStatusId that is not positive. View
     * changes are posted to mHandler because Android views may only be touched on their UI thread.
     */
    private void fillMediaGallery() {
        try {
            mediaTweets.clear();
            List<Tweet> timeTweets = app.getCachedApi().getTwitterApi().getUserTimelineforProfile(mUser.screenName, 200, 0, false);

            if (timeTweets != null) {
                for (Tweet t : timeTweets)
                    if (t.getMediaEntities() != null && t.getMediaEntities().length > 0 && t.retweetedStatusId <= 0)
                        mediaTweets.add(t);
            }

            // With no media tweets, the whole gallery is hidden, container included, and the
            // adapter keeps whatever items it had before.
            if (mediaTweets.size() == 0) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mediaPager != null)
                            mediaPager.setVisibility(View.GONE);
                        if (mediaGrid != null)
                            mediaGrid.setVisibility(View.GONE);

                        if (mediaPagerContainer != null)
                            mediaPagerContainer.setVisibility(View.GONE);

                    }
                });

                return;
            }


            // The pager and grid are hidden first, and then the container and grid are shown. With
            // media present, only the grid is visible and the pager stays gone.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaPager != null)
                        mediaPager.setVisibility(View.GONE);
                    if (mediaGrid != null)
                        mediaGrid.setVisibility(View.GONE);
                    if (mediaPagerContainer != null)
                        mediaPagerContainer.setVisibility(View.VISIBLE);

                    if (mediaGrid != null) {
                        mediaGrid.setVisibility(View.VISIBLE);
                        ((MediaGalleryGridAdapter) mediaGrid.getAdapter()).setItems(mediaTweets, imageFetcher);
                    }
                }
            });
        } catch (Exception e) {
            // Any failure in the fetch or filtering is logged and leaves the gallery views as they
            // were.
            e.printStackTrace();
            UCLogger.e(TAG, "can't load media gallery", e);
        }

    }


    /**
     * A null text keeps the current text but still shows the view. Null views are skipped because
     * onDestroyView nulls these fields.
     */
    private void showTextView(final TextView textView, final String text) {
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
            if (text != null) {
                textView.setText(text);
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden field takes no space in the header.
     */
    private void hideTextView(final TextView textView, final boolean clearText) {
        if (textView != null) {
            textView.setVisibility(View.GONE);
            if (clearText) {
                textView.setText("");
            }
        }
    }

    /**
     * Resets the header before a fetch and fills in what is known without the network. The own
     * profile takes its screen name and its verified and protected flags from the account and is
     * never marked muted. Another profile shows only the requested screen name and reads its mute
     * state from MuteHelper for the current TwitterApiPlus account. Nothing happens while detached
     * or before the views exist.
     */
    private void preFillUserInfo(final TwitterAccount account) {
        if (getActivity() == null || mProfilePicture == null) {
            UCLogger.e(TAG, "Fragment is not attached or mProfilePicture is null!");
            UCLogger.e(TAG, "mUser ==" + mUser);
            UCLogger.e(TAG, "mProfilePicture ==" + mProfilePicture);
            return;
        }

        // Passing null clears the detail list's user, so the list stops showing the previous user
        // while the new one loads.
        updateAdapterUser(null);

        if (mProfilePicture != null)
            mProfilePicture.setImageResource(R.drawable.ic_avatar_loading);


        hideTextView(mUserFullNameView, true);
        hideTextView(mUserLocationView, true);
        hideTextView(mUserWebView, true);
        hideTextView(mUserBioView, true);


        if (account != null && mIsOwnProfile) {
            mUserMuted = false;

            if (mUserScreenNameView != null)
                mUserScreenNameView.setText(!TextUtils.isEmpty(account.getUsername()) ? "@" + account.getUsername() : "");

            if (mUserVerifiedView != null)
                mUserVerifiedView.setVisibility(account.isVerified() ? View.VISIBLE : View.GONE);

            if (mUserProtectedView != null)
                mUserProtectedView.setVisibility(account.isProtected() ? View.VISIBLE : View.GONE);
        } else {
            mUserMuted = getMuteHelper().isUserMuted(mUserScreenName, TwitterApiPlus.getInstance().getAccount().getAccountId());

            if (mUserScreenNameView != null)
                mUserScreenNameView.setText(!TextUtils.isEmpty(mUserScreenName) ? "@" + mUserScreenName : "");

            if (mUserVerifiedView != null)
                mUserVerifiedView.setVisibility(View.GONE);

            if (mUserProtectedView != null)
                mUserProtectedView.setVisibility(View.GONE);
        }
        // Applies the mute state just read to the menu title.
        setMuteButton();

        scrollToTop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reinstalls the pager touch listener after a configuration change.
        tuneViewPagerScrolling();
    }

    private void tuneViewPagerScrolling() {
        // Each touch on the media pager asks its parent not to intercept the gesture, so an
        // enclosing scrolling parent cannot take the swipe away. Returning false lets the pager
        // handle the event itself. Needs mediaPager from onCreateView.
        mediaPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        mediaPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mProfilePicture != null) {
            mProfilePicture.requestLayout();
        }
        // Performs, once, a reload that the account broadcast deferred while the profile was
        // hidden.
        if (mUpdateUser) {
            mUpdateUser = false;
            reloadUser();
        }

        tuneViewPagerScrolling();
    }

    /**
     * Ignored while a reload is already running. Clearing mUser forces showUser past its reuse
     * check, so the user is fetched again. mReloading stays true until the fill task finishes or
     * the fetch fails.
     */
    private void reloadUser() {

        if (mReloading) {
            return;
        }
        mReloading = true;
        mUser = null;
        showContent();
    }

    private void loadProfileImage() {
        if (mProfilePicture == null) {
            return;
        }
        if (mUser != null && mUser.getProfileImageUrl() != null) {
            // Asks for a larger avatar by rewriting the first "normal" and the first "-48-" in the
            // URL, so a_normal.jpg becomes a_bigger.jpg. This method runs from a runnable posted
            // by the background task.
            mProfilePicture.loadImage(mUser.profileImageUrl.replaceFirst("normal", "bigger").replaceFirst("-48-", "-96-"), new CachedImageView.ImageCallback() {

                @Override
                public void imageDownloaded(final CachedImageView imageView) {
                    if (mProfilePicture != null) {
                        mProfilePicture.invalidate();
                    } else {
                        UCLogger.w(TAG, "profile picture wasn't set because mProfilePicture is null.");
                    }
                }
            });
        }

        // The banner layout appears only once its image has been downloaded, and is hidden when
        // there is no banner URL.
        if (mUser != null && profileBannerUrl != null && profileBannerUrl.length() > 0) {
            mProfileBanner.loadImage(profileBannerUrl, new CachedImageView.ImageCallback() {

                @Override
                public void imageDownloaded(final CachedImageView imageView) {
                    profileBannerLayout.setVisibility(View.VISIBLE);
                }
            });
        } else {
            profileBannerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the header from mUser, then runs FillUserInfoTask to load the images and the media
     * gallery; its updateInterface step ends the reload and hides progress. For another user,
     * friendship and block state are checked through UserActionHelper, whose onCheck redraws the
     * buttons, while the own profile sets them directly. In a two-pane layout, a visible profile
     * also opens its Tweets detail.
     */
    private void fillUserInfo() {
        fillUserInfo(mUser);
        scrollToTop();

        mFillUserInfoTask = new FillUserInfoTask();
        mFillUserInfoTask.FillUserInfoTaskListener(new FillUserInfoTaskListener() {
            @Override
            public void updateInterface() {

                scrollToTop();

                mReloading = false;
                hideProgressBar();

            }

            @Override
            public void performActionsInBackground() {
                try {

                    // loadProfileImage touches views, so it is posted to the handler, while the
                    // gallery fetch stays on the worker thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadProfileImage();
                        }
                    });
                    fillMediaGallery();

                } catch (Exception e) {
                    // A background failure is reported the same way as a failed user fetch.
                    if (!UberCoreAPI.checkApplicationStatusIsError(getActivity())) {
                        NetworkManager.broadcastError(ProfileFragment.this, e, getActivity());
                    }
                }
            }

        });
        mFillUserInfoTask.execute();
        if (!mIsOwnProfile) {
            getUserActionHelper().check(getUser());
        } else {
            setBlockButton();
            setFollowButton();
        }

        if (getActivity() != null && getActivity().findViewById(R.id.single_tweet_fragment) != null) {
            if (isVisible() && getUserVisibleHint()) {
                openDefaultDetail();
            }
        }

    }

    /**
     * Reloads the accounts once if none is active, and returns false when there is no active
     * account with credentials. Otherwise it is true only when the account's username equals the
     * argument exactly, so "Abc" against "abc" is false.
     */
    private boolean checkProfile(final String username) {
        if (mAccountManager.getActiveAccount() == null) {
            mAccountManager.reloadAccounts();
        }

        if (mAccountManager.getActiveAccount() == null || !mAccountManager.getActiveAccount().hasCredentials()) {
            UCLogger.d(TAG, "ECHOSYNC: no active account -exiting ");
            return false;
        }

        final TwitterAccount account = mAccountManager.getActiveAccount();
        return account.getUsername() != null && username != null && account.getUsername().equals(username);
    }


    @Override
    protected void onAccountSelected(final TwitterAccount account) {
        super.onAccountSelected(account);
        // Switching accounts refreshes through onRefresh, which cancels running tasks first.
        // Nothing happens while detached.
        if (getActivity() != null) {
            updateContent();
        }
    }

    @Override
    public void updateContent() {
        // Delegates to onRefresh with auto set to false.
        onRefresh(false);
    }

    @Override
    public void showContent() {
        showUser();
    }

    /** The profile starts loading once its views exist (the base leaves that to each screen). */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showContent();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


        // Registers the receiver for the avatar-changed and info-changed profile broadcasts;
        // onDetach unregisters it. A registration error is only printed.
        if (activity != null && !activity.isFinishing()) {

            try {
                BroadcastHelper.registerReceiver(activity, updateAccountBroadcastReceiver, new String[]{
                        "bridavik.broadcast.profile.avatarchanged", "bridavik.broadcast.profile.infochanged"
                });


            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        // String resource ids double as menu item ids so that onOptionsItemSelected can switch on
        // them. findItem is checked first so a re-created menu gets no duplicates.
        if (mIsOwnProfile && menu.findItem(R.string.menu_profile_edit) == null) {
            // Edit Profile
            menu.add(0, R.string.menu_profile_edit, 0, R.string.menu_profile_edit);
        }

        // Other profiles get Reply, Block, Unfollow and Mute. Their items are kept in fields so
        // the set*Button methods can change title and visibility later.
        if (!mIsOwnProfile) {
            if (menu.findItem(R.string.menu_reply) == null) {
                menu.add(0, R.string.menu_reply, 0, R.string.menu_reply);
            }

            mBlockerMenuItem = menu.findItem(R.string.menu_block_user);
            if (mBlockerMenuItem == null) {
                mBlockerMenuItem = menu.add(0, R.string.menu_block_user, 0, R.string.menu_block_user);
            }
            mUnfollowUserItem = menu.findItem(R.string.general_unfollow);
            if (mUnfollowUserItem == null) {
                mUnfollowUserItem = menu.add(0, R.string.general_unfollow, 0, R.string.general_unfollow);
            }

            // mMuteUserItem is assigned only when the item is added here. If the item already
            // exists, the field keeps its earlier reference.
            if (menu.findItem(R.string.menu_mute_user) == null) {
                mMuteUserItem = menu.add(0, R.string.menu_mute_user, 0, R.string.menu_mute_user);
            }
            setMuteButton();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Edit, block and mute consume the click. Unfollow and reply act and then fall through to
        // the base handler.
        switch (item.getItemId()) {
            case R.string.menu_profile_edit:
                final Intent editIntent = new Intent(getActivity(), BridavikEditProfileActivity.class);
                // Editing needs a fully loaded user, so it is refused with a toast during a fetch
                // or reload.
                if (mUser == null || mIsBusy || mReloading) {
                    Toast.makeText(getActivity(), R.string.profile_edit_user_not_avail, Toast.LENGTH_SHORT).show();
                } else {
                    editIntent.putExtra("EXTRA_USER", mUser);
                    startActivity(editIntent);
                }
                return true;
            case R.string.general_unfollow:
                getUserActionHelper().unfollow(getUser());
                break;
            case R.string.menu_block_user:
                // The action follows isBlocked, and the helper's onBlocked or onUnblocked callback
                // then updates the menu title.
                if (isBlocked) {
                    getUserActionHelper().unblockuser(getUser());
                } else {
                    getUserActionHelper().blockuser(getUser());
                }
                return true;
            case R.string.menu_mute_user:
                final User user = getUser();
                if (user != null) {
                    // Mute or unmute follows mUserMuted, and the MuteHelper listener flips the
                    // flag and the title afterwards.
                    if (mUserMuted) {
                        getMuteHelper().unmute(user.getScreenName(), MuteHelper.MuteTermType.USER, "profile");
                    } else {
                        getMuteHelper().mute(user.getScreenName(), MuteHelper.MuteTermType.USER, "profile");
                    }
                }
                return true;
            case R.string.menu_reply:
                if (getUser() != null) {
                    final String username = getUser().getScreenName();
                    if (username != null) {
                        // Opens the compose box prefilled with "@" plus the screen name, for
                        // example "@abc".
                        ActivityHelper.showTweetBox(getActivity(), "@" + username, -1, null);
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Adds the profile layout on top of the base fragment's view, which must be a FrameLayout,
        // and binds every header, list and gallery view.
        mLayout = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
        mLayoutScroll = (CoordinatorLayout) inflater.inflate(R.layout.fragment_profile, container, false);
        mLayout.addView(mLayoutScroll);
        mUserInfoList = (ListView) mLayout.findViewById(R.id.info_list);

        final BaseThemeParameters param = ThemeHelper.getAdditionalThemeParameters();

        btnFollow = (Button) mLayout.findViewById(R.id.btnFollow);
        mBirdLogo = mLayout.findViewById(R.id.ic_twitter_bird);


        if (mBirdLogo != null) {
            final Drawable birdDrawable = ThemeHelper.getStyledDrawableByName(getActivity(), "ic_twitterbird");
            mBirdLogo.setBackgroundDrawable(birdDrawable);
        }

        mProfilePicture = (CachedImageView) mLayout.findViewById(R.id.user_avatar);
        mProfileBanner = (CachedImageView) mLayout.findViewById(R.id.user_banner);
        profileStatusText = (TextView) mLayout.findViewById(R.id.user_status);
        profileBannerLayout = (RelativeLayout) mLayout.findViewById(R.id.profile_banner_layout);


        final TextView userName = (TextView) mLayout.findViewById(R.id.user_fullname);
        final TextView screenName = (TextView) mLayout.findViewById(R.id.user_screen_name);
        final TextView bio = (TextView) mLayout.findViewById(R.id.bio);
        final TextView web = (TextView) mLayout.findViewById(R.id.user_web);
        final TextView location = (TextView) mLayout.findViewById(R.id.user_location);
        mediapagerTitle = (TextView) mLayout.findViewById(R.id.media_pager_title);

        // These views are dereferenced without null checks, so fragment_profile must contain them.
        // Colors come from the theme parameters and sizes from the font preferences.
        userName.setTextColor(param.getPrimaryColor());
        screenName.setTextColor(param.getSecondaryColor());
        bio.setTextColor(param.getPrimaryColor());
        web.setTextColor(param.getLinkColor());
        location.setTextColor(param.getSecondaryColor());
        mediapagerTitle.setTextColor(param.getPrimaryColor());

        userName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getHeaderFontSize());
        screenName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getFontSize());
        bio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getFontSize());
        web.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getFontSize());
        location.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getFontSize());
        mediapagerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getHeaderFontSize());


        mUserFullNameView = (TextView) mLayout.findViewById(R.id.user_fullname);
        mUserLocationView = (TextView) mLayout.findViewById(R.id.user_location);
        mUserWebView = (TextView) mLayout.findViewById(R.id.user_web);
        mUserBioView = (TextView) mLayout.findViewById(R.id.bio);
        mUserScreenNameView = (TextView) mLayout.findViewById(R.id.user_screen_name);
        mUserVerifiedView = mLayout.findViewById(R.id.ic_stat_verified);
        mUserProtectedView = mLayout.findViewById(R.id.ic_stat_protected);
        mediaPager = (MyViewPager) mLayout.findViewById(R.id.media_pager);
        mediaGrid = (RecyclerView) mLayout.findViewById(R.id.grid);

        // Two-column grid with a margin decoration. Caching 20 item views lets recently
        // scrolled-off thumbnails return without rebinding.
        mediaGrid.addItemDecoration(new MarginDecoration(getActivity(), R.dimen.space_all));
        mediaGrid.setHasFixedSize(false);
        mediaGrid.setItemViewCacheSize(20);
        mediaGrid.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        mediaGrid.setAdapter(new MediaGalleryGridAdapter(getActivity()));


        mediaPagerContainer = (LinearLayout) mLayout.findViewById(R.id.media_gallery_container);
        initUserInfoList();

        return mLayout;
    }

    /**
     * Swaps the user in the detail list adapter and redraws it, and a null user clears it. Nothing
     * happens unless initUserInfoList has installed a UserInfoAdapter.
     */
    private void updateAdapterUser(final User user) {
        if (mUserInfoList != null) {
            final ListAdapter adapter = mUserInfoList.getAdapter();
            if (adapter != null && adapter instanceof UserInfoAdapter) {
                final UserInfoAdapter uiAdapter = (UserInfoAdapter) adapter;
                uiAdapter.setUser(user);
                uiAdapter.notifyDataSetChanged();
            }
        }
    }

    protected void initUserInfoList() {
        if (mUserInfoList != null) {
            // The adapter starts with the current mUser. Clicks are ignored until a user is loaded
            // and while a fetch or reload is running.
            mUserInfoList.setAdapter(new UserInfoAdapter(getActivity(), mUser));
            mUserInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    if (mUser == null || mIsBusy || mReloading) {
                        return;
                    }
                    openDetails(position);
                }
            });
        }
    }

    /**
     * Maps list positions 0 to 4 to Tweets, Favorites, Following, Followers and Lists, and other
     * positions do nothing. With the single_tweet_fragment container present, the matching
     * fragment replaces that pane and the row stays checked. Without it, the matching activity
     * starts with the screen name as EXTRA_USER_SCREEN_NAME.
     */
    private void openDetails(final int position) {
        if (getActivity() == null) {
            return;
        }

        if (mUser == null) {
            return;
        }

        final View mContainer = getActivity().findViewById(R.id.single_tweet_fragment);
        if (mContainer != null) {
            // Committing a transaction after the state is saved throws IllegalStateException, so
            // the pane is replaced only while the fragment is resumed.
            if (!isResumed()) {
                return;
            }
            final Bundle args = new Bundle();
            args.putString("EXTRA_USER_SCREEN_NAME", mUser.getScreenName());
            BaseTimelineFragment fragment = null;
            if (mUserInfoList != null) {
                mUserInfoList.setItemChecked(position, true);
            }
            switch (position) {
                case 0: // Tweets
                    fragment = TweetsFragment.newInstance(args);
                    break;
                case 1: // Favorites
                    fragment = FavoriteFragment.newInstance(args);
                    break;
                case 2: // Friends
                    fragment = FollowingFragment.newInstance(args);
                    break;
                case 3: // Followers
                    fragment = FollowersFragment.newInstance(args);
                    break;
                case 4:
                    fragment = UserListsFragment.newInstance(args);
                    break;
                default:
                    break;
            }
            if (fragment != null) {
                getFragmentManager().beginTransaction().replace(R.id.single_tweet_fragment, fragment).commit();
            }
        } else {
            Intent intent = null;
            switch (position) {
                case 0: // Tweets
                    intent = new Intent(getActivity(), TweetsActivity.class);
                    break;
                case 1: // Favorites
                    intent = new Intent(getActivity(), FavoritesActivity.class);
                    break;
                case 2: // Friends
                    intent = new Intent(getActivity(), FollowingActivity.class);
                    break;
                case 3: // Followers
                    intent = new Intent(getActivity(), FollowersActivity.class);
                    break;
                case 4:
                    intent = new Intent(getActivity(), ListsActivity.class);
                    break;
                default:
                    break;
            }
            if (intent != null) {
                intent.putExtra("EXTRA_USER_SCREEN_NAME", mUser.getScreenName());
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRefresh(final boolean auto) {
        // Cancels both tasks and clears all flags before showContent. mUser is kept, so refreshing
        // the same user refills the views without a new fetch.
        super.onRefresh(auto);
        finishTasks();
        showContent();
    }

    /**
     * cancel(true) may interrupt the worker thread, and a cancelled AsyncTask skips onPostExecute.
     * A cancelled fill task therefore never runs updateInterface.
     */
    private void finishTask(AsyncTask task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    private void finishTasks() {
        mReloading = false;
        mIsBusy = false;
        mUpdateUser = false;

        finishTask(mFillUserInfoTask);
        finishTask(mGetUserTask);
    }

    private final BroadcastReceiver updateAccountBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only the own profile reacts, and other profiles ignore these broadcasts.
            if (mIsOwnProfile) {
                if (getUserVisibleHint()) {
                    reloadUser();
                } else {
                    // reload later, when the profile becomes visible again
                    mUpdateUser = true;
                }
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Wires the follow button, creates the helpers used by menu items and callbacks, and sets
        // the detail list's choice mode. The helpers are null before this runs.
        super.onViewCreated(view, savedInstanceState);

        hideEmptyViews();

        if (btnFollow != null) {
            btnFollow.setOnClickListener(mFollowClickListener);
            btnFollow.setText(R.string.general_follow);
        }

        // UserActionHelper reads and writes the fragment's friendshipStatus and isBlocked through
        // these callbacks. After each action, the on* callbacks redraw the affected controls, and
        // every one except onCheck also schedules a timeline refresh.
        mUserActionsHelper = new UserActionHelper(new UserActionHelper.UserActionListener() {
            @Override
            public void setFriendshipStatus(int status) {
                friendshipStatus = status;
            }

            @Override
            public int getFriendshipStatus() {
                return friendshipStatus;
            }

            @Override
            public void setBlockStatus(boolean status) {
                isBlocked = status;
            }

            @Override
            public boolean getBlockStatus() {
                return isBlocked;
            }

            @Override
            public void onFollow(Bundle args) {
                setFollowButton();
                setBlockButton();
                postTimelineRefresh();
            }

            @Override
            public void onUnfollow(Bundle args) {
                setFollowButton();
                postTimelineRefresh();
            }

            @Override
            public void onBlocked(Bundle args) {
                setBlockButton();
                setFollowButton();
                postTimelineRefresh();
            }

            @Override
            public void onUnblocked(Bundle args) {
                setBlockButton();
                postTimelineRefresh();
            }

            @Override
            public void onCheck(Bundle args) {
                // Refresh the friendship status
                setBlockButton();
                setFollowButton();
            }

            @Override
            public void showToastMessage(String msg) {
                CrashAvoidanceHelper.showToast(getActivity(), msg);
            }

            @Override
            public CharSequence getTextById(int id) {
                return CrashAvoidanceHelper.getText(ProfileFragment.this, id);
            }

            @Override
            public void showProgress() {
                showProgressBar();
            }

            @Override
            public void hideProgress() {
                hideProgressBar();
            }
        });

        // Mute helper
        mMuteHelper = new MuteHelper(getActivity(), false);

        // Mute and unmute results change mUserMuted and the menu title only for USER terms. The
        // toast drops the first character of the term, so a term "Xabc" is shown as "abc" followed
        // by the localized word.
        mMuteHelper.setListener(new MuteHelper.MuteActionListener() {
            @Override
            public void muted(String term, MuteHelper.MuteTermType type) {
                switch (type) {
                    case USER:
                        mUserMuted = true;
                        setMuteButton();
                        break;
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), term.substring(1) + ' ' + getResources().getString(R.string.muted_lower_case), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void error() {
            }

            @Override
            public void unmuted(String term, MuteHelper.MuteTermType type) {
                switch (type) {
                    case USER:
                        mUserMuted = false;
                        setMuteButton();
                        break;
                }
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), term.substring(1) + ' ' + getResources().getString(R.string.unmuted_lower_case), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void canceled() {
            }

            @Override
            public void continued() {
            }
        });

        // The single_tweet_fragment container marks a two-pane layout. In that layout, rows stay
        // checked to show which detail is open.
        if (getActivity().findViewById(R.id.single_tweet_fragment) != null) {

            mUserInfoList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mUserInfoList.setSelector(R.drawable.list_selector);
            mUserInfoList.setDrawSelectorOnTop(true);
        } else {
            mUserInfoList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
        getPullToRefreshListView().setPullFromEndEnabled(false);

        scrollToTop();

    }


    public static ProfileFragment newInstance(Bundle args) {
        ProfileFragment profileFragment = new ProfileFragment();
        profileFragment.setArguments(args);
        // Arguments are read in onCreate. The options menu is enabled here so that
        // onCreateOptionsMenu is called.
        profileFragment.setHasOptionsMenu(true);
        return profileFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the tasks and drops the user and view references. Late helper callbacks then hit
        // null checks such as the mLayout guard in setFollowButton.
        finishTasks();
        mUser = null;
        getActivity();
        mLayout = null;
        mUserInfoList = null;
        btnFollow = null;
        mBirdLogo = null;
        mProfilePicture = null;
        mUserFullNameView = null;
        mUserLocationView = null;
        mUserWebView = null;
        mUserBioView = null;
        mUserScreenNameView = null;
        mUserVerifiedView = null;
        mUserProtectedView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Sets the support Fragment's private mChildFragmentManager field to null by
            // reflection. If the library lacks that field or denies access, detaching throws a
            // RuntimeException.
            Field childFragmentManagerField = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManagerField.setAccessible(true);
            childFragmentManagerField.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        try {
            // Unregisters the account broadcast receiver added in onAttach, and only prints any
            // error.
            BroadcastHelper.unregisterReceiver(getActivity(), updateAccountBroadcastReceiver);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    protected void openDefaultDetail() {
        openDetails(0);
    }

    /**
     * Runs the listener's background step in doInBackground and its UI step in onPostExecute.
     * Being a static nested class, it holds the fragment only through that listener.
     */
    private static class FillUserInfoTask extends AsyncTask<Void, Void, Void> {
        private FillUserInfoTaskListener listener;

        @Override
        protected Void doInBackground(Void... params) {
            return runBackgroundActions(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            notifyInterfaceUpdated(result);
        }

        /**
         * Must be called before execute, or both steps are skipped.
         */
        public void FillUserInfoTaskListener(FillUserInfoTaskListener listener) {
            this.listener = listener;
        }

        protected Void runBackgroundActions(Void... params) {
            if (listener != null) {
                listener.performActionsInBackground();
            }

            return null;
        }

        /**
         * Clears the listener after one call, so the finished task no longer references the
         * fragment.
         */
        protected void notifyInterfaceUpdated(Void result) {
            super.onPostExecute(result);
            if (listener != null) {
                listener.updateInterface();
            }
            listener = null;
        }
    }

    /**
     * performActionsInBackground runs on the AsyncTask worker thread, and updateInterface runs on
     * the main thread after it returns.
     */
    private interface FillUserInfoTaskListener {
        void performActionsInBackground();

        void updateInterface();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canHaveAdvertismentUnitOnTop() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isHeaderEnabled() {
        return false;
    }

    /**
     * Opens the user's public web profile page, built from the screen name. Without an app to
     * handle the intent, only a warning is logged.
     */
    private class UserNameClickListener implements View.OnClickListener {

        private String userName;

        public UserNameClickListener(String userName) {
            this.userName = userName;
        }

        @Override
        public void onClick(View view) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://twitter.com/" + userName));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                UCLogger.w(TAG, "No browser found");
            }
        }
    }

    /**
     * Receives the friendship status text each time updateTitle runs while the fragment is
     * attached.
     */
    public interface OnTitleChangeListener {

        void onTitleChanged(String title);
    }

    private void scrollToTop() {
    }


}
