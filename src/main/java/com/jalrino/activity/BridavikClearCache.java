package com.jalrino.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;

import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.util.Strings;

public class BridavikClearCache extends Activity {
	private int themeId;
	static final String TAG = "BridavikClearCache";

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The theme is read and applied before super.onCreate so that the layout uses it.
        themeId = BridavikApplication.fromActivity(this).getAppSettings().getThemeId();

        setTheme(this.themeId);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_clearcache);
		((Button)findViewById(R.id.cancel)).setOnClickListener(new CancelClickListener(this));
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every onStart, so the confirmation appears again each time the screen becomes
		// visible.
		Strings.showDialog(this, 0);
	}

	/**
	 * The id is ignored, so every requested dialog is the clear-cache confirmation.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.pref_clearcache).setMessage(R.string.dialog_are_you_sure).setPositiveButton(R.string.alert_dialog_n_yes, new ClearCacheYesListener(this)).setNegativeButton(
				R.string.alert_dialog_n_no, new ClearCacheNoListener(this)).create();
	}
}
