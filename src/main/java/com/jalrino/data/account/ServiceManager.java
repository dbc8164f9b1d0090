package com.jalrino.data.account;

import android.app.Application;

/**
 * Holds the Application for the app's Service parts; init runs once at start.
 */
public final class ServiceManager {

	private static final ServiceManager instance = new ServiceManager();

	private Application application;

	private ServiceManager() {
	}

	public static ServiceManager getInstance() {
		return instance;
	}

	public synchronized void init(Application application) {
		this.application = application;
	}
}
