package com.bridavik.fragments.base;

import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.adapter.TweetAdapter;
import com.jalrino.ui.widgets.AccountDropdown;

/**
 * A timeline that belongs to one of the signed-in accounts and follows the account chosen in the
 * host's account dropdown. The host calls {@link #selectAccount(TwitterAccount)} when the user
 * picks an account; subclasses react in {@link #onAccountSelected(TwitterAccount)} and
 * {@link #onAccountChanged(TwitterAccount)}.
 */
public abstract class BaseTweetTimelineWithAccountSelection extends BaseTweetTimelineFragment {

    /** An activity with an account dropdown in its action bar. */
    public interface AccountSwitcher {
        AccountDropdown getAccountDropdown();
    }

    /** Entry point for the host: the user picked this account. */
    public final void selectAccount(TwitterAccount account) {
        onAccountSelected(account);
    }

    /**
     * Takes the account; when it differs from the one shown, the loaded items are dropped
     * (resetState) and onAccountChanged follows.
     */
    protected void onAccountSelected(TwitterAccount account) {
        if (account == null) {
            return;
        }
        boolean changed = this.account == null || this.account.getAccountId() != account.getAccountId();
        setTwitterAccount(account);
        if (changed) {
            resetState();
            onAccountChanged(account);
        }
    }

    /** The shown account has changed; subclasses load the new account's items here. */
    protected void onAccountChanged(TwitterAccount account) {
    }

    /** Drops the items loaded for the previous account. */
    protected void resetState() {
        if (timelineItems != null) {
            timelineItems.clear();
        }
        if (getListAdapter() instanceof TweetAdapter) {
            ((TweetAdapter) getListAdapter()).clearWithNotify();
        }
    }

    @Override
    protected void createListAdapter() {
        createAdapter();
    }

    /** Creates and sets the list adapter. */
    protected void createAdapter() {
    }

    /** Loads one page of items; subclasses with paged sources override it. */
    protected void loadPage(int page) {
    }

    /** The subclasses' load-more switch; the pulls do not depend on it. */
    protected boolean isLoadMoreEnabled() {
        return true;
    }

    /** The subclasses' header switch; the pulls do not depend on it. */
    protected boolean isHeaderEnabled() {
        return true;
    }

    @Override
    protected boolean shouldShowAccountIndicator() {
        return true;
    }
}
