package com.bridavik.net;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.util.LruCache;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.net.tasks.ImageDownloadTask;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.SimpleMD5;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import util.FileUtils;

/**
 * Caching implementation of images.
 * 
 */

public class ImageCache2 {

	/**
	 * Files older than 1000*60*30 = 1,800,000 ms are treated as stale and downloaded again.
	 */
	private static final long CACHE_EXPIRE_TIME = 1000 * 60 * 30; // 30 min
	private static LruCache<String, Bitmap> runtimeCache = null; // nice cache for all caching needs
	private static final String TAG = "WaaxImageCache";
	/**
	 * The whole memory cache is emptied once a minute from getPicture, not per entry.
	 */
	private static final long RUNTIME_CACHE_EXPIRE_TIME = 60 * 1000; // 1min
	public static String IMAGE_CACHE_PATH = null; // gets initialized if class init method gets called
	/**
	 * Maps a cache key to the listeners waiting on its single running download.
	 */
	private static Map<String, HashSet<ImageCacheListener>> filesInProgress = Collections.synchronizedMap(new HashMap<String, HashSet<ImageCacheListener>>());
	private static Executor executor;
	private static long lastCacheClearTime = -1;
	private static long fileCacheLastCleanupTime;
	protected static final String lastCleanupTimeKey = "lastFileCacheCleanupTime";
	/**
	 * 1000*60*60*24 = 86,400,000 ms, one day between file cache cleanups.
	 */
	private static final long CLEANUP_PERIOD = 1000 * 60 * 60 * 24;

	/**
	 * A second decode attempt happens only after an OutOfMemoryError has emptied the memory cache.
	 */
	private final static int LOAD_TRYOUTS = 2;

	static {
		// sizeOf counts each bitmap's bytes, so this caps the cache at 31,457,280 bytes.
		runtimeCache = new LruCache<String, Bitmap>(1024 * 1024 * 30) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
		executor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Must run before getPicture or putImage, which build file paths from IMAGE_CACHE_PATH.
	 */
	public static void init(Application context) {
		if (context == null) throw new IllegalArgumentException("Context must not be null.");

		// Any state other than MEDIA_REMOVED picks the external cache dir, if it is available.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)
				&& context.getExternalCacheDir() != null) {
			IMAGE_CACHE_PATH = context.getExternalCacheDir() + "/ImageCache2//";
		} else {
			// device internal
			IMAGE_CACHE_PATH = context.getCacheDir().getAbsolutePath() + "/";
		}
		
		UCLogger.d(TAG, "Cache dir: " + IMAGE_CACHE_PATH);

		SharedPreferences prefs = BridavikPreferences.getMultiprocessSharedPrefs(context);
		
        long currentTime = System.currentTimeMillis();

        // Start the image file cache cleanup
        fileCacheLastCleanupTime = prefs.getLong(lastCleanupTimeKey, 0);

        if (currentTime - fileCacheLastCleanupTime > CLEANUP_PERIOD) {
        	UCLogger.d(TAG, "Cleaning cache...");
            // Clears context.getCacheDir(), the internal dir, and the IMAGE_CACHE_PATH dir.
            deleteCache(context);
            UCLogger.d(TAG, "cleanup done!");
            prefs.edit().putLong(lastCleanupTimeKey, currentTime).commit();
        } else {
        	UCLogger.d(TAG, "No need to clean cache for now.");
        }
	}

    private static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
            File imageDir = new File(IMAGE_CACHE_PATH);
            if (imageDir.isDirectory()) {
                deleteDir(imageDir);
            }
        } catch (Exception e) {
        	
        }
    }

    /**
     * Deletes depth first and stops at the first failure, leaving the rest in place. A directory
     * is removed only after all its children.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
    
	/**
	 * Download a Picture from the web threaded/cached.
	 * @param url
	 * @param builder
	 * @param listener
	 */
	public static void getPicture(final String url, final ImageBuilder builder, final ImageCacheListener listener) {
		// The "_small" suffix gives thumbnails their own file and memory entry, apart from the
		// full image.
		final String key = (builder != null && builder.isMakeThumb())?  url + "_small" : url;
		
		if (System.currentTimeMillis() - lastCacheClearTime > RUNTIME_CACHE_EXPIRE_TIME) {
			runtimeCache.evictAll();
			lastCacheClearTime = System.currentTimeMillis();
		}


		// stop, if already downloading
		synchronized (filesInProgress) {
			if (filesInProgress.containsKey(key)) {
				filesInProgress.get(key).add(listener);
				return;
			}
		}
		
		final String hash = getStringHash(key);
		// get from cache
		File fileToCache = new File(IMAGE_CACHE_PATH + hash);
		
		// Zero-length files count as missing.
		if (fileToCache.exists() && FileUtils.length(fileToCache) > 0){
			// Expired files fall through to a fresh download, and their stale memory entry is
			// dropped.
			if(System.currentTimeMillis() - FileUtils.lastModified(fileToCache) < CACHE_EXPIRE_TIME) {
				if (runtimeCache.get(key) != null) {
					listener.pictureDownloaded(runtimeCache.get(key), 
							fileToCache.getAbsolutePath(), url);
					return;
				} else {
					
					Bitmap bmp = null;
					for (int i = 0; i < LOAD_TRYOUTS; i++) {
						
						try {
							if (builder == null) {
								bmp = BitmapFactory.decodeFile(fileToCache.getAbsolutePath());
							} else {
								bmp = builder.compose(fileToCache.getAbsolutePath(), hash);
							}
							if (key != null && bmp != null) {
								runtimeCache.put(key, bmp);
							}
							// A null decode also ends the loop; only OutOfMemoryError triggers a
							// retry.
							break;
						} catch (OutOfMemoryError e) {
							runtimeCache.remove(key);
							if (bmp != null) {
								bmp.recycle();
							}
							
							Log.w(TAG, "Out of memory error occured. Clearing cache and retrying...");
							runtimeCache.evictAll();
							System.gc();
						}
					}
		    		
		    		if (bmp != null) {
		    			listener.pictureDownloaded(bmp, 
		    					fileToCache.getAbsolutePath(), url);
		    		} else {
		    			// Reached when every attempt failed or decoding returned null.
		    			listener.pictureDownloadedFailed();
		    		}
		    		return;
				}
			} else {
				runtimeCache.remove(key);
			}
		}

		HashSet<ImageCacheListener> listeners = new HashSet<>();
		listeners.add(listener);

		// Registered before the task starts, so later requests for this key attach instead of
		// downloading again.
		filesInProgress.put(key, listeners);
		ImageDownloadTask task = new ImageDownloadTask(builder, new ImageDownloadTask.ImageDownloadListener() {

			@Override
			public void taskFinished(long id) {
			}

			@Override
			public synchronized void pictureDownloaded(ImageBuilder b, String path, String url) {
				// remove from list (threads)
				HashSet<ImageCacheListener> listeners = filesInProgress.remove(key);
				Bitmap bmp = null;
				try {
					if (b == null) {
						bmp = BitmapFactory.decodeFile(path);
					} else {
						bmp = b.compose(path, hash);
					}
					if (bmp != null) {
						runtimeCache.put(key, bmp);
					}
					if (listeners != null) {
						Iterator<ImageCacheListener> iter = listeners.iterator();
						while (iter.hasNext()) {
							// Listeners get pictureDownloaded even when bmp is null.
							iter.next().pictureDownloaded(bmp, path, url);
						}
					}
				} catch (OutOfMemoryError err) {
					UCLogger.e(TAG, "OOM", err);
					runtimeCache.remove(key);
					if (bmp != null) {
						bmp.recycle();
					}
					
					runtimeCache.evictAll();
					System.gc();
					
					if (listeners != null) {
						Iterator<ImageCacheListener> iter = listeners.iterator();
						while (iter.hasNext()) {
							iter.next().pictureDownloadedFailed();
						}
					}
				}
				
			}
			
			@Override
			public void taskFailed(long id, int reason) {
				// Removing the key lets the next getPicture for this url retry the download.
				HashSet<ImageCacheListener> listeners = filesInProgress.remove(key);

				if (listeners == null || listeners.isEmpty()) return;
				Iterator<ImageCacheListener> iter = listeners.iterator();
				while (iter.hasNext()) {
					iter.next().pictureDownloadedFailed();
				}
				
			}
		});
		task.execute(url);
	}
	
	/**
	 * Callback Interface for image cache loader
	 */
	public interface ImageCacheListener {
		/**
		 * Will be called when the requested image has been retrieved
		 * @param imageBitmap the requested Picture
		 * @param imagePath use this e.g. for preloading in Browser
		 * @param key the requested url
		 */
		void pictureDownloaded(Bitmap imageBitmap, String imagePath, String key);
		
		/**
		 * Will be called after failing to load a requested image
		 */
		void pictureDownloadedFailed();
	}

	/**
	 * Save the image into the file cache.
	 * 
	 * @param url
	 * @param image
	 * @return file path, or null on failure
	 */
	public static String putImage(String url, Bitmap image) {
		FileOutputStream fos = null;

		File path = new File(getCachePath());
		// Creates the cache directory if absent.
		path.mkdirs();
		
		File imgFile = new File(getCachePath() + getStringHash(url));
		String absolutePath = null;

		try {

			imgFile.createNewFile();

			fos = new FileOutputStream(imgFile);
			image.compress(Bitmap.CompressFormat.PNG, 85, fos);
			fos.flush();
			absolutePath = imgFile.getAbsolutePath();
			// The memory entry is stored under the url's hash.
			runtimeCache.put(getStringHash(url), image);
		} catch (Exception e) {
			absolutePath = null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return absolutePath;
	}
	
	/**
	 * Clear the Cache
	 */
	public static void clear() {
		if (runtimeCache != null){
			runtimeCache.evictAll();
		}
	}
	
	/**
	 * Generates MD5 hash of the given string.
	 * @param imagePath
	 * @return MD5 string
	 */
	public static String getStringHash(String imagePath) {
		if (imagePath == null) {
			UCLogger.e(TAG, "imagePath is null, this is abnormal.");
			// All null paths share this one file name.
			return "FALLBACK_FILE";
		} 
		
		return SimpleMD5.MD5(imagePath);
	}

	/**
	 * Get actual cache path
	 * @return cache path
	 */
	public static String getCachePath() {
		return IMAGE_CACHE_PATH;
	}
	
	/**
	 * Checks if an image is in the file cache and returns its path.
	 * @param url the real web url of the image
	 * @return file path if exists, otherwise null
	 */
	public static String getImagePath(String url) {
		// Unlike getPicture, no expiry check is done here.
		String hash = getStringHash(url);
		File fileToCache = new File(IMAGE_CACHE_PATH + hash);
		
		if (fileToCache.exists() && FileUtils.length(fileToCache) > 0) {
			return fileToCache.getAbsolutePath();
		}
		return null;
	}
}
