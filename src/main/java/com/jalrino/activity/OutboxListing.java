/*
 * Lists the outbox items read from the app database, each with its text and the error that kept it
 * from being sent. A progress line shows either that sending is in progress or how many items are
 * waiting. The items list is replaced on every reloadOutbox call and read directly by the adapter.
 * Reloads happen in onCreate, onStart, onResume and after each tap action. Tapping a row offers to
 * send the outbox now or delete that item, and dialog 1 reports a failed connection and returns to
 * the main screen.
 */
package com.jalrino.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.jalrino.util.ThemeManager;

import java.util.ArrayList;

public class OutboxListing extends BridavikBaseListActivity {
    static final String TAG = "BridavikOutbox";
	private static final int MODE_PENDING = 2;
	private static final int MODE_SENDING = 3;
	
	protected LayoutInflater inflater;
	OutboxAdapter adapter;

	/**
	 * Raw list of TwitterApiPlus.OutboxItem objects. The adapter casts each element, so anything
	 * else stored here fails in getItemId or getView.
	 */
	ArrayList items = new ArrayList();

	ProgressBar progressSpinner;
	TextView progressText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Pass on the saved instance state to the parent Activity
        super.onCreate(savedInstanceState);

        setContentView (R.layout.main_outbox);

		ThemeManager.setupActionBar(app, this, R.string.menu_outboxlisting, getSupportActionBar(), true);
		
		TextView empty = (TextView) findViewById(R.id.empty);
		empty.setText(R.string.info_no_pending_requests);
		getListView().setEmptyView(empty);

		// The adapter must exist before reloadOutbox runs, because reloadOutbox calls
		// notifyDataSetChanged on it.
		adapter = new OutboxAdapter(this, this);
		// At this point the progress views have not been looked up yet, so updateProgress returns
		// early. onStart and onResume fill them in later.
		reloadOutbox();
		setListAdapter(adapter);

		getListView().setOnItemClickListener(new OutboxItemClickListener(this));
		
		inflater = LayoutInflater.from(this);

		progressSpinner = (ProgressBar) findViewById(R.id.activityspinner);
		progressText = (TextView) findViewById(R.id.progresstext);
    }

	@Override
	protected void onLoadingChanged(boolean isLoading) {
		
	}

	public void reloadOutbox() {
        // The reference is swapped rather than the list being filled in place. The adapter reads
        // listing.items on every call, so it sees the new list after notifyDataSetChanged.
        items = app.getDatabase().getOutboxItems();
		
		adapter.notifyDataSetChanged();
		updateProgress();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void onRefreshRequested() {
		;
	}

	@Override
	public void onResume() {
		super.onResume();

		reloadOutbox();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		reloadOutbox();
	}

	protected void onListItemClick(ListView l, View v, int position, final long id) {
	}
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
        // The OK button of dialog 1 leaves for the main screen through OutboxDialogOkListener.
        case 1:
            dialog = new AlertDialog.Builder(OutboxListing.this)
                .setIcon(R.drawable.appicon_ut)
                .setMessage("Connection failed")
                .setTitle("Bridavik")
                .setPositiveButton(R.string.general_ok, new OutboxDialogOkListener(OutboxListing.this)).create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }

	public void returnToMain(){
		openMainScreen();
		finish();		
	}

	/** Shows whether the outbox is being sent and how many items wait. */
	void updateProgress() {
		// Guards against calls made before onCreate has found these views.
		if (progressSpinner == null || progressText == null) {
			return;
		}
		boolean sending = com.jalrino.service.ConnectionAvailableReceiver.isSending();
		progressSpinner.setVisibility(sending ? View.VISIBLE : View.GONE);
		// The count both picks the plural form and fills its placeholder; for example, 3 items
		// chooses the form for 3 and inserts 3.
		progressText.setText(sending ? getString(R.string.info_sending)
				: getResources().getQuantityString(R.plurals.info_outbox_pending, items.size(), items.size()));
	}

    public void openMainScreen() {
	    Intent i = new Intent(this, BridavikMain.class);
	    startActivity(i);
	    finish();
    }

	/** The rows of the outbox: the text, and why it could not be sent yet. */
	static class OutboxAdapter extends android.widget.BaseAdapter {
		private final android.content.Context context;
		private final OutboxListing listing;

		OutboxAdapter(android.content.Context context, OutboxListing listing) {
			this.context = context;
			this.listing = listing;
		}

		@Override
		public int getCount() {
			return listing.items.size();
		}

		@Override
		public Object getItem(int position) {
			return listing.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the item's database id, which the click listener later passes to
			// deleteOutboxItem.
			return ((TwitterApiPlus.OutboxItem) getItem(position)).id;
		}

		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			// A recycled row is reused when one is offered. Otherwise the platform two-line layout
			// is inflated without attaching it, since the list attaches rows itself.
			View view = convertView != null ? convertView
					: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
			TwitterApiPlus.OutboxItem item = (TwitterApiPlus.OutboxItem) getItem(position);
			((TextView) view.findViewById(android.R.id.text1)).setText(item.message);
			((TextView) view.findViewById(android.R.id.text2)).setText(item.errorMessage);
			return view;
		}
	}

	/** A tapped item can be sent now or deleted. */
	static class OutboxItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		private final OutboxListing listing;

		OutboxItemClickListener(OutboxListing listing) {
			this.listing = listing;
		}

		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, final long id) {
			new AlertDialog.Builder(listing)
					.setItems(new CharSequence[] {listing.getString(R.string.outbox_send_now), listing.getString(R.string.outbox_delete)},
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(android.content.DialogInterface dialog, int which) {
									// Index 0 is the send-now entry and any other index is the
									// delete entry, matching the order of the array above.
									if (which == 0) {
										new com.jalrino.service.ConnectionAvailableReceiver.SendOutboxTask().execute(listing);
									} else {
										listing.app.getDatabase().deleteOutboxItem(id);
									}
									// Reloads after either choice so the list and the progress
									// line reflect the new state.
									listing.reloadOutbox();
								}
							}).show();
		}
	}

	static class OutboxDialogOkListener implements android.content.DialogInterface.OnClickListener {
		private final OutboxListing listing;

		OutboxDialogOkListener(OutboxListing listing) {
			this.listing = listing;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			listing.returnToMain();
		}
	}
}
