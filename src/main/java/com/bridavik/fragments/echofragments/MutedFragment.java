/*
 * Shows the active account's muted users, hashtags and clients in one list that three tabs switch
 * between; tapping an entry unmutes it, and tapping an add-entry item starts a new mute.
 * updateContent loads the three lists from the cached API on separate background tasks and fills
 * the adapters that init creates. mMuteTermType, set by the selected tab, decides both which
 * adapter the list shows and which kind of term MuteHelper mutes or unmutes. MuteHelper callbacks
 * open and close the progress dialog and redisplay the current adapter. A broadcast receiver, live
 * between onAttach and onDetach, reloads the lists or resets the first-fetch flags.
 */
package com.bridavik.fragments.echofragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.helper.AutoCompleteHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.MuteHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.AddEntryListItem;
import com.bridavik.model.MutedUser;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.BroadcastHelper;
import com.bridavik.ui.adapter.MutedClientsAdapter;
import com.bridavik.ui.adapter.MutedHashtagsAdapter;
import com.bridavik.ui.adapter.MutedUsersAdapter;
import com.bridavik.ui.widgets.UserActionBarItemView;
import com.bridavik.ui.widgets.UserActionBarView;

import java.util.ArrayList;

public class MutedFragment extends BaseTweetTimelineWithAccountSelection {

    /**
     * Broadcast action that makes the receiver below reload all three muted lists through
     * updateContent.
     */
    public static final String MUTES_MODIFIED = "bridavik.broadcast.mutes.modified";
    /**
     * Broadcast action that sets both first-fetch flags back to true, so the next hashtag or
     * client add refreshes the AutoCompleteHelper data again.
     */
    public static final String CLEAR_MUTE_SPECIFIC_FLAGS = "bridavik.broadcast.mutes.clearflags";

    private static final String TAG = "MutedFragment";
    private LinearLayout mLayout;
    private BridavikApplication mApplication;
    private MuteHelper mMuteHelper;
    private MutedHashtagsAdapter mMutedHashtagsAdapter;
    private MutedClientsAdapter mMutedClientsAdapter;
    private MutedUsersAdapter mMutedUsersAdapter;
    private UserActionBarView mTabsActionBarView;
    /**
     * Starts on the users tab; being a field, it keeps the chosen tab when the view is rebuilt,
     * and initTabsActionBar reselects it.
     */
    private MuteHelper.MuteTermType mMuteTermType = MuteHelper.MuteTermType.USER;
    // When true, the first attempt to add a hashtag mute refreshes the hashtags
    // through AutoCompleteHelper before muting.
    private boolean mFirstHashtagsGetting = true;
    // When true, the first attempt to add a client mute refreshes the clients
    // through AutoCompleteHelper before muting.
    private boolean mFirstClientsGetting = true;
    private TwitterApiPlus mApiPlus;
    private ProgressDialog mProgressDialog;

    /**
     * Called from the receiver for CLEAR_MUTE_SPECIFIC_FLAGS.
     */
    public void clearHashtagsFlag() {
        mFirstHashtagsGetting = true;
    }

    public void clearClientsFlag() {
        mFirstClientsGetting = true;
    }

    /**
     * Valid only after init has run, because init is what creates the helper.
     */
    private MuteHelper getMuteHelper() {
        return mMuteHelper;
    }

    public static MutedFragment newInstance(Bundle args) {
        MutedFragment f = new MutedFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            // The options menu is on unless the arguments say otherwise; without arguments
            // setHasOptionsMenu is not called at all.
            setHasOptionsMenu(args.getBoolean("hasOptionsMenu", true));
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        mApplication = BridavikApplication.getApp();
    }

    /**
     * Starts three independent tasks whose results can arrive in any order, each filling its own
     * adapter, so every list is reloaded with no waiting on the others.
     */
    @Override
    public void updateContent() {
        // loading ...
        AsyncTask<Void, Void, ArrayList<MutedUser>> loadMutedUsersTask = new AsyncTask<Void, Void, ArrayList<MutedUser>>() {

            @Override
            protected ArrayList<MutedUser> doInBackground(Void... params) {
                return loadMutedUsers(params);
            }

            @Override
            protected void onPostExecute(ArrayList<MutedUser> users) {
                showMutedUsers(users);
            }

            protected ArrayList<MutedUser> loadMutedUsers(Void... params) {
                // Runs on a background thread and reads the active account at that moment, so
                // after an account switch it loads that account's users.
                return BridavikApplication.getApp().getCachedApi().getMutedUsersList(
                        AccountManager.getInstance().getActiveAccount().getAccountId());
            }

            protected void showMutedUsers(ArrayList<MutedUser> users) {
                // Inside the anonymous task, super refers to AsyncTask.onPostExecute, not to the
                // fragment.
                super.onPostExecute(users);

                // apply to list
                if (mMutedUsersAdapter == null) {
                    mMutedUsersAdapter = new MutedUsersAdapter(MutedFragment.this.getActivity(),
                            AccountManager.getInstance().getActiveAccount().getAccountId());
                    setListAdapter(mMutedUsersAdapter);
                }
                mMutedUsersAdapter.setItems(users);
            }
        };

        loadMutedUsersTask.execute();

        AsyncTask<Void, Void, ArrayList<String>> loadMutedKeywordsTask = new AsyncTask<Void, Void, ArrayList<String>>() {

            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                return loadMutedKeywords(params);
            }

            @Override
            protected void onPostExecute(ArrayList<String> hashtags) {
                showMutedKeywords(hashtags);
            }

            protected ArrayList<String> loadMutedKeywords(Void... params) {
                return BridavikApplication.getApp().getCachedApi().getMutedKeywordList(
                        AccountManager.getInstance().getActiveAccount().getAccountId());
            }

            // Follows the same pattern as showMutedUsers, applied to the hashtag adapter.
            void showMutedKeywords(ArrayList<String> users) {
                super.onPostExecute(users);

                // apply to list
                if (mMutedHashtagsAdapter == null) {
                    mMutedHashtagsAdapter = new MutedHashtagsAdapter(MutedFragment.this.getActivity(),
                            AccountManager.getInstance().getActiveAccount().getAccountId());
                    setListAdapter(mMutedHashtagsAdapter);
                }
                mMutedHashtagsAdapter.setItems(users);
            }
        };

        loadMutedKeywordsTask.execute();

        AsyncTask<Void, Void, ArrayList<String>> loadMutedClientsTask = new AsyncTask<Void, Void, ArrayList<String>>() {

            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                return loadMutedClients(params);
            }

            @Override
            protected void onPostExecute(ArrayList<String> clients) {
                showMutedClients(clients);
            }

            protected ArrayList<String> loadMutedClients(Void... params) {
                // The list returned by the API is edited in place before being handed to the UI
                // thread.
                ArrayList<String> clients = BridavikApplication.getApp().getCachedApi().getMutedClientsList(
                                AccountManager.getInstance().getActiveAccount().getAccountId());
                // Strip a leading '%' from client names
                for (int i = 0; i < clients.size(); ++i) {
                    String client = clients.get(i);
                    // The length check keeps an empty name from throwing on charAt; for example
                    // "%Foo" becomes "Foo", a lone "%" becomes "" and "" stays unchanged.
                    if (client.length() > 0 && client.charAt(0) == '%') {
                        clients.set(i, client.substring(1));
                    }
                }
                return clients;
            }

            void showMutedClients(ArrayList<String> users) {
                super.onPostExecute(users);

                // apply to list
                if (mMutedClientsAdapter == null) {
                    mMutedClientsAdapter = new MutedClientsAdapter(MutedFragment.this.getActivity(),
                            AccountManager.getInstance().getActiveAccount().getAccountId());
                    setListAdapter(mMutedClientsAdapter);
                }
                mMutedClientsAdapter.setItems(users);
            }
        };

        loadMutedClientsTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, and the cast requires the layout's root to be a LinearLayout;
        // init later finds views through mLayout.
        mLayout = (LinearLayout) inflater.inflate(R.layout.main_mutedusers, null);
        return mLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Colours the whole fragment view from the current theme before init builds the list and
        // tabs.
        view.setBackgroundColor(ThemeHelper.getAdditionalThemeParameters().getBackgroundColor());

        init();
    }

    @Override
    public boolean canHaveAdvertismentUnitOnTop() {
        return false;
    }

    /**
     * Left empty because init turns off pull-to-refresh for this list.
     */
    protected void onPullToRefresh() {

    }

    /**
     * Rebuilds the tab bar from scratch each time (removeAllItems first), so calling it again does
     * not duplicate tabs.
     */
    private void initTabsActionBar() {
        mTabsActionBarView = (UserActionBarView) mLayout.findViewById(R.id.tabs_action_bar);
        if (mTabsActionBarView != null) {
            mTabsActionBarView.removeAllItems();
            mTabsActionBarView.setTabsMode(true);
            mTabsActionBarView.setOnActionListener(new UserActionBarView.OnActionListener() {
                @Override
                public void itemConfigured(UserActionBarItemView item, UserActionBarItemView itemParent, int index) { }

                @Override
                public void additionalItemSelected(UserActionBarItemView item, int index) { }

                @Override
                public void itemSelected(UserActionBarItemView item, int index) {
                    // Tabs are told apart by the type string given when they are added below; a
                    // tab of any other type changes nothing.
                    if (item != null && item.getType() != null) {
                        mTabsActionBarView.setCurrentItem(item);

                        if (item.getType().equals("users")) {
                            mMuteTermType = MuteHelper.MuteTermType.USER;
                            showTweets(mMutedUsersAdapter);
                        }
                        else if (item.getType().equals("hashtags")) {
                            mMuteTermType = MuteHelper.MuteTermType.HASHTAG;
                            showTweets(mMutedHashtagsAdapter);
                        }
                        else if (item.getType().equals("clients")) {
                            mMuteTermType = MuteHelper.MuteTermType.CLIENT;
                            showTweets(mMutedClientsAdapter);
                        }
                    }
                }

                @Override
                public void accountViewClick() { }
            });

            BridavikPreferences prefs = mApplication.getPrefs();
            // With a theme other than these two, the method returns here and no tabs are added,
            // leaving the list on whatever adapter is already set.
            switch (prefs.getThemeResId()) {
                case R.style.ThemeSherlockCustom:
                    mTabsActionBarView.setItemsTheme(BridavikPreferences.ThemeName.DARK);
                    break;
                case R.style.ThemeSherlockLightCustom:
                    mTabsActionBarView.setItemsTheme(BridavikPreferences.ThemeName.LIGHT);
                    break;
                default:
                    return;
            }

            final FragmentActivity activity = getActivity();

            // The three type strings must match the ones checked in itemSelected above, or taps on
            // these tabs have no effect.
            final UserActionBarItemView tabUsers = mTabsActionBarView.addItem
                    (new UserActionBarItemView(activity, null, false, "users",
                            getResources().getText(R.string.selector_users).toString()), true);
            final UserActionBarItemView tabHashtags = mTabsActionBarView.addItem
                    (new UserActionBarItemView(activity, null, false, "hashtags",
                            getResources().getText(R.string.selector_hashtags).toString()), true);
            final UserActionBarItemView tabClients = mTabsActionBarView.addItem
                    (new UserActionBarItemView(activity, null, false, "clients",
                            getResources().getText(R.string.selector_clients).toString()), true);

            // Restores the tab that was selected before the view was rebuilt, using the
            // mMuteTermType field.
            switch (mMuteTermType) {
                case USER:
                    mTabsActionBarView.setCurrentItem(tabUsers);
                    showTweets(mMutedUsersAdapter);
                    break;
                case HASHTAG:
                    mTabsActionBarView.setCurrentItem(tabHashtags);
                    showTweets(mMutedHashtagsAdapter);
                    break;
                case CLIENT:
                    mTabsActionBarView.setCurrentItem(tabClients);
                    showTweets(mMutedClientsAdapter);
                    break;
            }
        }
    }

    @Override
    protected void onAccountSelected(TwitterAccount account) {
        super.onAccountSelected(account);
        // Reloads all three lists for the newly chosen account.
        updateContent();
    }

    @Override
    public String getCaption() {
        return uiListener.getTxt(R.string.general_mute).toString();
    }

    @Override
    public void showProgressBar() {
        // ProgressDialog.show already displays the dialog; the reference is kept so
        // hideProgressBar can dismiss it, and each call replaces any earlier reference.
        mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.general_loading_please_wait), true);
        mProgressDialog.show();
    }

    @Override
    public void hideProgressBar() {
        // Clearing the field makes extra calls harmless, since error, muted and unmuted each call
        // this method.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void init() {
        // onViewCreated, which calls init, runs before onStart, so on first creation mApplication
        // is still null here and is taken from the activity; initTabsActionBar needs it for the
        // preferences.
        if (mApplication == null) {
            mApplication = (BridavikApplication) this.getActivity().getApplication();
        }

        mMuteHelper = new MuteHelper(getActivity(), true);
        // continued opens the progress dialog when a mute or unmute request starts; muted, unmuted
        // and error close it, and the first two re-show the current adapter so the change appears.
        // A cancel leaves the screen as it is.
        mMuteHelper.setListener(new MuteHelper.MuteActionListener() {
            @Override
            public void continued() {
                MutedFragment.this.showProgressBar();
            }
            @Override
            public void error() {
                MutedFragment.this.hideProgressBar();
            }
            @Override
            public void canceled() { }
            @Override
            public void unmuted(String text, MuteHelper.MuteTermType type) {
                hideProgressBar();
                MutedFragment.this.showTweets(MutedFragment.this.getListAdapter());
            }

            @Override
            public void muted(String text, MuteHelper.MuteTermType type) {
                hideProgressBar();
                MutedFragment.this.showTweets(MutedFragment.this.getListAdapter());
            }
        });

        AccountManager am = AccountManager.getInstance();
        TwitterAccount activeAccount = am != null ? am.getActiveAccount() : null;
        // With no active account, the adapters are built for account id 1.
        int selectedAccountId = (activeAccount != null) ? activeAccount.getAccountId() : 1;
        mMutedUsersAdapter = new MutedUsersAdapter(getActivity(), selectedAccountId);
        mMutedHashtagsAdapter = new MutedHashtagsAdapter(getActivity(), selectedAccountId);
        mMutedClientsAdapter = new MutedClientsAdapter(getActivity(), selectedAccountId);
        setListAdapter(mMutedUsersAdapter);
        mMutedUsersAdapter.notifyDataSetChanged();

        mApiPlus = mApplication.getCachedApi();
        // The empty view and its text come from the same layout, and the text says there are no
        // muted users whichever tab is showing.
        getListView().setEmptyView(mLayout.findViewById(R.id.empty));

        {
            final TextView textView = (TextView) mLayout.findViewById(R.id.empty);
            textView.setTextColor(Color.WHITE);
            textView.setText(R.string.no_muted_users);
        }

        initTabsActionBar();
        // Pull-to-refresh is turned off because the lists reload through updateContent on
        // broadcasts and account changes instead.
        getPullToRefreshListView().setPullEnabled(false);
        getListView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false leaves every key event unhandled, so default list handling still
                // applies.
                return false;
            }
        });

        // Loads the lists only after the adapters and tabs exist, so the results land in adapters
        // that are already set up.
        updateContent();
    }

    @Override
    protected void showContent() {

    }

    @Override
    protected void onItemClicked(Object userOrHashtag) {
        super.onItemClicked(userOrHashtag);

        String muteTerm = null;
        if (userOrHashtag instanceof MutedUser) {
            muteTerm = ((MutedUser) userOrHashtag).user_screen_name;
        }
        else if (userOrHashtag instanceof String) {
            muteTerm = (String) userOrHashtag;
        }
        else if (userOrHashtag instanceof AddEntryListItem) {
            // ProgressDialog.show opens the dialog at once; the later show() calls keep it up
            // while the data refresh runs.
            final ProgressDialog progressDialog = ProgressDialog.show(
                    MutedFragment.this.getActivity(), "", getString(R.string.general_loading_please_wait), true);
            AutoCompleteHelper.OnUpdateCompletedListener listener =
                    new AutoCompleteHelper.OnUpdateCompletedListener() {
                @Override
                public void onSuccess() {
                    continueMute();
                }

                @Override
                public void onFailed(Exception exception) {
                    continueMute();
                }

                // Success and failure both continue, so a failed refresh still lets the user mute;
                // the dialog closes before MuteHelper takes over.
                private void continueMute() {
                    progressDialog.dismiss();
                    getMuteHelper().mute(mMuteTermType, "mute screen");
                }
            };

            switch (mMuteTermType) {
                case USER:
                    // Users need no refresh, so the mute starts at once and the dialog just opened
                    // is closed again straight away.
                    listener.onSuccess(); // Pretend it was.
                    break;
                case HASHTAG:
                    if (mFirstHashtagsGetting) {
                        // The flag is cleared before the refresh starts, so a failed refresh is
                        // not retried until CLEAR_MUTE_SPECIFIC_FLAGS resets it.
                        mFirstHashtagsGetting = false;
                        progressDialog.show();
                        AutoCompleteHelper.updateHashtags(null, listener);
                    }
                    else {
                        listener.onSuccess(); // Pretend it was.
                    }
                    break;
                case CLIENT:
                    if (mFirstClientsGetting) {
                        mFirstClientsGetting = false;
                        progressDialog.show();
                        AutoCompleteHelper.updateClients(null, listener);
                    }
                    else {
                        listener.onSuccess(); // Pretend it was.
                    }
                    break;
            }

            // Skips the unmute below; the listener above finishes the mute flow.
            return; // It will continue on its own.
        }

        // Uses the current tab's term type, so a string item is unmuted as a hashtag or a client
        // depending on the open tab.
        getMuteHelper().unmute(muteTerm, mMuteTermType, "mute screen");
    }

    /**
     * Posts to the UI thread because it is called from MuteHelper callbacks as well as from UI
     * code, and it needs the fragment to be attached to an activity.
     */
    public void showTweets(final ListAdapter listAdapter) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // apply to list
                setListAdapter(listAdapter);
                // Only a BaseAdapter has notifyDataSetChanged, so for any other ListAdapter the
                // list relies on setListAdapter alone.
                if (listAdapter instanceof BaseAdapter) {
                    ((BaseAdapter)listAdapter).notifyDataSetChanged();
                }
                // Closes any pending refresh state on the pull-to-refresh list, even though
                // pulling is turned off.
                getPullToRefreshListView().onRefreshComplete();
            }
        });
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    private final BroadcastReceiver mUpdateMutesBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            if (intent != null) {
                action = intent.getAction();
            }
            // A null intent or action is ignored, as is any action other than the two handled
            // below.
            if (action == null) {
                return;
            }
            if (action.equals(MUTES_MODIFIED)) {
                updateContent();
            }
            else if (action.equals(CLEAR_MUTE_SPECIFIC_FLAGS)) {
                clearClientsFlag();
                clearHashtagsFlag();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Listens for both actions for as long as the fragment is attached; onDetach removes the
        // same receiver.
        BroadcastHelper.registerReceiver(activity, mUpdateMutesBroadcastReceiver,
                new String[] { MUTES_MODIFIED, CLEAR_MUTE_SPECIFIC_FLAGS });
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Calls getActivity after super.onDetach, so it depends on the activity still being
        // available at this point.
        BroadcastHelper.unregisterReceiver(getActivity(), mUpdateMutesBroadcastReceiver);
    }
}
