package com.bridavik.helper;

import android.widget.TextView;

import java.util.Stack;

/**
 * Counts the frames the timelines draw. A timer task (FPSWatcher$1) takes the count once per
 * interval, keeps the peak and shows a status line in mFPSTextView.
 */
public final class FPSWatcher {

	static int mFPS;
	static int mMaxFPS;
	static final Stack<Integer> mFPSStack = new Stack<Integer>();
	static TextView mFPSTextView;

	private FPSWatcher() {
	}

	/** One more frame was drawn. */
	public static void incFrame() {
		mFPS++;
	}
}
