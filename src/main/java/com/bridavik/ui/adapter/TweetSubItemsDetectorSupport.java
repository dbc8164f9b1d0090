/*
 * Getter and setter pair for the TweetSubItemsDetector an adapter holds.
 */
package com.bridavik.ui.adapter;

import com.bridavik.helper.TweetSubItemsDetector;

public interface TweetSubItemsDetectorSupport {

    public TweetSubItemsDetector getTweetSubItemsDetector();
    public void setTweetSubItemsDetector(TweetSubItemsDetector detector);
}
