package fileaccess;

import java.io.File;

/**
 * Stand-in for the small file-access library the image cache calls: the file's size and its
 * last change, read from the file system.
 */
public final class FileAccess {

	private FileAccess() {
	}

	public static long length(File file) {
		return file.length();
	}

	public static long lastModified(File file) {
		return file.lastModified();
	}
}
