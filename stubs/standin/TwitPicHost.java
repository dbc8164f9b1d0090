/*
 * Stand-in for TwitPic's photo upload (api.twitpic.com) and its photo host (twitpic.com), kept in
 * memory for tests and the start run; not part of the app.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * api.twitpic.com {@code POST /2/upload.json} (multipart: key, media) with OAuth Echo: the
 * X-Verify-Credentials-Authorization header must carry an access token the stand-in Twitter
 * issued, as TwitPic asks Twitter who signed it; it stores the picture for that user and answers
 * {"id","url","size","user":{...}}. twitpic.com {@code GET /show/(thumb|large|full)/ID} serves it.
 */
public final class TwitPicHost implements Host {

	private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
	private static final Pattern SHOW = Pattern.compile("/show/(?:thumb|large|full)/(\\w+)");

	/** An uploaded picture. */
	public static final class Picture {
		public final String id;
		public final String url;
		public final long userId;
		public final String contentType;
		public final byte[] data;

		Picture(String id, long userId, String contentType, byte[] data) {
			this.id = id;
			this.url = "http://twitpic.com/" + id;
			this.userId = userId;
			this.contentType = contentType;
			this.data = data;
		}
	}

	private final TwitterState twitter;
	private final List<Picture> pictures = new ArrayList<>();

	TwitPicHost(TwitterState twitter) {
		this.twitter = twitter;
	}

	public synchronized List<Picture> pictures() {
		return new ArrayList<>(pictures);
	}

	@Override
	public synchronized boolean handle(Exchange ex) throws IOException {
		Matcher matcher = SHOW.matcher(ex.path);
		if (ex.host.equals("twitpic.com") && matcher.matches()) {
			for (Picture picture : pictures) {
				if (picture.id.equals(matcher.group(1))) {
					ex.send(200, picture.contentType, picture.data);
					return true;
				}
			}
			return false;
		}
		if (!ex.host.equals("api.twitpic.com") || !ex.path.equals("/2/upload.json")) {
			return false;
		}
		String echo = ex.header("X-Verify-Credentials-Authorization");
		matcher = TOKEN.matcher(echo == null ? "" : echo);
		TwitterState.Token token = matcher.find() ? twitter.token(Exchange.decode(matcher.group(1))) : null;
		Exchange.Part media = ex.part("media");
		if (token == null) {
			ex.sendError(401, 401, "Could not authenticate you (header rejected by twitter).");
		} else if (media == null || ex.param("key", "").isEmpty()) {
			ex.sendError(400, 400, media == null ? "No media given." : "No API key given.");
		} else {
			Picture picture = new Picture(Long.toString(36L * 36 * 36 * 36 + pictures.size(), 36), token.userId,
					media.contentType == null ? "image/jpeg" : media.contentType, media.data);
			pictures.add(picture);
			ex.sendJson(200, TwitterJson.obj("id", picture.id, "url", picture.url, "size", picture.data.length,
					"user", TwitterJson.obj("id", token.userId, "screen_name", twitter.user(token.userId).screenName)));
		}
		return true;
	}
}
