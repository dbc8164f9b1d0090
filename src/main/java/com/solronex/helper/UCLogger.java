package com.solronex.helper;

import android.util.Log;

/**
 * The app's logger: a thin layer over android.util.Log.
 */
public final class UCLogger {

	private UCLogger() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}

	public static void e(Throwable t) {
		Log.e("UCLogger", String.valueOf(t), t);
	}

	public static void printStackTrace(Throwable t) {
		e(t);
	}
}
