package com.jalrino.data.account;

import android.app.Application;

/**
 * Holds the Application for the app's Content parts; init runs once at start.
 */
public final class ContentManager {

	private static final ContentManager instance = new ContentManager();

	private Application application;

	private ContentManager() {
	}

	public static ContentManager getInstance() {
		return instance;
	}

	public synchronized void init(Application application) {
		this.application = application;
	}
}
