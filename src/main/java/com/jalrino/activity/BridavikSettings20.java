/*
 * Runs the app's settings screen from preferences_pro. It fills in the version, the startup-list
 * choices, display settings that offer a restart, five navigation-tab pickers, a rate-limits
 * screen, read-later sign-in status and a Buffer connection. onCreate builds two shared
 * structures, tabs and navigationTabPrefs, whose indexes line up. TabChangeListener swaps entries
 * in both and in the slide-menu settings. Sign-in checks run on worker threads and report back
 * through setPreferenceSummary, which posts to the UI thread. The Buffer checkbox opens
 * BufferAccessActivity. Its result (request code 329) stores the token and starts BufferLoginTask,
 * which rebuilds the account rows.
 */
package com.jalrino.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Toast;

import com.jalrino.AppConfig;
import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.data.account.DataStore;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.dialog.DialogFactory;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.TwitterList;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.api.InstapaperAPI;
import com.bridavik.net.api.PocketAPI;
import com.bridavik.net.api.buffer.BufferAPI;
import com.bridavik.net.api.buffer.BufferAPI.BufferProfile;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.jalrino.net.services.EmailKeys;
import com.jalrino.net.services.buffer.BufferCache;
import com.bridavik.ui.uberbar.FragmentMenuItem;
import com.bridavik.ui.uberbar.SlideMenuSettings;
import com.bridavik.ui.uberbar.UberBarItem;
import com.solronex.helper.UCLogger;
import com.bridavik.helper.BridavikPreferences;
import com.jalrino.util.PreferenceUtils;
import com.jalrino.util.ThemeManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BridavikSettings20 extends PreferenceActivity {

    public static final String PREFS_NAME = "BridavikPrefs";
    public static final String BROADCAST_CONFIGURED_KEY = "bridavik.broadcast.preferences.echobar.configured";
    public static final String FROM_ITEM_TYPE = "FROM_ITEM_TYPE";
    public static final String TO_ITEM_TYPE = "TO_ITEM_TYPE";
    /**
     * One slot per navigation_tab_1 to navigation_tab_5 preference. Slot n stays null when there
     * is no nth fragment tab or no matching preference.
     */
    private final ListPreference[] navigationTabPrefs = new ListPreference[5];
    public static String TAG = "PreferencesView";
    BridavikApplication app;
    BridavikPreferences accountSettings;
    SharedPreferences prefs;
    Preference statusPref;
    private ListPreference readLaterPref;
    ListPreference startupListPref;
    ListPreference urlShortenerPref;
    ListPreference navigationPref;
    EditTextPreference bitlyLoginPref;
    EditTextPreference bitlyApiKeyPref;
    /**
     * Entry n is the tab shown in picker slot n; TabChangeListener and showTab rely on this
     * alignment.
     */
    final TabList tabs = new TabList();
    int tabIndex = 0;
    private PreferenceScreen rateLimitsScreen;
    // Buffer preference screen fields
    PreferenceScreen bufferScreen;
    /**
     * Holds the read-only Buffer account rows, whose keys start with "acc_buf_".
     */
    PreferenceCategory bufferAccountsCategory;
    private CheckBoxPreference bufferEnabledPref;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called after the base class has torn down the activity.
        PreferenceUtils.release();
    }

    @Override
    @SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
        app = BridavikApplication.fromActivity(this);
        // The theme is set before super.onCreate so it applies when the window and preference
        // views are created.
        setTheme(R.style.ThemeSherlockCustom);

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_pro);
        ThemeManager.setupActivity(app, this, R.string.app_name, null, true);

        // Used by the login dialogs and tasks below to read and write the read-later credentials.
        prefs = BridavikPreferences.getSharedPreferences(this);
        accountSettings = new BridavikPreferences(this);

        try {
            Preference versionPref = findPreference("version.name");
            if (versionPref != null) {
                // Looked up under the fixed package name "com.jalrino". In debug builds the
                // summary also carries the debugging note.
                PackageInfo info = getPackageManager().getPackageInfo("com.jalrino", PackageManager.GET_META_DATA);
                versionPref.setSummary(String.valueOf(info.versionName) + (AppConfig.DEBUG ? " - Debugging mode enabled." : ""));
            }
            versionPref.setOnPreferenceClickListener(new VersionClickListener(this, versionPref));
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }

        PreferenceScreen advancedPref = (PreferenceScreen) findPreference("acc_prefs_advanced_options");
        // The home button inside the advanced screen dismisses that screen's dialog.
        PreferenceUtils.setHomeClickListener(advancedPref, android.R.id.home,
                new AdvancedOptionsClickListener(this, advancedPref));

        if (AppConfig.HIDE_VIDEO_PHOTO) {
            if (advancedPref != null) {
                // With AppConfig.HIDE_VIDEO_PHOTO set, the upload screen is taken out of the
                // advanced options.
                PreferenceScreen uploadPref = (PreferenceScreen) findPreference("pref_videophoto");
                if (uploadPref != null) {
                    advancedPref.removePreference(uploadPref);
                }
            }
        }

        PreferenceScreen aboutPref = (PreferenceScreen) findPreference("pref_about");
        PreferenceUtils.setHomeClickListener(aboutPref, android.R.id.home, new AboutClickListener(this, aboutPref));

        startupListPref = (ListPreference) findPreference("default_list_for_startup");
        if (startupListPref != null) {
            List<TwitterList> listsToUse = app.getTimelineManager().getLists();

            ArrayList<String> entryValues = new ArrayList<String>();
            ArrayList<String> entryNames = new ArrayList<String>();

            // Each list shows as "name@owner" (for example "news@jack") and stores its uri as the
            // value.
            for (TwitterList list : listsToUse) {
                entryNames.add(list.getListname() + "@" + list.getListowner());
                entryValues.add(list.uri);
            }

            // With no lists, both the startup-list choice and its enabling checkbox are disabled
            // and show the no-lists text. The entry arrays are then set empty.
            if (entryNames.size() == 0) {
                startupListPref.setSummary(R.string.dialogtitle_selectlist_no_lists);
                startupListPref.setEnabled(false);
                findPreference("enable_list_on_startup").setEnabled(false);
                findPreference("enable_list_on_startup").setSummary(R.string.dialogtitle_selectlist_no_lists);
            }
            startupListPref.setEntries(DataStore.toCharSequenceArray(entryNames));
            startupListPref.setEntryValues(DataStore.toCharSequenceArray(entryValues));
            // The summary shows the stored value, which is a list uri, not the "name@owner" label.
            startupListPref.setSummary(startupListPref.getValue());
            // StartupListChangeListener only writes the new value into the summary and lets it be
            // stored.
            startupListPref.setOnPreferenceChangeListener(new StartupListChangeListener(this));

        }

        //Link shortener
        urlShortenerPref = (ListPreference) findPreference("urlshortener_provider");
        bitlyLoginPref = (EditTextPreference) findPreference("bitly.login");
        bitlyApiKeyPref = (EditTextPreference) findPreference("bitly.apikey");

        // Each of these six display settings gets NavigationChangeListener, so any change offers a
        // restart.
        String[] navigationTabs = {
                "show_name",
                "ui_fontsize",
                "use_italic_style",
                "use_bold_style",
                "apk.theme",
                "disable_swipe_gesture"};
        for (String item : navigationTabs) {
            Preference pref = findPreference(item);
            if (pref != null) {
                pref.setOnPreferenceChangeListener(new NavigationChangeListener(this));
            }
        }

        //Change navigation
        Preference pref = findPreference("pref_change_navigation");
        // The change-navigation entry is always removed from the advanced screen.
        advancedPref.removePreference(pref);

        SlideMenuSettings navigationTabs2 = app.getSlideMenuSettings();
        int counter = 0;
        int[] tabTitles = {R.string.pref_navigation_tab_first, R.string.pref_navigation_tab_second, R.string.pref_navigation_tab_third, R.string.pref_navigation_tab_forth, R.string.pref_navigation_tab_fifth};
        // Only fragment tabs (FragmentMenuItem) count. The counter advances once per fragment tab
        // even when its preference is missing, so the nth tab always maps to navigation_tab_n.
        // Tabs past the fifth still join the list but get no picker.
        for (UberBarItem tab : navigationTabs2) {
            if (tab instanceof FragmentMenuItem) {
                TabEntry newTab = new TabEntry();
                newTab.title = tab.getTitle();
                newTab.key = tab.getAppTag();
                newTab.data = tab.getId();
                tabs.add(newTab);
                ListPreference currentTabPref = (ListPreference) findPreference("navigation_tab_" + (counter + 1));
                if (currentTabPref != null && counter < navigationTabPrefs.length) {
                    navigationTabPrefs[counter] = currentTabPref;
                    currentTabPref.setTitle(newTab.title);
                    // The title names the tab, and the summary names the slot's position. For
                    // example, the second fragment tab gets pref_navigation_tab_second as its
                    // summary.
                    currentTabPref.setSummary(CrashAvoidanceHelper.getString(this, tabTitles[counter]));
                    currentTabPref.setValue(newTab.key);
                    currentTabPref.setDefaultValue(newTab.key);
                }
                ++counter;
            }
        }

        // Built here but applied only at the end of onCreate, once tabs holds every fragment tab.
        final Preference.OnPreferenceChangeListener selectTabListener = new TabChangeListener(this);

        //Rate limits screen
        rateLimitsScreen = (PreferenceScreen) findPreference("rate_limits");
        final RateLimitsTask rateLimitTask = new RateLimitsTask(this);
        // Loads in the background and only when the rate_limits screen exists.
        rateLimitTask.start(rateLimitsScreen);

        CheckBoxPreference prefShortenTweet = (CheckBoxPreference) findPreference("pref_shorten_tweet_automatically");
        String shortener = app.getAppSettings().getShortenerName();
        String formatterPat = CrashAvoidanceHelper.getString(this, R.string.pref_tweet_shortener);
        // The shortener name goes into the pattern only when both the pattern and the name are
        // non-empty.
        if (prefShortenTweet != null && !TextUtils.isEmpty(formatterPat) && !TextUtils.isEmpty(shortener)) {
            prefShortenTweet.setSummary(String.format(formatterPat, shortener));
        }

        readLaterPref = (ListPreference) findPreference("read_later_service");
        statusPref = findPreference("pref_setup_read_later_service");
        if (!AppConfig.READ_LATER_ENABLED) {
        }
        // The read-later choice and its status entry are taken out of the advanced screen whenever
        // that screen is found.
        if (advancedPref != null) {
        	advancedPref.removePreference(readLaterPref);
        	advancedPref.removePreference(statusPref);
        }

        initBufferPreferences();

        // Must follow the tab loop above, because the labels and values are read from tabs.
        applyTabListeners(selectTabListener);

        
    }

    /**
     * Opening the Buffer screen reloads its accounts; the checkbox connects to or disconnects from
     * Buffer.
     */
    private void initBufferPreferences() {
        bufferScreen = (PreferenceScreen) findPreference("buffer_screen");
        bufferAccountsCategory = (PreferenceCategory) findPreference("buffer_accounts");

        bufferScreen.setOnPreferenceClickListener(new BufferScreenClickListener(this));

        bufferEnabledPref = (CheckBoxPreference) findPreference("buffer_enabled");
        bufferEnabledPref.setOnPreferenceChangeListener(new BufferEnabledChangeListener(this));
    }

    /**
     * Starts the sign-in check for whatever read-later service is stored, by way of
     * selectReadLaterService.
     */
    private void updateReadLaterSummary() {
        if (app != null) {
            BridavikPreferences appPrefs = app.getAppSettings();
            if (appPrefs != null) {
                selectReadLaterService(appPrefs.getReadLaterService());
            }
        }
    }

    /**
     * Names match without regard to case. A non-String, empty or unknown name starts nothing.
     */
    private void selectReadLaterService(Object object) {
        String serviceName = (object != null && object instanceof String) ? (String) object : null;
        if (!TextUtils.isEmpty(serviceName)) {
            if (serviceName.equalsIgnoreCase("Instapaper")) {
                startInstapaperLogin();
            } else if (serviceName.equalsIgnoreCase("Pocket")) {
                startPocketLogin();
            } else if (serviceName.equalsIgnoreCase("Readability")) {
                startReadabilityLogin();
            }
        }
    }

    /**
     * The dialog is prefilled with the stored Pocket login and password. Saving goes to
     * TwitterDialogCallback, which stores them and starts the Pocket sign-in.
     */
    final void showTwitterLoginDialog() {
        String oboken = null;
        String obokenSecret = null;
        if (prefs != null) {
            oboken = prefs.getString(PocketAPI.prefPocketLogin(), null);
            obokenSecret = prefs.getString(PocketAPI.prefPocketPassword(), null);
        }
        String instructions = CrashAvoidanceHelper.getString(this, R.string.general_username);
        Dialog dialog = DialogFactory.createCredentialsDialog(this, null, instructions, oboken, obokenSecret, new TwitterDialogCallback(this));
        dialog.show();
    }

    /**
     * Prefilled from the EmailKeys username and password keys; saving stores them and re-checks
     * through startReadabilityLogin.
     */
    final void showReadabilityLoginDialog() {
        String oboken = null;
        String obokenSecret = null;
        if (prefs != null) {
            oboken = prefs.getString(EmailKeys.getUsernameKey(), null);
            obokenSecret = prefs.getString(EmailKeys.getPasswordKey(), null);
        }
        String instructions = CrashAvoidanceHelper.getString(this, R.string.general_username);
        Dialog dialog = DialogFactory.createCredentialsDialog(this, null, instructions, oboken, obokenSecret, new ReadabilityDialogCallback(this));
        dialog.show();
    }

    /**
     * The instruction asks for an email address. The dialog is prefilled from the Instapaper keys,
     * and saving stores the values and starts the Instapaper check.
     */
    final void showInstapaperLoginDialog() {
        String oboken = null;
        String obokenSecret = null;
        if (prefs != null) {
            oboken = prefs.getString(InstapaperAPI.prefInstapaperLogin(), null);
            obokenSecret = prefs.getString(InstapaperAPI.prefInstapaperPassword(), null);
        }
        String instructions = CrashAvoidanceHelper.getString(this, R.string.general_email_address);
        Dialog dialog = DialogFactory.createCredentialsDialog(this, null, instructions, oboken, obokenSecret, new InstapaperDialogCallback(this));
        dialog.show();
    }

    private void setVerifyingSummary(Preference pref) {
        if (pref != null) {
            String str = CrashAvoidanceHelper.getString(this, R.string.general_verifying);
            setPreferenceSummary(pref, str);
        }
    }

    /**
     * When logged in, the logged-in pattern is formatted with the login stored under authenKey. If
     * the pattern or the stored login is empty, the summary becomes null, which clears it, the
     * same as the logged-out case.
     */
    private void updateLoggedInSummary(boolean isTwitterLoggedIn, String authenKey) {
        if (isTwitterLoggedIn) {
            String loggedInAs = CrashAvoidanceHelper.getString(this, R.string.general_logged_in_as);
            String userCred = null;
            String summary = null;
            if (prefs != null) {
                userCred = prefs.getString(authenKey, null);
            }
            if (!TextUtils.isEmpty(loggedInAs) && !TextUtils.isEmpty(userCred)) {
                summary = String.format(loggedInAs, userCred);
            }
            setPreferenceSummary(statusPref, summary);
        } else {
            setPreferenceSummary(statusPref, null);
        }
    }

    @SuppressWarnings("deprecation")
    private void setPreferenceSummary(Preference pref, String summary) {
        // Callers include worker threads in the login tasks, so the update is posted with
        // runOnUiThread; on the UI thread it runs at once.
        runOnUiThread(new PreferenceSummaryUpdater(this, pref, summary));
    }

    /**
     * Without stored credentials the status is cleared. With them, the status shows "verifying"
     * and a new thread checks the credentials. When prefs is null, nothing happens.
     */
    final void startPocketLogin() {
        if (prefs != null) {
            boolean shouldShow = PocketAPI.hasCredentials(prefs);
            if (shouldShow) {
                setVerifyingSummary(statusPref);
                // Runs on the calling thread, before the worker thread starts.
                PocketAPI.enableHackWebViewIfNeeded(this);
                Thread thread = new Thread(new PocketLoginTask(this));
                thread.start();
            } else {
                setPreferenceSummary(statusPref, null);
            }
        }
    }

    /**
     * Same flow as startPocketLogin, using the Instapaper credentials and InstapaperLoginTask.
     */
    final void startInstapaperLogin() {
        if (prefs != null) {
            boolean shouldShow = InstapaperAPI.hasCredentials(prefs);
            if (shouldShow) {
                setVerifyingSummary(statusPref);
                Thread thread = new Thread(new InstapaperLoginTask(this));
                thread.start();
            } else {
                setPreferenceSummary(statusPref, null);
            }
        }
    }

    /**
     * Same flow, with EmailKeys credentials and ReadabilityLoginTask.
     */
    final void startReadabilityLogin() {
        if (prefs != null) {
            boolean shouldShow = EmailKeys.hasCredentials(prefs);
            if (shouldShow) {
                setVerifyingSummary(statusPref);
                Thread thread = new Thread(new ReadabilityLoginTask(this));
                thread.start();
            } else {
                setPreferenceSummary(statusPref, null);
            }
        }
    }

    /**
     * Shows the stored read-later service name as the choice's summary.
     */
    private void refreshReadLaterSummary() {
        if (readLaterPref != null && app != null) {
            BridavikPreferences appPrefs = app.getAppSettings();
            if (appPrefs != null) {
                setReadLaterSummary(appPrefs.getReadLaterService());
            }
        }
    }

    final void setReadLaterSummary(Object object) {
        if (readLaterPref != null) {
            // Non-String or null values leave the summary unchanged.
            if(object != null && object instanceof String) {
            String value  = (String) object;
            readLaterPref.setSummary(value);
            }
        }
    }

    /**
     * Every slot gets the same label and value arrays over all fragment tabs; empty slots are
     * skipped.
     */
    private void applyTabListeners(Preference.OnPreferenceChangeListener listener) {
        // Passing false adds no blank first choice, so label i and value i describe the same tab.
        CharSequence[] labels = tabs.getLabels(false);
        CharSequence[] values = tabs.getValues(false);
        for (int i = 0; i < navigationTabPrefs.length; i++) {
            if (navigationTabPrefs[i] != null) {
                navigationTabPrefs[i].setEntries(labels);
                navigationTabPrefs[i].setEntryValues(values);
                if (listener != null) {
                    navigationTabPrefs[i].setOnPreferenceChangeListener(listener);
                }
            }
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Logs every content change at error level.
        UCLogger.e(TAG, "onContentChanged");
    }

    /**
     * Confirming resets the app settings, asks the main screen to restart and closes settings.
     * Cancelling only dismisses the dialog, and the stored change stays.
     */
    public void showRestartDialog() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.appicon_ut)
                .setTitle(R.string.info_change_restart_needed_title)
                .setMessage(R.string.info_change_restart_needed)
                .setPositiveButton(R.string.info_change_restart_restart_now,
                        new RestartConfirmListener(this))
                .setNegativeButton(R.string.general_cancel,
                        new RestartCancelListener(this))
                .create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UCLogger.e(TAG, "BridavikSettings20.onActivityResult: " + requestCode + " / " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // A successful result stores the "access_token" extra, checks the box, loads the accounts
        // and records an analytics event. Any other result unchecks the box and clears BufferCache
        // entries when they exist.
        if (requestCode == 329) {
            if (resultCode == Activity.RESULT_OK) {
                BridavikPreferences auth_data = app.getAppSettings();
                auth_data.setBufferAccessToken(data.getStringExtra("access_token"));
                bufferEnabledPref.setChecked(true);
                new BufferLoginTask(this).start();
                AnalyticsHelper.getInstance().event("buffer/login", AnalyticsHelper.asMap("source", "settings"));
            } else {
                bufferEnabledPref.setChecked(false);
                if(BufferCache.entries != null)
                    BufferCache.entries.clear();
            }

        }
    }

    /**
     * Old rows are removed first, so repeated loads never duplicate them. Each row is titled
     * "service : username" (for example "twitter : jack") and keyed "acc_buf_" plus the profile
     * id. Rows are neither stored nor selectable.
     */
    private void refreshBufferAccounts(List<BufferProfile> bufferAccounts) {
        removeBufferAccounts();
        CharSequence[] accountNames = new CharSequence[bufferAccounts.size()];
        for (int i = 0; i < bufferAccounts.size(); i++) {
            BufferProfile account = bufferAccounts.get(i);
            accountNames[i] = account.service + " : " + account.serviceUsername;
            Preference pref = new Preference(app);
            pref.setTitle(accountNames[i]);
            pref.setKey("acc_buf_" + account.id);
            pref.setPersistent(false);
            pref.setSelectable(false);
            bufferAccountsCategory.addPreference(pref);
        }
    }

    /**
     * Matches are collected first and removed afterwards; removing inside the index loop would
     * shift the later rows and skip some. Only keys starting with "acc_buf_" are removed.
     */
    final void removeBufferAccounts() {
        ArrayList<Preference> prefsToRemove = new ArrayList<Preference>();

        for (int i = 0; i < bufferAccountsCategory.getPreferenceCount(); i++) {
            Preference pref = bufferAccountsCategory.getPreference(i);
            if (pref.getKey() != null && pref.getKey().startsWith("acc_buf_")) {
                prefsToRemove.add(pref);
            }
        }

        if (prefsToRemove.size() > 0) {
            for (Preference pref : prefsToRemove) {
                bufferAccountsCategory.removePreference(pref);
            }
        }

        prefsToRemove.clear();
    }

    /** One navigation tab as the pickers offer it: its title, its tag (the value) and its id. */
    static final class TabEntry {
        String title;
        /**
         * The tab's app tag, used as the picker value and matched by indexOfKey.
         */
        String key;
        /**
         * The tab's id.
         */
        int data;
    }

    /** The tabs in their order on the main screen. */
    static final class TabList extends ArrayList<TabEntry> {
        private static final long serialVersionUID = 1L;

        /** The titles; with withEmpty an empty first choice comes before them. */
        CharSequence[] getLabels(boolean withEmpty) {
            List<CharSequence> labels = new ArrayList<CharSequence>();
            if (withEmpty) {
                labels.add("");
            }
            for (TabEntry entry : this) {
                labels.add(entry.title);
            }
            return labels.toArray(new CharSequence[labels.size()]);
        }

        /** The tags, in the order of getLabels. */
        CharSequence[] getValues(boolean withEmpty) {
            List<CharSequence> values = new ArrayList<CharSequence>();
            if (withEmpty) {
                values.add("");
            }
            for (TabEntry entry : this) {
                values.add(entry.key);
            }
            return values.toArray(new CharSequence[values.size()]);
        }

        /**
         * Linear scan that returns the first entry whose key equals the argument, or -1 when none
         * does.
         */
        int indexOfKey(String key) {
            for (int i = 0; i < size(); i++) {
                if (get(i).key.equals(key)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** A tap on the version opens the "what's new" pages. */
    static final class VersionClickListener implements Preference.OnPreferenceClickListener {
        private final BridavikSettings20 activity;
        private final Preference versionPref;

        VersionClickListener(BridavikSettings20 activity, Preference versionPref) {
            this.activity = activity;
            this.versionPref = versionPref;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            activity.startActivity(new Intent(activity, WhatsNewActivity.class));
            return true;
        }
    }

    /** The home button of the advanced options closes them. */
    static final class AdvancedOptionsClickListener implements View.OnClickListener {
        private final BridavikSettings20 activity;
        private final PreferenceScreen screen;

        AdvancedOptionsClickListener(BridavikSettings20 activity, PreferenceScreen screen) {
            this.activity = activity;
            this.screen = screen;
        }

        @Override
        public void onClick(View v) {
            // The dialog is null while the nested screen is not open, so the check avoids
            // dismissing nothing.
            if (screen != null && screen.getDialog() != null) {
                screen.getDialog().dismiss();
            }
        }
    }

    /** The home button of the about screen closes it. */
    static final class AboutClickListener implements View.OnClickListener {
        private final BridavikSettings20 activity;
        private final PreferenceScreen screen;

        AboutClickListener(BridavikSettings20 activity, PreferenceScreen screen) {
            this.activity = activity;
            this.screen = screen;
        }

        @Override
        public void onClick(View v) {
            if (screen != null && screen.getDialog() != null) {
                screen.getDialog().dismiss();
            }
        }
    }

    /** The chosen startup list's id becomes the summary. */
    static final class StartupListChangeListener implements Preference.OnPreferenceChangeListener {
        private final BridavikSettings20 activity;

        StartupListChangeListener(BridavikSettings20 activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // String.valueOf turns a null value into "null" rather than throwing.
            preference.setSummary(String.valueOf(newValue));
            return true;
        }
    }

    /** A display setting is stored and takes effect after a restart, which the user is offered. */
    static final class NavigationChangeListener implements Preference.OnPreferenceChangeListener {
        private final BridavikSettings20 activity;

        NavigationChangeListener(BridavikSettings20 activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Always returns true, so the new value is stored whether or not the user restarts.
            activity.showRestartDialog();
            return true;
        }
    }

    /**
     * Puts the chosen tab into the picker's slot: it trades places (and shown state) with the tab
     * there, the order is saved, and the main screen rebuilds its tabs.
     */
    static final class TabChangeListener implements Preference.OnPreferenceChangeListener {
        private final BridavikSettings20 activity;

        TabChangeListener(BridavikSettings20 activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Finds which picker fired. The loop runs over all slots, so the last matching slot is
            // kept.
            int slot = -1;
            for (int i = 0; i < activity.navigationTabPrefs.length; i++) {
                if (activity.navigationTabPrefs[i] == preference) {
                    slot = i;
                }
            }
            int chosen = activity.tabs.indexOfKey(String.valueOf(newValue));
            // Rejects an unknown picker, an unknown tag, or a slot with no tab behind it.
            if (slot < 0 || chosen < 0 || slot >= activity.tabs.size()) {
                return false;
            }
            // Example: slot 0 shows tab A and the user picks B at index 2. The first and third
            // fragment tabs in the menu are found, swapped and saved. Then tabs entries 0 and 2
            // trade places and both pickers are redrawn.
            if (chosen != slot) {
                SlideMenuSettings menu = activity.app.getSlideMenuSettings();
                int from = menuPosition(menu, slot);
                int to = menuPosition(menu, chosen);
                UberBarItem slotTab = menu.getItem(from);
                UberBarItem chosenTab = menu.getItem(to);
                // The enabled flags are exchanged before the swap, so the shown or hidden state
                // stays with the position, not with the tab.
                boolean slotEnabled = slotTab.isEnabled();
                slotTab.setEnabled(chosenTab.isEnabled());
                chosenTab.setEnabled(slotEnabled);
                menu.swap(from, to);
                menu.save();

                TabEntry entry = activity.tabs.get(slot);
                activity.tabs.set(slot, activity.tabs.get(chosen));
                activity.tabs.set(chosen, entry);
                activity.showTab(slot);
                activity.showTab(chosen);
                // Tells the main screen that its tab configuration changed.
                activity.sendBroadcast(new Intent(com.jalrino.BridavikMain.ACTION_CONFIG_CHANGED));
            }
            // Returns false in every case, so the ListPreference never stores the picked value
            // itself; showTab has already set both pickers directly.
            return false;
        }

        /** The position in the menu of the nth fragment tab. */
        private static int menuPosition(SlideMenuSettings menu, int nth) {
            for (int i = 0; i < menu.getItemCount(); i++) {
                if (menu.getItem(i) instanceof FragmentMenuItem && nth-- == 0) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** Shows the tab now in the slot on the slot's picker. */
    final void showTab(int slot) {
        // Slots past the fifth and slots without a picker are skipped.
        if (slot < navigationTabPrefs.length && navigationTabPrefs[slot] != null) {
            navigationTabPrefs[slot].setTitle(tabs.get(slot).title);
            navigationTabPrefs[slot].setValue(tabs.get(slot).key);
        }
    }

    /** Restarts the main screen, which applies the changed settings. */
    static final class RestartConfirmListener implements DialogInterface.OnClickListener {
        private final BridavikSettings20 activity;

        RestartConfirmListener(BridavikSettings20 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The settings are reset before the restart broadcast, then this screen closes.
            activity.app.resetAppSettings();
            Intent restart = new Intent(com.jalrino.BridavikMain.TabSwitchReceiver.ACTION_TAB_SWITCH);
            restart.putExtra(com.jalrino.BridavikMain.TabSwitchReceiver.EXTRA_ACTION,
                    com.jalrino.BridavikMain.TabSwitchReceiver.ACTION_RESTART);
            activity.sendBroadcast(restart);
            activity.finish();
        }
    }

    /** Keeps the change for the next start. */
    static final class RestartCancelListener implements DialogInterface.OnClickListener {
        private final BridavikSettings20 activity;

        RestartCancelListener(BridavikSettings20 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Reads the account's rate limits from Twitter and lists them in the rate-limits screen: one
     * row per endpoint with the calls left, the calls allowed and the reset time.
     */
    static final class RateLimitsTask extends AsyncTask<Void, Void, JSONObject> {
        private final BridavikSettings20 activity;
        private PreferenceScreen screen;
        private String error;

        RateLimitsTask(BridavikSettings20 activity) {
            this.activity = activity;
        }

        /**
         * execute() runs only with a screen, so onPostExecute never sees a null screen.
         */
        void start(PreferenceScreen screen) {
            this.screen = screen;
            if (screen != null) {
                execute();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            com.bridavik.model.twitter.TwitterAccount account = AccountManager.getInstance().getActiveAccount();
            // With no active account the task returns null, and the screen summary is set from
            // error, which is still null.
            if (account == null) {
                return null;
            }
            try {
                TwitterApiWrapper api = TwitterApiPlus.getInstance().getTwitterApi();
                api.setAccount(account);
                return api.getRateLimits();
            } catch (RuntimeException e) {
                error = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject resources) {
            // Clears earlier rows before filling or reporting the error.
            screen.removeAll();
            if (resources == null) {
                screen.setSummary(error);
                return;
            }
            java.text.DateFormat time = DateFormat.getTimeFormat(activity);
            // Expects families of endpoints, each with remaining, limit and reset. remaining 14
            // and limit 15 give "14 / 15 - " followed by the reset time. reset is in seconds and
            // is multiplied by 1000 for Date's milliseconds.
            for (Iterator<String> families = resources.keys(); families.hasNext(); ) {
                JSONObject family = resources.optJSONObject(families.next());
                for (Iterator<String> endpoints = family.keys(); endpoints.hasNext(); ) {
                    String endpoint = endpoints.next();
                    JSONObject limit = family.optJSONObject(endpoint);
                    Preference row = new Preference(activity);
                    row.setPersistent(false);
                    row.setSelectable(false);
                    row.setTitle(endpoint);
                    row.setSummary(limit.optInt("remaining") + " / " + limit.optInt("limit") + " - "
                            + time.format(new Date(limit.optLong("reset") * 1000L)));
                    screen.addPreference(row);
                }
            }
        }
    }

    /** Opening the Buffer screen lists the accounts of a connected Buffer again. */
    static final class BufferScreenClickListener implements Preference.OnPreferenceClickListener {
        private final BridavikSettings20 activity;

        BufferScreenClickListener(BridavikSettings20 activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Reloads only while Buffer is active. Returning false leaves the screen's normal
            // opening in place.
            if (activity.app.getAppSettings().isBufferActive()) {
                new BufferLoginTask(activity).start();
            }
            return false;
        }
    }

    /**
     * Turning Buffer on without a connection opens Buffer's sign-in (the box is checked once it
     * succeeds); turning it off forgets the connection and its accounts.
     */
    static final class BufferEnabledChangeListener implements Preference.OnPreferenceChangeListener {
        private final BridavikSettings20 activity;

        BufferEnabledChangeListener(BridavikSettings20 activity) {
            this.activity = activity;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (Boolean.TRUE.equals(newValue)) {
                // With no token, Buffer's sign-in opens and false keeps the box unchecked until
                // onActivityResult checks it. With a token, the accounts are reloaded and the
                // change is accepted.
                if (activity.app.getAppSettings().getBufferAccessToken().length() == 0) {
                    activity.startActivityForResult(new Intent(activity, BufferAccessActivity.class),
                            BufferAccessActivity.REQUEST_CODE);
                    return false;
                }
                new BufferLoginTask(activity).start();
                return true;
            }
            // Turning Buffer off clears the token and removes the account rows.
            activity.app.getAppSettings().setBufferAccessToken("");
            activity.removeBufferAccounts();
            return true;
        }
    }

    /** Reads the connected Buffer's accounts and lists them. */
    static final class BufferLoginTask extends AsyncTask<Void, Void, List<BufferProfile>> {
        private final BridavikSettings20 activity;
        private String error;

        BufferLoginTask(BridavikSettings20 activity) {
            this.activity = activity;
        }

        void start() {
            execute();
        }

        @Override
        protected List<BufferProfile> doInBackground(Void... params) {
            try {
                // The network call runs here, off the UI thread. Any exception is logged, and its
                // text is kept for the toast.
                return BufferAPI.refreshProfiles(activity.app.getAppSettings().getBufferAccessToken());
            } catch (Exception e) {
                UCLogger.e(TAG, "Buffer accounts could not be read", e);
                error = e.toString();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<BufferProfile> profiles) {
            if (profiles != null) {
                activity.refreshBufferAccounts(profiles);
            } else {
                // On failure the box is unchecked and the rows are removed; the stored token is
                // left as it is.
                activity.bufferEnabledPref.setChecked(false);
                activity.removeBufferAccounts();
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Sets a preference's summary (run on the UI thread). */
    static final class PreferenceSummaryUpdater implements Runnable {
        private final BridavikSettings20 activity;
        private final Preference pref;
        private final String summary;

        PreferenceSummaryUpdater(BridavikSettings20 activity, Preference pref, String summary) {
            this.activity = activity;
            this.pref = pref;
            this.summary = summary;
        }

        @Override
        public void run() {
            // A null preference is ignored, so callers may pass a missing entry.
            if (pref != null) {
                pref.setSummary(summary);
            }
        }
    }

    /** Stores the Pocket sign-in typed into the login dialog, then signs in with it. */
    static final class TwitterDialogCallback implements DialogFactory.CredentialsDialogResultListener {
        private final BridavikSettings20 activity;

        TwitterDialogCallback(BridavikSettings20 activity) {
            this.activity = activity;
        }

        @Override
        public void onSave(String login, String password) {
            // commit() writes synchronously, so the login that follows reads the new values.
            activity.prefs.edit().putString(PocketAPI.prefPocketLogin(), login)
                    .putString(PocketAPI.prefPocketPassword(), password).commit();
            activity.startPocketLogin();
        }

        @Override
        public void onCancel() {
        }
    }

    /** Stores the Instapaper sign-in typed into the login dialog, then checks it. */
    static final class InstapaperDialogCallback implements DialogFactory.CredentialsDialogResultListener {
        private final BridavikSettings20 activity;

        InstapaperDialogCallback(BridavikSettings20 activity) {
            this.activity = activity;
        }

        @Override
        public void onSave(String login, String password) {
            activity.prefs.edit().putString(InstapaperAPI.prefInstapaperLogin(), login)
                    .putString(InstapaperAPI.prefInstapaperPassword(), password).commit();
            activity.startInstapaperLogin();
        }

        @Override
        public void onCancel() {
        }
    }

    /** Stores the Readability sign-in typed into the login dialog. */
    static final class ReadabilityDialogCallback implements DialogFactory.CredentialsDialogResultListener {
        private final BridavikSettings20 activity;

        ReadabilityDialogCallback(BridavikSettings20 activity) {
            this.activity = activity;
        }

        @Override
        public void onSave(String login, String password) {
            activity.prefs.edit().putString(EmailKeys.getUsernameKey(), login)
                    .putString(EmailKeys.getPasswordKey(), password).commit();
            activity.startReadabilityLogin();
        }

        @Override
        public void onCancel() {
        }
    }

    /** Gets a Pocket access token with the stored sign-in; the status shows the outcome. */
    static final class PocketLoginTask implements Runnable {
        private final BridavikSettings20 activity;

        PocketLoginTask(BridavikSettings20 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                // The outcome arrives through the listener. On success, the login stored under the
                // Pocket key becomes the status. A failure with no exception clears the status.
                PocketAPI.verifyCredentials(activity.prefs, new com.bridavik.helper.ReadLaterHelper.OnServiceResultListener() {
                    @Override
                    public void onSuccess() {
                        activity.updateLoggedInSummary(true, PocketAPI.prefPocketLogin());
                    }

                    @Override
                    public void onFailed(Exception e) {
                        activity.setPreferenceSummary(activity.statusPref, e == null ? null : e.getMessage());
                    }
                });
            } catch (Exception e) {
                activity.setPreferenceSummary(activity.statusPref, e.getMessage());
            }
        }
    }

    /** Checks the stored Instapaper sign-in; the status shows the outcome. */
    static final class InstapaperLoginTask implements Runnable {
        private final BridavikSettings20 activity;

        InstapaperLoginTask(BridavikSettings20 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                // A failed check throws, and the exception message becomes the status summary.
                InstapaperAPI.verifyCredentials(activity.prefs);
                activity.updateLoggedInSummary(true, InstapaperAPI.prefInstapaperLogin());
            } catch (Exception e) {
                activity.setPreferenceSummary(activity.statusPref, e.getMessage());
            }
        }
    }

    /** Readability cannot be asked any more: a stored sign-in counts as signed in. */
    static final class ReadabilityLoginTask implements Runnable {
        private final BridavikSettings20 activity;

        ReadabilityLoginTask(BridavikSettings20 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // With stored credentials the status shows the stored username; without them it is
            // cleared.
            activity.updateLoggedInSummary(EmailKeys.hasCredentials(activity.prefs), EmailKeys.getUsernameKey());
        }
    }
}
