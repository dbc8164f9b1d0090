/*
 * Lets the user type or pick a recipient screen name, with suggestions from the cached followers
 * list, and hands the choice to the subclass through onUserSelect. onCreate builds the views,
 * loads followers on a background thread and wires the Done, Refresh and Cancel buttons. Refresh
 * toggles a SyncFriendsTask, and interactionListener disables input while the task reports
 * progress. The shared syncTask field is non-null only while a sync that this dialog started is
 * running. Call setText before show, because onStart reads it. Call disableUpdateFollowers before
 * the first show, because onCreate reads it.
 */
package com.bridavik.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.jalrino.model.twitter.User;
import com.bridavik.net.legacytasks.base.TaskParams;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.bridavik.net.tasks.SyncFriendsTask;
import com.bridavik.ui.adapter.AutoCompleteFriendsAdapter;
import android.os.AsyncTask;

import java.util.List;

public abstract class AutoCompleteDialog extends Dialog {
	AutoCompleteTextView recipientInput;
	AutoCompleteFriendsAdapter friendsAdapter;
	ProgressBar progressBar;
    FrameLayout progressLayout;
    UIInteractionListener interactionListener;
    TextView progressText;
	/**
	 * Starts empty so onStart always has a non-null string to put in the field.
	 */
	String text = "";
    boolean updateFollowersDisabled = false;
    SyncFriendsTask syncTask;
    Button doneButton, cancelButton, refreshButton;
    Context context;
    private BridavikApplication application;
	
	public AutoCompleteDialog(Context context) {
		super(context);
		this.context = context;
	}	
	
	public void setText(String text) {
		if (!text.equals("@")) {
			this.text = text;
		} else {
			this.text = "";
		}
	}

	@Override
	public void onStart() {
		
		recipientInput.setText(text);
		recipientInput.requestFocus();
		
		try {
			// Puts the cursor at the end of the preset text. For "@bob" the selection is (4, 4).
			recipientInput.setSelection(text.length() , text.length());
		} catch (Exception e) {
			
		}

		recipientInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

		    @Override
		    public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
		    	// Only the IME Done action is consumed. Any other action returns false, so its
		    	// default handling still runs.
		    	if (actionId == EditorInfo.IME_ACTION_DONE) {
		    		AutoCompleteDialog.this.onUserSelect(recipientInput.getText().toString());
			    	dismiss();
			    	return true;
		    	}
		        return false;
		    }
		});
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Enter reports the current text but leaves the dialog open, so repeated presses report it
		// again. Back closes the dialog without reporting. Any other key returns false.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			this.onUserSelect(recipientInput.getText().toString());
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.dismiss();
			return true;
		}
		return false;
	}

	/**
	 * onCreate replaces this value with BridavikApplication.getApp(), so it holds only until the
	 * dialog is first created.
	 */
	public void setApplication(BridavikApplication app) {
		this.application = app;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        application = BridavikApplication.getApp();
		// Kept final so the anonymous background task can read it.
		final TwitterApiPlus api = application.getCachedApi();

		setContentView(R.layout.dialog_autocomplete);

        // The listener reads the view fields only when its methods are called, so building it
        // before the views are looked up is fine.
        setupUIInteractionListener();
		
		setTitle(CrashAvoidanceHelper.getText(context, R.string.dialogtitle_autocomplete));
		
		recipientInput = (AutoCompleteTextView) this.findViewById(R.id.recipient);
		progressBar = (ProgressBar) this.findViewById(R.id.progressbar);
		progressLayout = (FrameLayout) this.findViewById(R.id.progress_layout);

        progressText = (TextView) this.findViewById(R.id.progresstext);

		// Asks for the soft keyboard to be visible as soon as the dialog window appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		// doInBackground reads followers off the main thread. onPostExecute runs on the main
		// thread, so it is where a new AutoCompleteFriendsAdapter is created and attached to the
		// input.
		new AsyncTask<Void, Void, List<User>>() {

			@Override
			protected List<User> doInBackground(Void... params) {
				return loadFollowers(params);
			}

            protected void onPostExecute(List<User> resultFromDoInBackground) {
                setFollowersAdapter(resultFromDoInBackground);
            }

            protected List<User> loadFollowers(Void... params) {
				return api.DBgetFollowers();
			}

			protected void setFollowersAdapter(List<User> result) {
				AutoCompleteFriendsAdapter adapter = new AutoCompleteFriendsAdapter(getContext());
				friendsAdapter = adapter;
				recipientInput.setAdapter(adapter);
			}

		}.execute();
		
		recipientInput.setAdapter(friendsAdapter);
		recipientInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
    			// A tap does nothing until an adapter is assigned and the tapped item is non-null.
    			// Otherwise the item's screen name is reported and the dialog closes.
    			if (friendsAdapter != null)
    				if (friendsAdapter.getItem(position) != null) {
    		    		onUserSelect(friendsAdapter.getItem(position).screenName);
    		    		dismiss();
    		    		
    				}
            }
        }); 
		
		doneButton = (Button) this.findViewById(R.id.buttonDone);		
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onUserSelect(recipientInput.getText().toString());
		    	dismiss();
			}
		});

		
		refreshButton = (Button) this.findViewById(R.id.buttonRefresh);		
		
		// The button is hidden only if disableUpdateFollowers ran before onCreate.
		if (updateFollowersDisabled) {
			refreshButton.setVisibility(View.GONE);
		} else {
			refreshButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Acts as a toggle. A non-null syncTask means a sync is running, so the click
					// cancels it and restores the label. Otherwise the click starts a sync and the
					// label changes to the stop text.
					if (syncTask != null) {
						syncTask.cancel(true);
						syncTask = null;
						refreshButton.setText(R.string.refresh_list_of_followers);
					} else {
						onRefreshClick();
						refreshButton.setText(R.string.dialogtitle_autocomplete_stop);
					}
				}
			});
		}
		
		cancelButton = (Button) this.findViewById(R.id.buttonCancel);		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}	
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels a running sync when the dialog stops, so the task does not keep driving this
		// dialog's views after it is gone.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
			refreshButton.setText(R.string.refresh_list_of_followers);
		}
	}
	
	private void onRefreshClick() {
		// The active account's stored sync timestamp is set to 0 before the task starts, so the
		// task finds no earlier sync time for that account.
		application.getPrefs().setLastFriendsSyncTimestamp(AccountManager.getInstance().getActiveAccount(), 0);
		Log.i("AutoCompleteDialog", "SyncFriendsTask requested");
        syncTask = new SyncFriendsTask();
        // The dialog's interactionListener is passed in, so the task's progress and start/end
        // callbacks update this dialog's progress views.
        syncTask.execute(interactionListener, new TaskParams(application, AccountManager.getInstance().getActiveAccount(), getContext()));
	}
	
	public void disableUpdateFollowers() {
		updateFollowersDisabled  = true;
	}
	
	/**
	 * Only the modal show/hide, progress and getTxt callbacks do anything. The other callbacks are
	 * empty.
	 */
	private void setupUIInteractionListener() {
		interactionListener = new UIInteractionListener() {

            ProgressDialog progressDialog;
            
			@Override
			public void showLoadingBar(int txt, String params) {
			}			
			
			@Override
			public void showModalLoadingDialog(int txt, String params) {
                // During a sync, Done and Cancel are hidden and the input is disabled, so no
                // recipient can be chosen mid-sync. Refresh stays visible so it can still stop the
                // sync.
                progressLayout.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                recipientInput.setEnabled(false);
			}
			
			@Override
			public void hideModalLoadingDialog() {
                progressLayout.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                // When the sync ends, the disabled flag is cleared, syncTask is nulled so the next
                // click starts a new sync, and the same toggle handler as in onCreate is installed
                // again.
                updateFollowersDisabled = false;
                syncTask = null;
                refreshButton.setText(R.string.refresh_list_of_followers);
                refreshButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (syncTask != null) {
                            syncTask.cancel(true);
                            syncTask = null;
                            refreshButton.setText(R.string.refresh_list_of_followers);
                        } else {
                            onRefreshClick();
                            refreshButton.setText(R.string.dialogtitle_autocomplete_stop);
                        }
                    }
                });
                recipientInput.setEnabled(true);
			}
			
			@Override
			public void hideLoadingBar() {
			}
			
			@Override
			public void showErrorDialog(int title, int txt, String message) {
			}

			@Override
			public void updateLoadingBarProgress(int progress) {
				Log.i("AutoCompleteDialog", "Progess " + progress);
				progressBar.setProgress(progress);
				// Shows the raw value with a percent sign. For example, progress 40 becomes "40%".
				progressText.setText(progress + "%");
			}

			@Override
			public void showMessage(int txt, String params) {
			}

			@Override
			public void redrawTimeline() {
			}

			@Override
			public void updateTimeline() {
			}
			
		    @Override
		    public CharSequence getTxt(int resId) {
		        return CrashAvoidanceHelper.getText(context, resId);
		    }

		};
	}	

	/**
	 * Receives the typed text or the tapped suggestion's screen name, and the text may be empty.
	 */
	public abstract void onUserSelect(String username);
}
