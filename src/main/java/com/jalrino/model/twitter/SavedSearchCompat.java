package com.jalrino.model.twitter;

import android.os.Parcel;

import com.jalrino.ui.StringUrlSpan;

/**
 * A Tweet subclass with no state of its own. Both constructors only forward to Tweet.
 */
public class SavedSearchCompat extends Tweet {

	public SavedSearchCompat(long sortOrder, long id, StringUrlSpan spans, long accountId,
            boolean favorited, String userName, boolean isRetweet,
            String screenName, String avatarUrl, String source, String message,
            int media, boolean deleted, long userId, String whoId, float latitute,
            float longtitute, long retrweetId, boolean isProtected, boolean confirmed,
            int replyId, String retweeterName) 
	{
		// Passes null for the Tweet argument between replyId and retweeterName, which this
		// constructor does not accept.
		super(sortOrder, id, spans, accountId, favorited, userName, isRetweet,
				screenName, avatarUrl, source, message, media, deleted, userId, 
				whoId, latitute, longtitute, retrweetId, isProtected, confirmed, 
				replyId, null, retweeterName);
	}
	
	public SavedSearchCompat(Parcel in) {
		super(in);
	}

}
