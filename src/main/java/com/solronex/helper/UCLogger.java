package com.solronex.helper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The app's logger: a thin layer over android.util.Log that also keeps the latest lines, so they
 * can be sent as a log file.
 */
public final class UCLogger {

	private static final int KEPT_LINES = 500;
	private static final Deque<String> lines = new ArrayDeque<String>();

	private UCLogger() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, keep("D", tag, msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, keep("I", tag, msg));
	}

	public static void v(String tag, String msg) {
		Log.v(tag, keep("V", tag, msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, keep("W", tag, msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, keep("E", tag, msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, keep("E", tag, msg + " " + t), t);
	}

	public static void e(Throwable t) {
		e("UCLogger", String.valueOf(t), t);
	}

	public static void printStackTrace(Throwable t) {
		e(t);
	}

	/** Hands the kept lines to an app that sends them, such as a mail app. */
	public static void sendLogfile(Context context) {
		StringBuilder text = new StringBuilder();
		synchronized (lines) {
			for (String line : lines) {
				text.append(line).append('\n');
			}
		}
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, "Log file").putExtra(Intent.EXTRA_TEXT, text.toString());
		context.startActivity(Intent.createChooser(send, "Send log file"));
	}

	private static String keep(String level, String tag, String msg) {
		String text = String.valueOf(msg);
		synchronized (lines) {
			if (lines.size() == KEPT_LINES) {
				lines.removeFirst();
			}
			lines.addLast(level + "/" + tag + ": " + text);
		}
		return text;
	}
}
