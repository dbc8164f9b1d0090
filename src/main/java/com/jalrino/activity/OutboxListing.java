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
	 * reloadOutbox replaces this list with a new one from the database each time rather than
	 * updating it in place.
	 */
	ArrayList items = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Pass on the saved instance state to the parent Activity
        super.onCreate(savedInstanceState);

        setContentView (R.layout.main_outbox);

		ThemeManager.setupActionBar(app, this, R.string.menu_outboxlisting, getSupportActionBar(), true);
		
		TextView empty = (TextView) findViewById(R.id.empty);
		empty.setText(R.string.info_no_pending_requests);
		// The empty view shows the no-pending-requests text whenever the adapter has no rows.
		getListView().setEmptyView(empty);

		adapter = new OutboxAdapter(this, this);
		// The outbox is loaded here and again in onStart and onResume, so it is reread each time
		// the screen returns to the foreground.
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

	/**
	 * Rereads outbox items from the database, tells the adapter to redraw and updates the progress
	 * display.
	 */
	public void reloadOutbox() {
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
        // Dialog id 1 reports a failed connection; any other id goes to the base class.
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

    /**
     * Starts the main screen and closes the outbox, so back does not return here.
     */
    public void openMainScreen() {
	    Intent i = new Intent(this, BridavikMain.class);
	    startActivity(i);
	    finish();
    }

}
