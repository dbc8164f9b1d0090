/*
 * Common base for the app's screens. onCreate applies the theme from settings before the super
 * call, then creates the handler and gets the data store. onStart registers an error receiver for
 * the network-error, info and two other actions, and onStop removes it. The class implements the
 * task and fragment callback interfaces and maps them onto one shared progress dialog, toasts, the
 * DIALOG_ERROR dialog (whose text is the errorMessage field) and the window's indeterminate
 * progress. Work arriving from other threads reaches the UI thread through small Runnable classes.
 */
package com.jalrino.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalrino.BridavikApplication;
import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.jalrino.data.account.DataStore;
import com.bridavik.dialog.DialogFactory;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.net.ErrorReceivers;
import com.jalrino.net.tasks.callback.TaskCallback;
import com.jalrino.service.ErrorBroadcastReceiver;
import com.solronex.helper.UCLogger;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.jalrino.util.ThemeManager;

public class BridavikBaseActivity extends SherlockFragmentActivity implements TaskCallback, UIInteractionListener {

	public static final int DIALOG_ERROR = 1;
	public static int defaultCode = 200;
	/**
	 * Static, so the selected tweet is shared by all screens and outlives any one of them;
	 * BridavikBaseListActivity.selectTweet sets it.
	 */
	public static Tweet currentTweet;

    /** A handler for running task in the UI thread */
    protected Handler handler;
    public BridavikApplication app;

    protected DataStore dataStore;
    /**
     * Once true, startLoading does nothing.
     */
    protected boolean loading = false;
	/**
	 * The text of the DIALOG_ERROR dialog. showPopUp overwrites it, and ShowErrorTask falls back
	 * to it when no message is given.
	 */
	protected String errorMessage = "Connection failed.";
    String appName = "Chirpline";
    protected String subtitle;
    
	/**
	 * Created on the first onStart and kept afterwards, so each start registers the same object
	 * that the previous onStop unregistered.
	 */
	public ErrorBroadcastReceiver errorReceiver;

	/**
	 * The single modal progress dialog; showing a new one first dismisses one that is still
	 * showing.
	 */
	private ProgressDialog progressDialog;

	private int themeId;

	protected static boolean themeEnabled = true;

	public int retryCount = 0;

	private static final String TAG = "BridavikBaseActivity";
	protected ProgressBar progressBar;
	protected TextView statusText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (BridavikApplication) this.getApplication();
		// The theme has to be set before super.onCreate to apply to the views created from then
		// on.
		themeId = app.getAppSettings().getThemeId();
		setTheme(themeId);
		super.onCreate(savedInstanceState);
        // Must exist before onStart, which hands it to the error receiver.
        handler = new Handler();

		dataStore = app.getTimelineManager();
	}

	protected void onSetup(Bundle savedInstanceState) {

	}

	/*
	 * Returns this activity as the task callback
	 */
	public TaskCallback getCallbacks() {
		return this;
	}

	@Override
	protected void onStart() {
		super.onStart();
        if (errorReceiver == null) {
            errorReceiver = new ErrorBroadcastReceiver(this, handler);
        }
        // Registered on each start and removed on each stop, so these broadcasts are handled only
        // between onStart and onStop.
        ErrorReceivers.register(this, errorReceiver, new String[]{
			"com.jalrino.networkerror",
			"com.jalrino.info",
			
			"com.solronex.wax.action.chime_posted",
			"com.solronex.wax.action.chime_hidden"
			});
	}

    @Override
    protected void onStop() {
        super.onStop();
        ErrorReceivers.unregister(this, errorReceiver);
    }

	@Override
	public void showMessage(int type, int progressMessage, String message) {
        // With no text given, the resource progressMessage is looked up, so showMessage(0,
        // someRes, null) toasts that resource's text.
        if (message == null) {
            message = CrashAvoidanceHelper.getString(this, progressMessage);
		}
        final String t = message;
        // May be called from any thread; the toast itself is shown on the UI thread.
        runOnUiThread(new ShowMessageTask(this, t));
	}	

	@Override
	public void showProgress(int type, String message) {
		try {
			// A dialog that exists but is no longer showing is not dismissed, only replaced.
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			progressDialog = new ProgressDialog(this);
			// Without a message, type is looked up as a string resource id.
			progressDialog.setMessage(message == null ? getLocalizedText(type) : message);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgressDone(int type, String message) {
		onLoadingChanged(true);
	}

	@Override
	public void onProgress(int progress) {
		UCLogger.e(TAG, "Progress " + progress);
	}

	@Override
	public void hideProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTaskQueued() {
	}

	@Override
	public void onTaskStarted() {
	}

	@Override
	public void onTaskFinished() {
		onLoadingChanged(false);
	}

	@Override
	public void onMessageShown(int code, String errorMessage) {
		// Can be called from any thread; a null message falls back to the errorMessage field when
		// the task runs.
		runOnUiThread(new ShowErrorTask(this, errorMessage, code));
	}

	@Override
	public CharSequence getLocalizedText(int message) {
		return CrashAvoidanceHelper.getText((Context) this, message);
	}

	/**
	 * Hook for subclasses. startLoading and onProgressDone call it with true, and onTaskFinished
	 * calls it with false.
	 */
	protected void onLoadingChanged(boolean refreshing) {
	}

	protected void onLoad() {
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void showProgressMessage(String text) {
		showProgressWithContext(text, this);
	}

	protected void showProgressWithContext(String text, Context context) {
		try {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(text);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onRefreshChanged(boolean refreshing) {
	}

	/**
	 * Only the first call acts. It signals the loading change, updates the action-bar indicator,
	 * and starts a thread that forwards errorMessage to the error popup.
	 */
	public void startLoading(String errorMessage, boolean refreshing) {
		if (loading == false) {
			onLoadingChanged(true);
			loading = true;
            ThemeManager.updateLoadingIndicator(this);

			// The thread only posts back to the UI thread; a null message makes it end without
			// doing anything.
			Thread th = new Thread(new ErrorPopupThread(this, errorMessage));
			th.start();
		}
	}

	public void showErrorDialog(String errorMessage) {
		showPopUp(errorMessage, getLocalizedText(R.string.dialog_title_error).toString());
	}

	/**
	 * Logs the message and stores it for DIALOG_ERROR. Nothing is shown until the caller displays
	 * that dialog.
	 */
	public void showPopUp(String errorMessage, String title) {

		UCLogger.e(TAG, "PopUp Message " + errorMessage);

		this.errorMessage = errorMessage;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
		switch (item.getItemId()) {
		// Menu id 0 is handled the same as the home button.
		case android.R.id.home:
        case 0:
			// Below API 16, NavUtils decides whether to rebuild a back stack. From 16 on, NEW_TASK
			// with CLEAR_TOP brings BridavikMain to the top, and this screen is finished.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				Intent upIntent = new Intent(this, BridavikMain.class);
				if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
					// This activity is not part of the application's task, so create a new task
					// with a synthesized back stack.
					TaskStackBuilder.create(this).addNextIntent(upIntent).startActivities();
					finish();
				} else { // This activity is part of the application's task, so simply navigate up to the hierarchical parent activity.
					NavUtils.navigateUpTo(BridavikBaseActivity.this, upIntent);
				}
			} else {
				Intent upIntent = new Intent(this, BridavikMain.class);
				upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(upIntent);
				finish();
			}
            handled = true;
			break;
		default:
            handled = super.onOptionsItemSelected(item);
		}
        return handled;
	}

	protected Intent createMainIntent() {
		return new Intent(this, BridavikMain.class);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ERROR:
			// Built from errorMessage only when first created. Callers therefore call removeDialog
			// before showDialog, so a new message gets a new dialog instead of the cached one.
			dialog = DialogFactory.createErrorDialog(this, errorMessage, "Error");
			break;
		default:
            dialog = super.onCreateDialog(id);
            break;
		}

		return dialog;
	}

	/** True from startLoading on; the action bar shows the loading indicator meanwhile. */
	public boolean isLoading() {
		return loading;
	}

	// --- UIInteractionListener: what the hosted fragments ask of the screen ---

	@Override
	public void showLoadingBar(int messageRes, String message) {
		// Uses the window's indeterminate progress; messageRes and message are not used.
		setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void hideLoadingBar() {
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public void updateLoadingBarProgress(int progress) {
		onProgress(progress);
	}

	@Override
	public void showModalLoadingDialog(int messageRes, String message) {
		showProgressMessage(message != null ? message : getLocalizedText(messageRes).toString());
	}

	@Override
	public void hideModalLoadingDialog() {
		dismissProgress();
	}

	@Override
	public void showErrorDialog(int titleRes, int messageRes, String extra) {
		String message = getLocalizedText(messageRes).toString();
		// extra goes on a new line under the message: "Failed" with extra "timeout" becomes
		// "Failed\ntimeout".
		if (extra != null && extra.length() > 0) {
			message = message + "\n" + extra;
		}
		showPopUp(message, getLocalizedText(titleRes).toString());
		// Drops the cached dialog so that onCreateDialog rebuilds it with the new text.
		removeDialog(DIALOG_ERROR);
		showDialog(DIALOG_ERROR);
	}

	@Override
	public void showMessage(int messageRes, String message) {
		showMessage(0, messageRes, message);
	}

	@Override
	public void redrawTimeline() {
	}

	@Override
	public void updateTimeline() {
		// A local broadcast, delivered only inside this app to listeners of the fragments' refresh
		// action.
		android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(com.bridavik.fragments.base.BaseBridavikFragment.BROADCAST_REFRESH));
	}

	@Override
	public CharSequence getTxt(int resId) {
		return getLocalizedText(resId);
	}

	/** Shows a message as a toast. */
	static class ShowMessageTask implements Runnable {
		private final BridavikBaseActivity activity;
		private final String message;

		ShowMessageTask(BridavikBaseActivity activity, String message) {
			this.activity = activity;
			this.message = message;
		}

		@Override
		public void run() {
			// Skips a null message and a screen that is finishing, because the task can run after
			// the screen has started closing.
			if (message != null && !activity.isFinishing()) {
				CrashAvoidanceHelper.showToast(activity, message, android.widget.Toast.LENGTH_SHORT);
			}
		}
	}

	/** Shows an error message with its code in the error dialog. */
	static class ShowErrorTask implements Runnable {
		private final BridavikBaseActivity activity;
		private final String message;
		private final int code;

		ShowErrorTask(BridavikBaseActivity activity, String message, int code) {
			this.activity = activity;
			this.message = message;
			this.code = code;
		}

		@Override
		public void run() {
			if (activity.isFinishing()) {
				return;
			}
			UCLogger.e(TAG, "Error " + code + ": " + message);
			// Falls back to errorMessage when the reported message is null.
			activity.showErrorDialog(message == null ? activity.errorMessage : message);
			activity.removeDialog(DIALOG_ERROR);
			activity.showDialog(DIALOG_ERROR);
		}
	}

	/** Hands the error message of a load to the screen's error popup (showErrorDialog). */
	static class ErrorPopupThread implements Runnable {
		private final BridavikBaseActivity activity;
		private final String message;

		ErrorPopupThread(BridavikBaseActivity activity, String message) {
			this.activity = activity;
			this.message = message;
		}

		@Override
		public void run() {
			if (message == null) {
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.showErrorDialog(message);
				}
			});
		}
	}
}
