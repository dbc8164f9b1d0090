/*
 * Shows a user's profile. The username is worked out from the launching intent into subtitle and
 * passed to ProfileFragment under "username". The action-bar header depends on whose profile it
 * is. When the username matches the active account, the header reads the profile string over
 * "@name" and isOwnProfile is set. Otherwise the header shows "@name" as its title. For other
 * users, ProfileLoadCallback later writes the fragment's title changes into the header subtitle;
 * for one's own profile, isOwnProfile keeps the header unchanged.
 */
package com.jalrino.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.jalrino.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.jalrino.fragments.base.ActionBarAccountHost;
import com.jalrino.fragments.base.BaseListFragment;
import com.bridavik.fragments.echofragments.ProfileFragment;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.ui.widgets.AccountDropdown;
import com.jalrino.ui.widgets.ActionBarHeaderView;
import com.jalrino.ui.widgets.HeaderStyle;
import com.jalrino.util.ThemeManager;

public class BridavikProfile extends BridavikBaseActivity implements ActionBarAccountHost{

    private final String TAG = BridavikProfile.class.getSimpleName();

    /**
     * Not read by any code shown here; the username comes in under "user_id", from the data URI or
     * from the action instead.
     */
    public final static String EXTRA_ACCOUNT_ID_KEY = "EXTRA_ACCOUNT_ID";

    ActionBarHeaderView headerView;

    /**
     * Set once in onCreate, before the fragment can report a title; ProfileLoadCallback checks it
     * to leave one's own header alone.
     */
    boolean isOwnProfile = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_base_user_info);

        // Must run before the bundle is built, since it fills subtitle. If subtitle stays null,
        // the fragment gets a null "username".
        resolveUsername(getIntent());
        ThemeManager.setupActivity(app, this, getProfileTitle(), null, true);

        // build arguments to pass to the fragment
        Bundle bundle = new Bundle();
        bundle.putString("username", subtitle);
        ProfileFragment profileFragment = ProfileFragment.newInstance(bundle);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");

            headerView = new ActionBarHeaderView(this);
            final AccountManager accountManager = AccountManager.getInstance();
            final TwitterAccount account = (accountManager != null) ? accountManager.getActiveAccount() : null;
            final String accountName = (!TextUtils.isEmpty(subtitle)) ? subtitle : null;

            // The comparison ignores case, so an active account "Jack" viewing "jack" counts as
            // its own profile.
            if (account != null && !TextUtils.isEmpty(account.getUsername()) && !TextUtils.isEmpty(accountName) && account.getUsername().equalsIgnoreCase(accountName)) {
                headerView.setTitleResource(R.string.general_profile);
                headerView.setSubTitle((accountName != null) ? ("@" + accountName) : "");
                isOwnProfile = true;
            } else {
                // For another user the subtitle is left empty here; ProfileLoadCallback fills it
                // once the fragment reports a title.
                headerView.setTitle((accountName != null) ? ("@" + accountName) : "");
            }
            headerView.setMode(HeaderStyle.WITH_SUB_TITLE);
            actionBar.setCustomView(headerView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The listener is attached before the fragment is added, so it is in place before the
        // transaction commits.
        profileFragment.setOnTitleChangeListener(new ProfileLoadCallback(this));

        addFragment(profileFragment);
    }

    @Override
    public AccountDropdown getAccountDropdown() {
        return null;
    }

    @Override
    public void setTabIndex(int index) {
    }

    /**
     * The fragment goes into fragment_container. commit() only schedules the transaction, and
     * setListType(5) is applied to BaseListFragment instances right after scheduling it.
     */
    public void addFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.fragment_container, fragment);
        ft.commit();
        if (fragment instanceof BaseListFragment) {
            ((BaseListFragment) fragment).setListType(5);
        }
    }

    protected String getProfileTitle() {
        return CrashAvoidanceHelper.getString(this, R.string.general_profile);
    }

    /**
     * Order of sources: the "user_id" extra wins outright. Otherwise the data path minus its first
     * character is used (e.g. "/jack" gives "jack"). Otherwise the action minus its first
     * character. Failing those, the active account's username.
     */
    private void resolveUsername(Intent intent) {
        if (intent.getExtras() != null && intent.getExtras().containsKey("user_id")) {
            subtitle = intent.getExtras().getString("user_id");
        } else {
            if (intent.getData() != null) {
                subtitle = intent.getData().getPath();
                // An empty or null path yields null rather than calling substring on it.
                subtitle = TextUtils.isEmpty(subtitle) ? null : subtitle.substring(1);
            } else if (intent.getAction() != null) {
                subtitle = intent.getAction();
                subtitle = subtitle.substring(1);
            } else {
                subtitle = AccountManager.getInstance().getActiveAccount().getUsername();
            }
            if (subtitle != null && subtitle.contains("//")) {
                subtitle = Uri.parse(subtitle).getPath();
                subtitle = subtitle.substring(1);
            }
        }

        if (subtitle == null) {
            Log.i(TAG, "profile called, but no username given");
        }
    }

    /**
     * Shows the profile's friendship line ("You follow @jack" ...) under another user's name in
     * the header; on one's own profile the header keeps "@name".
     */
    static class ProfileLoadCallback implements ProfileFragment.OnTitleChangeListener {
        /**
         * Held weakly, so this listener does not keep the activity from being collected; once it
         * has been collected, title updates are dropped.
         */
        private final java.lang.ref.WeakReference<BridavikProfile> activityRef;

        ProfileLoadCallback(BridavikProfile activity) {
            activityRef = new java.lang.ref.WeakReference<BridavikProfile>(activity);
        }

        @Override
        public void onTitleChanged(String title) {
            BridavikProfile activity = activityRef.get();
            // On one's own profile the header subtitle keeps "@name", so fragment titles are
            // ignored.
            if (activity != null && !activity.isOwnProfile && activity.headerView != null) {
                activity.headerView.setSubTitle(title);
            }
        }
    }
}
