/*
 * Static file helpers for pruning old files from a tree, deleting a tree, copying a file by byte
 * stream and exporting a downloaded image to the public Pictures folder. copyDownloaded ties these
 * together. It names the destination from a hash of the source path, copies with copyFile unless a
 * non-empty copy is already there, then asks the media scanner to index the result through the
 * nested client. That client connects once its target is set and disconnects when the scan
 * completes.
 */
package com.bridavik.helper.util;

import android.app.Application;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.net.ImageCache2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


public class FileUtils {
	/**
	 * Recurses into subdirectories and deletes each regular file last modified more than eight
	 * hours before timestamp; directories and .nomedia files are kept. E.g. with timestamp at
	 * 10:00, a file modified at 01:00 is deleted and one modified at 03:00 stays.
	 */
	public static void deleteFilesInDirectory(File directory, long timestamp) {
		File[] files = directory.listFiles();
		// listFiles returns null when directory is not a readable directory, which also ends the
		// recursion on such entries.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				deleteFilesInDirectory(f, timestamp);
			}
			else if (!f.getName().equals(".nomedia") && util.FileUtils.lastModified(f) + 1000L*60L*60L*8L < timestamp) {
				f.delete();
			}
		}
	}

	/**
	 * Deletes the children depth-first and then dir itself, returning false at the first child
	 * that can't be removed and leaving the remaining entries in place.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    return dir.delete();	    
	}
	   
	public static void copyFile(File src, File dst) throws IOException {
	    if (!dst.exists()) {
			dst.createNewFile();
		}
			
	    InputStream in = new FileInputStream(src);
	    try {
	    // The nested try blocks close out before in, and still close in if opening out throws.
	    OutputStream out = new FileOutputStream(dst);
	    try {
	
	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    // read returns -1 at end of stream, so the loop copies 1 KB chunks until the source is
	    // exhausted.
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    
	    } finally {
	    out.close();
	    }
	    } finally {
	    in.close();
	    }
	}
	
	/**
	 * Copies to Pictures/Bridavik, named by the hash of the source path. A given source therefore
	 * always maps to the same name. Errors are reported by toast and are not thrown.
	 */
	public static void copyDownloaded(File file, String path, Application activity) {
		try {
			// If getExternalStorageDirectory returns null, the DIRECTORY_DOWNLOADS name string is
			// used as the base, giving a relative path.
			String pics = (Environment.getExternalStorageDirectory() != null ? Environment.getExternalStorageDirectory() : Environment.DIRECTORY_DOWNLOADS) + "/Pictures/Bridavik/";
			
			File picDirectory = new File(pics);
			if (picDirectory != null && ! picDirectory.exists()) {
				picDirectory.mkdirs();
			}
			
			// check if file already exists and don't overwrite
			File dst = new File(pics + ImageCache2.getStringHash(path) + ".jpg");
			// A zero-length file counts as absent, so it is overwritten instead of being reported
			// as already copied.
			if (dst != null && dst.exists() && util.FileUtils.length(dst) > 0L) {
				Toast.makeText(activity, CrashAvoidanceHelper.getString(activity, R.string.dialog_error_already_copied), Toast.LENGTH_SHORT).show();
			} else {
				FileUtils.copyFile(new File(path), dst);
				new BridavikMediaScannerClient(activity).scan(dst, activity);
				Toast.makeText(activity, CrashAvoidanceHelper.getString(activity, R.string.dialog_copy_ok), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("FileUtils", "error copying file", e);
			Toast.makeText(activity, CrashAvoidanceHelper.getString(activity, R.string.dialog_error_copy), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Wraps one scanner connection that scans a single file, held in mDst.
	 */
	private static class BridavikMediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
	    private MediaScannerConnection mScanner;
	    private File mDst;
	    
	    private Application activity;

	    public void scan(File path, Application activity) {
	    	mDst = path;
	    	this.activity = activity;
	        mScanner.connect();
	    }

	    public BridavikMediaScannerClient(Application activity) {
	    	// scan() connects once mDst is set: newer platforms call onMediaScannerConnected
	    	// from connect() itself.
	    	mScanner = new MediaScannerConnection(activity, this);
	    }
	    
	    @Override
		public void onMediaScannerConnected() {
	    	// Passing a null MIME type lets the scanner infer the type from the .jpg extension.
	    	if (mScanner != null) {
	    		mScanner.scanFile(mDst.getAbsolutePath(), null);
	    	}
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
		    // Disconnects after the one scan finishes, so the connection is not kept open.
		    mScanner.disconnect();
		}
	}
}
