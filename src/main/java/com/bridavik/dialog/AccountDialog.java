/*
 * Shows a dialog with one button per stored account and passes the chosen account's id to the
 * subclass through onSelectListener. onCreate loads the layout, reads the accounts from the
 * AccountManager singleton and builds a button for each one. onStart then wires the cancel button.
 */
package com.bridavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;

public abstract class AccountDialog extends Dialog {
	
	private static final String TAG = "AccountDialog";
	LinearLayout buttonBox;	
	Activity activity;
	
	public AccountDialog(Activity context) {
		super(context);
		this.activity = context;
	}	

	@Override
	public void onStart() {
			
		Button cancelButton;
		
		// onStart runs after onCreate has set the content view, so the cancel button can be found
		// here.
		cancelButton = (Button) this.findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_accounts);
		setTitle(activity.getText(R.string.dialog_complete_action_using));
		
		buttonBox = (LinearLayout) this.findViewById(R.id.buttonBox);
		
		AccountManager manager = AccountManager.getInstance();

		for (TwitterAccount account: manager.getAccounts()) {
			Button button = new Button(activity);
			// The click handler casts this tag back to Integer, so the account id has to box to
			// Integer or the click throws ClassCastException.
			button.setTag(account.getAccountId());
			button.setText(account.toString());
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onSelectListener((Integer) v.getTag());
				}
			});
			
			Log.i(TAG, "AccountDialog::onCreate >> " + account.toString());
			// Inserting at index 0 puts each new button above the earlier ones, so accounts A, B,
			// C are shown as C, B, A.
			buttonBox.addView(button, 0);
		}

	}
	
	public abstract void onSelectListener(int accountId);
	
	public interface AccountDialogCallbackListener {

		public abstract void onSuccess();
		public abstract void onCancel();	

	}

}
