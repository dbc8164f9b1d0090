package com.jalrino.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.jalrino.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.jalrino.model.twitter.Account;
import com.bridavik.helper.BridavikPreferences;
import com.jalrino.util.Theme;
import com.jalrino.util.Theme2;
import com.jalrino.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class AccountDropdown extends ListView {

    private static final String TAG = "AccountDropdown";

    private static final int CHOICE_NONE = 0;
    private static final int CHOICE_SINGLE = 1;

    int primaryColor;
    int secondaryColor;

    private View dropdownView;
    private ActionBarHeaderView headerView;

    float textSize = 12f;

    List accounts = new ArrayList();
    private AccountAdapter adapter;

    public AccountDropdown(final Context context) {
        super(context);
        adapter = new AccountAdapter(this);
        reloadAccounts();

        initHeader(context);

        setChoiceMode(CHOICE_SINGLE);
    }

    public AccountDropdown(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        adapter = new AccountAdapter(this);
        reloadAccounts();

        initHeader(context);

        setChoiceMode(CHOICE_SINGLE);
    }

    private void initHeader(final Context context) {
        headerView = new ActionBarHeaderView(context);
    }

    public ActionBarHeaderView getHeaderView() {
        return headerView;
    }

    public void setDropdownView(final View dropdownView) {
        this.dropdownView = dropdownView;
    }

    public void toggleVisibility() {
        if (dropdownView != null) {
            dropdownView.setVisibility(dropdownView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    public void hide() {
        if (dropdownView != null) {
            dropdownView.setVisibility(View.GONE);
        }
    }

    public boolean isDropdownVisible() {
        return dropdownView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        if (dropdownView != null) {
            dropdownView.setVisibility(View.VISIBLE);
        }
    }

    public void applyTheme() {
        Theme2 theme = ThemeManager.getCurrentTheme();
        theme.load();
        primaryColor = theme.getPrimaryColor();
        secondaryColor = theme.getSecondaryColor();

        BridavikPreferences settings = new BridavikPreferences(getContext());

        textSize = settings.getFontSize();

        Theme t = settings.getTheme();
        setBackgroundResource(t == Theme.DARK ? R.drawable.abs__ab_solid_dark_holo : R.drawable.abs__ab_solid_light_holo);

        reloadAccounts();
    }

    public void updateSubtitle() {
        if (headerView != null)
            headerView.setSubTitle("@" + AccountManager.getInstance().getCurrentAccount().getScreenName());
    }

    public void showWithSubtitle() {
        headerView.setMode(HeaderStyle.WITH_SUB_TITLE);
        headerView.expand();
    }

    public void showSimpleHeader() {
        headerView.setMode(HeaderStyle.SIMPLE);
        headerView.collapse();
    }

    public void selectCurrentAccount() {
        selectAccountById(AccountManager.getInstance().getCurrentAccount().getId());
    }

    public void selectAccount(final int position) {
        AccountManager.getInstance().setCurrentAccount((Account) accounts.get(position));
    }

    private void selectAccountById(final int accountId) {
        reloadAccounts();
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            if (adapter.getAccount(i).getId() == accountId) {
                setSelection(i);
                break;
            }
        }
    }

    @Override
    public void setSelection(final int position) {
        super.setSelection(position);
        selectAccount(position);
        updateSubtitle();
    }

    public void reloadAccounts() {
        accounts = AccountManager.getInstance().getAccounts();
        setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

}
