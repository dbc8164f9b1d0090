package com.jalrino.util;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a message in a screen's error or info bar for a few seconds.
 */
public final class ErrorNotifier {

	/** How long the bar stays (ms). */
	static final long SHOW_TIME_MS = 5000;

	private ErrorNotifier() {
	}

	/**
	 * Puts the text in the bar (a TextView), shows it and hides it again after SHOW_TIME_MS through
	 * the handler. Nothing happens when the screen has no such bar or is finishing.
	 */
	public static void show(String text, final View bar, Handler handler, Activity activity) {
		if (bar == null || activity == null || activity.isFinishing()) {
			return;
		}
		if (bar instanceof TextView) {
			((TextView) bar).setText(text);
		}
		bar.setVisibility(View.VISIBLE);
		if (handler != null) {
			handler.removeCallbacksAndMessages(bar);
			handler.postAtTime(new Runnable() {
				@Override
				public void run() {
					bar.setVisibility(View.GONE);
				}
			}, bar, SystemClock.uptimeMillis() + SHOW_TIME_MS);
		}
	}
}
