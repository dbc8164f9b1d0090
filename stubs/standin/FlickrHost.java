/*
 * Stand-in for Flickr's photo upload (up.flickr.com), its REST API's photo sizes (api.flickr.com)
 * and its photo host (live.staticflickr.com), kept in memory for tests and the start run; not
 * part of the app.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * up.flickr.com {@code POST /services/upload/} (multipart: api_key, auth_token, photo) answers in
 * XML: {@code <rsp stat="ok"><photoid>N</photoid></rsp>}, or for a missing auth_token
 * {@code <rsp stat="fail"><err code="98" msg="Invalid auth token"/></rsp>}. api.flickr.com
 * {@code GET /services/rest/?method=flickr.photos.getSizes&photo_id} lists the sizes of an uploaded
 * photo; live.staticflickr.com serves it.
 */
public final class FlickrHost implements Host {

	private static final Pattern PHOTO = Pattern.compile("/(\\d+)_\\w\\.jpg");

	private final List<byte[]> photos = new ArrayList<>();

	/** The photo uploaded with the id, or null. */
	public synchronized byte[] photo(long id) {
		return id >= 1 && id <= photos.size() ? photos.get((int) id - 1) : null;
	}

	@Override
	public synchronized boolean handle(Exchange ex) throws IOException {
		if (ex.host.equals("up.flickr.com") && ex.path.equals("/services/upload/")) {
			Exchange.Part photo = ex.part("photo");
			if (ex.param("auth_token", "").isEmpty()) {
				ex.sendText(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\"><err code=\"98\" msg=\"Invalid auth token\"/></rsp>");
			} else if (photo == null) {
				ex.sendText(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\"><err code=\"2\" msg=\"No photo specified\"/></rsp>");
			} else {
				photos.add(photo.data);
				ex.sendText(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\"><photoid>" + photos.size() + "</photoid></rsp>");
			}
			return true;
		}
		if (ex.host.equals("api.flickr.com") && ex.path.equals("/services/rest/")
				&& "flickr.photos.getSizes".equals(ex.param("method"))) {
			long id = ex.longParam("photo_id", 0);
			if (photo(id) == null) {
				ex.sendJson(200, TwitterJson.obj("stat", "fail", "code", 1, "message", "Photo not found"));
				return true;
			}
			JSONArray sizes = new JSONArray();
			String[][] labels = {{"Square", "s"}, {"Thumbnail", "t"}, {"Small", "m"}, {"Medium", "z"}, {"Large", "b"}};
			for (String[] label : labels) {
				sizes.put(TwitterJson.obj("label", label[0], "source", "https://live.staticflickr.com/" + id + "_" + label[1] + ".jpg"));
			}
			ex.sendJson(200, TwitterJson.obj("sizes", TwitterJson.obj("size", sizes), "stat", "ok"));
			return true;
		}
		Matcher matcher = PHOTO.matcher(ex.path);
		if (ex.host.equals("live.staticflickr.com") && matcher.matches() && photo(Long.parseLong(matcher.group(1))) != null) {
			ex.send(200, "image/jpeg", photo(Long.parseLong(matcher.group(1))));
			return true;
		}
		return false;
	}
}
