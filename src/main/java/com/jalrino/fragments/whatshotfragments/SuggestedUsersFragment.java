/*
 * Shows the users of a suggestion category in a list. Once its view exists, it builds a
 * UserListController, runs UserLookupTask for the query off the main thread and passes the
 * response to the controller. The controller's callback then mirrors users into the users set and
 * installs a new adapter. setListShown picks between the list, the empty view and the progress
 * indicator, based on the list count and whether the lookup task is still running. follow and
 * unfollow run FollowTask for an account from AccountManager, asking through AccountDialog when
 * there are several accounts. The two tasks read the fragment's app field, which onAttach sets.
 */
package com.jalrino.fragments.whatshotfragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dialog.AccountDialog;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.ui.adapter.SuggestedUsersAdapter;
import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.callback.ProgressCallback;
import com.jalrino.common.UserListController;
import com.jalrino.fragments.base.BaseListFragment;
import com.jalrino.model.twitter.User;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SuggestedUsersFragment extends BaseListFragment {

    private final String tag = "SuggestedUsersFragment";
    private String query;
    private BridavikApplication app;
    private UserListController userListController;
    /**
     * Users reported by the controller, compared by User.equals. It is created lazily by getUsers,
     * so callers never see null.
     */
    private HashSet users;
    /**
     * The most recent lookup. Each startLookup replaces it, and isLookupRunning looks only at this
     * one.
     */
    private UserLookupTask lookupTask;
    /**
     * Bound to the Looper of the thread that constructs the fragment. postReload runs
     * ReloadRunnable on it.
     */
    private Handler handler = new Handler();

    private HashSet getUsers() {
        if (users == null) {
            users = new HashSet();
        }
        return users;
    }


    /**
     * Ignores null and any user the set already holds, so each user appears once.
     */
    private void addUser(User user) {

        if (user != null) {
            if (!getUsers().contains(user)) {
                getUsers().add(user);
            }
        }
    }

    /**
     * Ignores null and users not in the set.
     */
    private void removeUser(User user) {
        if (user != null) {
            if (getUsers().contains(user)) {
                getUsers().remove(user);
            }
        }
    }

    /**
     * A case-insensitive linear scan. It returns the first match in the set's iteration order, or
     * null when the name is null or nothing matches. Users or screen names that are null are
     * skipped.
     */
    private User findUserByScreenName(String screenName) {

        if (screenName != null) {

            Iterator iter = getUsers().iterator();
            while (iter.hasNext()) {
                User user = (User) iter.next();
                if (user != null) {
                    if (user.getScreenName() != null) {
                        if (user.getScreenName().equalsIgnoreCase(screenName)) {
                            return user;
                        }
                    }
                }
            }
        }
        return null;
    }


    private UserListController getUserListController() {
        return userListController;
    }

    public SuggestedUsersFragment() {
        super();
    }

    public SuggestedUsersFragment(String query) {
        super();
        this.query = query;
    }

    /**
     * The app passed in here is replaced by the activity's application in onAttach.
     */
    public SuggestedUsersFragment(String query, BridavikApplication app) {
        super();
        this.app = app;
        this.query = query;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this same instance, with its query, users and running task, when the activity is
        // recreated.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The tasks' doInBackground reads this field, so a task can only work once the fragment
        // has been attached.
        app = (BridavikApplication) activity.getApplication();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The controller must exist before startLookup, because onLookupResult calls
        // getUserListController and would get null otherwise.
        userListController = new UserListController(new SuggestedUsersCallback(this));
        startLookup();
    }


    @Override
    public void setListShown(boolean shown) {
        // Worked example: when shown is true and the list is empty while the lookup runs, the list
        // and the empty view are gone and progress shows. Once the task has finished with nothing
        // loaded, the empty view appears and progress is hidden.
        boolean listNotEmpty = getListView().getCount() > 0;
        getListView().setVisibility(shown && listNotEmpty ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(!listNotEmpty && !isLookupRunning() ? View.VISIBLE : View.GONE);
        if (shown && isLookupRunning()) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    private boolean isLookupRunning() {
        // A null task counts as not running. AsyncTask sets FINISHED only after onPostExecute
        // returns.
        return lookupTask != null && lookupTask.getStatus() != AsyncTask.Status.FINISHED;
    }


    @Override
    protected void stopLoading() {
        getProgressIndicator().setProgressVisible(false);
    }

    @Override
    protected void startLookup() {
        // With a null query no task starts, and lookupTask keeps its previous value.
        if (query != null) {
            lookupTask = new UserLookupTask(this);
            // Starts a new task on every call, even while an earlier one is still running.
            lookupTask.execute(new String[]{query});
        }
    }


    @Override
    public void reload() {
        startLookup();
    }

    @Override
    public String getTitle() {

        if (this.getActivity() == null) {
            return "";
        }

        // getText needs the fragment to be attached to an activity, which is why the null check
        // above returns an empty title first.
        return this.getText(R.string.title_suggestedUsers).toString();
    }

    public void onLookupResult(String response, ProgressCallback callback) {
        // Hides the progress indicator before the response is handed to the controller. The
        // response can be null after a failed lookup.
        callback.onComplete();
        getUserListController().loadUsers(response);
    }

    public void removeUserByScreenName(String screenName) {
        // Only users in the set can be found. The set itself changes only if the controller calls
        // back userRemoved.
        User user = findUserByScreenName(screenName);
        if (user != null) {
            getUserListController().removeUser(user);
        }
    }

    void postReload() {
        // Delays the reload by 2000 ms. ReloadRunnable skips it if the fragment has been detached
        // by then.
        handler.postDelayed(new ReloadRunnable(this), 2000);
    }

    /**
     * Follows the user, for the account the user picks when there are several, then tells the
     * listener; a dismissed account choice is onCancel.
     */
    public void follow(final String screenName, final AccountDialog.AccountDialogCallbackListener listener) {
        // With zero or one account there is no dialog, and the active account is used.
        List<TwitterAccount> accounts = AccountManager.getInstance().getAccounts();
        if (accounts.size() <= 1) {
            new FollowTask(this, screenName, true, listener).execute(AccountManager.getInstance().getActiveAccount());
            return;
        }
        // A one-element array lets the anonymous dialog set a flag that the dismiss listener
        // reads. The flag is set before dismiss(), because dismiss() triggers onDismiss, which
        // would otherwise report a cancel right after a pick.
        final boolean[] chosen = new boolean[1];
        AccountDialog dialog = new AccountDialog(getActivity()) {
            @Override
            public void onSelectListener(int accountId) {
                chosen[0] = true;
                dismiss();
                new FollowTask(SuggestedUsersFragment.this, screenName, true, listener)
                        .execute(AccountManager.getInstance().getAccountsByAccountId(accountId));
            }
        };
        // Any dismissal without a selected account reports onCancel to the listener.
        dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(android.content.DialogInterface d) {
                if (!chosen[0]) {
                    listener.onCancel();
                }
            }
        });
        dialog.show();
    }

    /** Unfollows the user with the active account. */
    public void unfollow(String screenName) {
        // There is no listener, so success is silent. Errors are still broadcast by FollowTask.
        new FollowTask(this, screenName, false, null).execute(AccountManager.getInstance().getActiveAccount());
    }

    /** Follows or unfollows one user for an account; a refusal is reported as a network error. */
    private static class FollowTask extends AsyncTask<TwitterAccount, Void, Exception> {
        private final SuggestedUsersFragment fragment;
        private final String screenName;
        private final boolean follow;
        private final AccountDialog.AccountDialogCallbackListener listener;

        FollowTask(SuggestedUsersFragment fragment, String screenName, boolean follow,
                   AccountDialog.AccountDialogCallbackListener listener) {
            this.fragment = fragment;
            this.screenName = screenName;
            this.follow = follow;
            this.listener = listener;
        }

        @Override
        protected Exception doInBackground(TwitterAccount... account) {
            try {
                // account[0] is the single account passed to execute. It is set on the shared API
                // object before the call.
                com.bridavik.net.api.twitter.TwitterApiWrapper api = fragment.app.getCachedApi().getTwitterApi();
                api.setAccount(account[0]);
                if (follow) {
                    api.befriend(screenName);
                } else {
                    api.breakFriendship(screenName);
                }
                // A null result means success. An exception is returned rather than thrown, so
                // onPostExecute can report it on the main thread.
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (error != null) {
                NetworkManager.broadcastError(fragment, error, fragment.getActivity());
            } else if (listener != null) {
                listener.onSuccess();
            }
        }
    }

    /** Fetches the users of the category (users/suggestions/:slug) and hands the answer on. */
    private static class UserLookupTask extends AsyncTask<String, Void, String> {
        private final SuggestedUsersFragment fragment;

        UserLookupTask(SuggestedUsersFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            fragment.setListShown(true);
        }

        @Override
        protected String doInBackground(String... slug) {
            try {
                // slug[0] is the query that startLookup passed to execute.
                return fragment.app.getCachedApi().getTwitterApi().getSuggestedUsers(slug[0]);
            } catch (Exception e) {
                // After a failure, null is returned and still reaches onLookupResult.
                NetworkManager.broadcastError(fragment, e, fragment.getActivity());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // Once the view has been destroyed, the result is dropped and the progress indicator
            // is left as it was.
            if (fragment.getView() == null) {
                return;
            }
            fragment.onLookupResult(response, new ProgressCallback() {
                @Override
                public void onComplete() {
                    fragment.stopLoading();
                }
            });
            // Once this task counts as finished, the list or the empty view is shown.
            fragment.getListView().post(new Runnable() {
                @Override
                public void run() {
                    fragment.setListShown(true);
                }
            });
        }
    }

    /** Keeps the fragment's user set and the list's adapter in step with the controller. */
    private static class SuggestedUsersCallback implements UserListController.Callback {
        private final SuggestedUsersFragment fragment;

        SuggestedUsersCallback(SuggestedUsersFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void userAdded(User user) {
            fragment.addUser(user);
        }

        @Override
        public void userRemoved(User user) {
            fragment.removeUser(user);
        }

        @Override
        public void usersChanged(List<User> users) {
            // A fresh adapter is installed on every change, but only while the fragment is
            // attached.
            if (fragment.getActivity() != null) {
                fragment.setListAdapter(new SuggestedUsersAdapter(fragment, users));
            }
        }
    }

    /** Starts the lookup again. */
    private static class ReloadRunnable implements Runnable {
        private final SuggestedUsersFragment fragment;

        ReloadRunnable(SuggestedUsersFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // Skips the reload once the fragment is no longer attached.
            if (fragment.getActivity() != null) {
                fragment.reload();
            }
        }
    }
}
