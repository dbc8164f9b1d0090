/*
 * Builds a minimal PNG in memory: grey truecolour pixel rows, zlib-compressed, wrapped in IHDR,
 * IDAT and IEND chunks.
 */
package com.bridavik.net.image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Real PNG files for the media tests (grey, of a given size). */
public final class TestImages {

	private TestImages() {
	}

	public static byte[] png(int width, int height) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			// Each scanline starts with filter byte 0 and holds three bytes per pixel, so a 2 x 1
			// image is 7 raw bytes.
			raw.write(0);
			for (int x = 0; x < width * 3; x++) {
				raw.write(0x88);
			}
		}
		// Deflater's default output is the zlib stream that PNG expects in IDAT.
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			packed.write(buffer, 0, deflater.deflate(buffer));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
		// IHDR holds the width, the height, bit depth 8, colour type 2 (RGB) and three zero method
		// bytes, 13 bytes in all.
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
		chunk(png, "IDAT", packed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		// A chunk is 4 length bytes, 4 type bytes, the data and a 4-byte CRC over type and data,
		// hence the 12 extra bytes. The cast keeps the CRC's low 32 bits.
		ByteBuffer chunk = ByteBuffer.allocate(12 + data.length).putInt(data.length).put(name).put(data).putInt((int) crc.getValue());
		out.write(chunk.array(), 0, chunk.capacity());
	}
}
