package com.jalrino.fragments.whatshotfragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.callback.ProgressCallback;
import com.jalrino.common.UserListController;
import com.jalrino.fragments.base.BaseListFragment;
import com.jalrino.model.twitter.User;
import com.jalrino.task.LoadStatus;

import java.util.HashSet;
import java.util.Iterator;

public class SuggestedUsersFragment extends BaseListFragment {

    private final String tag = "SuggestedUsersFragment";
    private String query;
    private BridavikApplication app;
    private UserListController userListController;
    private HashSet users;
    private UserLookupTask lookupTask;
    private Handler handler = new Handler();

    /**
     * Created on first use, so callers never see a null set.
     */
    private HashSet getUsers() {
        if (users == null) {
            users = new HashSet();
        }
        return users;
    }


    /**
     * Null users are ignored; duplicates are judged by User's equals and hashCode.
     */
    private void addUser(User user) {

        if (user != null) {
            if (!getUsers().contains(user)) {
                getUsers().add(user);
            }
        }
    }

    private void removeUser(User user) {
        if (user != null) {
            if (getUsers().contains(user)) {
                getUsers().remove(user);
            }
        }
    }

    /**
     * Matches ignoring case and skips null users and null screen names; returns the first hit, or
     * null when screenName is null or nothing matches.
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

    public SuggestedUsersFragment(String query) {
        super();
        this.query = query;
    }

    public SuggestedUsersFragment(String query, BridavikApplication app) {
        super();
        this.app = app;
        this.query = query;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is kept across configuration changes, so query and app survive an activity
        // restart.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Replaces any app passed to the constructor with the one from the attaching activity.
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
        // A new controller is made for every created view, and each new view starts its own
        // lookup.
        userListController = new UserListController(new SuggestedUsersCallback(this));
        startLookup();
    }


    @Override
    public void setListShown(boolean shown) {
        // The list shows only when asked to and it has rows. The empty view depends only on the
        // row count and whether a lookup runs, not on shown. Progress shows only while shown and a
        // lookup runs.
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
        // A null task means no lookup has been started yet.
        return lookupTask != null && lookupTask.getStatus() != LoadStatus.FINISHED;
    }


    @Override
    protected void stopLoading() {
        getProgressIndicator().setProgressVisible(false);
    }

    @Override
    protected void startLookup() {
        // Does nothing without a query. Each call makes a new task and leaves any earlier one as
        // it is.
        if (query != null) {
            lookupTask = new UserLookupTask(this);
            lookupTask.execute(new String[]{query});
        }
    }


    @Override
    public void reload() {
        startLookup();
    }

    @Override
    public String getTitle() {

        // getText needs the activity's resources, so an empty title is returned while detached.
        if (this.getActivity() == null) {
            return "";
        }

        return this.getText(R.string.title_suggestedUsers).toString();
    }

    public void onLookupResult(String response, ProgressCallback callback) {
        // The callback is completed before the users are loaded and must not be null.
        callback.onComplete();
        getUserListController().loadUsers(response);
    }

    public void removeUserByScreenName(String screenName) {
        // The user is looked up in this fragment's set but removed through the controller.
        User user = findUserByScreenName(screenName);
        if (user != null) {
            getUserListController().removeUser(user);
        }
    }

    void postReload() {
        // Runs ReloadRunnable 2000 ms later on the thread whose looper the handler was created on.
        handler.postDelayed(new ReloadRunnable(this), 2000);
    }
}
