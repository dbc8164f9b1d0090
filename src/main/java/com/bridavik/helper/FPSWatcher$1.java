package com.bridavik.helper;

import com.bridavik.net.api.twitter.TwitterApiWrapper;

import java.util.TimerTask;

/**
 * Timer tick: updates the peak, pushes this interval's frame count, and resets the count for the
 * next interval.
 */
final class FPSWatcher$1 extends TimerTask {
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
