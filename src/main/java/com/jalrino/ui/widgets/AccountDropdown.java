/*
 * Lists the signed-in accounts plus a trailing accounts row, and keeps the active account, the
 * list's checked row and a header's "@username" sub-title in step. AccountAdapter reads the
 * dropdown's accounts list, colours and text size directly, so reloadAccounts and applyTheme
 * change what the rows show without passing anything to the adapter. Selecting a position, whether
 * by a caller or through selectCurrentAccount, goes through setSelection, which makes that account
 * active in AccountManager and rewrites the sub-title. Showing and hiding act on a separate view
 * handed in with setDropdownView, not on the list itself.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.jalrino.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import com.bridavik.helper.BridavikPreferences;
import com.jalrino.util.Theme;
import com.jalrino.util.Theme2;
import com.jalrino.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class AccountDropdown extends ListView {

    private static final String TAG = "AccountDropdown";

    private static final int CHOICE_NONE = 0;
    /**
     * Same value as ListView's single-choice mode, which the constructors pass to setChoiceMode.
     */
    private static final int CHOICE_SINGLE = 1;

    int primaryColor;
    int secondaryColor;

    private View dropdownView;
    private ActionBarHeaderView headerView;

    /**
     * Font size for row names in the units TextView.setTextSize takes by default; applyTheme
     * replaces it with the preferred font size.
     */
    float textSize = 12f;

    /**
     * Raw list of TwitterAccount objects, replaced wholesale by reloadAccounts; the adapter reads
     * it on every call, so replacing it alone changes the row count.
     */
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

    /**
     * Does nothing until setDropdownView has supplied a view; flips between VISIBLE and GONE, so
     * an INVISIBLE view becomes VISIBLE.
     */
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

    /**
     * Unlike show, hide and toggleVisibility this does not check for a missing view, so it may
     * only be called after setDropdownView.
     */
    public boolean isDropdownVisible() {
        return dropdownView.getVisibility() == View.VISIBLE;
    }

    public void show() {
        if (dropdownView != null) {
            dropdownView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the current theme's colours and the preferred font size into the fields the adapter
     * uses, picks a dark or light background from the preferred theme, then reloads so every row
     * is rebuilt with the new values.
     */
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

    /**
     * Needs an active account, since getActiveAccount() is dereferenced without a null check;
     * showIndicator checks for one before calling this.
     */
    public void updateSubtitle() {
        if (headerView != null)
            headerView.setSubTitle("@" + AccountManager.getInstance().getActiveAccount().getUsername());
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
        selectAccountById(AccountManager.getInstance().getActiveAccount().getAccountId());
    }

    /**
     * The position indexes the accounts list, so it must be below accounts.size(); the trailing
     * accounts row has no account behind it.
     */
    public void selectAccount(final int position) {
        AccountManager.getInstance().setActiveAccount((TwitterAccount) accounts.get(position));
    }

    /**
     * Reloads first so positions match the current account list. The loop stops before getCount()
     * - 1, which equals accounts.size(), so only account rows are tested; with 3 accounts it tests
     * positions 0 to 2. If no id matches, nothing is selected and the active account stays as it
     * was.
     */
    private void selectAccountById(final int accountId) {
        reloadAccounts();
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            if (adapter.getAccount(i).getAccountId() == accountId) {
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

    /**
     * Rebinding and notifying make the list re-read the row count and rebuild its rows from the
     * new list.
     */
    public void reloadAccounts() {
        accounts = AccountManager.getInstance().getAccounts();
        setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /** Shows which account the shown timeline belongs to: its name under the title. */
    public void showIndicator() {
        if (AccountManager.getInstance().getActiveAccount() != null) {
            showWithSubtitle();
            updateSubtitle();
        }
    }

    public void hideIndicator() {
        showSimpleHeader();
    }

    /** Marks the active account in the list and names it under the title. */
    public void updateCurrentAccountView() {
        if (AccountManager.getInstance().getActiveAccount() != null) {
            selectCurrentAccount();
        }
    }

    /** The signed-in accounts, the active one checked, then a last row that opens the accounts screen. */
    static class AccountAdapter extends BaseAdapter {
        private final AccountDropdown dropdown;

        AccountAdapter(AccountDropdown dropdown) {
            this.dropdown = dropdown;
        }

        @Override
        public int getCount() {
            // One extra row for the accounts entry: 2 accounts give 3 rows, positions 0 and 1 for
            // accounts and 2 for the entry.
            return dropdown.accounts.size() + 1;
        }

        /** The account of a row; null for the last row. */
        public TwitterAccount getAccount(int position) {
            return position < dropdown.accounts.size() ? (TwitterAccount) dropdown.accounts.get(position) : null;
        }

        @Override
        public Object getItem(int position) {
            return getAccount(position);
        }

        @Override
        public long getItemId(int position) {
            TwitterAccount account = getAccount(position);
            // The accounts row has no account, so it gets -1 as its id.
            return account == null ? -1 : account.getAccountId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row only when it is a CheckedContentView; otherwise builds one
            // with null attributes, so its styled defaults apply.
            CheckedContentView row = convertView instanceof CheckedContentView ? (CheckedContentView) convertView
                    : new CheckedContentView(dropdown.getContext(), null);
            TwitterAccount account = getAccount(position);
            TwitterAccount active = AccountManager.getInstance().getActiveAccount();
            if (account == null) {
                row.getNameView().setText(R.string.menu_accounts);
                row.setChecked(false);
            } else {
                row.getNameView().setText("@" + account.getUsername());
                // Compared by account id rather than by object, so a freshly loaded copy of the
                // active account still matches.
                row.setChecked(active != null && active.getAccountId() == account.getAccountId());
            }
            row.getNameView().setTextSize(dropdown.textSize);
            // A colour of 0, the field's value before applyTheme runs, leaves the text colour from
            // the row layout in place.
            if (dropdown.primaryColor != 0) {
                row.getNameView().setTextColor(dropdown.primaryColor);
            }
            return row;
        }
    }
}
