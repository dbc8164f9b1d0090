package com.jalrino.net.api.request;

import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.jalrino.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.List;

/**
 * A status to post (statuses/update) with what the composer attaches to it.
 */
public class TweetRequest extends Request {

	public final TwitterAccount account;
	public String text;
	/** The tweet replied to; 0 or less for none. */
	public long replyToStatusId;
	public boolean hasLocation;
	public double latitude;
	public double longitude;
	public String placeId;
	public final List<String> mediaIds = new ArrayList<String>();
	/** The URL of a quoted tweet. */
	public String attachmentUrl;
	/** Comma-separated ids of users not to mention in the reply. */
	public String excludeReplyUserIds;

	public TweetRequest(TwitterAccount account, String text) {
		this.account = account;
		this.text = text;
	}

	/** Posts the status for the account and returns the new tweet; errors are TwitterExceptions. */
	public Tweet execute(TwitterApiWrapper api) {
		api.setAccount(account);
		return api.updateStatus(text, replyToStatusId, hasLocation, latitude, longitude, placeId, mediaIds, attachmentUrl,
				excludeReplyUserIds);
	}
}
