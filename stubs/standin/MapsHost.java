/*
 * Stand-in for Google's static maps (maps.googleapis.com): a plain picture of the asked size, for
 * tests and the start run; not part of the app.
 */
package standin;

import java.io.IOException;

/**
 * Answers {@code GET /maps/api/staticmap?size=WxH} with a solid PNG of that size (at most
 * 640x640, like the service).
 */
final class MapsHost implements Host {

	@Override
	public boolean handle(Exchange ex) throws IOException {
		if (!ex.path.equals("/maps/api/staticmap")) {
			return false;
		}
		int width = 320;
		int height = 200;
		String[] size = ex.param("size", "").split("x");
		if (size.length == 2) {
			try {
				width = Math.max(1, Math.min(640, Integer.parseInt(size[0])));
				height = Math.max(1, Math.min(640, Integer.parseInt(size[1])));
			} catch (NumberFormatException e) {
				// keep the default size
			}
		}
		ex.send(200, "image/png", MediaHost.png(width, height, 0xaad3df));
		return true;
	}
}
