/*
 * Stand-in for the photo and video sites whose links the app previews (Instagram, moby, vine,
 * Periscope and its API, YouTube's thumbnail host): pages, JSON and images made from the posts a
 * test or the start run adds; not part of the app. Flickr is FlickrHost.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Serves each added {@link Post} the way its site shows it: a page with og:image (and og:video
 * or video_src for a video), the picture itself at the sizes the app asks for, the video bytes,
 * and Periscope's getAccessPublic / getBroadcastPublic answers. Unknown posts get 404.
 */
public final class LinkPreviewHost implements Host {

	public static final String INSTAGRAM = "instagram";
	public static final String MOBY = "moby";
	public static final String VINE = "vine";
	public static final String PERISCOPE = "periscope";
	public static final String YOUTUBE = "youtube";

	/** The host names this stand-in answers, registered by {@link StandInServer}. */
	static final String[] HOSTS = {"instagram.com", "www.instagram.com", "instagr.am", "www.instagr.am",
			"moby.to", "www.moby.to", "vine.co", "www.vine.co", "periscope.tv", "www.periscope.tv", "pscp.tv",
			"www.pscp.tv", "api.periscope.tv", "img.youtube.com"};

	/** One photo or video post on a site. */
	public static final class Post {
		public final String service;
		public final String id;
		public final boolean video;
		final int colour;

		Post(String service, String id, boolean video) {
			this.service = service;
			this.id = id;
			this.video = video;
			this.colour = 0x404040 | (id.hashCode() & 0xbfbfbf);
		}
	}

	private static final Pattern INSTAGRAM_PAGE = Pattern.compile("/p/([\\w-]+)/?");
	private static final Pattern INSTAGRAM_MEDIA = Pattern.compile("/p/([\\w-]+)/media/?(video\\.mp4)?");
	private static final Pattern MOBY_PATH = Pattern.compile("/(\\w+)(/image\\.jpg|/video\\.mp4)?");
	private static final Pattern VINE_PATH = Pattern.compile("/v/(\\w+)(/thumb\\.jpg|/video\\.mp4)?");
	private static final Pattern PERISCOPE_PAGE = Pattern.compile("/w/([\\w-]+)");
	private static final Pattern PERISCOPE_FILE = Pattern.compile("/(image|hls)/([\\w-]+)(\\.jpg|/playlist\\.m3u8)");
	private static final Pattern YOUTUBE_THUMB = Pattern.compile("/vi/([\\w-]+)/(default|0)\\.jpg");
	/** A few bytes that start like an MP4 file; nothing here decodes video. */
	private static final byte[] VIDEO = "\0\0\0\u0018ftypmp42\0\0\0\0mp42isom".getBytes(StandardCharsets.ISO_8859_1);

	private final Map<String, Post> posts = new LinkedHashMap<>();

	/** Adds a post (service is one of the constants above); the same id on a service replaces it. */
	public synchronized Post addPost(String service, String id, boolean video) {
		Post post = new Post(service, id, video);
		posts.put(service + ":" + id, post);
		return post;
	}

	private synchronized Post post(String service, String id) {
		return posts.get(service + ":" + id);
	}

	@Override
	public boolean handle(Exchange ex) throws IOException {
		String host = ex.host.startsWith("www.") ? ex.host.substring(4) : ex.host;
		switch (host) {
			case "instagram.com":
			case "instagr.am":
				return instagram(ex);
			case "moby.to":
				return moby(ex);
			case "vine.co":
				return vine(ex);
			case "periscope.tv":
			case "pscp.tv":
			case "api.periscope.tv":
				return periscope(ex);
			case "img.youtube.com":
				return youtube(ex);
			default:
				return false;
		}
	}

	private boolean instagram(Exchange ex) throws IOException {
		Matcher m;
		if ((m = INSTAGRAM_MEDIA.matcher(ex.path)).matches()) {
			Post post = post(INSTAGRAM, m.group(1));
			if (post == null || (m.group(2) != null && !post.video)) {
				return false;
			}
			if (m.group(2) != null) {
				ex.send(200, "video/mp4", VIDEO);
			} else {
				String size = ex.param("size", "m");
				int side = size.equals("t") ? 150 : size.equals("l") ? 640 : 306;
				ex.send(200, "image/png", MediaHost.png(side, side, post.colour));
			}
			return true;
		}
		if ((m = INSTAGRAM_PAGE.matcher(ex.path)).matches()) {
			Post post = post(INSTAGRAM, m.group(1));
			if (post == null) {
				return false;
			}
			String base = "https://instagr.am/p/" + post.id + "/media/";
			sendPage(ex, post, meta("og:image", base + "?size=l") + (post.video ? meta("og:video", base + "video.mp4") : ""));
			return true;
		}
		return false;
	}

	private boolean moby(Exchange ex) throws IOException {
		Matcher m = MOBY_PATH.matcher(ex.path);
		Post post = m.matches() ? post(MOBY, m.group(1)) : null;
		if (post == null) {
			return false;
		}
		String base = "https://moby.to/" + post.id;
		if (m.group(2) == null) {
			String video = post.video ? "<link rel=\"video_src\" href=\"" + base + "/video.mp4\">" : "";
			sendPage(ex, post, meta("og:image", base + "/image.jpg") + video);
		} else if (m.group(2).equals("/image.jpg")) {
			ex.send(200, "image/png", MediaHost.png(640, 480, post.colour));
		} else if (post.video) {
			ex.send(200, "video/mp4", VIDEO);
		} else {
			return false;
		}
		return true;
	}

	private boolean vine(Exchange ex) throws IOException {
		Matcher m = VINE_PATH.matcher(ex.path);
		Post post = m.matches() ? post(VINE, m.group(1)) : null;
		if (post == null) {
			return false;
		}
		String base = "https://vine.co/v/" + post.id;
		if (m.group(2) == null) {
			String video = post.video ? meta("og:video", base + "/video.mp4") + meta("twitter:player:stream", base + "/video.mp4") : "";
			sendPage(ex, post, meta("og:image", base + "/thumb.jpg") + video);
		} else if (m.group(2).equals("/thumb.jpg")) {
			ex.send(200, "image/png", MediaHost.png(480, 480, post.colour));
		} else if (post.video) {
			ex.send(200, "video/mp4", VIDEO);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * getAccessPublic gives the stream (hls_url while live, replay_url after) and its cookies;
	 * getBroadcastPublic gives the broadcast with its image_url.
	 */
	private boolean periscope(Exchange ex) throws IOException {
		Matcher m;
		if (ex.path.equals("/api/v2/getAccessPublic") || ex.path.equals("/api/v2/getBroadcastPublic")) {
			boolean access = ex.path.endsWith("getAccessPublic");
			Post post = post(PERISCOPE, ex.param(access ? "token" : "broadcast_id", ""));
			if (post == null) {
				ex.sendJson(404, TwitterJson.obj("msg", "broadcast not found"));
				return true;
			}
			String base = "https://api.periscope.tv/";
			JSONObject broadcast = TwitterJson.obj("id", post.id, "state", post.video ? "RUNNING" : "ENDED");
			JSONObject answer = TwitterJson.obj("broadcast", broadcast);
			if (access) {
				TwitterJson.put(answer, post.video ? "hls_url" : "replay_url", base + "hls/" + post.id + "/playlist.m3u8");
				TwitterJson.put(answer, "cookies", TwitterJson.arr(TwitterJson.obj("Name", "CloudFront-Policy", "Value", "p-" + post.id)));
			} else {
				TwitterJson.put(broadcast, "image_url", base + "image/" + post.id + ".jpg");
			}
			ex.sendJson(200, answer);
			return true;
		}
		if ((m = PERISCOPE_FILE.matcher(ex.path)).matches()) {
			Post post = post(PERISCOPE, m.group(2));
			if (post == null) {
				return false;
			}
			if (m.group(1).equals("image")) {
				ex.send(200, "image/png", MediaHost.png(568, 320, post.colour));
			} else {
				ex.sendText(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n");
			}
			return true;
		}
		if ((m = PERISCOPE_PAGE.matcher(ex.path)).matches()) {
			Post post = post(PERISCOPE, m.group(1));
			if (post == null) {
				return false;
			}
			sendPage(ex, post, meta("og:image", "https://api.periscope.tv/image/" + post.id + ".jpg"));
			return true;
		}
		return false;
	}

	private boolean youtube(Exchange ex) throws IOException {
		Matcher m = YOUTUBE_THUMB.matcher(ex.path);
		Post post = m.matches() ? post(YOUTUBE, m.group(1)) : null;
		if (post == null) {
			return false;
		}
		boolean small = m.group(2).equals("default");
		ex.send(200, "image/png", MediaHost.png(small ? 120 : 480, small ? 90 : 360, post.colour));
		return true;
	}

	private static String meta(String property, String content) {
		return "<meta property=\"" + property + "\" content=\"" + content + "\">\n";
	}

	private static void sendPage(Exchange ex, Post post, String head) throws IOException {
		ex.sendText(200, "text/html", "<!DOCTYPE html>\n<html><head><title>" + post.service + " " + post.id
				+ "</title>\n" + head + "</head><body></body></html>\n");
	}
}
