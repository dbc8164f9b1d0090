package com.jalrino.util;

import android.app.Activity;
import android.os.Handler;

/**
 * Hands the main screen the push messages that came while it was not showing: a push leaves the
 * helper "pending"; once the screen shows again and the helper is enabled, the listener is told.
 */
public class PushHelper {

	/** Told to show what the pending pushes brought. */
	public interface PushListener {
		void onPushShown();
	}

	private final Activity activity;
	private final Handler handler;
	private PushListener listener;
	private boolean enabled;
	private boolean pending;
	private boolean running;

	public PushHelper(Activity activity, Handler handler, PushListener listener) {
		this.activity = activity;
		this.handler = handler;
		this.listener = listener;
	}

	public void start() {
		running = true;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Shows a pending push now when the screen runs and pushes are enabled. */
	public void refresh() {
		if (enabled && running && pending && !activity.isFinishing()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					show();
				}
			});
			pending = false;
		}
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public void show() {
		if (listener != null) {
			listener.onPushShown();
		}
	}

	public void pause() {
		running = false;
	}

	public void destroy() {
		running = false;
		listener = null;
	}
}
