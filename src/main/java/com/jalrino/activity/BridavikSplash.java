/*
 * Gates entry to sign-in. onCreate applies the theme, builds the splash layout and uses the stored
 * preferences to decide whether the Setup button may be used, starting an asynchronous licence
 * check when no result has been recorded yet. The licence outcome arrives through
 * SplashLicenseListener, which either enables Setup or shows the store or retry dialog built in
 * onCreateDialog. Setup, Enter, the unknown key code and D-pad down all lead to startRequestToken,
 * which launches the token activity with request code 100. onActivityResult marks the user logged
 * in and closes the splash only when that request returns RESULT_OK. licenseTask is shared by
 * onCreate, the retry listener and onDestroy.
 */
package com.jalrino.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridavik.dialog.DialogFactory;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.net.api.AnalyticsHelper;
import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.data.account.DataStore;
import com.jalrino.net.oauth.RequestTokenActivity;
import com.solronex.helper.UCLogger;
import com.bridavik.helper.BridavikPreferences;
import com.jalrino.util.LicenseCallback;
import com.jalrino.util.LicenseChecker;
import com.jalrino.util.LicenseTask;

public class BridavikSplash extends Activity {

	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog switches on them, so the
	 * three values must stay distinct.
	 */
	static final int DIALOG_CONNECTION_FAILED = 1;
	private static final int DIALOG_LICENSE_RETRY = 1380275282;
	private static final int DIALOG_LICENSE_MARKET = 1196381263;

	private CheckBox followCheckBox;
	Handler uiHandler;
	BridavikApplication app;
	BridavikPreferences settings;
	private ProgressBar progressBar;
	LicenseTask licenseTask;
	private LicenseCallback licenseCallback;
	Button setupButton = null;
	final String TAG = "BridavikSplash";
	/**
	 * Taken from the DataStore singleton when the activity object is constructed, before onCreate
	 * runs.
	 */
	protected SQLiteDatabase database = DataStore.getInstance().getDatabase();

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A task exists only if a check was started here or by a retry, and its checker is tested
		// separately; onDestroy on the checker runs only when both are present.
		if (this.licenseTask != null) {
			if (this.licenseTask.getChecker() != null) {
				this.licenseTask.getChecker().onDestroy();
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The application and its settings are fetched before super.onCreate so that setTheme
		// takes effect before any view is inflated.
		this.app = BridavikApplication.fromActivity(this);
		this.settings = this.app.getAppSettings();
		this.licenseCallback = new SplashLicenseListener(this);
		setTheme(this.app.getAppSettings().getThemeResId());

		super.onCreate(savedInstanceState);

		uiHandler = new Handler();

		// requestWindowFeature has to come before setContentView; the platform rejects it once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_splash);

		progressBar = (ProgressBar) findViewById(R.id.progress);

		this.setupButton = (Button)findViewById(R.id.setup);

		followCheckBox = (CheckBox) findViewById(R.id.follow_bridavik);
		// Following starts out selected; startRequestToken reads the box when sign-in begins.
		followCheckBox.setChecked(true);

		// With checking enabled there are three outcomes. No stored result starts a check and
		// keeps Setup disabled until allow() arrives. A stored negative result shows the store
		// dialog, whose dismissal finishes the activity. A stored positive result enables Setup at
		// once. Null settings or disabled checking also enable Setup.
		if ((null != settings) && (this.settings.isLicenseCheckEnabled())) {
			if (!this.settings.isLicenseChecked()) {
				this.setupButton.setEnabled(false);
				this.licenseTask = LicenseChecker.check(this, this.licenseCallback);
			} else if (!this.settings.isLicensed()) {
				this.setupButton.setEnabled(false);

				CrashAvoidanceHelper.showDialog(this, DIALOG_LICENSE_MARKET);
			} else {
				this.setupButton.setEnabled(true);
			}
		} else {
			this.setupButton.setEnabled(true);
		}

		setupSignUpLink();
		AnalyticsHelper.getInstance().event("opened_splash_screen", null);
		this.setupButton.setOnClickListener(new SetupClickListener(this));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// An id that matches no case returns null.
		Dialog dialog = null;
		switch(id) {
		case DIALOG_LICENSE_MARKET:
			dialog = DialogFactory.createUnlicensedDialog(this, R.string.dialog_license_market_message, new MarketLicenseListener(this));
			// This listener is attached only to the store dialog, so any dismissal of it,
			// including the one that follows its button, ends the splash.
			dialog.setOnDismissListener(new DialogDismissListener(this));
			break;
		case DIALOG_LICENSE_RETRY:
			// Retry starts a fresh check through the same callback; cancel finishes the activity.
			dialog = DialogFactory.createLicenseRetryDialog(this, R.string.dialog_license_retry_message, new LicenseRetryListener(this), new LicenseCancelListener(this));
			break;
		case DIALOG_CONNECTION_FAILED:
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.appicon_ut)
				.setMessage(CrashAvoidanceHelper.getString(this, R.string.alert_connection_failed_sentence))
				.setTitle(CrashAvoidanceHelper.getString(this, R.string.dialog_title_error))
				.setPositiveButton(R.string.general_ok, new ConnectionErrorOkListener(this))
				.create();
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		UCLogger.e(this.TAG, "onActivityResult");

		// Only the token request started in startRequestToken counts. Any other request code, or a
		// cancelled sign-in, leaves the splash open.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			this.app.getAppSettings().markLoggedIn();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		UCLogger.e(this.TAG, "onResume called");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch(keyCode) {
		// These keys act like the Setup button.
		case KeyEvent.KEYCODE_UNKNOWN:
		case KeyEvent.KEYCODE_ENTER:
			startRequestToken();
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			startRequestToken();
			return true;
		// Besides finishing, back broadcasts the "exit" action on "Bridavik.Tabswitch" so receivers
		// of that action can react.
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			Intent i = new Intent("Bridavik.Tabswitch");
			i.putExtra("Action", "exit");
			this.sendBroadcast(i);
			return true;
		}
		// Other keys return false so the default key handling still applies.
		return false;
	}

	final void startRequestToken() {
		Intent intent = new Intent(this, RequestTokenActivity.class);
		// Request code 100 is the value onActivityResult matches.
		startActivityForResult(intent, 100);
		AnalyticsHelper.getInstance().event("follow_bridavik", AnalyticsHelper.asMap("selection", String.valueOf(followCheckBox.isChecked())));
		// startActivityForResult returns at once, so the event and the stored follow choice are
		// written while the token activity is starting.
		app.getAppSettings().setFollowBridavik(followCheckBox.isChecked());
	}

	private void setupSignUpLink() {
		TextView signUpLink = (TextView) findViewById(R.id.login_sign_up_here);
		if (signUpLink != null) {
			signUpLink.setOnClickListener(new SignUpClickListener(this));
			Spannable bottomText = new SpannableString(CrashAvoidanceHelper.getString(this, R.string.login_sign_up_here));
			// indexOf must be above 0, so a '?' in the first position colours nothing. For
			// example, in "No account? Sign up" the '?' sits at index 10, so indices 11 to 19 ("
			// Sign up") are coloured with the opaque colour 0xFF0099FF.
			if (bottomText.toString().indexOf("?") > 0) {
				bottomText.setSpan(new ForegroundColorSpan(0xFF0099FF), bottomText.toString().indexOf("?") + 1, bottomText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			signUpLink.setText(bottomText);
		}
	}

	/** Enables Setup once the licence is confirmed; otherwise offers the store or another try. */
	static final class SplashLicenseListener implements LicenseCallback {
		private final BridavikSplash activity;

		SplashLicenseListener(BridavikSplash activity) {
			this.activity = activity;
		}

		@Override
		public void allow() {
			// Licence results can arrive after the user has left. The isFinishing guard keeps each
			// callback from changing or adding a dialog to a closing activity.
			if (!activity.isFinishing()) {
				activity.setupButton.setEnabled(true);
			}
		}

		@Override
		public void dontAllow() {
			if (!activity.isFinishing()) {
				CrashAvoidanceHelper.showDialog(activity, DIALOG_LICENSE_MARKET);
			}
		}

		@Override
		public void retry() {
			if (!activity.isFinishing()) {
				CrashAvoidanceHelper.showDialog(activity, DIALOG_LICENSE_RETRY);
			}
		}
	}

	/** Opens the app's page in the store and closes the splash. */
	static final class MarketLicenseListener implements DialogInterface.OnClickListener {
		private final BridavikSplash activity;

		MarketLicenseListener(BridavikSplash activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The store details URI is built from this app's own package name; NEW_TASK opens the
			// store in a task of its own.
			Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
			market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				activity.startActivity(market);
			} catch (android.content.ActivityNotFoundException e) {
				UCLogger.e(activity.TAG, "no store app", e);
			}
			// The splash finishes whether or not a store app was found.
			activity.finish();
		}
	}

	/** An unlicensed copy goes no further than the dialog. */
	static final class DialogDismissListener implements DialogInterface.OnDismissListener {
		private final BridavikSplash activity;

		DialogDismissListener(BridavikSplash activity) {
			this.activity = activity;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			activity.finish();
		}
	}

	static final class LicenseRetryListener implements DialogInterface.OnClickListener {
		private final BridavikSplash activity;

		LicenseRetryListener(BridavikSplash activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Replaces licenseTask so that onDestroy tears down the checker from the newest
			// attempt.
			activity.licenseTask = LicenseChecker.check(activity, activity.licenseCallback);
		}
	}

	static final class LicenseCancelListener implements DialogInterface.OnClickListener {
		private final BridavikSplash activity;

		LicenseCancelListener(BridavikSplash activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.finish();
		}
	}

	static final class ConnectionErrorOkListener implements DialogInterface.OnClickListener {
		private final BridavikSplash activity;

		ConnectionErrorOkListener(BridavikSplash activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// removeDialog also drops the cached instance, so the next showDialog for this id
			// builds a new dialog.
			activity.removeDialog(DIALOG_CONNECTION_FAILED);
		}
	}

	static final class SetupClickListener implements View.OnClickListener {
		private final BridavikSplash activity;

		SetupClickListener(BridavikSplash activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.startRequestToken();
		}
	}

	/** Opens Twitter's sign-up page in the browser. */
	static final class SignUpClickListener implements View.OnClickListener {
		private final BridavikSplash activity;

		SignUpClickListener(BridavikSplash activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Goes to a fixed sign-up address in the browser.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/signup")));
		}
	}
}
