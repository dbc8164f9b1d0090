/*
 * Stand-in for the long-tweet service (api.twitlonger.com): keeps texts too long for a tweet and
 * answers with the tweet to post (the start of the text and a link to the whole), for tests and
 * the start run; not part of the app.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers {@code POST /2/tweets} (username, content, optional reply_to_id): stores the text and
 * gives {"id","twitlonger_url","tweet_content"}, where tweet_content is the text cut to fit 140
 * characters with "... " and the link. A missing username or content is refused with 400.
 */
public final class LongTweetHost implements Host {

	static final int TWEET_LENGTH = 140;

	/** A text kept by the service. */
	public static final class Post {
		public final String id;
		public final String username;
		public final String content;
		public final long replyToId;

		Post(String id, String username, String content, long replyToId) {
			this.id = id;
			this.username = username;
			this.content = content;
			this.replyToId = replyToId;
		}

		public String url() {
			return "http://tl.gd/" + id;
		}
	}

	private final List<Post> posts = new ArrayList<>();

	@Override
	public synchronized boolean handle(Exchange ex) throws IOException {
		if (!ex.path.equals("/2/tweets") || !ex.method.equals("POST")) {
			return false;
		}
		String username = ex.param("username", "");
		String content = ex.param("content", "");
		if (username.isEmpty() || content.isEmpty()) {
			ex.sendJson(400, TwitterJson.obj("error", "username and content are required"));
			return true;
		}
		Post post = new Post(Integer.toString(100000 + posts.size(), 36), username, content, ex.longParam("reply_to_id", 0));
		posts.add(post);
		String link = post.url();
		String tweet = content.length() <= TWEET_LENGTH ? content
				: content.substring(0, TWEET_LENGTH - link.length() - 4).trim() + "... " + link;
		ex.sendJson(200, TwitterJson.obj("id", post.id, "twitlonger_url", link, "tweet_content", tweet));
		return true;
	}

	public synchronized List<Post> posts() {
		return new ArrayList<>(posts);
	}
}
