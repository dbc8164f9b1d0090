package shim;

import java.io.File;

/**
 * Stand-in for the small file-access shim the file helpers call: the file's size and its last
 * change, read from the file system.
 */
public final class FileShim {

	private FileShim() {
	}

	public static long length(File file) {
		return file.length();
	}

	public static long lastModified(File file) {
		return file.lastModified();
	}
}
