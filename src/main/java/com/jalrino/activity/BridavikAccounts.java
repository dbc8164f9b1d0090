/*
 * Lists the stored accounts, plus one extra last row for adding an account. Tapping an account
 * opens AccountSettings, with that account's user id sent as the intent action. Tapping the last
 * row starts RequestTokenActivity with request code 999. reloadAccounts copies the list from
 * AccountManager on each onStart. After a successful add, onActivityResult broadcasts a refresh
 * request, reloads, and starts a background task that refreshes every avatar URL and then reloads
 * again. A one-time hint box stays visible until an account or the hint itself is tapped.
 */
package com.jalrino.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ListView;

import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.net.oauth.RequestTokenActivity;
import com.jalrino.util.ThemeManager;

import java.util.ArrayList;

public class BridavikAccounts extends BridavikBaseListActivity implements AdapterView.OnItemClickListener {

	public static final String NEED_REFRESH_ACCOUNTS_BROADCAST = BridavikAccounts.class.getPackage() + ".NEED_REFRESH_ACCOUNTS_BROADCAST";
	/**
	 * Holds TwitterAccount objects and is read by position in AccountsAdapter. reloadAccounts
	 * replaces the whole list rather than changing it.
	 */
	ArrayList accounts = new ArrayList();
	AccountsAdapter accountsAdapter;
	AccountManager accountStore;

	/**
	 * True only from a successful onActivityResult until the next onResume. While it is true,
	 * onStart skips its reload.
	 */
	private boolean skipRefresh;

	static final String TAG = "BridavikAccounts";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accountStore = AccountManager.getInstance();
		setContentView(R.layout.main_accounts);

        ThemeManager.setupActionBar(app, this, R.string.menu_accounts, getSupportActionBar(), true);

		accountsAdapter = new AccountsAdapter(this, this);
		getListView().setOnItemClickListener(this);
		getListView().setBackgroundColor(ThemeManager.getInstance().getListBackgroundColor());
		this.setListAdapter(accountsAdapter);

		showHoverInfo();
	}

	/**
	 * Copies the store's accounts and redraws the list. If there is no store, or the store returns
	 * null, the old list and display stay unchanged.
	 */
	public void reloadAccounts() {
		ArrayList accountsList = null;

		if (accountStore != null) {
			accountsList = accountStore.getAccounts();
		}

		if (accountsList != null) {
			// Copying means later changes to the returned list do not reach the adapter until the
			// next reload.
			this.accounts = new ArrayList(accountsList);
			accountsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		skipRefresh = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The flag set in onActivityResult is cleared in onResume, so it never outlives that return.
		if (!skipRefresh) {
			reloadAccounts();
		} else
			skipRefresh = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sent on every destroy, whether or not any account was changed here.
		sendBroadcast(new Intent("bridavik.broadcast.uberbar.accountslistmodified"));
	}

	/**
	 * Uses the same branching as onItemClick: positions below getCount() - 1 are accounts, and the
	 * last position is the add row. With 2 accounts getCount is 3, so positions 0 and 1 open
	 * settings and position 2 starts the add flow.
	 */
	protected void onAccountItemClick(ListView l, View v, int position, long id) {
		if (position < accountsAdapter.getCount() - 1) {
			hideHoverInfo();
			// The user id travels as the action string; an id of 42 becomes the action "42".
			startActivity(new Intent(this, AccountSettings.class).setAction(String.valueOf(((TwitterAccount) accounts.get(position)).getUserId())));
		} else {
			final Intent intent = new Intent(this, RequestTokenActivity.class);
			intent.setAction("");
			// onActivityResult acts only on this request code, 999.
			startActivityForResult(intent, 999);						
		}
	}

	/**
	 * Hides the hint box and marks it as seen; after that, the settings flag stops both this
	 * method and showHoverInfo from acting. If the layout has no hint box, the flag is not set.
	 */
	final void hideHoverInfo() {
		if (!app.getAppSettings().isHoverInfoSeen()) {
			View box = this.findViewById(R.id.hover_info_box);
			if (box != null) {
				box.setVisibility(View.GONE);
				app.getAppSettings().markHoverInfoSeen();
			}
		}
	}

	private void showHoverInfo() {
		if (!app.getAppSettings().isHoverInfoSeen()) {
			View box = this.findViewById(R.id.hover_info_box);
			if (box != null) {
				box.setVisibility(View.VISIBLE);
				box.setOnClickListener(new HoverInfoClickListener(this));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful return from the add flow refreshes. Cancels and other request codes do
		// nothing here.
		if (requestCode == 999 && resultCode == RESULT_OK) {
			sendBroadcast(new Intent(NEED_REFRESH_ACCOUNTS_BROADCAST));
			skipRefresh = true;
			reloadAccounts();

			// Updating info after we return from add account process
			new AccountsRefreshTask(this).execute(new Void[] {});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (position < accountsAdapter.getCount() - 1) {
			hideHoverInfo();
			startActivity(new Intent(this, AccountSettings.class).setAction(String.valueOf(((TwitterAccount) accounts.get(position)).getUserId())));
		} else {
			final Intent intent = new Intent(this, RequestTokenActivity.class);
			intent.setAction("");
			startActivityForResult(intent, 999);						
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			// Id 1 is the same value as the base class's DIALOG_ERROR. Here it shows a fixed
			// connection message, and its OK button returns to the main screen. Every other id
			// returns null.
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage("Connection failed").setTitle("Chirpline").setPositiveButton(R.string.general_ok, new ConnectionFailedListener(this)).create();
			break;
		}
		return dialog;
	}

	/**
	 * openMain starts BridavikMain and finishes this screen.
	 */
	public void returnToMain() {
		openMain();
		finish();
	}

	public void openMain() {
		Intent i = new Intent(this, BridavikMain.class);
		startActivity(i);
		finish();
	}

	/** One row per stored account, the active one marked, and a last row that adds an account. */
	static final class AccountsAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final BridavikAccounts activity;

		AccountsAdapter(Context context, BridavikAccounts activity) {
			this.inflater = LayoutInflater.from(context);
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// One more than the number of accounts: the extra last position is the add row, for
			// which getItem returns null.
			return activity.accounts.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position < activity.accounts.size() ? activity.accounts.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so both text views are set in every branch to leave no old text
			// behind.
			View row = convertView != null ? convertView : inflater.inflate(R.layout.list_item_account, parent, false);
			TextView name = (TextView) row.findViewById(R.id.account_name);
			TextView state = (TextView) row.findViewById(R.id.account_state);
			TwitterAccount account = (TwitterAccount) getItem(position);
			if (account == null) {
				name.setText(R.string.accounts_add);
				state.setText("");
			} else {
				name.setText("@" + account.getUsername());
				AccountManager store = activity.accountStore;
				// Compared by reference, so a row is marked active only if it holds the very
				// object that the store returns.
				boolean active = store != null && account == store.getActiveAccount();
				state.setText(active ? activity.getString(R.string.accounts_active) : "");
			}
			return row;
		}
	}

	/** After an account was added: reads each account's avatar again, then shows the list anew. */
	static final class AccountsRefreshTask extends AsyncTask<Void, Void, Void> {
		private final BridavikAccounts activity;

		AccountsRefreshTask(BridavikAccounts activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread over a copy of the store's list, calling updateAvatarUrl
			// once per account.
			for (Object account : new ArrayList(activity.accountStore.getAccounts())) {
				activity.accountStore.updateAvatarUrl((TwitterAccount) account);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reloads the list only if the screen is not closing.
			if (!activity.isFinishing()) {
				activity.reloadAccounts();
			}
		}
	}

	static final class ConnectionFailedListener implements DialogInterface.OnClickListener {
		private final BridavikAccounts activity;

		ConnectionFailedListener(BridavikAccounts activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.returnToMain();
		}
	}

	static final class HoverInfoClickListener implements View.OnClickListener {
		private final BridavikAccounts activity;

		HoverInfoClickListener(BridavikAccounts activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.hideHoverInfo();
		}
	}
}
