package com.android.vending.licensing;

import android.content.Context;

import java.io.Closeable;

/**
 * Stand-in for the app store's licensing service. It always refuses: every check answers
 * NOT_LICENSED. A closed session answers no more checks.
 */
public final class LicensingService implements Closeable {

	public static final int LICENSED = 0x0;
	public static final int NOT_LICENSED = 0x1;
	public static final int ERROR_CONTACTING_SERVER = 0x101;

	private boolean open = true;

	private LicensingService() {
	}

	/** Opens a session with the service. */
	public static LicensingService bind(Context context) {
		return new LicensingService();
	}

	public synchronized int checkLicense(String packageName, long nonce) {
		return open ? NOT_LICENSED : ERROR_CONTACTING_SERVER;
	}

	@Override
	public synchronized void close() {
		open = false;
	}
}
