/*
 * Abstract base for user-information screens. onCreate reads the screen name and quick-search flag
 * from the intent, and builds a User from the active account. It then installs a custom action-bar
 * view holding a header and a hidden search box; the header's title comes from the subclass and
 * its subtitle is "@name". Subclasses supply the title and add their content with showFragment
 * into fragment_container. Typing in the search box, or pressing the search key, filters whichever
 * list fragment is on top of that container.
 */
package com.jalrino.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.jalrino.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.jalrino.fragments.base.BaseListFragment;
import com.jalrino.model.twitter.User;
import com.bridavik.model.twitter.TwitterAccount;
import android.support.v4.app.ListFragment;
import com.bridavik.fragments.twitterprofile.FollowersFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Filterable;
import android.widget.TextView;
import com.jalrino.ui.widgets.ActionBarHeaderView;
import com.jalrino.ui.widgets.HeaderStyle;
import com.jalrino.util.ThemeManager;

public abstract class BridavikBaseInfoActivity extends BridavikBaseActivity {
    private User user;
    public static final String QUICK_SEARCH_EXTRA = "EXTRA_QUICK_SEARCH";
    private EditText searchEdit;
    private ImageButton searchButton;
    private View searchInput;
    private ActionBarHeaderView headerView;
    private String screenName;
    private boolean quickSearch;

    protected boolean isQuickSearch() {
        return quickSearch;
    }

    protected String getScreenName() {
        return screenName;
    }

    protected User getShownUser() {
        return user;
    }

    /** The signed-in account as a user, or null without one. */
    private static User currentUser() {
        TwitterAccount account = AccountManager.getInstance().getActiveAccount();
        if (account == null) {
            return null;
        }
        return new User(account.getUserId(), account.getUserFullName(), account.getUsername(), null, null,
                account.getAvatarUrl(), null, account.isProtected(), account.isVerified());
    }

    public void showSearchInput() {
        if (searchInput != null) {
            searchInput.setVisibility(View.VISIBLE);
        }
    }

    public void hideSearchInput() {
        if (searchInput != null) {
            searchInput.setVisibility(View.GONE);
        }
    }

    /**
     * Blanks the action-bar title while the custom header is visible; hideHeaderTitle puts the
     * title back.
     */
    public void showHeaderTitle() {
        if (headerView != null) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("");
            }
            headerView.setVisibility(View.VISIBLE);
        }
    }

    public void hideHeaderTitle() {
        if (headerView != null) {
            if (getSupportActionBar() != null) {
                // A title id of 0 or less falls back to getDefaultTitle, which is empty unless a
                // subclass overrides it.
                if (getTitleResId() > 0) {
                    getSupportActionBar().setTitle(getTitleResId());
                } else {
                    getSupportActionBar().setTitle(getDefaultTitle());
                }
            }
            headerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("EXTRA_USER_SCREEN_NAME")) {
            screenName = getIntent().getStringExtra("EXTRA_USER_SCREEN_NAME");
        }
        if (getIntent().hasExtra(QUICK_SEARCH_EXTRA)) {
            quickSearch = getIntent().getBooleanExtra(QUICK_SEARCH_EXTRA, false);
        }
        // This is the signed-in account, not necessarily the profile named by screenName. finish
        // is called only when both are missing.
        user = currentUser();
        if (screenName == null && user == null) {
            finish();
        }

        setContentView(R.layout.main_base_user_info);
        // Inflated without a parent; further down it becomes the action bar's custom view.
        View view = LayoutInflater.from(this).inflate(R.layout.partial_searchbox, null);
        searchInput = view.findViewById(R.id.search_input);

        searchEdit = (EditText) view.findViewById(R.id.search_edittext);
        searchEdit.setHint(R.string.search_user_hint);
        searchButton = (ImageButton) view.findViewById(R.id.search_btn);
        // The search button stays hidden, so the keyboard's search key and typing drive the
        // filter.
        searchButton.setVisibility(View.GONE);

        hideSearchInput();

        searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));

        headerView = (ActionBarHeaderView) view.findViewById(R.id.custom_title);
        searchInput = view.findViewById(R.id.search_input);

        if (getTitleResId() > 0) {
            headerView.setTitleResource(getTitleResId());
        } else {
            headerView.setTitle(getDefaultTitle());
        }

        // The subtitle prefers the intent's screen name, then the signed-in user's. With neither,
        // the header switches to the simple style. A screen name of "demo" gives the subtitle
        // "@demo".
        if ((getScreenName() != null) && (!getScreenName().equals(""))) {
            headerView.setSubTitle("@" + getScreenName());
        } else {
            User user = getShownUser();
            if (user != null && user.getScreenName() != null && !user.getScreenName().equals("")) {
                headerView.setSubTitle("@" + user.getScreenName());
            } else {
                headerView.setMode(HeaderStyle.SIMPLE);
            }
        }

        // Attached only when an action bar exists; without one, the header and search box are
        // never shown.
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setCustomView(view);
            this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        }

        if (getTitleResId() > 0) {
            ThemeManager.setupActionBar(app, this, getTitleResId(), getSupportActionBar(), true);
        } else {
            ThemeManager.setupActionBar(app, this, getDefaultTitle(), getSupportActionBar(), true);
        }
    }

    /**
     * Adds rather than replaces, so repeated calls stack fragments, and findFragmentById returns
     * the one added last. setPage runs right after commit, which only schedules the transaction.
     */
    public void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, fragment);
        transaction.commit();
        if (fragment instanceof BaseListFragment) {
            ((BaseListFragment) fragment).setPage(0);
        }
    }

    protected abstract int getTitleResId();

    protected String getDefaultTitle() {
        return "";
    }

    protected abstract void setTitleText(CharSequence titleText);

    /**
     * Uses the focused view's window token; if no view has focus, there is nothing to hide.
     */
    public void hideKeyboard() {
        View view = null;
        if (getWindow() != null) {
            view = getWindow().getCurrentFocus();
        }
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Hides the keyboard before super.onDestroy, while the window still exists.
        hideKeyboard();
        super.onDestroy();
    }

    /** The search box's text filters the shown list (the followers by name, or an adapter that can filter). */
    void filterShownList(CharSequence text) {
        // Acts on the top fragment in the container. FollowersFragment gets setFilter; other list
        // fragments are filtered only if their adapter is Filterable; anything else ignores the
        // text.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof FollowersFragment) {
            ((FollowersFragment) fragment).setFilter(text);
        } else if (fragment instanceof ListFragment && ((ListFragment) fragment).getListAdapter() instanceof Filterable) {
            ((Filterable) ((ListFragment) fragment).getListAdapter()).getFilter().filter(text);
        }
    }

    /** The search key filters the list and closes the keyboard. */
    static class SearchEditorActionListener implements TextView.OnEditorActionListener {
        private final BridavikBaseInfoActivity activity;

        SearchEditorActionListener(BridavikBaseInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // Accepts the search or done IME action, or a raw Enter key event; returning true
            // consumes it.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                activity.filterShownList(view.getText());
                activity.hideKeyboard();
                return true;
            }
            return false;
        }
    }

    /** Filters the list as the user types. */
    static class SearchTextWatcher implements TextWatcher {
        private final BridavikBaseInfoActivity activity;

        SearchTextWatcher(BridavikBaseInfoActivity activity) {
            this.activity = activity;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters on every change, so the search key only adds closing the keyboard.
            activity.filterShownList(s);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
