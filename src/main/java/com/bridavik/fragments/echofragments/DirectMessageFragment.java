package com.bridavik.fragments.echofragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bridavik.R;
import com.bridavik.SingleDirectMessageActivity;
import com.bridavik.async.AbsAsyncTask;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.SingleDirectMessageFragment;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.NetworkException;
import com.jalrino.model.twitter.DirectMessage;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.UberCoreAPI;
import com.bridavik.ui.adapter.MessageThreadsAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.List;

public class DirectMessageFragment extends BaseTweetTimelineWithAccountSelection {

	/**
	 * The action is the package name plus a suffix, e.g.
	 * "com.bridavik.fragments.echofragments.DIRECT_MESSAGE_CHANGED".
	 */
	public static final String DIRECT_MESSAGE_CHANGED = DirectMessageFragment.class.getPackage().getName()+".DIRECT_MESSAGE_CHANGED";
	
    private int mAttempts;
    
    private BroadcastReceiver messageDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateContent();
        }
    };
    
	public static final String TAG = "SingleDirectMessageFragment";
	
	public static DirectMessageFragment newInstance(Bundle extras) {
		DirectMessageFragment dmF = new DirectMessageFragment();

		dmF.setArguments(extras);
		
		return dmF;
	}

	
	@Override
	public void onAttach(Activity activity) {
	   
	    super.onAttach(activity);
	    // Registered on attach and unregistered on detach, so broadcasts refresh the list only
	    // while attached.
	    activity.registerReceiver(messageDeletedReceiver, new IntentFilter(DIRECT_MESSAGE_CHANGED));
	}
	
	@Override
	public void onDetach() {
	   
	    super.onDetach();
	    getActivity().unregisterReceiver(messageDeletedReceiver);
	}
	
	protected String buildLogTag() {
		// The account id is appended without a separator, e.g. account 42 gives
		// "SingleDirectMessageFragment42".
		return (account == null) ? TAG : TAG + account.getAccountId() ;
	}
	
	@Override
    public void onRefresh(boolean manualRefresh) {
    	
		UCLogger.i(TAG, "::onRefresh: " + manualRefresh);

        // Skips overlapping refreshes; the flag is set just before the background load starts and
        // cleared when it finishes or is cancelled.
        if (getStatusOfRefreshing()) {
            return;
        }

        super.onRefresh(manualRefresh);

        updateContent();

	}

	@Override
	protected void createListAdapter() {

        if (getActivity() == null) {
            return;
        }

        // Without a usable selected account, an adapter is built only if a cached API and an
        // active account exist; with no adapter, showContent() just hides the progress bar.
        if (account == null || !account.hasCredentials()) {

            if (app == null || app.getCachedApi() == null) {
                return;
            }

            TwitterAccount activeAccount = AccountManager.getInstance().getActiveAccount();

            if (activeAccount == null) {
                return;
            }
        }

        // Starts empty; showContent() fills it through updateList().
        MessageThreadsAdapter threadsAdapter = new MessageThreadsAdapter(getActivity(), new java.util.ArrayList<DirectMessage>());
		threadsAdapter.setmImageFetcher(imageFetcher);
		
		setListAdapter(threadsAdapter);
		
	}

	@Override
	protected void onAccountChanged(TwitterAccount newAccount) {
		super.onAccountChanged(newAccount);
		// Gives the newly selected account its own retry on an empty list.
		mAttempts = 0;
		showContent();
	}

	@Override
	public void updateContent() {
		
		{
			showProgressBar();
		}

		// Every early return must hide the progress bar and end the pull-to-refresh animation,
		// since the loading state was already shown above.
		if (getStatusOfRefreshing() || app==null) {
			hideProgressBar();
            getPullToRefreshListView().onRefreshComplete();
			return;
		}

        // check network availability
        if (!NetworkManager.getInstance().isNetworkAvailable()) {
            hideProgressBar();
            getPullToRefreshListView().onRefreshComplete();
            if (!UberCoreAPI.checkApplicationStatusIsError(getActivity()))
                NetworkManager.broadcastError(this, new NetworkException(CrashAvoidanceHelper.getString(this, R.string.alert_connection_failed_sentence)), getActivity());
            return;
        }

        // check rate limit
        if (app.getCachedApi().getTwitterApi().isRateLimited()) {
            getPullToRefreshListView().onRefreshComplete();
            hideProgressBar();
            if (!UberCoreAPI.checkApplicationStatusIsError(getActivity()))
                NetworkManager.broadcastError(this, new NetworkException(CrashAvoidanceHelper.getString(this, R.string.alert_rate_limit_title)), getActivity());
            return;
        }

		// Set only after all checks pass, so a refused load never leaves the flag stuck at true.
		setStatusOfRefreshing(true);

		new AbsAsyncTask<DirectMessageFragment,Void,Void,List<DirectMessage>>(DirectMessageFragment.this) {

			@Override
			protected List<DirectMessage> doInBackground ( Void... params) {
                return loadDirectMessages(params);
			}

            protected boolean isResultEmpty() {
                // A missing adapter counts as empty.
                return getListAdapter()!=null
                        ? getListAdapter().isEmpty()
                        : true;
            }

            protected java.util.List<DirectMessage> loadDirectMessages(Void[] params) {
                
                try {
                    // sync the updates
                    TwitterAccount act = (account==null || !account.hasCredentials()) ? AccountManager.getInstance().getActiveAccount() : account;
                    long lastCheck = app.getPrefs().getLastDirectMessageCheck(app.getCachedApi().getDB());

                    List<DirectMessage> updates = app.getCachedApi().UpdateDirectMessagesForAccount(act, lastCheck, app.getCachedApi().getLatestDbForAccount(AccountManager.getInstance().getActiveAccount()));
                    return updates;

                } catch (Exception e) {
                    // don't show alert if app in background
                    if (getActivity()!=null && !UberCoreAPI.checkApplicationStatusIsError(getActivity()))
                        NetworkManager.broadcastError(DirectMessageFragment.this, e, getActivity());
                }

                // On any failure the result is an empty list; the error is broadcast only while
                // attached and while the app status is not already an error.
                return new ArrayList<DirectMessage>(0);
            }


			@Override
			protected void onResult(com.bridavik.fragments.base.BaseBridavikFragment inst, List<DirectMessage> result) {
				super.onResult(inst,result);
                UCLogger.i(TAG,"onSafePostExecute");
				// Cleared here and on cancel, otherwise every later updateContent() would return
				// early.
				setStatusOfRefreshing(false);
				showContent();
                getPullToRefreshListView().onRefreshComplete();

			}

			@Override
			protected void onCancelled(DirectMessageFragment inst) {
			    super.onCancelled(inst);
				setStatusOfRefreshing(false);
                getPullToRefreshListView().onRefreshComplete();
			}

		}.execute();

	}

	@Override
	public void onResume() {
		
		// Read before super.onResume() so the value reflects whether the UI existed before this
		// resume; showContent() runs here only when it did not.
		boolean createdUI = getListAdapter() != null && !getListAdapter().isEmpty();
		
		super.onResume();

		clearUnreadCount();
		
		if (!createdUI) {
			showContent();
		}
	}

	@Override
	protected void onItemSelected(Object item) {
	}

	@Override
	protected void onItemClicked(Object item) {
		openDirectMessage((DirectMessage) item);
		
	}

	@Override
	protected void onItemLongClicked(Object item) {
		
		if(item instanceof DirectMessage){
			openDirectMessage((DirectMessage)item);
		}
		
	}

	public void openDirectMessage(DirectMessage dm) {

        if (getActivity() == null) {
            return;
        }

        View sectageFragmentView = getActivity().findViewById(R.id.single_tweet_fragment);

        // No detail pane means a single-pane layout, so the message opens in its own activity.
        if (sectageFragmentView == null){ // no detail pane, open in its own activity

            Intent singleTweetIntent = new Intent(getActivity(), SingleDirectMessageActivity.class);
            singleTweetIntent.putExtra("EXTRA_MESSAGE", dm);
            getActivity().startActivity(singleTweetIntent);

        }
        else {
            Bundle args = new Bundle();
            args.putString("EXTRA_CONVERSATION_USER_SCREEN_NAME", dm.getOtherPartyName(false));
            args.putLong("EXTRA_CONVERSATION_USER_ID", dm.getOtherPartyId());
            args.putBoolean("EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", true);

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            SingleDirectMessageFragment frag = SingleDirectMessageFragment.newInstance(args);

            // Allows the commit after state is saved, at the cost of losing the transaction if
            // state is restored.
            ft.replace(R.id.single_tweet_fragment, frag).commitAllowingStateLoss();

            // The new fragment receives the same arguments directly rather than waiting for the
            // transaction to run.
            frag.updateContent(args);
        }


	}

    @Override
    public boolean canHaveAdvertismentUnitOnTop() {
        return true;
    }

    @Override
    protected void clearUnreadCount() {

        if (getActivity() == null) {
            return;
        }

        int currentCount = BridavikPreferences.getDirectCount(getActivity());

        // Resets and refreshes the indicator only when there is something to clear.
        if (currentCount > 0){
            prefs.resetDirectMessageCount(getActivity());

            updateUnreadCounters();
        }


    }

	@Override
	protected void resetState() {
		super.resetState();
	}

	@Override
	public int getUnreadItemsCount() {
        if (getActivity() == null) {
            return 0;
        }
		return BridavikPreferences.getDirectCount(getActivity());
	}

    @Override
    protected boolean canMarkUnreadTweets(){
        return true;
    }

    protected boolean isUnreadIndicatorEnabled(){
		// The indicator is off only when the option is exactly "none".
		return !(prefs.getUnreadOptions().equals("none"));
	}

    @Override
    protected boolean isHeaderEnabled() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_direct_messages);
        getPullToRefreshListView()
                .setPullLabel(CrashAvoidanceHelper.getText(this, R.string.p2r_from_bottom_pull_label_messages).toString(),
                        PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
    }

    @Override
    public void hideProgressBar() {
        super.hideProgressBar();

    }

    @Override
    public String getCaption(){
		return uiListener.getTxt(R.string.general_directs).toString();
	}

    @Override
    protected void showContent() {

        ListAdapter adapter = getListAdapter();

        hideEmptyViews();
        if (adapter==null || !(adapter instanceof MessageThreadsAdapter)) {
            hideProgressBar();
            return;
        }

        MessageThreadsAdapter threadsAdapter = (MessageThreadsAdapter) adapter;

        threadsAdapter.updateList(new MessageThreadsAdapter.UpdateListListener() {
            @Override
            public void onComplete(MessageThreadsAdapter adapterThreads) {
                // An empty result triggers one extra load before the empty view is shown;
                // mAttempts goes back to 0 only when the account changes, so later empty loads
                // show the empty view at once.
                if (adapterThreads.getCount()==0){
                    // retry the load once before showing the empty view
                    if(mAttempts<1){
                        mAttempts++;
                        updateContent();
                    }else{
                        hideProgressBar();
                        showEmptyViews();
                    }
                } else {
                    hideProgressBar();
                }
                // The first message is opened automatically only while this fragment is visible to
                // the user.
                if(getUserVisibleHint()){
                	openFirstVisibleMessage();
                }
            }
        });

    }

	@Override
	protected void openFirstVisibleMessage() {

        if (getActivity() == null) {
            return;
        }

        View sectageFragmentView = getActivity().findViewById(R.id.single_tweet_fragment);

        if (sectageFragmentView == null){ // no detail pane to fill
            return;
        }

		ListView lView = getListView();
		
		if(lView==null)
			return;

		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		
		ListAdapter lAdapter = getListAdapter();
		
		if(	lAdapter != null &&
			lAdapter instanceof MessageThreadsAdapter &&
			lAdapter.getCount() > 0 ){
		
			Object tag = lAdapter.getItem(firstVisiblePosition);
			
			if(tag instanceof DirectMessage){
				openDirectMessage((DirectMessage)tag);
				
				if(lView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE){
					// The checked position counts header views while the adapter index does not,
					// so the header count is added.
					lView.setItemChecked(firstVisiblePosition + lView.getHeaderViewsCount(), true);
					
				}
			}
		} 
	}
}
