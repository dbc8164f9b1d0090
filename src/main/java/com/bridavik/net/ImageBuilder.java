/*
 * Decodes an image file into a Bitmap and can post-process it in one of two ways. It can write a
 * PNG copy into ImageCache2's cache directory and shrink that copy to the configured size as a
 * thumbnail. Or it can round the bitmap's corners and overwrite the source file. Settings are made
 * through the chained setters before compose is called.
 */
package com.bridavik.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bridavik.ui.ImageCache;

import java.io.File;
import java.io.FileOutputStream;

public class ImageBuilder {

	/**
	 * Target thumbnail size, used only when makeThumb is set; both stay zero until
	 * setWidthAndHeights is called.
	 */
	private int	width, height;
	
    private boolean makeThumb = false;
    private boolean roundCorners = false;
    
    public ImageBuilder setRoundCorners(boolean roundCorners) {
    	this.roundCorners = roundCorners;
    	return this;
    }
    
    public ImageBuilder setWidthAndHeights(int width, int height) {
    	this.width = width;
    	this.height = height;
    	return this;
    }
    
    public ImageBuilder setMakeThumb(boolean makeThumb) {
    	this.makeThumb = makeThumb;
    	return this;
    }
    
    public boolean isMakeThumb() {
		return makeThumb;
	}
    
    public Bitmap compose(String path, String hash) {
    	Bitmap mBitmap = BitmapFactory.decodeFile(path);
    	FileOutputStream fos;
    	File fileToCache = null;
        try {
			// A thumbnail takes priority: roundCorners then goes to resizeImage and the else
			// branch is skipped.
			if (makeThumb) {
				// The copy is named by the caller's hash under getCachePath(), so that path must
				// already be set by ImageCache2.init.
				fileToCache = new File(ImageCache2.getCachePath() + hash);
				fileToCache.createNewFile();
				fos = new FileOutputStream(fileToCache);
				
				try {
					mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				} finally {
					fos.close();
				}

				// prepare thumbnail
				ImageCache.resizeImage(null, fileToCache.getAbsolutePath(), width, height, roundCorners);
				
				// return thumbnail
				mBitmap = BitmapFactory.decodeFile(fileToCache.getAbsolutePath());
			} else if (roundCorners){
    			mBitmap = ImageCache.getRoundedCornerBitmap(mBitmap);
    			// a failed write still returns the rounded bitmap
    			try {
    				fos = new FileOutputStream(path);
    				try {
    					mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
    				} finally {
    					fos.close();
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
			
		} catch (Exception e) {
			// Any exception on the thumbnail path makes compose return null instead of the decoded
			// original.
			mBitmap = null;
			e.printStackTrace();
		}
        
        return mBitmap;
    }

}
