/*
 * Sets up a pull-to-refresh list for a fragment: onViewCreated finds the list, empty view and
 * retry button, applies the theme background and the user's pull preference, and plays sounds as
 * refresh state changes. Pulls from either end go through onRefresh, which subclasses override.
 * When pulling is disabled, a reload menu item takes its place, and that item and the retry button
 * both call manualUpdateContent. The list field is assigned in onViewCreated, so applyTheme and
 * getListView rely on that having run first.
 */
package com.bridavik.fragments.base;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.ui.adapter.TweetAdapter;
import com.jalrino.ui.widgets.UberPullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

public abstract class BasePull2RefreshFragment extends BaseBridavikFragment
        implements PullToRefreshBase.OnRefreshListener2 {

    private UberPullToRefreshListView pullToRefreshListView;

    private boolean refreshingStatus = false;

    public final void setStatusOfRefreshing(boolean isRefreshIdle) {
        this.refreshingStatus = isRefreshIdle;
    }

    public final boolean getStatusOfRefreshing() {
        return refreshingStatus;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pullToRefreshListView = (UberPullToRefreshListView) view.findViewById(R.id.list);
        pullToRefreshListView.setOnRefreshListener(this);
        pullToRefreshListView.setBackgroundColor(
                ThemeHelper.getAdditionalThemeParameters().getBackgroundColor());
        // Pulling is on only when the preference does not disable it; in the disabled case
        // onCreateOptionsMenu adds a reload item instead.
        pullToRefreshListView.setPullEnabled(!prefs.isPullToRefreshDisabled());

        pullToRefreshListView.setDisableScrollingWhileRefreshing(false);
        emptyTextView = (TextView) view.findViewById(R.id.empty);
        retryButton = (Button) view.findViewById(R.id.retry);
        emptyContainer = (LinearLayout) view.findViewById(R.id.center_holder);
        // The layout may have no retry button, so the click listener is attached only when one is
        // found.
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only a TweetAdapter is emptied before the reload; any other adapter keeps
                    // its rows while manualUpdateContent runs.
                    if (getListAdapter() != null
                            && getListAdapter() instanceof TweetAdapter) {
                        ((TweetAdapter) getListAdapter())
                                .clearWithNotify();
                    }
                    manualUpdateContent();
                }
            });
        }
        // The container holding the empty text and retry button is shown by the list whenever it
        // has no rows.
        pullToRefreshListView.setEmptyView(emptyContainer);
        pullToRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State event,
                    PullToRefreshBase.Mode direction) {
                //  When the page is refreshing, get the instance of Bridavik application
                //  and plays pull-to-refresh sound effect
                if (event == PullToRefreshBase.State.REFRESHING) {
                    // The listener can fire while the fragment has no activity, so the sound is
                    // skipped when getActivity returns null.
                    if (getActivity() != null) {
                        ((BridavikApplication) getActivity().getApplication()).getSoundThemePlayer()
                                .playPullToRefresh();
                    }
                    //  When the page state is changed back to normal,
                    //  and plays refreshed sound effect.
                } else if (event == PullToRefreshBase.State.RESET) {
                    if (getActivity() != null) {
                        ((BridavikApplication) getActivity().getApplication()).getSoundThemePlayer()
                                .playRefreshed();
                    }
                }
            }
        });
    }

    @Override
    public final void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // A pull from the top becomes onRefresh(false); the matching pull from the bottom below
        // passes true.
        hideProgressBar();
        onRefresh(false);
    }

    @Override
    public final void onPullUpToRefresh(PullToRefreshBase refreshView) {
        hideProgressBar();
        onRefresh(true);
    }

    /**
     * Does nothing by default; subclasses override it to load content for the pulled end.
     */
    public void onRefresh(boolean pullUp) {

    }

    public UberPullToRefreshListView getPullToRefreshListView() {
        return pullToRefreshListView;
    }

    @Override
    public ListView getListView() {
        // Returns the plain ListView wrapped by the pull-to-refresh widget, or null before
        // onViewCreated has run.
        return pullToRefreshListView != null ? pullToRefreshListView.getRefreshableView() : null;
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        int background = ThemeHelper.getAdditionalThemeParameters().getBackgroundColor();
        // Reapplies the background set in onViewCreated so a theme change reaches the list.
        pullToRefreshListView.setBackgroundColor(background);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (prefs.isPullToRefreshDisabled()) {
            // The string resource id doubles as the item id, which is how onOptionsItemSelected
            // recognises the reload item.
            MenuItem menuItem = menu.add(0, R.string.general_reload, 0, CrashAvoidanceHelper.getString(this,
                    R.string.general_reload));
            menuItem.setIcon(R.drawable.ic_menu_refresh);
            MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.string.general_reload) {
            manualUpdateContent();
        }
        // The reload item is passed to the superclass too, so its handling runs for every item.
        return super.onOptionsItemSelected(item);
    }
}
