/*
 * Builds a screen that shows MutedFragment under a custom action-bar header. The header shows the
 * general_mute string as its title and "@" plus the active account's username as its subtitle. The
 * fragment gets the intent extras as its arguments, and the activity finishes when no fragment
 * comes back. The search input is shown or hidden according to isQuickSearch().
 */
package com.jalrino.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.view.MenuItem;
import com.jalrino.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.jalrino.fragments.base.ActionBarAccountHost;
import com.bridavik.fragments.echofragments.MutedFragment;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.ui.widgets.AccountDropdown;
import com.jalrino.ui.widgets.ActionBarHeaderView;
import com.jalrino.ui.widgets.HeaderStyle;

/**
 * Hosts MutedFragment under a custom action bar header; the header, not the activity title, names
 * the screen.
 */
public class BridavikMuted extends BridavikBaseInfoActivity implements ActionBarAccountHost {
    private final String TAG = BridavikMuted.class.getSimpleName();
    private ActionBarHeaderView headerView2;
    private MutedFragment muteFragment;

    /**
     * Ignores any title text, so the screen name comes only from the header view built in
     * onCreate.
     */
    @Override
    protected void setTitleText(CharSequence text) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            // Clears the standard title so that only the custom header shows.
            getSupportActionBar().setTitle("");

            headerView2 = new ActionBarHeaderView(this);

            //check for twitter account
            final AccountManager accountManager = AccountManager.getInstance();
            final TwitterAccount account = (accountManager != null) ? accountManager.getActiveAccount() : null;

            final String accountName = (!TextUtils.isEmpty(subtitle)) ? subtitle : null;

            headerView2.setTitleResource(R.string.general_mute);
            // An active account "jack" gives "@jack". No account manager, no active account, or an
            // empty username gives "".
            final String accountScreenName = (account != null)
                    ? (!TextUtils.isEmpty(account.getUsername()) ? ("@" + account.getUsername()) : "")
                    : "";


            headerView2.setSubTitle(accountScreenName);

            headerView2.setMode(HeaderStyle.WITH_SUB_TITLE);

            getSupportActionBar().setCustomView(headerView2);
            getSupportActionBar().setDisplayShowCustomEnabled(true);

        }


        // A null result leads to finish() below, so the screen never stays open without content.
        muteFragment = MutedFragment.newInstance(getIntent().getExtras());

        if (isQuickSearch()) {
            showSearchInput();
        } else {
        	hideSearchInput();
        }
        if (muteFragment != null) {
            showFragment(muteFragment);
        } else {
            finish();
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.general_mute;
    }

    @Override
    public AccountDropdown getAccountDropdown() {
        return null;
    }

    @Override
    public void setTabIndex(int index) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home first hides the keyboard, then still goes on to the base class handling.
            case android.R.id.home:
                hideKeyboard();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


}
