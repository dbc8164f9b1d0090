package com.jalrino.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.text.TextUtils;

import com.jalrino.AppConfig;
import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.data.account.DataStore;
import com.jalrino.dialog.DialogFactory;
import com.jalrino.model.twitter.TweetList;
import com.jalrino.net.services.AnalyticsTracker;
import com.jalrino.net.services.EmailKeys;
import com.jalrino.net.services.InstapaperAuth;
import com.jalrino.net.services.TwitterAuth;
import com.jalrino.net.services.buffer.BufferAccount;
import com.jalrino.net.services.buffer.BufferCache;
import com.jalrino.ui.navigation.DefaultTab;
import com.jalrino.ui.navigation.NavigationTab;
import com.jalrino.ui.navigation.NavigationTabs;
import com.solronex.helper.UCLogger;
import com.bridavik.helper.BridavikPreferences;
import com.jalrino.util.PreferenceUtils;
import com.jalrino.util.Strings;
import com.jalrino.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen built from preferences_pro. It wires display listeners, the startup list,
 * navigation tab pickers, rate limits, shortener summary, read-later login and Buffer accounts.
 */
public class BridavikSettings20 extends PreferenceActivity {

    public static final String PREFS_NAME = "BridavikPrefs";
    public static final String BROADCAST_CONFIGURED_KEY = "bridavik.broadcast.preferences.echobar.configured";
    public static final String FROM_ITEM_TYPE = "FROM_ITEM_TYPE";
    public static final String TO_ITEM_TYPE = "TO_ITEM_TYPE";
    /**
     * Five slots, matching the five strings in tabTitles and the keys navigation_tab_1 to
     * navigation_tab_5.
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
    final TabList tabs = new TabList();
    int tabIndex = 0;
    private PreferenceScreen rateLimitsScreen;
    // Buffer preference screen fields
    PreferenceScreen bufferScreen;
    PreferenceCategory bufferAccountsCategory;
    private CheckBoxPreference bufferEnabledPref;

    @Override
    protected void onDestroy() {
        // Releases what PreferenceUtils holds once this screen is gone.
        super.onDestroy();
        PreferenceUtils.release();
    }

    @Override
    @SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the activity builds its views.
        app = BridavikApplication.fromActivity(this);
        setTheme(R.style.ThemeSherlockCustom);

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_pro);
        ThemeManager.setupActivity(app, this, R.string.app_name, null, true);

        prefs = BridavikPreferences.getSharedPreferences(this);
        accountSettings = new BridavikPreferences(this);

        try {
            Preference versionPref = findPreference("version.name");
            if (versionPref != null) {
                PackageInfo info = getPackageManager().getPackageInfo("com.jalrino", PackageManager.GET_META_DATA);
                // Appends " - Debugging mode enabled." to the version name when AppConfig.DEBUG is
                // set.
                versionPref.setSummary(String.valueOf(info.versionName) + (AppConfig.DEBUG ? " - Debugging mode enabled." : ""));
            }
            versionPref.setOnPreferenceClickListener(new VersionClickListener(this, versionPref));
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }

        PreferenceScreen advancedPref = (PreferenceScreen) findPreference("acc_prefs_advanced_options");
        PreferenceUtils.setHomeClickListener(advancedPref, android.R.id.home,
                new AdvancedOptionsClickListener(this, advancedPref));

        // Removes the video/photo upload screen when AppConfig.HIDE_VIDEO_PHOTO is set.
        if (AppConfig.HIDE_VIDEO_PHOTO) {
            if (advancedPref != null) {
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
            List<TweetList> listsToUse = app.getTimelineManager().getLists();

            ArrayList<String> entryValues = new ArrayList<String>();
            ArrayList<String> entryNames = new ArrayList<String>();

            // Each list shows as "name@owner" (for example "news@jack") and stores its id as the
            // value.
            for (TweetList list : listsToUse) {
                entryNames.add(list.getName() + "@" + list.getOwner());
                entryValues.add(list.getId());
            }

            // With no lists, both startup-list preferences are disabled and say there are no
            // lists; the entries are still set, as empty arrays.
            if (entryNames.size() == 0) {
                startupListPref.setSummary(R.string.dialogtitle_selectlist_no_lists);
                startupListPref.setEnabled(false);
                findPreference("enable_list_on_startup").setEnabled(false);
                findPreference("enable_list_on_startup").setSummary(R.string.dialogtitle_selectlist_no_lists);
            }
            startupListPref.setEntries(DataStore.toCharSequenceArray(entryNames));
            startupListPref.setEntryValues(DataStore.toCharSequenceArray(entryValues));
            // The summary shows the stored value, which is a list id, not the "name@owner" label.
            startupListPref.setSummary(startupListPref.getValue());
            startupListPref.setOnPreferenceChangeListener(new StartupListChangeListener(this));

        }

        //Link shortener
        urlShortenerPref = (ListPreference) findPreference("urlshortener_provider");
        bitlyLoginPref = (EditTextPreference) findPreference("bitly.login");
        bitlyApiKeyPref = (EditTextPreference) findPreference("bitly.apikey");

        // These display settings share NavigationChangeListener; keys not in the XML are skipped.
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
        // The navigation change entry is always removed from the advanced screen.
        advancedPref.removePreference(pref);

        NavigationTabs navigationTabs2 = app.getThemeManager();
        int counter = 0;
        int[] tabTitles = {R.string.pref_navigation_tab_first, R.string.pref_navigation_tab_second, R.string.pref_navigation_tab_third, R.string.pref_navigation_tab_forth, R.string.pref_navigation_tab_fifth};
        // Only DefaultTab entries count. The counter advances once per DefaultTab even when its
        // preference is missing, so the nth tab always maps to navigation_tab_n. Tabs past the
        // fifth still join the list but get no picker.
        for (NavigationTab tab : navigationTabs2) {
            if (tab instanceof DefaultTab) {
                TabEntry newTab = new TabEntry();
                newTab.title = tab.getTitle();
                newTab.key = tab.getKey();
                newTab.data = tab.getData();
                tabs.add(newTab);
                ListPreference currentTabPref = (ListPreference) findPreference("navigation_tab_" + (counter + 1));
                if (currentTabPref != null && counter < navigationTabPrefs.length) {
                    navigationTabPrefs[counter] = currentTabPref;
                    currentTabPref.setTitle(newTab.title);
                    currentTabPref.setSummary(Strings.getString(this, tabTitles[counter]));
                    // Value and default are both the tab's current key, so the picker opens on the
                    // tab in use.
                    currentTabPref.setValue(newTab.key);
                    currentTabPref.setDefaultValue(newTab.key);
                }
                ++counter;
            }
        }

        // Attached in applyTabListeners at the end, after the loop above has filled tabs.
        final Preference.OnPreferenceChangeListener selectTabListener = new TabChangeListener(this);

        //Rate limits screen
        rateLimitsScreen = (PreferenceScreen) findPreference("rate_limits");
        final RateLimitsTask rateLimitTask = new RateLimitsTask(this);
        rateLimitTask.start(rateLimitsScreen);

        CheckBoxPreference prefShortenTweet = (CheckBoxPreference) findPreference("pref_shorten_tweet_automatically");
        String shortener = app.getAppSettings().getUrlShortener();
        String formatterPat = Strings.getString(this, R.string.pref_tweet_shortener);
        // Fills the summary pattern with the current shortener name, but only when the pattern and
        // the name are both non-empty.
        if (prefShortenTweet != null && !TextUtils.isEmpty(formatterPat) && !TextUtils.isEmpty(shortener)) {
            prefShortenTweet.setSummary(String.format(formatterPat, shortener));
        }

        readLaterPref = (ListPreference) findPreference("read_later_service");
        statusPref = (Preference) findPreference("pref_setup_read_later_service");
        if (!AppConfig.READ_LATER_ENABLED) {
        }
        // The read-later picker and status entry are removed from view. The fields still hold
        // them, so later summary updates do not touch a null reference.
        if (advancedPref != null) {
        	advancedPref.removePreference(readLaterPref);
        	advancedPref.removePreference(statusPref);
        }

        initBufferPreferences();

        applyTabListeners(selectTabListener);

        
    }

    /**
     * Requires buffer_screen, buffer_accounts and buffer_enabled in the XML; a missing key throws
     * on the listener call.
     */
    private void initBufferPreferences() {
        bufferScreen = (PreferenceScreen) findPreference("buffer_screen");
        bufferAccountsCategory = (PreferenceCategory) findPreference("buffer_accounts");

        bufferScreen.setOnPreferenceClickListener(new BufferScreenClickListener(this));

        bufferEnabledPref = (CheckBoxPreference) findPreference("buffer_enabled");
        bufferEnabledPref.setOnPreferenceChangeListener(new BufferEnabledChangeListener(this));
    }

    private void updateReadLaterSummary() {
        if (app != null) {
            BridavikPreferences appPrefs = app.getAppSettings();
            if (appPrefs != null) {
                selectReadLaterService(appPrefs.getReadLaterService());
            }
        }
    }

    /**
     * Names match case-insensitively. Null, non-String, empty or unknown values start no login.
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
     * The login dialog is prefilled with the stored username and password for the service's keys;
     * when prefs is null both fields are null.
     */
    final void showTwitterLoginDialog() {
        String oboken = null;
        String obokenSecret = null;
        if (prefs != null) {
            oboken = prefs.getString(TwitterAuth.getUsernameKey(), null);
            obokenSecret = prefs.getString(TwitterAuth.getPasswordKey(), null);
        }
        String instructions = Strings.getString(this, R.string.general_username);
        Dialog dialog = DialogFactory.createLoginDialog(this, null, instructions, oboken, obokenSecret, new TwitterDialogCallback(this));
        dialog.show();
    }

    final void showReadabilityLoginDialog() {
        String oboken = null;
        String obokenSecret = null;
        if (prefs != null) {
            oboken = prefs.getString(EmailKeys.getUsernameKey(), null);
            obokenSecret = prefs.getString(EmailKeys.getPasswordKey(), null);
        }
        String instructions = Strings.getString(this, R.string.general_username);
        Dialog dialog = DialogFactory.createLoginDialog(this, null, instructions, oboken, obokenSecret, new ReadabilityDialogCallback(this));
        dialog.show();
    }

    final void showInstapaperLoginDialog() {
        String oboken = null;
        String obokenSecret = null;
        if (prefs != null) {
            oboken = prefs.getString(InstapaperAuth.getUsernameKey(), null);
            obokenSecret = prefs.getString(InstapaperAuth.getPasswordKey(), null);
        }
        // Instapaper asks for an email address instead of a username.
        String instructions = Strings.getString(this, R.string.general_email_address);
        Dialog dialog = DialogFactory.createLoginDialog(this, null, instructions, oboken, obokenSecret, new InstapaperDialogCallback(this));
        dialog.show();
    }

    private void setVerifyingSummary(Preference pref) {
        if (pref != null) {
            String str = Strings.getString(this, R.string.general_verifying);
            setPreferenceSummary(pref, str);
        }
    }

    /**
     * Summary reads "logged in as" with the value stored under authenKey. A missing pattern, a
     * missing stored value or a logged-out state gives a null summary.
     */
    private void updateLoggedInSummary(boolean isTwitterLoggedIn, String authenKey) {
        if (isTwitterLoggedIn) {
            String loggedInAs = Strings.getString(this, R.string.general_logged_in_as);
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

    /**
     * Posted to the UI thread because the login tasks call this from background threads.
     */
    @SuppressWarnings("deprecation")
    private void setPreferenceSummary(Preference pref, String summary) {
        runOnUiThread(new PreferenceSummaryUpdater(this, pref, summary));
    }

    /**
     * Pocket login is gated on TwitterAuth credentials. It shows "verifying", then logs in on a
     * new thread; without credentials the status summary is cleared.
     */
    final void startPocketLogin() {
        if (prefs != null) {
            boolean shouldShow = TwitterAuth.hasCredentials(prefs);
            if (shouldShow) {
                setVerifyingSummary(statusPref);
                TwitterAuth.initialize(this);
                Thread thread = new Thread(new PocketLoginTask(this));
                thread.start();
            } else {
                setPreferenceSummary(statusPref, null);
            }
        }
    }

    final void startInstapaperLogin() {
        if (prefs != null) {
            boolean shouldShow = InstapaperAuth.hasCredentials(prefs);
            if (shouldShow) {
                setVerifyingSummary(statusPref);
                Thread thread = new Thread(new InstapaperLoginTask(this));
                thread.start();
            } else {
                setPreferenceSummary(statusPref, null);
            }
        }
    }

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

    private void refreshReadLaterSummary() {
        if (readLaterPref != null && app != null) {
            BridavikPreferences appPrefs = app.getAppSettings();
            if (appPrefs != null) {
                setReadLaterSummary(appPrefs.getReadLaterService());
            }
        }
    }

    /**
     * Only String values change the summary; anything else leaves it as it was.
     */
    final void setReadLaterSummary(Object object) {
        if (readLaterPref != null) {
            if(object != null && object instanceof String) {
            String value  = (String) object;
            readLaterPref.setSummary(value);
            }
        }
    }

    /**
     * Every slot gets the same label and value arrays over all DefaultTab entries; empty slots are
     * skipped.
     */
    private void applyTabListeners(Preference.OnPreferenceChangeListener listener) {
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
        UCLogger.e(TAG, "onContentChanged");
    }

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

        // On RESULT_OK the "access_token" extra is stored, the checkbox set, the account list
        // loaded and the login tracked. Any other result unchecks Buffer and clears cached
        // entries.
        if (requestCode == 329) {
            if (resultCode == Activity.RESULT_OK) {
                BridavikPreferences auth_data = app.getAppSettings();
                auth_data.setBufferAccessToken(data.getStringExtra("access_token"));
                bufferEnabledPref.setChecked(true);
                new BufferLoginTask(this).start();
                AnalyticsTracker.getInstance(app).trackEvent("buffer/login", AnalyticsTracker.params("source", "settings"));
            } else {
                bufferEnabledPref.setChecked(false);
                if(BufferCache.entries != null)
                    BufferCache.entries.clear();
            }

        }
    }

    /**
     * Old rows go first, then each account gets one non-persistent, non-selectable row keyed
     * "acc_buf_" plus its id and titled "service : name", for example "twitter : jack".
     */
    private void refreshBufferAccounts(List<BufferAccount> bufferAccounts) {
        removeBufferAccounts();
        CharSequence[] accountNames = new CharSequence[bufferAccounts.size()];
        for (int i = 0; i < bufferAccounts.size(); i++) {
            BufferAccount account = bufferAccounts.get(i);
            accountNames[i] = account.getService() + " : " + account.getName();
            Preference pref = new Preference(app);
            pref.setTitle(accountNames[i]);
            pref.setKey("acc_buf_" + account.getId());
            pref.setPersistent(false);
            pref.setSelectable(false);
            bufferAccountsCategory.addPreference(pref);
        }
    }

    /**
     * Matching rows are collected first and removed afterwards. Removing while indexing would
     * shift positions and skip rows. Only keys starting "acc_buf_" go, so other children of the
     * category stay.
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
}
