package com.jalrino.net.tasks;

import android.content.Context;
import android.widget.EditText;

import com.bridavik.model.twitter.TwitterAccount;
import com.solronex.net.HttpTransport;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Posts a text too long for a tweet to the long-tweet service, which keeps it and answers with a
 * shorter text that ends in a link to the whole one; that text is then tweeted.
 */
public class TwitlongerTask {

	public static final String POST_URL = "https://api.twitlonger.com/2/tweets";

	static final int MAX_TWEET_LENGTH = 140;
	/** A link of the service, as long as a link counts in a tweet. */
	static final String LINK_PLACEHOLDER = "http://tl.gd/xxxxxxxxx";

	/** Told, on the main thread, the text to tweet or why there is none. */
	public interface Listener {
		void onShortened(String tweetText, String url);

		void onShortenFailed(Exception e);
	}

	final String text;
	final String username;
	final long replyToStatusId;
	final String replyToUser;
	final String service;
	Listener listener;
	String tweetText;
	String url;
	Exception error;

	TwitlongerTask(String text, String username, long replyToStatusId, String replyToUser, String service) {
		this.text = text;
		this.username = username;
		this.replyToStatusId = replyToStatusId;
		this.replyToUser = replyToUser;
		this.service = service;
	}

	/**
	 * A task for the field's text, posted for the account; replyToStatusId is -1 and replyToUser
	 * null for a tweet that is no reply.
	 */
	public static TwitlongerTask create(Context context, EditText editText, TwitterAccount account, long replyToStatusId,
			String replyToUser, String service) {
		return new TwitlongerTask(editText.getText().toString().trim(), account.getUsername(), replyToStatusId, replyToUser, service);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** How the tweet will start: the text cut to leave room for the link. */
	public String getPreviewText() {
		if (text.length() <= MAX_TWEET_LENGTH) {
			return text;
		}
		int room = MAX_TWEET_LENGTH - LINK_PLACEHOLDER.length() - 4;
		return text.substring(0, room).trim() + "... " + LINK_PLACEHOLDER;
	}

	/** Posts the text to the service; runs off the main thread. */
	void run() {
		try {
			String answer = HttpTransport.httpPost(POST_URL, HttpTransport.asMap("username", username, "content", text,
					"reply_to_id", replyToStatusId > 0 ? String.valueOf(replyToStatusId) : null, "reply_to_user", replyToUser),
					null, null);
			JSONObject json = new JSONObject(answer);
			if (!json.has("tweet_content")) {
				throw new IOException(json.optString("error", "The long-tweet service refused the text."));
			}
			tweetText = json.getString("tweet_content");
			url = json.optString("twitlonger_url", null);
		} catch (IOException e) {
			error = e;
		} catch (JSONException e) {
			error = e;
		}
	}

	void deliver() {
		if (listener == null) {
			return;
		}
		if (error != null) {
			listener.onShortenFailed(error);
		} else {
			listener.onShortened(tweetText, url);
		}
	}
}
