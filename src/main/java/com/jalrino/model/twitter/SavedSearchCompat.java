package com.jalrino.model.twitter;

import android.os.Parcel;

import com.jalrino.ui.StringUrlSpan;

/**
 * A saved search shown as a Tweet whose text is the query; both constructors only forward to Tweet.
 */
public class SavedSearchCompat extends Tweet {

	public SavedSearchCompat(long sortOrder, long id, StringUrlSpan spans, long accountId,
            boolean favorited, String userName, boolean isRetweet,
            String screenName, String avatarUrl, String source, String message,
            int media, boolean deleted, long userId, String whoId, float latitute,
            float longtitute, long retrweetId, boolean isProtected, boolean confirmed,
            int replyId, String retweeterName) 
	{
		super(id, userId, spans, sortOrder, !isProtected, source, favorited, userName, screenName, avatarUrl,
				null, (int) accountId, deleted, retrweetId, retweeterName, latitute, longtitute, replyId, false,
				confirmed, 0, null, screenName);
	}

	/** The saved query (the text). */
	public CharSequence getQuery() {
		return getDisplayText();
	}
	
	public SavedSearchCompat(Parcel in) {
		super(in);
	}

}
