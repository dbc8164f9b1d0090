/*
 * Runs one licence query off the main thread, passing the checker a fresh random long, then back
 * on the main thread maps the integer reply: LICENSED and NOT_LICENSED are saved in the app
 * settings and reported as allow or dontAllow.
 */
package com.jalrino.util;

import android.os.AsyncTask;

import com.android.vending.licensing.LicensingService;
import com.jalrino.BridavikApplication;

import java.io.Closeable;
import java.security.SecureRandom;

/**
 * One licence check: asks the licensing service in the background, stores a definite answer in the
 * settings, and tells the callback.
 */
public class LicenseTask extends AsyncTask<Void, Void, Integer> {

	private final LicenseChecker checker;
	private final LicenseCallback callback;

	LicenseTask(LicenseChecker checker, LicenseCallback callback) {
		this.checker = checker;
		this.callback = callback;
	}

	public LicenseChecker getChecker() {
		return checker;
	}

	public Closeable getSession() {
		return checker.getSession();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return checker.ask(new SecureRandom().nextLong());
	}

	@Override
	protected void onPostExecute(Integer response) {
		BridavikApplication app = BridavikApplication.fromActivity(checker.getActivity());
		switch (response) {
		case LicensingService.LICENSED:
			app.getAppSettings().setLicenseResult(true);
			callback.allow();
			break;
		case LicensingService.NOT_LICENSED:
			app.getAppSettings().setLicenseResult(false);
			callback.dontAllow();
			break;
		// Any other reply leaves the stored result as it was and only asks the callback to retry.
		default:
			callback.retry();
			break;
		}
	}
}
