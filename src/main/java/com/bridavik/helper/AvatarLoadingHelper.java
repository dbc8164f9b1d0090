/*
 * Puts an avatar into an ImageView. When an ImageFetcher has been registered through setFetcher,
 * loading is handed to it entirely. Otherwise a placeholder is shown first. A non-empty cached
 * file under the image cache path is displayed directly and refreshed through ImageCache.getImage
 * once it is stale. A missing or empty file is fetched through ImageCache.getImage, and the
 * placeholder is kept when that call returns false.
 */
package com.bridavik.helper;

import android.net.Uri;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bridavik.R;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.image.ImageFetcher;
import com.bridavik.ui.ImageCache;

import java.io.File;

import util.FileUtils;

public class AvatarLoadingHelper {
	private static final String TAG = "AvatarLoadingHelper"; 	
	
	private static ImageFetcher fetcher = null;
	
	public static void setFetcher(ImageFetcher fetcher) {
		AvatarLoadingHelper.fetcher = fetcher;
	}
	
	public static void loadProfileImage(BaseAdapter adapter, ImageView imageView, final String fileName, String avatarUrl) {

		if (fetcher != null) {
			fetcher.loadImage(avatarUrl, imageView);
		}
		else {		
		    NetworkManager nm = NetworkManager.getInstance();
		    imageView.setImageResource(R.drawable.ic_avatar_loading);	    
		    
	        File avatarFile=new File(BridavikPreferences.getImageCachePath() + fileName);
	        
	        if(avatarFile.exists() && FileUtils.length(avatarFile)>0){
	            try{

	                // Clearing the URI first makes ImageView reload the file even if the same URI
	                // is already set, so a rewritten cache file shows up.
	                imageView.setImageURI(null);
	                imageView.setImageURI(android.net.Uri.fromFile(avatarFile));

	                if(FileUtils.lastModified(avatarFile) < System.currentTimeMillis()-10200000L){ //cached file older than 170 minutes
	                    ImageCache.getImage(adapter, imageView, BridavikPreferences.getImageCachePath()+fileName, avatarUrl,72,false,true,nm.isNetworkAvailable());
	                }

	            } catch (Exception e) {
	                // Any failure here, including running out of memory while decoding, leaves the
	                // placeholder in place.
	                System.gc();
	                e.printStackTrace();
	                imageView.setImageResource(R.drawable.ic_avatar_loading);
	            } catch (OutOfMemoryError e) {
	                System.gc();
	                e.printStackTrace();
	                imageView.setImageResource(R.drawable.ic_avatar_loading);
	            }
	        } else{
	            if (!ImageCache.getImage(adapter, imageView, BridavikPreferences.getImageCachePath()+fileName, avatarUrl,72,false,true,nm.isNetworkAvailable())){
	                imageView.setImageResource(R.drawable.ic_avatar_loading);
	            }
	        }
		}
	}
}
