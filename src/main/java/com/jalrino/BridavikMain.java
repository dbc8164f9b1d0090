/*
 * Runs the app's main screen: a ViewPager of tabs built from the stored slide-menu configuration,
 * with an account dropdown as the action bar's custom header. It also ties licence checks, push
 * registration, sync-point exchange, unread counters and repeating background-refresh alarms to
 * the activity lifecycle. onCreate reads settings, applies the theme, sets the content view,
 * builds the pager and registers receivers. onResume either sends the user to the splash/setup
 * screen or runs the regular jobs, and onPause/onStop schedule the alarm, store the sync point and
 * save accounts. Intents and broadcasts meet in handleIntent, which switches tabs, restarts,
 * refreshes or forwards counter updates. Small static nested classes hold a reference back to the
 * activity and act as its listeners, runnables and async tasks.
 */
package com.jalrino;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalrino.activity.BridavikAccounts;
import com.jalrino.activity.BridavikSettings20;
import com.jalrino.activity.BridavikSplash;
import com.jalrino.activity.FeaturedAppsActivity;
import com.jalrino.activity.FollowersActivity;
import com.jalrino.activity.SearchActivity;
import com.jalrino.activity.SendTweet;
import com.jalrino.activity.SingleListActivity;
import com.bridavik.dialog.DialogFactory;
import com.jalrino.fragments.base.ActionBarAccountHost;
import com.bridavik.fragments.base.BaseBridavikFragment;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.jalrino.fragments.base.BaseListFragment;
import com.bridavik.fragments.adapter.MainScreenPager;
import com.bridavik.fragments.echofragments.DirectMessageFragment;
import com.bridavik.fragments.echofragments.ProfileFragment;
import com.bridavik.misc.RuntimeCache;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.TwitterList;
import com.jalrino.model.twitter.CommunicationEntity;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.net.ErrorReceivers;
import com.bridavik.net.ImageCache2;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.AnalyticsHelper;
import com.jalrino.net.services.buffer.BufferCache;
import com.jalrino.net.analytics.buffer.ConnectTask;
import com.jalrino.net.api.tasks.ProgressListener;
import com.jalrino.net.api.tasks.PushRegistrationRequest;
import com.jalrino.net.cache.DiskCacheConfig;
import com.bridavik.net.image.ImageFetcher;
import com.jalrino.net.images.ImageLoaderProvider;
import com.jalrino.net.sync.SyncParams;
import com.jalrino.net.sync.SyncPointTask;
import com.jalrino.service.BackgroundService;
import com.jalrino.service.ErrorBroadcastReceiver;
import com.bridavik.dao.sqlite.AccountManager;
import com.jalrino.data.account.DataStore;
import com.jalrino.task.BackgroundTask;
import com.bridavik.ui.uberbar.FragmentMenuItem;
import com.bridavik.ui.uberbar.UberBarItem;
import com.bridavik.ui.uberbar.SlideMenuSettings;
import com.jalrino.ui.widgets.AccountDropdown;
import com.jalrino.ui.widgets.ActionBarCallback;
import com.jalrino.ui.widgets.ActionBarItem;
import com.jalrino.ui.widgets.UserActionBarView;
import com.solronex.helper.UCLogger;
import com.bridavik.helper.BridavikPreferences;
import com.jalrino.util.DisplayMetricsHolder;
import com.jalrino.util.GcmRegistrationStore;
import com.bridavik.helper.AvatarLoadingHelper;
import com.jalrino.util.LicenseCallback;
import com.jalrino.util.LicenseChecker;
import com.jalrino.util.LicenseTask;
import com.bridavik.helper.NotificationHelper;
import com.bridavik.helper.BridavikSyncAPIHelper;
import com.bridavik.helper.GDPRDialogHelper;
import com.bridavik.net.tasks.SyncBlockedUsersTask;
import com.jalrino.util.PushHelper;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.DisplayUnitConversionHelper;
import com.bridavik.helper.HockeyAppHelper;
import com.jalrino.util.Theme;
import com.jalrino.util.Theme2;
import com.jalrino.util.ThemeManager;
import com.jalrino.widget.UnreadCounters;
import com.jalrino.widget.WidgetUpdateBroadcastReceiver;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.bridavik.BridavikCustomization;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.BridavikSyncAPI;
import com.bridavik.net.api.buffer.BufferAPI;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.google.android.gcm.GCMRegistrar;
import com.jalrino.net.oauth.RequestTokenActivity;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The main app activity.
 */
public class BridavikMain extends SherlockFragmentActivity
        implements ActionBarAccountHost, ImageLoaderProvider, ProgressListener, TabPageIndicator.OnTabReselectedListener,
        UIInteractionListener {

    /**
     * Log tag shared by the activity and its static nested classes, which reach it as a static
     * member of the outer class.
     */
    private static final String TAG = "BridavikMain";

    /**
     * Dialog ids passed to CrashAvoidanceHelper.showDialog and built in onCreateDialog; they must
     * stay distinct from DIALOG_NONE and the two auth dialog ids, or the switch there would pick
     * the wrong case.
     */
    private static final int DIALOG_LICENSE_RETRY = 1380275282;
    private static final int DIALOG_LICENSE_MARKET = 1196381263;

    /**
     * handleIntent compares against these two actions, but registerTabSwitchReceiver adds the same
     * strings as literals, so a change to a constant must be matched there or the receiver stops
     * getting the broadcast.
     */
    public static final String ACTION_ACCOUNTS_LIST_MODIFIED = "bridavik.broadcast.uberbar.accountslistmodified";
    public static final String ACTION_CONFIG_CHANGED = "bridavik.broadcast.uberbar.configchanged";
    /**
     * ACTION_UPDATE_USER is part of the tab-switch filter; ACTION_SYNC_REQUIRED appears as a
     * literal in the error receiver's action list registered in onStart.
     */
    public static final String ACTION_UPDATE_USER = "bridavik.broadcast.updateuser";
    public static final String ACTION_SYNC_REQUIRED = "bridavik.broadcast.syncrequired";
    /**
     * Equals the literal 5 passed to setOffscreenPageLimit in initViewPager and the
     * five-visible-tabs check in updateThemeState.
     */
    private static final int TAB_PAGE_LIMIT = 5;

    /**
     * 7,200,000 ms is two hours.
     */
    public static final long REFRESH_INTERVAL_MS = 7200000L;

    /**
     * Sent through LocalBroadcastManager by onAccountSelected after the dropdown picks a new
     * account.
     */
    public static final String ACTION_ACCOUNT_CHANGED = "bridavik.broadcast.account.changed";

    /** The local broadcast the shown timeline reloads on (after a follow, unfollow or block). */
    public static final String BRIDAVIK_UPDATE_TIMELINE = BaseBridavikFragment.BROADCAST_REFRESH;

    /**
     * REQUEST_SHARE_TWEET is acted on only with RESULT_OK; REQUEST_SPLASH is used by onResume and
     * the "splashscreen" action; REQUEST_ACCOUNT_SETUP re-arms authErrorShown in onActivityResult.
     */
    public static final int REQUEST_SHARE_TWEET = 84;
    public static final int REQUEST_SPLASH = 100;
    public static final int REQUEST_ACCOUNT_SETUP = 101;

    /**
     * Intent extras and actions read by handleIntent: "single_tweet" opens the tweet with
     * EXTRA_TWEET_ID, "profile" opens the user in EXTRA_USER_ID.
     */
    public static final String EXTRA_OPEN_FROM_NOTIFICATION = "open_from_notification";
    public static final String EXTRA_TWEET_ID = "tweet_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String ACTION_SINGLE_TWEET = "single_tweet";
    public static final String ACTION_PROFILE = "profile";
    /**
     * Static flags outlive single activity instances: reloadAccounts is set after setup and
     * account changes; skipSplash stops onResume from launching the splash screen and is cleared
     * by refreshActiveAccount once the account has credentials.
     */
    public static boolean showAds = true;
    public static boolean reloadAccounts = false;
    /**
     * Not final, unlike the other actions; handleIntent compares incoming actions against them,
     * and ACTION_TIMELINE is sent locally after the splash screen returns.
     */
    public static String ACTION_THEME_LOADED = "bridavik.broadcast.uberbar.newthemeloaded";
    public static String ACTION_TIMELINE = "bridavik.broadcast.timeline";
    public static boolean skipSplash = false;
    /**
     * Timeline manager from the application; onCreate reads the stored lists from it for the
     * open-list-at-startup option.
     */
    DataStore apiClient;
    BridavikApplication app;
    BridavikPreferences settings;
    TwitterAccount activeAccount;
    /**
     * Tab configuration, loaded in initViewPager, read by setupTabs, findTabIndex and
     * countVisibleTabs, and saved in onDestroy and restartApp.
     */
    SlideMenuSettings slideMenu;
    /**
     * Page index kept current by ActionBarTabListener; the new-tweet menu item, getCurrentFragment
     * and the tap-to-top listener read it.
     */
    int currentTabIndex;
    ViewPager pager;
    AccountDropdown accountDropdown;
    /**
     * Set by restartApp: onPause then skips rescheduling the alarm and onStop ends the process
     * with System.exit(0); onResume resets it to false.
     */
    private boolean finishing;
    UserActionBarView actionBarView;
    private BackgroundTask pendingTask;
    private int themeId;
    AccountManager accountManager;
    /**
     * Set whenever a licence check is started; onDestroy uses it to end the licensing session.
     */
    LicenseTask licenseChecker;
    private LicenseCallback licenseListener;
    private ImageFetcher imageLoader;
    /**
     * Created in onCreate on the main thread, so posted runnables (GCM registration, error-bar
     * fade, auth dialog, startup ad) run on the UI thread.
     */
    public Handler handler;
    PushHelper pushHelper;
    ProgressDialog progressDialog;
    /**
     * The registration task GcmRegistrationRunnable runs after a 2 s delay; registerPush replaces
     * it on each call that needs registration.
     */
    BackgroundTask gcmTask;
    private final TabSwitchReceiver tabSwitchReceiver = new TabSwitchReceiver(this);
    /**
     * Placeholder value; onCreate overwrites it with 56 dp converted to pixels.
     */
    int avatarSize = 10;
    /**
     * DIALOG_NONE makes onCreateDialog return null; DIALOG_AUTH_FAILED has no case there and goes
     * to the superclass; DIALOG_AUTH_EXPIRED builds the re-authorize dialog.
     */
    private final int DIALOG_NONE = 121212;
    private final int DIALOG_AUTH_FAILED = 121214;
    private final int DIALOG_AUTH_EXPIRED = 121215;
    /**
     * Marks that the tabs must be rebuilt; onResume consumes it only on its normal (non-setup)
     * path, then clears it.
     */
    boolean needsRestart = false;
    /**
     * Fetched from the DataStore singleton when the activity object is constructed, before
     * onCreate runs.
     */
    SQLiteDatabase database = DataStore.getInstance().getDatabase();
    /**
     * True means the auth-expired dialog may be shown by showError; it is set false after showing
     * and set true again by the REQUEST_ACCOUNT_SETUP result or by cancelling that dialog.
     */
    boolean authErrorShown = true;
    /**
     * Timestamps for logProfileTime; zero means profiling has not started.
     */
    private long profilingLastTime = 0;
    private long profilingStartTime = 0;
    /**
     * Created with the activity: errorReceiver is registered in onStart and removed in onStop, the
     * other two are registered in onCreate and removed in onDestroy.
     */
    private BroadcastReceiver errorReceiver = new MainErrorReceiver(this);
    private BroadcastReceiver accountsReceiver = new AccountsChangedReceiver(this);
    private BroadcastReceiver preferencesReceiver = new PreferencesChangedReceiver(this);

    /**
     * Keep track of the current time and delta from the previous calling, and
     * logs it. If it is the first time this method is
     * called, it will only save the current system time and returns.
     *
     * @param message
     *            String that will be printed with the elapsed time.
     */
    private void logProfileTime(String message) {
        // The first call only records the start; later calls log the gap since the previous call
        // and since the start. Calls at 1000, 1040 and 1100 ms log 40 ms (total 40) and then 60 ms
        // (total 100).
        if (profilingLastTime > 0) {
            UCLogger.i("BridavikMain-Profiling:", "Time taken (" + message + "): "
                    + (System.currentTimeMillis() - profilingLastTime) + "ms //  Total time:"
                    + (System.currentTimeMillis() - profilingStartTime) + "ms");
        } else {
            profilingStartTime = System.currentTimeMillis();
        }
        profilingLastTime = System.currentTimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logProfileTime("initialize");
        // Application and settings are read before super.onCreate because the theme chosen from
        // them must be set first.
        this.app = BridavikApplication.fromActivity(this);
        this.settings = this.app.getAppSettings();
        // An outdated version only gets a dialog offering the store page; onCreate goes on
        // regardless, and an empty update message leaves the dialog without a message.
        if (!this.settings.isVersionSupported(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialogtitle_alert);
            if (!this.settings.getUpdateMessage().equals("")) {
                builder.setMessage(this.settings.getUpdateMessage());
            }
            builder.setPositiveButton(R.string.general_update, new UpdateDialogClickListener(this));
            builder.setNegativeButton(R.string.general_cancel, new UpdateDialogCancelListener(this));
            builder.create().show();
        }

        logProfileTime("getApplicationObject");

        // The listener exists before LicenseChecker.check needs it. Three states: never checked
        // starts a check, checked but invalid shows the unlicensed dialog (whose dismissal
        // finishes the activity), valid does nothing. onResume repeats the same block.
        this.licenseListener = new MainLicenseCallback(this);
        if ((this.settings != null) && (this.settings.isLicenseCheckEnabled())) {
            if (!this.settings.isLicenseChecked()) {
                this.licenseChecker = LicenseChecker.check(this, this.licenseListener);
            } else if (!this.settings.isLicenseValid()) {
                CrashAvoidanceHelper.showDialog(this, DIALOG_LICENSE_MARKET);
            }
        }

        // setTheme comes before super.onCreate and before any view is inflated, so the whole
        // layout uses the stored theme.
        this.themeId = this.app.getAppSettings().getThemeResId();
        super.setTheme(this.themeId);
        super.onCreate(savedInstanceState);
        logProfileTime("onCreate");
        logProfileTime("applicationRunCheck");

        this.apiClient = this.app.getTimelineManager();

        logProfileTime("getCachedAPI");

        // The active account may still be null here; checkAccountSync later reloads accounts if
        // so.
        this.accountManager = AccountManager.getInstance();
        logProfileTime("AccountManager");
        this.activeAccount = this.accountManager.getActiveAccount();
        logProfileTime("getActiveAccount");

        ImageCache2.init(this.app);
        logProfileTime("imageCacheInit");

        // Avatar size in pixels for 56 dp on this display.
        this.avatarSize = DisplayUnitConversionHelper.dpToPx(56);

        this.handler = new Handler();

        // The Buffer sign-in is verified in the background only when Buffer is switched on; a
        // refused token is cleared by BufferStatusTask.
        if (this.settings.isBufferActive()) {
            new BufferStatusTask(this).execute(new Void[0]);
        }

        // Builds the image fetcher on the application's shared image cache; getImageLoader returns
        // null until this runs.
        setupImageCache(this.app);

        // setupAccountDropdown calls setContentView, so it must run before every findViewById and
        // findFragmentById below, including those in initViewPager.
        setupAccountDropdown();

        logProfileTime("slideInMenuSetup");

        // A tweet fragment placed directly in the layout, if present, reports loading bars and
        // errors to this activity through UIInteractionListener.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.single_tweet_fragment);
        if ((f != null) && ((f instanceof BaseBridavikFragment))) {
            ((BaseBridavikFragment) f).setUiInteractionListener(this);
        }
        logProfileTime("SupportFragmentManager");

        HockeyAppHelper.setup(this, this.app);

        logProfileTime("HockeyAppInit");

        // initViewPager loads slideMenu and setupTabs needs it plus actionBarView from
        // setupAccountDropdown; without an active account tabs wait for onResume's needsRestart
        // path.
        initViewPager();
        logProfileTime("setupColumnsAndViewPager");
        if (this.accountManager.getActiveAccount() != null) {
            setupTabs(false);
        }
        // With "Open a list at startup" on, the chosen stored list opens as a tap in the Lists tab opens it.
        SharedPreferences startupPrefs = BridavikPreferences.getSharedPreferences(this);
        // Only on a fresh start, so recreating the activity after rotation does not reopen the
        // list; a null choice matches nothing because equals(null) is false, and every list with a
        // matching uri opens.
        if (savedInstanceState == null && startupPrefs.getBoolean("enable_list_on_startup", false)) {
            String chosen = startupPrefs.getString("default_list_for_startup", null);
            for (TwitterList list : this.apiClient.getLists()) {
                if (list.uri.equals(chosen)) {
                    startActivity(new Intent(this, SingleListActivity.class).putExtra("EXTRA_LIST", list));
                }
            }
        }

        // The push helper gets its own Handler; it is started here, paused in onPause and
        // destroyed in onDestroy.
        this.pushHelper = new PushHelper(this, new Handler(), new PushHelperListener(this));
        this.pushHelper.start();

        // Deep links are read once at creation; the same launch intent goes through handleIntent
        // in every onResume.
        handleDeepLink(getIntent());

        // Registered here and removed in onDestroy, so tab and counter broadcasts reach the
        // activity for its whole lifetime, not only while visible.
        registerTabSwitchReceiver();

        setupActionBar();
        logProfileTime("initActionBar");

        applyActionBarTheme();

        logProfileTime("handleColorThemeing");

        logProfileTime("registrationServerCheckin");

        // Accounts added or removed elsewhere flag the tabs for a rebuild; tab settings changes
        // rebuild them at once through preferencesReceiver.
        registerReceiver(this.accountsReceiver, new IntentFilter(
                BridavikAccounts.NEED_REFRESH_ACCOUNTS_BROADCAST));
        ErrorReceivers.register(this, this.preferencesReceiver,
                new String[] {
                    "bridavik.broadcast.preferences.echobar.configured"
                });
        logProfileTime("twitterMediaConfiguration");

        logProfileTime("FPSWatcherSetup");

        BridavikMain.this.noOp();

        // May reload accounts and start a sync-point fetch when desktop sync is on and more than a
        // minute has passed.
        checkAccountSync();
        // Large avatars only on a fast network; onResume recomputes this since the network can
        // change meanwhile.
        CommunicationEntity.useBigAvatars = NetworkManager.getInstance().isNetworkHighSpeed();

        // Analytics: whether Buffer is active, and whether the account falls in the featured test
        // group or the check group.
        AnalyticsHelper.getInstance()
                .event("config/buffer_active",
                        AnalyticsHelper.asMap("active", Boolean.valueOf(this.settings.isBufferActive())));

        AnalyticsHelper.getInstance().event(
                this.settings.isInFeaturedTestGroup(this.activeAccount) ? "featured/testgroup" : "featured/checkgroup",
                null);
    }

    private void setupImageCache(BridavikApplication app) {
        // Memory share of 25 percent set on the config; the fetcher itself decodes avatars at the
        // avatar_size dimension and shows ic_avatar_loading until an image arrives.
        DiskCacheConfig imageCacheConfig = new DiskCacheConfig(this, "imageCache");
        int avatarPixelSize = getResources().getDimensionPixelSize(R.dimen.avatar_size);
        imageCacheConfig.setMemCacheSizePercent(
                this, 0.25f);
        this.imageLoader = new ImageFetcher(this, avatarPixelSize);
        this.imageLoader.setLoadingImage(R.drawable.ic_avatar_loading);
        this.imageLoader.setImageCache(app.getImageCache());
        // Other code loading avatars through AvatarLoadingHelper uses this same fetcher and cache.
        AvatarLoadingHelper.setFetcher(this.imageLoader);
    }

    /**
     * Needs an active account with credentials; each missing condition only logs and returns, and
     * the next onResume or setup result calls this again.
     */
    private void registerPush() {
        if (AccountManager.getInstance().getActiveAccount() == null) {
            UCLogger.d(TAG, "Push registration defered - account not active");
            return;
        }
        if (!AccountManager.getInstance().getActiveAccount().hasCredentials()) {
            UCLogger.d(TAG, "Push registration defered - account does not have credentials");
            return;
        }

        if (!GCMRegistrar.isRegisteredOnServer(this)) {
            // Whenever the device is not registered on the server, the account's sync tokens are
            // reset before the registration id is checked.
            this.accountManager.resetAllSyncTokenForAccount(this.accountManager.getActiveAccount());
            final String regId = GCMRegistrar.getRegistrationId(this);
            // An empty id means GCMRegistrar holds none yet, so registration starts; otherwise
            // only a log line is written.
            if (regId.equals("")) {
                GCMRegistrar.register(this, new String[] {
                    "YOUR_GCM_SENDER_ID"
                });
            } else {
                UCLogger.v(TAG, "Already registered with GCM service");
            }
        }

        // The server registration runs 2000 ms later through GcmRegistrationRunnable, which skips
        // it if the activity is finishing by then.
        if (GcmRegistrationStore.needsRegistration(this, AccountManager.getInstance().getActiveAccount())) {
            this.gcmTask = new GcmRegistrationTask(this, this);
            this.handler.postDelayed(new GcmRegistrationRunnable(this), 2000L);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the account list first, then jumps to the first tab without animation, and
        // only on the first tab leaves; from tab 3 it takes two presses to leave.
        if (this.accountDropdown.isDropdownVisible()) {
            this.accountDropdown.hide();
        } else if (this.pager.getCurrentItem() > 0) {
            this.pager.setCurrentItem(0, false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The home button is enabled so android.R.id.home reaches onOptionsItemSelected and toggles
     * the dropdown; the title is hidden because the dropdown header takes its place.
     */
    private void setupActionBar() {
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void setupAccountDropdown() {
        // Sets the screen layout; the dropdown, its list view, the header view and the user action
        // bar all come from it.
        setContentView(R.layout.fragments_main_layout_no_live_pre);
        this.accountDropdown = ((AccountDropdown) findViewById(R.id.accounts_dropdown));
        this.accountDropdown.getHeaderView().setTitleResource(R.string.general_timeline);
        this.accountDropdown.setDropdownView(findViewById(R.id.accounts_dropdown_view));
        this.accountDropdown.setOnItemClickListener(new AccountItemClickListener(this));
        // The dropdown header becomes the action bar's custom view, and tapping it toggles the
        // account list.
        getSupportActionBar().setCustomView(this.accountDropdown.getHeaderView());
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        this.accountDropdown.getHeaderView().setOnClickListener(new AccountHeaderClickListener(this));
        this.actionBarView = ((UserActionBarView) findViewById(R.id.user_action_bar));
    }

    /**
     * Toggles visibility, so when the list is hidden this opens it.
     */
    public void dismissAccountDropdown() {
        this.accountDropdown.toggleVisibility();
    }

    private void checkFeaturedAccount() {
        // Runs only with a signed-in active account and the featured check switched on in
        // settings.
        if ((AccountManager.getInstance().getActiveAccount() != null)
                && (AccountManager.getInstance().getActiveAccount().hasCredentials())
                && (this.settings.isFeaturedCheckEnabled())) {
            new FeaturedAccountTask(this).execute(new Void[0]);
        }
    }

    private void applyActionBarTheme() {
        // Applies the current theme to the action bar; the dropdown then restyles itself to match.
        ThemeManager.applyTheme((BridavikApplication) getApplication(), this, getSupportActionBar(), false);

        this.accountDropdown.applyTheme();
    }

    public void refreshIndicators() {
        updateMessageIndicators();
    }

    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent i) {
        // Back from setup: accounts must be reread, the timeline and home-screen widgets are told
        // to update (widget account 0), push registration starts and the avatar is read off the
        // main thread.
        if (requestcode == REQUEST_SPLASH) {
            reloadAccounts = true;
            this.settings.onSetupFinished();
            LocalBroadcastManager.getInstance(this.app).sendBroadcast(new Intent(ACTION_TIMELINE));

            Intent widgetUpdateIntent = new Intent(getApplicationContext(),
                    WidgetUpdateBroadcastReceiver.class);
            widgetUpdateIntent.putExtra("account", 0);
            sendBroadcast(widgetUpdateIntent);

            registerPush();
            new Thread(new PostLoginRunnable(this)).start();
        }
        if (requestcode == REQUEST_ACCOUNT_SETUP) {
            // Re-arms the auth-expired dialog after account setup, so a later auth failure can
            // show it again.
            this.authErrorShown = true;
        }
        // 0xFFFFFFFF is -1, Activity.RESULT_OK. Only content URIs are passed on to SendTweet as
        // EXTRA_STREAM; a null result intent or URI throws inside the try and nothing opens.
        if ((requestcode == REQUEST_SHARE_TWEET) && (resultcode == 0xFFFFFFFF)) {
            try {
                Uri contentUri = i.getData();
                if (contentUri.getScheme().equals("content")) {
                    Intent sharedIntent = new Intent(this, SendTweet.class);
                    sharedIntent.putExtra("android.intent.extra.STREAM", contentUri);
                    startActivity(sharedIntent);
                }
            } catch (Exception localException) {
            }
        }
        // 999 is the code ReauthorizePositiveListener starts sign-in with; the dropdown reloads
        // its accounts whatever the result.
        if (requestcode == 999) {
            UCLogger.i(TAG, "Reauthentcation complete");
            if (this.accountDropdown != null) {
                this.accountDropdown.reloadAccounts();
            }
        }
        // With RESULT_OK the returned Buffer access token is stored and ConnectTask runs;
        // otherwise any items waiting to be sent to Buffer are dropped.
        if (requestcode == 329) {
            if (resultcode == 0xFFFFFFFF) {
                this.app.getAppSettings().setBufferAccessToken(
                        i.getStringExtra("access_token"));
                new ConnectTask(this, this.app.getAppSettings()).execute(new Void[0]);
                AnalyticsHelper.getInstance().event("buffer/login",
                        AnalyticsHelper.asMap("source", "retweet"));
            } else if (BufferCache.pendingItems != null) {
                BufferCache.pendingItems.clear();
            }
        }
        // Any result flags a tab rebuild, carried out by the next onResume once the app is out of
        // setup mode.
        this.needsRestart = true;
    }

    @Override
    public void onResume() {
        logProfileTime("onResume::beforeOnResume");
        super.onResume();
        logProfileTime("onResume::onResume");

        logProfileTime("onResume::KISSEventSending");
        // Same licence gate as in onCreate, so a check that finished or failed while paused is
        // acted on when the user returns.
        if ((this.settings != null) && (this.settings.isLicenseCheckEnabled())) {
            if (!this.settings.isLicenseChecked()) {
                this.licenseChecker = LicenseChecker.check(this, this.licenseListener);
            } else if (!this.settings.isLicenseValid()) {
                CrashAvoidanceHelper.showDialog(this, DIALOG_LICENSE_MARKET);
            }
        }

        // Clears the restart mark; onPause uses it to decide whether to reschedule the alarm.
        this.finishing = false;

        // Decides app.isActive(): true means no account or no credentials, i.e. setup is needed.
        refreshActiveAccount();

        logProfileTime("onResume::handleAccountSetup");

        // In setup mode the splash screen opens for REQUEST_SPLASH unless skipSplash is set; in
        // normal mode the startup ad, a pending tab rebuild and the background alarm run.
        if (this.app.isActive()) {
            UCLogger.i(TAG, "Intent skipSplash after search: " + skipSplash);
            if (!skipSplash) {
                UCLogger.i(TAG, "Intent will start splash");
                startActivityForResult(new Intent(this, BridavikSplash.class), REQUEST_SPLASH);
            }
        } else {
            maybeShowStartupAd();

            if (this.needsRestart) {
                setupTabs(false);
                this.needsRestart = false;
            }

            scheduleBackgroundService();
        }

        CommunicationEntity.useBigAvatars = NetworkManager.getInstance().isNetworkHighSpeed();

        logProfileTime("onResume::checkRateBridavikAndLoginScreen");

        // The launch intent is reprocessed on every resume; handleIntent clears its action and
        // Action/TabName extras so tab switches and restarts are not repeated.
        handleIntent(getIntent());
        logProfileTime("onResume::handleIntentParams");

        refreshIndicators();
        logProfileTime("onResume::updateIndicators");

        // Push prompts are enabled only when licence checking is off; a pending push is shown once
        // and then marked done.
        if (!this.app.getAppSettings().isLicenseCheckEnabled()) {
            this.pushHelper.setEnabled(true);
            this.pushHelper.refresh();
            if (this.pushHelper.isPending()) {
                this.pushHelper.show();
                this.pushHelper.setPending(false);
            }
        }

        // With notification mode on, old shown messages are cleaned up; otherwise all
        // notifications are cancelled if the active account has push turned off.
        if (BridavikPreferences.isNotificationModeEnabled(this.app.getAppSettings().getNotificationMode())) {
            NotificationHelper.getHelper().cleanupShownMessages();
        } else if ((AccountManager.getInstance().getActiveAccount() != null) &&
                (!AccountManager.getInstance().getActiveAccount().isPushNotificationsEnabled())) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }

        logProfileTime("onResume::clearNotifications");

        logProfileTime("onResume::advertismentOnStart");

        // Device registration first, then the account's push registration, which also needs a sync
        // session id.
        registerPush();

        logProfileTime("onResume::handlePushNotificationsRegistration");

        registerPushWithAccount();

        logProfileTime("onResume::runDailyTasks");
        new BridavikSyncAPIHelper().saveSettings();
        // Blocked users are synced again once more than SyncBlockedUsersTask.SYNC_TIMEOUT has
        // passed since the account's last block sync.
        TwitterAccount active = AccountManager.getInstance().getActiveAccount();
        if (active != null && System.currentTimeMillis() - this.settings.getLastBlockSyncTimestamp(active)
                > SyncBlockedUsersTask.SYNC_TIMEOUT) {
            SyncBlockedUsersTask.SyncFriendsParams blocked = new SyncBlockedUsersTask.SyncFriendsParams();
            blocked.prefs = this.settings;
            blocked.account = active;
            blocked.ctx = this;
            new SyncBlockedUsersTask().execute(new SyncBlockedUsersTask.SyncFriendsParams[] {blocked});
        }
        // The GDPR prompt appears only for EU users who have not seen it and when it is not
        // already on screen.
        if (BridavikPreferences.isEUCitizen() && !this.settings.wasGdprDialogShown()
                && !GDPRDialogHelper.INSTANCE.isShowingDialog()) {
            GDPRDialogHelper.INSTANCE.askGdprPermission(this, null);
        }

        checkFeaturedAccount();

        // The flag is cleared only after the dialog shows without throwing, so a failed attempt is
        // retried on the next resume.
        if (this.settings.hasPendingDialog()) {
            try {
                ActivityHelper.showPendingDialog(this);
                this.settings.clearPendingDialog();
            } catch (Exception localException1) {
            }
        }
        // Rebuilds the menu, since featured-app state and the current tab may have changed while
        // paused.
        refreshOptionsMenu();
    }

    private boolean isSyncDue() {
        // Due after more than 60,000 ms: last sync at 10:00:00 and now 10:00:45 gives 45,000, not
        // due; at 10:01:30 it is due.
        return System.currentTimeMillis() - this.settings
                .getLastSyncTime(this.activeAccount) > 60000L;
    }

    /**
     * Needs an active account with a sync session id; the sync point is checked before the
     * registration request is queued.
     */
    final void registerPushWithAccount() {
        if (AccountManager.getInstance().getActiveAccount() == null) {
            UCLogger.d(TAG, "Push registration defered - account not active");
            return;
        }
        if (!AccountManager.getInstance().getActiveAccount().hasSyncSessionId()) {
            UCLogger.d(TAG, "Push registration defered - account does not have session id");
            return;
        }

        checkSyncPoint();

        PushRegistrationRunner runner = new PushRegistrationRunner(this);
        // The request is handed to PushRegistrationRunner, which posts it to the main-thread
        // handler.
        runner.start(this, new PushRegistrationRequest(this.app, AccountManager.getInstance().getActiveAccount(),
                this));
    }

    private void checkSyncPoint() {
        if ((this.accountManager.getActiveAccount() != null)) {
            long lastSyncTime = this.settings.getLastSyncPointCheck(this.accountManager.getActiveAccount());
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; a stored 0 means never checked and
            // also starts the task.
            if (lastSyncTime == 0L || System.currentTimeMillis() - lastSyncTime >= 24 * 60 * 60 * 1000) {
                SyncParams task = new SyncParams();
                task.preferences = this.settings;
                task.account = this.accountManager.getActiveAccount();
                task.context = this;
                new SyncPointTask().execute(new SyncParams[] {
                    task
                });
            }
        }
    }

    /**
     * Without an account the app stays in setup mode and the dropdown is not touched.
     */
    private void refreshActiveAccount() {
        TwitterAccount account = AccountManager.getInstance().getActiveAccount();

        if (account == null) {
            this.app.setActive(true);
            return;
        }
        boolean wasActive = this.app.isActive();

        // No credentials keeps setup mode; credentials end it and clear skipSplash.
        if (account.hasCredentials() == false) {
            this.app.setActive(true);
        } else {
            skipSplash = false;
            this.app.setActive(false);
        }

        // Leaving setup mode flags a tab rebuild; entering it reloads the dropdown's accounts and
        // flags a rebuild (runOnUiThread on the main thread runs the runnable at once).
        if (wasActive != this.app.isActive()) {
            if (!this.app.isActive()) {
                this.needsRestart = true;
            } else {
                runOnUiThread(new AccountStateRunnable(this));
            }
        }
        accountDropdown.selectCurrentAccount();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A restart in progress cancels the alarm, so it is not scheduled again here.
        if (!finishing) {
            scheduleBackgroundService();
        }
        this.accountDropdown.hide();
        this.pushHelper.pause();
        // The timeline position is stored as a sync point when the account has desktop sync on.
        putSyncPoint();
    }

    @Override
    public void onDestroy() {
        // Ends the session with the licensing service started by LicenseChecker.check.
        if (this.licenseChecker != null) {
            // ends the session with the licensing service
            this.licenseChecker.getChecker().onDestroy();
        }
        saveSlideMenuSettings();
        if (this.pushHelper != null) {
            this.pushHelper.destroy();
        }
        // Unregistering a receiver that is not registered throws; the exception is printed so
        // super.onDestroy and the image cleanup still run.
        try {
            unregisterTabSwitchReceiver();
            unregisterReceiver(this.accountsReceiver);
            unregisterReceiver(this.preferencesReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
        // Pending image loads stop early and the memory cache is freed once the activity is gone.
        if (this.imageLoader != null) {
            this.imageLoader.setExitTasksEarly(true);
            this.imageLoader.clearMemoryCache();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // String resource ids double as item ids, which onOptionsItemSelected switches on. Group
        // -1 items use showAsAction 2 (SHOW_AS_ACTION_ALWAYS) and sit in the action bar; group 0
        // items go to the overflow.
        super.onCreateOptionsMenu(menu);
        Theme2 theme = ThemeManager.getCurrentTheme();

        Drawable iconTweet = theme.getNewTweetIcon();
        Drawable iconSearch = theme.getSearchIcon();
        menu.add(-1, R.string.menu_featured_apps, 1,
                R.string.menu_featured_apps)
                .setIcon(theme.getFeaturedAppsIcon()).setShowAsAction(2);

        menu.add(-1, R.string.menu_new_tweet, 2,
                R.string.menu_new_tweet)
                .setIcon(iconTweet).setShowAsAction(2);
        menu.add(-1, R.string.menu_search, 3, R.string.menu_search)
                .setIcon(iconSearch).setShowAsAction(2);
        menu.add(0, R.string.menu_mute, 4, R.string.menu_mute);
        menu.add(0, R.string.menu_settings, 5, R.string.menu_settings);
        menu.add(0, R.string.menu_accounts, 6, R.string.menu_accounts);
        // The log-file item starts hidden; onPrepareOptionsMenu shows it when logging is enabled
        // in the build.
        menu.add(0, R.string.menu_send_logfile, 7, R.string.menu_send_logfile).setVisible(false)
                .setEnabled(false);
        // The pro-version item exists only in non-pro builds.
        if (!AppConfig.PRO_VERSION) {
            menu.add(0, R.string.menu_pro, 8, R.string.menu_pro);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem logFile = menu.findItem(R.string.menu_send_logfile);
        MenuItem featuredApps = menu.findItem(R.string.menu_featured_apps);

        // A fresh action view is inflated on every prepare, and clicking it opens the featured
        // apps.
        View actionView = LayoutInflater.from(this)
                .inflate(R.layout.actionbar_featured, null);
        actionView.setOnClickListener(new FeaturedAppsClickListener(this));

        // Featured apps show only when enabled in settings and the account is in the test group;
        // the badge shows the count when above zero and is hidden (keeping its space) at zero.
        if (!this.settings.isFeaturedAppsEnabled()) {
            featuredApps.setVisible(false);
        } else if (this.settings.isInFeaturedTestGroup(this.activeAccount)) {
            ((ImageView) actionView.findViewById(R.id.menu_featured_app_icon))
                    .setImageDrawable(ThemeManager.getCurrentTheme().getFeaturedAppsIcon());
            int featuredCount = this.settings.getFeaturedAppsCount();
            if (featuredCount > 0) {
                TextView badge = (TextView) actionView.findViewById(R.id.menu_featured_count);
                badge.setVisibility(View.VISIBLE);
                badge.setText(String.valueOf(featuredCount));
            } else {
                TextView badge = (TextView) actionView.findViewById(R.id.menu_featured_count);
                badge.setVisibility(View.INVISIBLE);
            }
            featuredApps.setVisible(true);
            featuredApps.setActionView(actionView);
        } else {
            featuredApps.setVisible(false);
        }
        // Log-file item visibility follows the build's logging switch.
        if (AppConfig.LOGGING_ENABLED) {
            logFile.setEnabled(true).setVisible(true);
        } else {
            logFile.setEnabled(false).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Home and id 0 toggle the account list.
            case android.R.id.home:
            case 0:
                dismissAccountDropdown();
                handled = true;
                break;
            case R.string.menu_new_tweet:
                // On the direct-messages tab the new-tweet button opens the followers screen in
                // quick-search mode instead of the composer; the avatar cache is cleared in both
                // cases.
                boolean messagesTab = getTabAdapter().getItem(this.currentTabIndex) instanceof DirectMessageFragment;
                this.app.getAvatarCache().clear();
                if (!messagesTab) {
                    startActivity(new Intent(this, SendTweet.class));
                } else {
                    Intent followers = new Intent(this, FollowersActivity.class);
                    followers.putExtra("EXTRA_QUICK_SEARCH", true);
                    startActivity(followers);
                }
                handled = true;
                break;
            case R.string.menu_settings:
                startActivity(new Intent(this, BridavikSettings20.class));
                handled = true;
                break;
            case R.string.menu_accounts:
                startActivity(new Intent(this, BridavikAccounts.class));
                handled = true;
                break;
            case R.string.menu_search:
                startActivity(new Intent(this, SearchActivity.class));
                handled = true;
                break;
            case R.string.menu_featured_apps:
                openFeaturedApps();
                // The featured-apps screen opens, and the return value still comes from the
                // superclass.
                handled = super.onOptionsItemSelected(item);
                break;
            case R.string.menu_pro:
                // Opens the app's store page in a new task.
                Intent openPro = new Intent("android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/details?id=com.jalrino"));
                openPro.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(openPro);
                handled = true;
                break;
            case R.string.menu_mute:
                ActivityHelper.showMuted(this);
                handled = true;
                break;
            case R.string.menu_send_logfile:
                // Starts sending the log file, then falls into the default case, so the superclass
                // decides the return value.
                CrashAvoidanceHelper.showToast(this, "Gathering logfile data...", 0);
                UCLogger.sendLogfile(this);
                // falls through to the default handling
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onLowMemory() {
        // Frees the runtime cache and the image cache when the system is low on memory.
        RuntimeCache.getInstance().clear();
        this.app.getImageCache().clearCache();
    }

    final void openFeaturedApps() {
        Intent featuredAppsIntent = new Intent(this.app, FeaturedAppsActivity.class);
        startActivity(featuredAppsIntent);
        // Rebuilds the menu so the featured badge reflects the opened screen.
        refreshOptionsMenu();
    }

    final void refreshOptionsMenu() {
        // Where invalidateOptionsMenu is missing at run time, the NoSuchMethodError is caught and
        // the menu is opened and closed, which passes it through onPrepareOptionsMenu again.
        try {
            invalidateOptionsMenu();
        } catch (NoSuchMethodError e) {
            openOptionsMenu();
            closeOptionsMenu();
        }
    }

    private void saveSlideMenuSettings() {
        // slideMenu is null until initViewPager has run, in which case only a log line is written.
        if (this.slideMenu != null) {
            UCLogger.i(TAG, "Save SlideMenuSettings");
            this.slideMenu.save();
        } else {
            UCLogger.i(TAG, "Error while saving SlideMenuSettings (null)");
        }
    }

    final void restartApp() {
        // Saves tabs, resets settings and cancels the alarm; finishing makes onPause skip
        // rescheduling and onStop call System.exit(0).
        saveSlideMenuSettings();
        this.app.resetAppSettings();
        this.finishing = true;
        cancelBackgroundService();
        finish();
    }

    final MainScreenPager getTabAdapter() {
        // Null until setupTabs has created the adapter; callers check for that.
        return (MainScreenPager) this.pager.getAdapter();
    }

    private synchronized void setupTabs(boolean reloadTheme) {
        // Theme state runs first because it may reset slideMenu to the default tabs before they
        // are read.
        updateThemeState();
        ArrayList<UberBarItem> filteredTablist = new ArrayList<UberBarItem>();
        // Disabled fragment tabs are dropped; other item types are kept whatever their flag.
        // Timeline enabled, Mentions disabled and a non-fragment item X give tabs Timeline at 0
        // and X at 1.
        for (UberBarItem tab : this.slideMenu) {
            if ((tab instanceof FragmentMenuItem)) {
                if (!tab.isEnabled()) {
                    continue;
                }
            }
            filteredTablist.add(tab);
        }
        MainScreenPager adapter = getTabAdapter();
        ArrayList<MainScreenPager.MainPagerItem> tabList = new ArrayList<MainScreenPager.MainPagerItem>();
        for (int idx = 0; idx < filteredTablist.size(); idx++) {
            UberBarItem t = filteredTablist.get(idx);
            MainScreenPager.MainPagerItem newTab = new MainScreenPager.MainPagerItem();
            newTab.setItem(t);
            newTab.setPosition(idx);
            newTab.setTitle(t.getTitle());
            tabList.add(newTab);
        }
        MainScreenPager adapter2 = getTabAdapter();
        // An existing adapter is updated in place with the active account and new items.
        if (adapter2 != null) {
            adapter2.setAccount(this.accountManager.getActiveAccount());
            adapter2.setItems(tabList);
            adapter2.notifyDataSetChanged();
        } else {
            // The tag format matches the one FragmentPagerAdapter gives its fragments; fragments
            // still held under those tags are removed so the new adapter creates fresh ones.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            for (MainScreenPager.MainPagerItem t : tabList) {
                Fragment f = getSupportFragmentManager().findFragmentByTag(
                        tabFragmentTag(
                                this.pager.getId(), t.getItem().getId()));
                if (f != null) {
                    ft.remove(f);
                    UCLogger.d(TAG, "Deleting previous fragment!");
                }
            }
            // commitAllowingStateLoss does not throw if state was already saved;
            // executePendingTransactions applies the removals at once, before the new adapter
            // looks up fragments.
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            adapter = new MainScreenPager(getSupportFragmentManager(), getApplicationContext(),
                    tabList);
            adapter.setAccount(this.accountManager.getActiveAccount());

            this.pager.setAdapter(adapter);

            // The user action bar follows the pager; page changes update currentTabIndex and the
            // menu, and a tap on the current tab scrolls to top.
            this.actionBarView.setViewPager(this.pager);

            ActionBarTabListener actionListener = new ActionBarTabListener(this);
            this.actionBarView.setOnPageChangeListener(actionListener);

            this.actionBarView.setCallback(new ActionBarItemListener(this));

            showTabSpinner(this.currentTabIndex);
        }
    }

    private String tabFragmentTag(int viewId, long id) {
        // View id 42 and item id 7 give "android:switcher:42:7".
        return "android:switcher:" + viewId + ":" + id;
    }

    /**
     * Returns the index of the first fragment tab whose app tag equals tag and sets that tab's
     * enabled flag to visible. For items A, B, C with B matching it returns 1; without a match it
     * returns the number of items walked, and -1 with no menu.
     */
    private int findTabIndex(String tag, boolean visible) {
        int count = 0;
        if (this.slideMenu != null) {
            // Starts at 0 when the menu has items and at -1 otherwise, so an empty menu returns
            // -1.
            count = this.slideMenu.getItemCount() > 0 ? 0 : -1;
            for (UberBarItem t : this.slideMenu) {
                if (((t instanceof FragmentMenuItem)) && (t.getAppTag() != null)
                        && (t.getAppTag().equals(tag))) {
                    t.setEnabled(visible);
                    return count;
                }
                count++;
            }
            return count;
        }
        return -1;
    }

    public boolean isCurrentTabReady() {
        // Only list fragments report readiness; any other tab, or no adapter or pager yet, counts
        // as not ready.
        if ((getTabAdapter() != null) && (this.pager != null)) {
            Fragment f = getTabAdapter().getItem(this.pager
                    .getCurrentItem());
            if ((f instanceof BaseListFragment)) {
                return ((BaseListFragment) f).isReady();
            }
        }
        return false;
    }

    final void showTabSpinner(int position) {
        // -1 means no tab, and nothing is sent.
        if (position == -1) {
            return;
        }
        // Local broadcast naming the tab's tag, so that tab can show its loading spinner.
        Intent spinnerIntent = new Intent("broadcast.init.spinner");
        spinnerIntent
                .putExtra("tag", getTabAdapter().getItemTag(position));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(spinnerIntent);
    }

    private void refreshTabs() {
        setupTabs(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        UCLogger.d(TAG, "onKeyDown");
        // Back closes the account list or collapses the expanded action bar and returns false;
        // otherwise the superclass handles the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.accountDropdown != null) && (this.accountDropdown.isDropdownVisible())) {
            this.accountDropdown.toggleVisibility();
            return handled;
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.actionBarView != null) && (this.actionBarView.isExpanded())) {
            this.actionBarView.collapse();
            return handled;
        }
        handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    private void selectTab(ViewPager pager, int position, boolean animate) {
        // The spinner broadcast goes out before the page moves.
        showTabSpinner(position);
        pager.setCurrentItem(position, animate);
    }

    public void showTweetBox(boolean withAnimation) {
        throw BridavikMain.<RuntimeException>sneakyThrow(new Exception("showTweetBox not implemented"));
    }

    /** Throws the given checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the Throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }

    public void showError(String error) {
        // Passes the string to ActivityHelper.showProfile with -1; handleDeepLink calls it with
        // the last path segment of a twitter.com link.
        ActivityHelper.showProfile(this, error, -1);
    }

    private void registerTabSwitchReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Bridavik.Tabswitch");
        intentFilter.addAction("bridavik.broadcast");
        intentFilter.addAction(ACTION_UPDATE_USER);
        intentFilter.addAction("bridavik.broadcast.uberbar.accountslistmodified");
        intentFilter.addAction("bridavik.broadcast.uberbar.configchanged");
        intentFilter.addAction(ACTION_TIMELINE);
        // From Android 13 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED keeps other
        // apps' broadcasts out, while older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.tabSwitchReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(
                    this.tabSwitchReceiver,
                    intentFilter);
        }
    }

    private void unregisterTabSwitchReceiver() {
        unregisterReceiver(this.tabSwitchReceiver);
    }

    void refreshTimelines() {
        // Local broadcast that the timeline fragments listen for to reload.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("timelines.refresh"));
    }

    public void handleIntent(Intent intent) {
        // A newly loaded theme reloads the tab configuration and rebuilds the tabs.
        if (ACTION_THEME_LOADED.equals(intent.getAction())) {
            this.slideMenu.load(this);
            setupTabs(false);
        }
        if (ACTION_CONFIG_CHANGED.equals(intent.getAction())) {
            // The old page is read before the rebuild, which may change the tab count.
            int lastPage = this.pager.getCurrentItem();
            setupTabs(true);

            // With no adapter the count is 0. On page 3 of 5 tabs it selects 2; on page 0 of 5 it
            // selects 0; on page 0 with one tab it selects -1, for which showTabSpinner sends
            // nothing.
            int lastPosition = getTabAdapter() != null ? getTabAdapter().getCount() : 0;

            if ((lastPage == 0) && (lastPage != lastPosition + -1)) {
                lastPosition = 0;
            } else {
                lastPosition = lastPage - 1;
            }
            selectTab(this.pager, lastPosition, false);
        } else {
            // A changed account list rebuilds the tabs, then the intent goes on to the checks
            // below.
            if (ACTION_ACCOUNTS_LIST_MODIFIED.equals(intent.getAction())) {
                refreshTabs();
            }
            // Timeline update broadcasts are only logged and skip the rest of the handling.
            if (ACTION_TIMELINE.equals(intent.getAction())) {
                UCLogger.i(TAG, "Broadcast for Timeline update received");
            } else {
                if (intent.hasExtra("Action")) {
                    String action = intent.getStringExtra("Action");
                    // Restart: the activity closes and an RTC alarm 500 ms later relaunches it;
                    // RTC does not wake a sleeping device.
                    if (action.equals("EXTRA_ACTION_RESTART")) {
                        restartApp();
                        Intent startMain = new Intent(this, BridavikMain.class);
                        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // FLAG_CANCEL_CURRENT replaces any earlier pending relaunch, and
                        // FLAG_IMMUTABLE meets Android 12's rule that every PendingIntent states
                        // its mutability.
                        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
                                0, startMain, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pi);
                    }
                    if ((action.equals("search")) && (intent.hasExtra("search"))) {
                        String str = intent.getStringExtra("search");
                    }
                    // Opens setup; its result comes back under REQUEST_SPLASH.
                    if (action.equals("splashscreen")) {
                        startActivityForResult(new Intent(this, BridavikSplash.class),
                                REQUEST_SPLASH);
                    }
                    // "exit" closes via restartApp but sets no relaunch alarm.
                    if (action.equals("exit")) {
                        restartApp();
                    }
                    if (action.equals("refresh")) {
                        refreshTimelines();
                    }
                }
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("single_tweet")) {
                        // A missing tweet id gives 0; the notification marker is then removed from
                        // the intent.
                        long tweetId = intent.getLongExtra(EXTRA_TWEET_ID, 0L);
                        ActivityHelper.openTweet(getApplicationContext(), (Tweet) null, tweetId);

                        intent.removeExtra(EXTRA_OPEN_FROM_NOTIFICATION);
                    } else if (intent.getAction().equals(ACTION_PROFILE)) {
                        String userId = intent.getStringExtra(EXTRA_USER_ID);
                        ActivityHelper.showProfile(this, userId);
                    }
                    // Clearing the action keeps onResume from opening the same tweet or profile
                    // again when it reprocesses this intent.
                    intent.setAction("");
                }
                if ((intent.hasExtra("TabName")) && (getTabAdapter() != null)) {
                    String tabName = intent.getStringExtra("TabName");
                    // The extra is removed first, so a later resume does not switch tabs again.
                    intent.removeExtra("TabName");
                    int position = getTabAdapter().getPositionByTag(tabName);
                    if (position == -1) {
                        UCLogger.w(TAG, "Tab with tag " + tabName + " not found");
                    } else {
                        selectTab(this.pager, position, true);
                        // The unread counter of the tab just opened drops to 0 and a counter
                        // update broadcast follows; other tab names change no counter but still
                        // send it.
                        if (tabName.equals("TAB_TIMELINE")) {
                            UnreadCounters.getInstance().unreadTweets = 0;
                        } else if (tabName.equals("TAB_MENTIONS")) {
                            UnreadCounters.getInstance().unreadMentions = 0;
                        } else if (tabName.equals("TAB_DIRECT_MESSAGES")) {
                            UnreadCounters.getInstance().unreadMessages = 0;
                        }
                        Intent counterUpdate = new Intent();
                        counterUpdate.setAction("bridavik.broadcast.update.counters");
                        counterUpdate.putExtra("EXTRA_COUNTERS", true);
                        sendBroadcast(counterUpdate);
                    }
                }
                // A second counter intent is sent only if one of the EXTRA_SET_* values is
                // present; an intent with EXTRA_SET_MENTIONS 3 alone yields a broadcast with
                // EXTRA_COUNTERS true and EXTRA_SET_MENTIONS 3.
                Intent counterUpdate = new Intent();
                counterUpdate.setAction("bridavik.broadcast.update.counters");
                counterUpdate.putExtra("EXTRA_COUNTERS", true);
                boolean updateIntentNotNull = false;

                if (intent.hasExtra("EXTRA_SET_TWEETS")) {
                    int numberOfTweets = intent.getIntExtra("EXTRA_SET_TWEETS", 0);
                    counterUpdate.putExtra("EXTRA_SET_TWEETS", numberOfTweets);
                    updateIntentNotNull = true;
                }
                if (intent.hasExtra("EXTRA_SET_MENTIONS")) {
                    int numberOfMentions = intent.getIntExtra("EXTRA_SET_MENTIONS", 0);
                    counterUpdate.putExtra("EXTRA_SET_MENTIONS", numberOfMentions);
                    updateIntentNotNull = true;
                }
                if (intent.hasExtra("EXTRA_SET_DMS")) {
                    int numberOfDms = intent.getIntExtra("EXTRA_SET_DMS", 0);
                    counterUpdate.putExtra("EXTRA_SET_DMS", numberOfDms);
                    updateIntentNotNull = true;
                }
                if (updateIntentNotNull) {
                    sendBroadcast(counterUpdate);
                }
                if ((intent.getAction() != null)
                        && ((intent.hasExtra("EXTRA_UPDATE_MESSAGEINDICATORS")) || (intent
                        .getAction().equals("bridavik.broadcast")))) {
                    updateMessageIndicators();
                }

                // These extras are removed so reprocessing the same intent on resume does not
                // repeat the action.
                intent.removeExtra("Action");
                intent.removeExtra("TabName");
            }
        }
    }

    public void handleDeepLink(Intent intent) {
        Bundle bundle = intent.getExtras();
        // A twitter.com link, including subdomains since contains is used, opens the profile named
        // by its last path segment.
        if ((intent.getData() != null) && (intent.getData() != null)
                && (intent.getData().getHost() != null)
                && (intent.getData().getHost().contains("twitter.com"))) {
            showError(intent.getData().getLastPathSegment());
        }
        try {
            if (bundle != null) {
                bundle.containsKey("bridavik.timestamp");

                // The open_tweet_box extra goes to showTweetBox.
                if (bundle.containsKey("bridavik.open_tweet_box")) {
                    showTweetBox(true);
                }

                bundle.containsKey(EXTRA_TWEET_ID);
            }

            // A positive pending timestamp is reset to -1.
            if (BridavikPreferences.getPendingTimestamp(getApplicationContext()) > 0L) {
                BridavikPreferences.setPendingTimestamp(getApplicationContext(), -1L);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateMessageIndicators() {
        // With AsyncTask.execute running tasks one after another (the platform default since API
        // 11), the counters are stored before MessageIndicatorTask reads them.
        refreshCounters();
        new MessageIndicatorTask(this).execute(new Void[0]);
    }

    private void refreshCounters() {
        new CounterRefreshTask(this).execute(new Void[0]);
    }

    @Override
    public void onNewIntent(Intent intent) {
        UCLogger.i(TAG, "onNewIntent");

        // setIntent is not called, so onResume's handleIntent(getIntent()) still processes the
        // original launch intent while this one is handled now.
        handleDeepLink(intent);
        if (intent != null) {
            handleIntent(intent);
        }
    }

    public void scheduleBackgroundService() {
        // The interval setting is in minutes: 15 gives 900,000 ms between runs and a first run 15
        // minutes from now.
        PendingIntent alarmSender = PendingIntent.getService(this, 0, new Intent(this,
                BackgroundService.class), PendingIntent.FLAG_IMMUTABLE);

        // Cancelling first leaves at most one repeating alarm for the service.
        cancelBackgroundService();

        long triggerTime = System.currentTimeMillis();

        triggerTime += 60 * 1000 * this.app.getAppSettings().getRefreshInterval();

        // && binds tighter than ||: the alarm is set for a signed-in account with an interval
        // under 10000 minutes, or whenever items are pending, even without an account.
        if ((this.app.getTimelineManager().getAccountStore().getActiveAccount() != null
                && this.app.getTimelineManager().getAccountStore().getActiveAccount().hasCredentials())
                && (this.app.getAppSettings().getRefreshInterval() < 10000)
                || (this.app.getTimelineManager().getPendingCount() > 0)) {
            if (alarmSender == null) {
                UCLogger.i(TAG, "::startBackgroundService alarmSender is NULL");
            }
            UCLogger.i(TAG, "::startBackgroundService interval: "
                    + this.app.getAppSettings().getRefreshInterval());
            AlarmManager alarmMgr = (AlarmManager) getSystemService(
                    Context.ALARM_SERVICE);

            // 15, 30, 60 and 1440 minutes equal AlarmManager's fifteen-minute, half-hour, hour and
            // day intervals, the ones the system can batch; other values use an exact repeating
            // alarm.
            if ((this.app.getAppSettings().getRefreshInterval() == 15)
                    || (this.app.getAppSettings().getRefreshInterval() == 30)
                    || (this.app.getAppSettings().getRefreshInterval() == 60)
                    || (this.app.getAppSettings().getRefreshInterval() == 1440)) {
                UCLogger.i(TAG, "using inexact repeating to save power");
                alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime,
                        60 * 1000 * this.app.getAppSettings().getRefreshInterval(), alarmSender);
            } else {
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime,
                        60 * 1000 * this.app.getAppSettings().getRefreshInterval(), alarmSender);

                UCLogger.i(TAG, "Background service interval time: "
                        + 60 * 1000 * this.app.getAppSettings().getRefreshInterval());
            }

            // Posts the persistent notification when that setting is on.
            showUpdateNotification();
        }
    }

    public void cancelBackgroundService() {
        // An equal Intent with request code 0 matches the PendingIntent from
        // scheduleBackgroundService, so cancel removes that alarm; the three new-item
        // notifications are cleared too.
        PendingIntent alarmSender = PendingIntent.getService(this, 0, new Intent(this,
                BackgroundService.class), PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        alarmMgr.cancel(alarmSender);

        NotificationHelper.getHelper().clearNotification(this,
                new int[] {
                    R.string.info_new_directs, R.string.info_new_mentions,
                R.string.info_new_tweets
                });
    }

    void showUpdateNotification() {
        // Without the persistent-notification setting nothing is posted.
        if (!this.app.getAppSettings().isPersistentNotificationEnabled()) {
            return;
        }
        // Tapping it opens this activity with the forcerefresh extra.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, BridavikMain.class).putExtra("forcerefresh", true).addFlags(Intent.FLAG_FROM_BACKGROUND),
                PendingIntent.FLAG_IMMUTABLE);
        NotificationManager nm = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_stat_notify)
                .setWhen(System.currentTimeMillis()).setContentTitle("Bridavik").setContentIntent(contentIntent).build();
        // Ongoing and not clearable; it uses the new-tweets notification id, so the two replace
        // each other and cancelBackgroundService removes it.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        nm.notify(R.string.info_new_tweets, notification);
    }

    public void clearNotifications() {
        NotificationManager nm = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.cancel(R.string.info_new_directs);
        nm.cancel(R.string.info_new_mentions);
        nm.cancel(R.string.info_new_tweets);
        // Other notifications are kept only when the setting says so; the persistent notification
        // is then posted again.
        if (!this.app.getAppSettings().keepOtherNotifications()) {
            nm.cancelAll();
        }
        showUpdateNotification();
    }

    @Override
    protected void onStart() {
        logProfileTime("onStart::beforeOnstart");
        super.onStart();
        logProfileTime("onStart::onStart");

        // Analytics session from onStart to onStop, with the refresh interval sent as a parameter.
        AnalyticsHelper.getInstance().startSession(this);

        AnalyticsHelper.getInstance().postParams(
                AnalyticsHelper.asMap("update interval", Integer.valueOf(this.settings.getRefreshInterval())));

        if (this.errorReceiver == null) {
            this.errorReceiver = new ErrorBroadcastReceiver(this, this.handler);
        }
        // Error, info and sync-required broadcasts are received only while the activity is
        // started; onStop unregisters them.
        ErrorReceivers.register(this, this.errorReceiver, new String[] {
            "com.jalrino.networkerror",
            "com.jalrino.info",
            "com.solronex.wax.action.chime_posted",
            "com.solronex.wax.action.chime_hidden",
            "bridavik.broadcast.syncrequired"
        });

        logProfileTime("onStart::broadcastHelperRegistration");

        // The follow prompt for a signed-in account runs 3 s later on the action bar view's queue.
        if ((this.accountManager.getActiveAccount() != null)
                && (this.accountManager.getActiveAccount().hasCredentials())
                && (this.app.getAppSettings().isFollowPromptPending())) {
            this.actionBarView.postDelayed(new FollowBridavikRunnable(this), 3000L);
        }

        logProfileTime("onStart::followBridavikAccountCheck");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Retry runs the licence check again; cancel closes the activity.
            case DIALOG_LICENSE_RETRY:
                return DialogFactory.createLicenseRetryDialog(this, R.string.dialog_license_retry_message,
                        new LicenseRetryClickListener(this), new LicenseRetryCancelListener(this));
            // The unlicensed dialog closes the activity when dismissed by any means.
            case DIALOG_LICENSE_MARKET:
                dialog = DialogFactory.createUnlicensedDialog(this, R.string.dialog_license_market_message,
                        new LicenseMarketClickListener(this));

                dialog.setOnDismissListener(new LicenseMarketDismissListener(this));
                return dialog;
            case DIALOG_AUTH_EXPIRED:
                // OK starts sign-in for request 999, cancel only dismisses, and backing out
                // re-arms authErrorShown.
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut)
                        .setMessage("Please re-authorize your account.")
                        .setTitle("Authentication failed.")
                        .setPositiveButton(android.R.string.ok, new ReauthorizePositiveListener(this))
                        .setNegativeButton(android.R.string.cancel, new ReauthorizeNegativeListener(this))
                        .setOnCancelListener(new ReauthorizeCancelListener(this)).create();
                break;
            case DIALOG_NONE:
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    final void checkAccountSync() {
        // With no active account the stored accounts are read again before giving up.
        if (this.accountManager.getActiveAccount() == null) {
            this.accountManager.reloadAccounts();
        }
        if ((this.accountManager.getActiveAccount() != null)
                && (this.accountManager.getActiveAccount().hasCredentials())) {
            this.activeAccount = this.accountManager.getActiveAccount();

            // The sync point is fetched only with desktop sync on and more than a minute since the
            // last sync.
            if ((this.activeAccount.isSyncDesktop()) && (isSyncDue())) {
                new SyncPointFetchTask(this).execute(new Void[0]);
            }
        } else {
            UCLogger.d(TAG, "ECHOSYNC: no active account -exiting ");
        }
    }

    final void putSyncPoint() {
        // Only with desktop sync on; the three nulls fill the varargs, which the task does not
        // read.
        if ((this.accountManager.getActiveAccount() != null)
                && (this.accountManager.getActiveAccount().isSyncDesktop())) {
            UCLogger.i(TAG, "ECHOSYNC: putSyncPointWithAccount");
            new SyncPointPutTask(this)
                    .execute(new Void[] {
                        null, null, null
                    });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Accounts are saved whenever the activity leaves the screen.
        this.accountManager.saveAccounts();
        ErrorReceivers.unregister(this, this.errorReceiver);
        AnalyticsHelper.getInstance().endSession(this);
        // After restartApp the whole process ends, so static flags such as skipSplash and
        // reloadAccounts are gone when the restart alarm relaunches the activity.
        if (this.finishing) {
            System.exit(0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean consume = false;
        if (this.actionBarView != null) {
            // A touch above the action bar's top edge collapses it: with the bar's top at 300 px
            // on screen, a touch at raw y 120 collapses it.
            float y = event.getRawY();
            int[] actionbarLocation = new int[2];
            this.actionBarView.getLocationOnScreen(actionbarLocation);
            boolean aboveActionBar = false;
            if (y < actionbarLocation[1]) {
                aboveActionBar = true;
            }
            if (aboveActionBar) {
                this.actionBarView.collapse();
            }
        }
        // An ArrayIndexOutOfBoundsException during dispatch is logged and the event reported as
        // not consumed.
        try {
            consume = super.dispatchTouchEvent(event);
        } catch (ArrayIndexOutOfBoundsException e) {
            UCLogger.printStackTrace(e);
        }
        return consume;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The expanded action bar is collapsed before the new configuration is applied.
        if (this.actionBarView != null) {
            this.actionBarView.collapse();
        }
        super.onConfigurationChanged(newConfig);
    }

    public void initViewPager() {
        this.pager = ((ViewPager) findViewById(R.id.pager));
        // Keeps up to five pages on each side of the current one alive instead of recreating them.
        this.pager.setOffscreenPageLimit(5);

        // The tab configuration comes from the application and is loaded from storage here.
        this.slideMenu = this.app.getSlideMenuSettings();
        this.slideMenu.load(this);
    }

    private void updateThemeState() {
        Context context = this;
        if (this.actionBarView != null) {
            // Light and dark custom themes map to the action bar theme; any other theme returns
            // before the items are rebuilt.
            switch (this.app.getAppSettings().getThemeResId()) {
                case R.style.ThemeSherlockLightCustom:
                    this.actionBarView.setTheme(Theme.LIGHT);
                    break;
                case R.style.ThemeSherlockCustom:
                    this.actionBarView.setTheme(Theme.DARK);
                    break;
                default:
                    return;
            }

            // countVisibleTabs also adds the tab items, so the bar is cleared before it runs.
            this.actionBarView.clearItems();
            // Fewer than five visible tabs resets to the default configuration; the defaults are
            // saved only if they give exactly five. With only Timeline, Mentions and Messages
            // visible the count is 3, so defaults apply.
            if (countVisibleTabs(context) < 5) {
                this.slideMenu.initWithDefaultConfig();
                this.actionBarView.clearItems();
                if (countVisibleTabs(context) == 5) {
                    this.slideMenu.save();
                }
            }
        }
    }

    /**
     * Adds an action bar item for each fragment tab with an app tag and counts the ones shown.
     */
    private int countVisibleTabs(Context context) {
        int size = 0;
        for (UberBarItem t : this.slideMenu) {
            if ((t instanceof FragmentMenuItem)) {
                if (t.getAppTag() != null) {
                    // Timeline, mentions and direct messages are always shown and counted,
                    // whatever their enabled flag.
                    boolean visible = (t.getAppTag().equals("TAB_TIMELINE"))
                            || (t.getAppTag().equals("TAB_MENTIONS"))
                            || (t.getAppTag().equals("TAB_DIRECT_MESSAGES"));

                    this.actionBarView.addItem(new ActionBarItem(context,
                            t.getTitle(), false, t.getAppTag()), (visible) || (t.isEnabled()));

                    if ((visible) || (t.isEnabled())) {
                        size++;
                    }
                }
            }
        }
        return size;
    }

    public BaseBridavikFragment getCurrentFragment() {
        MainScreenPager adapter = getTabAdapter();
        // Null when there is no adapter or the index is past the last tab.
        return ((adapter == null) || (this.currentTabIndex >= adapter.getCount())) ? null
                : (BaseBridavikFragment) adapter.getItem(this.currentTabIndex);
    }

    public void showError(String error, View progressContainer) {
        UCLogger.i(TAG, "Show error.");
        // Without a view there is nothing to show and only a log line is written.
        if (progressContainer == null) {
            UCLogger.i(TAG, "Error no error view component found");
            return;
        }

        // The auth-expired dialog appears once for "Authorization failed."; authErrorShown stays
        // false until the setup result or a cancelled dialog re-arms it.
        if ((error != null) && (error.equals("Authorization failed."))
                && (this.authErrorShown)) {
            CrashAvoidanceHelper.showDialog(this, DIALOG_AUTH_EXPIRED);
            this.authErrorShown = false;
        }

        // The error view is assumed to be a TextView.
        TextView progress = (TextView) progressContainer;
        progress.setText(error);

        BaseBridavikFragment current = getCurrentFragment();
        // On tabs other than the profile the bar is lifted by the height of a tab-bar item.
        if ((current != null) && (!(current instanceof ProfileFragment))) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) progress
                    .getLayoutParams();
            if (layoutParams != null) {
                layoutParams.bottomMargin = getResources()
                        .getDimensionPixelSize(R.dimen.user_ab_item_height);
                progress.setLayoutParams(layoutParams);
            }
        }
        // OAuth failures show the authentication-failed text and queue the re-authorize dialog,
        // whatever authErrorShown says.
        if ((error != null) && error.contains("Could not authenticate with OAuth")) {
            progress.setText(R.string.alert_authentication_failed);

            this.handler.post(new AuthFailedRunnable(this));
        }
        progressContainer.setVisibility(View.VISIBLE);

        // Fades in over 500 ms, then HideErrorRunnable fades it out after 5 s.
        AlphaAnimation anim = new AlphaAnimation(0.0F, 1.0F);
        anim.setDuration(500L);
        progressContainer.setAnimation(anim);
        progressContainer.startAnimation(anim);
        this.handler.postDelayed(new HideErrorRunnable(this, progressContainer), 5000L);
    }

    private void maybeShowStartupAd() {
        // Only posts the ad step when the setting is on.
        if (this.app.getAppSettings().isStartupAdEnabled()) {
            this.handler.post(new StartupAdRunnable(this));
        }
    }

    public void scrollToTop() {
        UCLogger.d(TAG, "Sending scrollToTop broadcast");
        // Local broadcast the timelines use to jump to their first item.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("timelines.jumptotop"));
    }

    @Override
    public AccountDropdown getAccountDropdown() {
        return this.accountDropdown;
    }

    @Override
    public void onTabReselected(int position) {
    }

    @Override
    public void setTabIndex(int index) {
        // Out-of-range indexes are ignored: with four tabs, index 4 or -1 does nothing.
        if (getTabAdapter() != null && index >= 0 && index < getTabAdapter().getCount()) {
            selectTab(this.pager, index, true);
        }
    }

    private void noOp() {
    }

    /**
     * Receives the broadcasts registered in registerTabSwitchReceiver and hands each intent to
     * handleIntent; the constants name the actions and extras handleIntent reads.
     */
    public static class TabSwitchReceiver extends BroadcastReceiver {
        public static final String ACTION_TAB_SWITCH = "Bridavik.Tabswitch";
        public static final String ACTION_BROADCAST_PREFIX = "bridavik.broadcast";
        public static final String EXTRA_ACTION = "Action";
        public static final String EXTRA_TAB_NAME = "TabName";
        public static final String EXTRA_UPDATE_INDICATORS = "EXTRA_UPDATE_MESSAGEINDICATORS";
        public static final String ACTION_EXIT = "exit";
        public static final String ACTION_RESTART = "EXTRA_ACTION_RESTART";
        public static final String ACTION_REFRESH = "refresh";
        public static final String ACTION_SPLASH = "splashscreen";
        public static final String ACTION_SEARCH = "search";
        /**
         * The activity whose handleIntent receives the broadcasts.
         */
        final BridavikMain main;

        public TabSwitchReceiver(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            this.main.handleIntent(intent);
        }
    }

    @Override
    public ImageFetcher getImageLoader() {
        // Null until onCreate's setupImageCache has run.
        return imageLoader;
    }

    @Override
    public ImageFetcher getSecondaryImageLoader() {
        return null;
    }

    public void setRefreshing(boolean refreshing) {
        // do nothing
    }

    @Override
    public void onStatusChanged(int stage, int code, String message) {
        // Without a message the text comes from the code; runOnUiThread lets callers on any thread
        // show it.
        String progressMessage = message == null ? getStringForCode(code).toString() : message;
        runOnUiThread(new StatusMessageRunnable(this, progressMessage));
    }

    @Override
    public void showProgress(int stage, String message) {
        CharSequence progressMessage = message;
        try {
            // A dialog already showing is dismissed, so at most one progress dialog is held.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            progressDialog = new ProgressDialog(this);
            // Without a message the stage is used as the code for the text.
            progressDialog.setMessage(message == null ? getStringForCode(stage)
                    : progressMessage);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressDone(int progressDialogId, String data) {
        setRefreshing(true);
    }

    @Override
    public void onProgressUpdate(int progressDialogId) {
        UCLogger.i(TAG, "Progress " + progressDialogId);
    }

    @Override
    public void dismissProgress() {
        // Does nothing when no dialog is held; the reference is dropped after dismissing.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSyncFinished() {
    }

    @Override
    public void onRefreshRequested() {
        setRefreshing(false);
    }

    @Override
    public void onMessageShown(int messageId, String item) {
        // The toast is posted to the UI thread through MessageRunnable.
        runOnUiThread(new MessageRunnable(this, item, messageId));
    }

    @Override
    public CharSequence getStringForCode(int code) {
        // Text for a code or resource id via CrashAvoidanceHelper.getText.
        return CrashAvoidanceHelper.getText(this, code);
    }

    // --- UIInteractionListener: what the tabs' fragments ask of the main screen ---

    @Override
    public void showLoadingBar(int messageRes, String message) {
        // Only the indeterminate title-bar spinner is shown; the message arguments are not used.
        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void hideLoadingBar() {
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void updateLoadingBarProgress(int progress) {
        // Progress is only logged.
        onProgressUpdate(progress);
    }

    @Override
    public void showModalLoadingDialog(int messageRes, String message) {
        // Routed to the single progress dialog held by showProgress.
        showProgress(messageRes, message);
    }

    @Override
    public void hideModalLoadingDialog() {
        dismissProgress();
    }

    @Override
    public void showErrorDialog(int titleRes, int messageRes, String extra) {
        // The extra goes on a new line when non-empty: "Network error" plus "timeout" gives
        // "Network error\ntimeout".
        String message = getTxt(messageRes).toString();
        if (extra != null && extra.length() > 0) {
            message = message + "\n" + extra;
        }
        CrashAvoidanceHelper.showDialog(DialogFactory.createErrorDialog(this, message, getTxt(titleRes).toString()));
    }

    @Override
    public void showMessage(int messageRes, String message) {
        onMessageShown(messageRes, message);
    }

    @Override
    public void redrawTimeline() {
    }

    @Override
    public void updateTimeline() {
        // Asks the timelines to reload through the local refresh broadcast.
        refreshTimelines();
    }

    @Override
    public CharSequence getTxt(int resId) {
        return getStringForCode(resId);
    }

    /** The account chosen in the dropdown: every account timeline shows it from now on. */
    void onAccountSelected(TwitterAccount account) {
        // Updates the adapter and every attached fragment that offers account selection; null
        // entries fail the instanceof test and are skipped.
        this.activeAccount = account;
        if (getTabAdapter() != null) {
            getTabAdapter().setAccount(account);
        }
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseTweetTimelineWithAccountSelection) {
                ((BaseTweetTimelineWithAccountSelection) f).selectAccount(account);
            }
        }
        // Unread counts are reread for the new account and listeners are told through
        // ACTION_ACCOUNT_CHANGED.
        refreshIndicators();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_ACCOUNT_CHANGED));
    }

    /** Opens and closes the account list. */
    static class AccountHeaderClickListener implements View.OnClickListener {
        private final BridavikMain main;

        AccountHeaderClickListener(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onClick(View v) {
            // Toggles, so a tap opens a closed list and closes an open one.
            main.dismissAccountDropdown();
        }
    }

    /** An account row makes that account the active one; the last row opens the accounts screen. */
    static class AccountItemClickListener implements AdapterView.OnItemClickListener {
        private final BridavikMain main;

        AccountItemClickListener(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list is closed first; a row that is not an account opens the accounts screen.
            main.accountDropdown.hide();
            Object item = parent.getItemAtPosition(position);
            if (!(item instanceof TwitterAccount)) {
                main.startActivity(new Intent(main, BridavikAccounts.class));
                return;
            }
            // After the selection the account AccountManager reports as active is passed on.
            main.accountDropdown.setSelection(position);
            main.onAccountSelected(main.accountManager.getActiveAccount());
        }
    }

    /** The active account lost its sign-in: the tabs are built again once it is back. */
    static class AccountStateRunnable implements Runnable {
        private final BridavikMain main;

        AccountStateRunnable(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void run() {
            // Reloading the dropdown shows the account's changed state; the tabs are rebuilt on
            // the next normal onResume.
            main.accountDropdown.reloadAccounts();
            main.needsRestart = true;
        }
    }

    /** Accounts were added or removed: the list is read again and the tabs are rebuilt. */
    static class AccountsChangedReceiver extends BroadcastReceiver {
        private final BridavikMain main;

        AccountsChangedReceiver(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Accounts are reread now, while the tab rebuild waits for the next onResume in normal
            // mode.
            reloadAccounts = true;
            main.accountManager.reloadAccounts();
            if (main.accountDropdown != null) {
                main.accountDropdown.reloadAccounts();
            }
            main.needsRestart = true;
        }
    }

    /** The tab bar follows the pages: the shown tab becomes the current one. */
    static class ActionBarTabListener implements ViewPager.OnPageChangeListener {
        private final BridavikMain main;

        ActionBarTabListener(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // currentTabIndex is updated before the menu refresh, because the new-tweet item
            // depends on the current tab.
            main.currentTabIndex = position;
            main.showTabSpinner(position);
            main.refreshOptionsMenu();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /** A tap on the tab already shown scrolls its timeline to the top. */
    static class ActionBarItemListener implements ActionBarCallback {
        private final BridavikMain main;

        ActionBarItemListener(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onItemClick(ActionBarItem item, int index) {
            // A tap on any other tab is left to the view pager binding.
            if (index == main.currentTabIndex) {
                main.scrollToTop();
            }
        }

        @Override
        public void onSubItemClick(ActionBarItem item) {
        }
    }

    /** The stored sign-in was refused: the account must be authorized again. */
    static class AuthFailedRunnable implements Runnable {
        private final BridavikMain main;

        AuthFailedRunnable(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void run() {
            // Skipped if the activity is already finishing.
            if (!main.isFinishing()) {
                CrashAvoidanceHelper.showDialog(main, main.DIALOG_AUTH_EXPIRED);
            }
        }
    }

    /** Checks that the stored Buffer sign-in still works; one that is refused is forgotten. */
    static class BufferStatusTask extends AsyncTask<Void, Void, Boolean> {
        private final BridavikMain main;

        BufferStatusTask(BridavikMain main) {
            this.main = main;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Three outcomes: true when the profiles were read, null when Buffer could not be
            // reached (token kept), false for any other failure (token cleared).
            try {
                List<BufferAPI.BufferProfile> profiles = BufferAPI.refreshProfiles(main.settings.getBufferAccessToken());
                // The shared profile list is replaced, not extended.
                BufferCache.entries.clear();
                BufferCache.entries.addAll(profiles);
                return true;
            } catch (java.io.IOException e) {
                UCLogger.e(TAG, "Buffer could not be reached", e);
                return null;
            } catch (Exception e) {
                UCLogger.e(TAG, "Buffer refused the sign-in", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean valid) {
            // Runs on the UI thread; only a refused sign-in clears the token.
            if (Boolean.FALSE.equals(valid)) {
                main.settings.setBufferAccessToken("");
            }
        }
    }

    /** Reads the unread counts of the active account's timelines from the local store. */
    static class CounterRefreshTask extends AsyncTask<Void, Void, int[]> {
        private final BridavikMain main;

        CounterRefreshTask(BridavikMain main) {
            this.main = main;
        }

        @Override
        protected int[] doInBackground(Void... params) {
            TwitterAccount account = AccountManager.getInstance().getActiveAccount();
            // Without an account the counters are left as they were.
            if (account == null) {
                return null;
            }
            TwitterApiPlus api = TwitterApiPlus.getInstance();
            // Order is timeline, mentions, direct messages, the order onPostExecute reads.
            return new int[] {api.getUnreadCount(account, TwitterApiPlus.TYPE_TIMELINE),
                    api.getUnreadCount(account, TwitterApiPlus.TYPE_MENTION),
                    api.getUnreadCount(account, TwitterApiPlus.TYPE_DIRECT_MESSAGE)};
        }

        @Override
        protected void onPostExecute(int[] counts) {
            if (counts == null) {
                return;
            }
            UnreadCounters counters = UnreadCounters.getInstance();
            counters.unreadTweets = counts[0];
            counters.unreadMentions = counts[1];
            counters.unreadMessages = counts[2];
        }
    }

    /** Shows the unread counts on the tabs. */
    static class MessageIndicatorTask extends AsyncTask<Void, Void, Void> {
        private final BridavikMain main;

        MessageIndicatorTask(BridavikMain main) {
            this.main = main;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Before setupTabs there is no adapter and nothing is shown.
            MainScreenPager adapter = main.getTabAdapter();
            if (adapter != null) {
                UnreadCounters counters = UnreadCounters.getInstance();
                adapter.setIndicators(counters.unreadTweets, counters.unreadMentions, counters.unreadMessages);
                main.actionBarView.notifyDataSetChanged();
            }
        }
    }

    /** The featured apps are counted on the device; the menu shows the new count. */
    static class FeaturedAccountTask extends AsyncTask<Void, Void, Void> {
        private final BridavikMain main;

        FeaturedAccountTask(BridavikMain main) {
            this.main = main;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The background step does nothing; only the menu refresh on the UI thread has an
            // effect.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            main.refreshOptionsMenu();
        }
    }

    static class FeaturedAppsClickListener implements View.OnClickListener {
        private final BridavikMain main;

        FeaturedAppsClickListener(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onClick(View v) {
            // Opens the featured apps screen and refreshes the menu.
            main.openFeaturedApps();
        }
    }

    /** After sign-in the user chose to follow the app's own account: it is followed once. */
    static class FollowBridavikRunnable implements Runnable {
        private final BridavikMain main;

        FollowBridavikRunnable(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void run() {
            // Cleared before the account check and the network call, so it happens even with no
            // account or a failed follow.
            main.settings.setFollowBridavik(false);
            final TwitterAccount account = main.accountManager.getActiveAccount();
            if (account == null) {
                return;
            }
            // The network call runs on its own thread with the account captured as it was when the
            // runnable ran.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TwitterApiPlus api = TwitterApiPlus.getInstance();
                        api.getTwitterApi().setAccount(account);
                        api.befriendAndCache(BridavikCustomization.BRIDAVIK_TWITTER_NAME);
                    } catch (RuntimeException e) {
                        UCLogger.e(TAG, "following the app's account failed", e);
                    }
                }
            }).start();
        }
    }

    /** Registers the device and its push token for the active account at the app's sync service. */
    static class GcmRegistrationTask extends BackgroundTask {
        private final BridavikMain main;
        private final ProgressListener listener;

        GcmRegistrationTask(BridavikMain main, ProgressListener listener) {
            this.main = main;
            this.listener = listener;
        }

        @Override
        public void run() {
            TwitterAccount account = AccountManager.getInstance().getActiveAccount();
            if (account == null) {
                return;
            }
            // onSyncFinished follows even when registration throws, since the exception is caught
            // and logged.
            listener.onSyncStarted();
            try {
                BridavikSyncAPI.doUpdateOrRegisterDevice(main, main.app, account);
            } catch (Exception e) {
                UCLogger.e(TAG, "device registration failed", e);
            }
            listener.onSyncFinished();
        }
    }

    static class GcmRegistrationRunnable implements Runnable {
        private final BridavikMain main;

        GcmRegistrationRunnable(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void run() {
            // Reads gcmTask when it runs, so the latest task from registerPush is executed.
            if (main.gcmTask != null && !main.isFinishing()) {
                main.gcmTask.execute();
            }
        }
    }

    /** Fades out the error bar. */
    static class HideErrorRunnable implements Runnable {
        private final BridavikMain main;
        private final View errorView;

        HideErrorRunnable(BridavikMain main, View errorView) {
            this.main = main;
            this.errorView = errorView;
        }

        @Override
        public void run() {
            // A 500 ms fade starts and the view is marked GONE.
            AlphaAnimation anim = new AlphaAnimation(1.0F, 0.0F);
            anim.setDuration(500L);
            errorView.startAnimation(anim);
            errorView.setVisibility(View.GONE);
        }
    }

    /** The licence dialog's button: the app's store page, then the app closes. */
    static class LicenseMarketClickListener implements DialogInterface.OnClickListener {
        private final BridavikMain main;

        LicenseMarketClickListener(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Opens the store page in a new task; without a store app it only logs, and the
            // activity closes either way.
            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + main.getPackageName()));
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                main.startActivity(market);
            } catch (android.content.ActivityNotFoundException e) {
                UCLogger.e(TAG, "no store app", e);
            }
            main.finish();
        }
    }

    /** Closing the licence dialog closes the app. */
    static class LicenseMarketDismissListener implements DialogInterface.OnDismissListener {
        private final BridavikMain main;

        LicenseMarketDismissListener(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Also fires after the market button, since clicking dismisses the dialog.
            main.finish();
        }
    }

    static class LicenseRetryClickListener implements DialogInterface.OnClickListener {
        private final BridavikMain main;

        LicenseRetryClickListener(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Starts a new check and replaces the stored checker.
            main.licenseChecker = LicenseChecker.check(main, main.licenseListener);
        }
    }

    static class LicenseRetryCancelListener implements DialogInterface.OnClickListener {
        private final BridavikMain main;

        LicenseRetryCancelListener(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Declining the retry closes the activity.
            main.finish();
        }
    }

    /** Error and information broadcasts show in the screen's error bar. */
    static class MainErrorReceiver extends BroadcastReceiver {
        private final BridavikMain main;

        MainErrorReceiver(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A new ErrorBroadcastReceiver is built for each broadcast and handles it on the
            // activity's handler.
            new ErrorBroadcastReceiver(main, main.handler).onReceive(context, intent);
        }
    }

    /** A refusal or a failed check asks the user (LicenseTask has stored the answer). */
    static class MainLicenseCallback implements LicenseCallback {
        private final BridavikMain main;

        MainLicenseCallback(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void allow() {
        }

        @Override
        public void dontAllow() {
            // No dialog is shown on a finishing activity.
            if (!main.isFinishing()) {
                CrashAvoidanceHelper.showDialog(main, DIALOG_LICENSE_MARKET);
            }
        }

        @Override
        public void retry() {
            if (!main.isFinishing()) {
                CrashAvoidanceHelper.showDialog(main, DIALOG_LICENSE_RETRY);
            }
        }
    }

    /** Shows a message: the given text, or the text for its code. */
    static class MessageRunnable implements Runnable {
        private final BridavikMain main;
        private final String item;
        private final int messageId;

        MessageRunnable(BridavikMain main, String item, int messageId) {
            this.main = main;
            this.item = item;
            this.messageId = messageId;
        }

        @Override
        public void run() {
            // The given text wins over the code's text; nothing shows when both are null or the
            // activity is finishing.
            CharSequence text = item != null ? item : main.getStringForCode(messageId);
            if (text != null && !main.isFinishing()) {
                Toast.makeText(main, text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** After sign-in: the new account's avatar is read. */
    static class PostLoginRunnable implements Runnable {
        private final BridavikMain main;

        PostLoginRunnable(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void run() {
            TwitterAccount account = AccountManager.getInstance().getActiveAccount();
            // Runs on its own thread; a failure is logged and does not reach the activity.
            if (account != null && account.hasCredentials()) {
                try {
                    AccountManager.getInstance().updateAvatarUrl(account);
                } catch (RuntimeException e) {
                    UCLogger.e(TAG, "reading the avatar failed", e);
                }
            }
        }
    }

    /** The tab settings changed: the tabs are read again and rebuilt. */
    static class PreferencesChangedReceiver extends BroadcastReceiver {
        private final BridavikMain main;

        PreferencesChangedReceiver(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Tabs are reread and rebuilt at once, unlike an account change, which waits for the
            // next resume.
            main.slideMenu.load(main);
            main.setupTabs(true);
        }
    }

    /** A push came: the timelines load what it announced. */
    static class PushHelperListener implements PushHelper.PushListener {
        private final BridavikMain main;

        PushHelperListener(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onPushShown() {
            // Timelines reload when a push is shown.
            main.refreshTimelines();
        }
    }

    /** Runs a push registration request. */
    static class PushRegistrationRunner {
        private final BridavikMain main;

        PushRegistrationRunner(BridavikMain main) {
            this.main = main;
        }

        void start(Context context, PushRegistrationRequest request) {
            // The request is posted to the activity's handler as a Runnable, so it runs on the
            // main thread after the current work.
            main.handler.post(request);
        }
    }

    /** Authorizes the account again (the sign-in screen, as from the accounts screen). */
    static class ReauthorizePositiveListener implements DialogInterface.OnClickListener {
        private final BridavikMain main;

        ReauthorizePositiveListener(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The result comes back under 999, and onActivityResult then reloads the dropdown's
            // accounts.
            main.startActivityForResult(new Intent(main, RequestTokenActivity.class), 999);
        }
    }

    static class ReauthorizeNegativeListener implements DialogInterface.OnClickListener {
        private final BridavikMain main;

        ReauthorizeNegativeListener(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // authErrorShown stays false, so the dialog does not come back until re-armed.
            dialog.dismiss();
        }
    }

    static class ReauthorizeCancelListener implements DialogInterface.OnCancelListener {
        private final BridavikMain main;

        ReauthorizeCancelListener(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Backing out of the dialog lets the next auth failure show it again.
            main.authErrorShown = true;
        }
    }

    /** The start-up advertisement; the ad service's stand-in has none to show. */
    static class StartupAdRunnable implements Runnable {
        private final BridavikMain main;

        StartupAdRunnable(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void run() {
            // Only a log line is written.
            UCLogger.i(TAG, "No start-up ad to show");
        }
    }

    /** Shows a status message of the background work. */
    static class StatusMessageRunnable implements Runnable {
        private final BridavikMain main;
        private final String message;

        StatusMessageRunnable(BridavikMain main, String message) {
            this.main = main;
            this.message = message;
        }

        @Override
        public void run() {
            // A null message or a finishing activity shows nothing.
            if (message != null && !main.isFinishing()) {
                Toast.makeText(main, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Reads the account's sync point (where it left the timeline on another device). */
    static class SyncPointFetchTask extends AsyncTask<Void, Void, Boolean> {
        private final BridavikMain main;
        private final TwitterAccount account;

        SyncPointFetchTask(BridavikMain main) {
            this.main = main;
            // The account is captured on the UI thread at construction, so switching accounts
            // during the task does not change its target.
            this.account = main.accountManager.getActiveAccount();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // False without an account; otherwise the result of SyncPointTask.fetch.
            return account != null && SyncPointTask.fetch(main.settings, account);
        }
    }

    /** Stores where the timeline was left as the account's sync point. */
    static class SyncPointPutTask extends AsyncTask<Void, Void, Boolean> {
        private final BridavikMain main;
        private final TwitterAccount account;

        SyncPointPutTask(BridavikMain main) {
            this.main = main;
            // Captured at construction, as for SyncPointFetchTask.
            this.account = main.accountManager.getActiveAccount();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // False without an account; otherwise the result of SyncPointTask.put.
            return account != null && SyncPointTask.put(main.settings, account);
        }
    }

    /** The update dialog's button opens the app's store page. */
    static class UpdateDialogClickListener implements DialogInterface.OnClickListener {
        private final BridavikMain main;

        UpdateDialogClickListener(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Opens the store page; without a store app it only logs, and the app keeps running.
            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + main.getPackageName()));
            try {
                main.startActivity(market);
            } catch (android.content.ActivityNotFoundException e) {
                UCLogger.e(TAG, "no store app", e);
            }
        }
    }

    static class UpdateDialogCancelListener implements DialogInterface.OnClickListener {
        private final BridavikMain main;

        UpdateDialogCancelListener(BridavikMain main) {
            this.main = main;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Declining the update only closes the dialog; the app goes on with the older version.
            dialog.dismiss();
        }
    }
}
