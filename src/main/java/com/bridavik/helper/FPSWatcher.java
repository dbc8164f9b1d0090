package com.bridavik.helper;

import android.widget.TextView;

import com.bridavik.net.api.twitter.TwitterApiWrapper;

import java.util.Stack;
import java.util.TimerTask;

/**
 * Counts the frames the timelines draw. A timer task (FrameCountTask) takes the count once per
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

	/**
	 * Timer tick: updates the peak, pushes this interval's frame count, and resets the count for the
	 * next interval.
	 */
	static final class FrameCountTask extends TimerTask {
		@Override
		public void run() {
			if (FPSWatcher.mFPS > FPSWatcher.mMaxFPS) {
				FPSWatcher.mMaxFPS = FPSWatcher.mFPS;
			}
			FPSWatcher.mFPSStack.push(FPSWatcher.mFPS);
			FPSWatcher.mFPS = 0;

			// The text view is updated through post. Each post pops one pushed value, but the label shows
			// the rate limit rather than that value.
			FPSWatcher.mFPSTextView.post(new Runnable() {
				@Override
				public void run() {
					if (FPSWatcher.mFPSStack.pop() != null) {
						FPSWatcher.mFPSTextView.setText("Ratelimit: " + TwitterApiWrapper.server_rate_limit);
					}
				}
			});
		}
	}
}
