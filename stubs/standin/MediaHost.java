/*
 * Stand-in for Twitter's image and video hosts (pbs.twimg.com, video.twimg.com): serves media
 * uploaded to the stand-in and plain generated avatars and banners, for tests and the start run;
 * not part of the app.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import standin.TwitterState.Media;
import standin.TwitterState.User;

/**
 * Serves {@code /media/<id>.jpg} (uploaded bytes; a grey frame for a video),
 * {@code /profile_images/<userId>/<file>} and {@code /profile_banners/<userId>/<version>[/size]}
 * (uploaded images, or a solid-colour PNG per user), and {@code /ext_tw_video/<id>/...}.
 */
final class MediaHost implements Host {

	/**
	 * The size suffix (":large", ":thumb" and the like) is matched but ignored, so the uploaded
	 * bytes come back unchanged for every size, while Twitter's image host serves a resized copy
	 * for each size.
	 */
	private static final Pattern MEDIA = Pattern.compile("/media/(\\d+)(?:\\.\\w+)?(?::\\w+)?");
	private static final Pattern VIDEO = Pattern.compile("/ext_tw_video/(\\d+)/.*");
	private static final Pattern AVATAR = Pattern.compile("/profile_images/(\\d+)/[^/]*?(_mini|_normal|_bigger|_400x400)?(\\.\\w+)?");
	/**
	 * The size segment after the version is ignored, so a banner comes back at one size whatever
	 * the path asks for (the upload, or a 600x200 picture), while Twitter serves banners at the
	 * size named.
	 */
	private static final Pattern BANNER = Pattern.compile("/profile_banners/(\\d+)/\\d+(?:/.*)?");
	private static final int[] COLOURS = {0x1da1f2, 0x17bf63, 0xffad1f, 0xe0245e, 0x794bc4, 0xf45d22, 0x657786};

	private final TwitterState state;

	MediaHost(TwitterState state) {
		this.state = state;
	}

	@Override
	public boolean handle(Exchange ex) throws IOException {
		Matcher matcher;
		if ((matcher = MEDIA.matcher(ex.path)).matches() || (matcher = VIDEO.matcher(ex.path)).matches()) {
			Media media = state.media(Long.parseLong(matcher.group(1)));
			if (media == null) {
				return false;
			}
			if (media.type.equals("video") && ex.path.startsWith("/media/")) {
				ex.send(200, "image/png", png(320, 180, 0x657786));
			} else {
				ex.send(200, media.contentType, media.data);
			}
			return true;
		}
		if ((matcher = AVATAR.matcher(ex.path)).matches()) {
			User user = state.user(Long.parseLong(matcher.group(1)));
			if (user == null) {
				return false;
			}
			if (user.profileImage != null) {
				ex.send(200, contentType(user.profileImage), user.profileImage);
			} else {
				String size = matcher.group(2) == null ? "" : matcher.group(2);
				int side = size.equals("_mini") ? 24 : size.equals("_normal") ? 48 : size.equals("_bigger") ? 73 : 400;
				ex.send(200, "image/png", png(side, side, colour(user.id)));
			}
			return true;
		}
		if ((matcher = BANNER.matcher(ex.path)).matches()) {
			User user = state.user(Long.parseLong(matcher.group(1)));
			if (user == null) {
				return false;
			}
			if (user.banner != null) {
				ex.send(200, contentType(user.banner), user.banner);
			} else {
				ex.send(200, "image/png", png(600, 200, colour(user.id + 3)));
			}
			return true;
		}
		return false;
	}

	private static String contentType(byte[] data) {
		String type = TwitterState.sniffType(data);
		return type == null ? "application/octet-stream" : type;
	}

	private static int colour(long seed) {
		return COLOURS[(int) (seed % COLOURS.length)];
	}

	/** A solid-colour RGB PNG, built by hand with java.util.zip. */
	static byte[] png(int width, int height, int rgb) {
		byte[] row = new byte[1 + width * 3];
		for (int x = 0; x < width; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(row, 0, row.length);
		}
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			compressed.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
		chunk(png, "IDAT", compressed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		ByteBuffer buffer = ByteBuffer.allocate(12 + data.length);
		buffer.putInt(data.length).put(typeBytes).put(data).putInt((int) crc.getValue());
		out.write(buffer.array(), 0, buffer.capacity());
	}
}
