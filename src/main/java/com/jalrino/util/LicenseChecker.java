package com.jalrino.util;

import android.app.Activity;

import com.android.vending.licensing.LicensingService;

import java.io.Closeable;

/**
 * Asks the app store's licensing service whether this copy is licensed. The answer is stored in the
 * settings (by LicenseTask) and handed to a LicenseCallback.
 */
public class LicenseChecker {

	private final Activity activity;
	private LicensingService session;

	LicenseChecker(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Starts a check in the background and returns its task.
	 */
	public static LicenseTask check(Activity activity, LicenseCallback callback) {
		LicenseTask task = new LicenseTask(new LicenseChecker(activity), callback);
		task.execute();
		return task;
	}

	Activity getActivity() {
		return activity;
	}

	synchronized Closeable getSession() {
		if (session == null) {
			session = LicensingService.bind(activity.getApplicationContext());
		}
		return session;
	}

	int ask(long nonce) {
		LicensingService service;
		synchronized (this) {
			getSession();
			service = session;
		}
		return service.checkLicense(activity.getPackageName(), nonce);
	}

	/** Ends the session with the licensing service. */
	public synchronized void onDestroy() {
		if (session != null) {
			session.close();
		}
	}
}
