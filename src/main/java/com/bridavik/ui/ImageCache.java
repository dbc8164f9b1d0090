/*
 * Caches remote images as local files, downloads missing or stale ones on a background thread, and
 * rewrites them scaled down as PNG or cropped as JPEG. The getImage overloads share the
 * pendingDownloads map and thread_count. A call shows any cached copy and returns true if that
 * copy is fresher than CACHE_EXPIRE; otherwise it queues the file and starts a worker when
 * thread_count is below the limit. The worker drains the whole map through getSimpleImage and
 * resizeImage, then notifies an adapter, view or listener. The assignRemoteImageToIcon overloads
 * use HttpTransport's save task instead and resize after it completes.
 */
package com.bridavik.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.bridavik.R;
import com.bridavik.helper.BridavikPreferences;
import com.solronex.helper.ThumbnailUtilsHelper;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {
  static final String TAG = "ImageCache";
  static final int BUFFER_SIZE = 16384;
  /**
   * getImage starts a new worker only while thread_count is below this, so with 1 a worker is
   * started only when the count is 0, and that worker serves every file queued meanwhile.
   */
  static final int MAX_CONCURRENT_LOADS = 1;
  static File cacheFile;
  /**
   * Freshness window in milliseconds, compared as File.lastModified against
   * System.currentTimeMillis: 10200000 ms is 170 minutes, so a file written 3 hours ago counts as
   * stale and is downloaded again.
   */
  public static final int CACHE_EXPIRE = 10200000;
  
  /**
   * Callback for the listener form of getImage: onLoaded may run on the calling thread for a
   * cached file or on the worker thread after a download, and onFail runs on the worker thread
   * when both download attempts fail.
   */
  public interface OnImageLoadedListener {
	  public void onLoaded(Bitmap bitmap);
      public void onFail();
  }
  
  // map of target file names to the image URLs still to be downloaded
  static ConcurrentHashMap<String, String> pendingDownloads = new ConcurrentHashMap<String, String>();
  /**
   * Count of download workers, raised by getImage when it starts a worker and lowered when that
   * worker exits. getImage starts a new worker only while this is below MAX_CONCURRENT_LOADS.
   */
  public static volatile int thread_count = 0;
  
  /**
   * Zeroes the worker count and empties the queue; a worker already running finds the map empty
   * after its current file and exits, and its closing decrement is guarded so the count does not
   * go below 0.
   */
  public static void reset() {
    thread_count = 0;
    pendingDownloads.clear();
  }
  
  /**
   * Removes both the file and its bigger_ variant from the image cache directory; a failed delete
   * of the first file is only logged, and exceptions are caught and logged rather than passed to
   * the caller.
   */
  public static void deleteCacheFor(String filename) {
    try {
      File cacheFile = new File(BridavikPreferences.getImageCachePath() + filename);
      if(cacheFile.delete()) {
        UCLogger.i(TAG, "delete profile image for: " + filename);
      } else {
        UCLogger.i(TAG, "delete FAILED profile image for: " + filename);
      }
      File cacheFile2 = new File(BridavikPreferences.getImageCachePath() + "bigger_" + filename);
      cacheFile2.delete();
    } catch(Exception e) {
      e.printStackTrace();
      UCLogger.i(TAG, "ImageCache.invalidateCache Exception " + e.toString());
    }
  }
  
  /**
   * Opens the content Uri read-only and writes a 73 by 73 version to filename through resizeImage;
   * the descriptor is closed in finally even when resizing throws.
   */
  public static void fakeProfileImage(Context context, Uri uri, String filename) throws FileNotFoundException, IOException, NullPointerException {
    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
    try {
      resizeImage(pfd, filename, 73, 73, true);
    } finally {
      if (pfd != null) pfd.close();
    }
  } 
  
  /**
   * Same as the Uri form but for a plain file path, turned into a file Uri so it goes through the
   * content resolver.
   */
  public static void fakeProfileImage(Context context, String path, String filename) throws FileNotFoundException, IOException, NullPointerException {
    File file = new File(path);
    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
    try {
      resizeImage(pfd, filename, 73, 73, true);
    } finally {
      if (pfd != null) pfd.close();
    }
  } 
  
  /**
   * Returns the MD5 of the text's bytes in the platform default charset as lowercase hex;
   * BigInteger drops leading zeros, so a digest starting with a zero byte gives fewer than 32
   * characters. Null text and a missing MD5 provider both give the fixed name FALLBACK_FILE, so
   * all such inputs map to one file.
   */
  public static String getStringHash(String text) {
	  if (text == null) return "FALLBACK_FILE";
	  
	  String hash;
	  
	  try {
		  MessageDigest md = MessageDigest.getInstance("MD5");
		  md.reset();
		  byte[] data = md.digest(text.getBytes());
		  hash = new BigInteger(1, data).toString(16);
	  } catch (NoSuchAlgorithmException e) {
		  e.printStackTrace();
		  hash = "FALLBACK_FILE";
	  }
	  
	  return hash;
  }
  
  /**
   * Returns a Uri for filename only when that file exists locally, and null otherwise, including
   * for a null filename; nothing is downloaded.
   */
  public static Uri getImage(String filename, String userid) {
	  if (filename == null) return null;
	  File fd = new File(filename);
	  if (fd.exists()) {
		  UCLogger.i(TAG, "Filename exists: "+ filename + "readable: " + fd.canRead());
		  return Uri.parse(filename);
	  } else {
		  UCLogger.i(TAG, "Filename DOES NOT exists: "+ filename);
		  return null;
	  }
  }
  
  /**
   * Delegates to the full form with rounded set to false.
   */
  public static boolean getImage(final BaseAdapter adapter, final ImageView view, final String filename, final String userid, 
      final int size, final boolean bigger, boolean connected)
  {
      return getImage(adapter, view, filename, userid, size, bigger, false, connected);
  }

  /**
   * Shows a cached copy at once and returns true only when that file is non-empty and newer than
   * CACHE_EXPIRE; every other path returns false. When offline, already queued or while a worker
   * runs, it returns false without starting anything, though a newly queued file is still picked
   * up by the running worker. The userid value is what gets stored in pendingDownloads and is the
   * address the worker downloads from.
   */
  public static boolean getImage(final BaseAdapter adapter, final ImageView view, final String filename, final String userid,
      final int size, final boolean bigger, final boolean rounded, boolean connected)
  {
    
    try {
      cacheFile = new File(filename); 
      if(cacheFile.exists()) {
        if(cacheFile.length() > 0) {
          if(view != null) {
            try {
              // Clearing first makes the ImageView reload, because setImageURI ignores a Uri equal
              // to the one it already holds, and the file behind the same path may have been
              // rewritten.
              view.setImageURI(null);
              view.setImageURI(Uri.parse(filename));                
            } catch(java.lang.Exception e) {
              e.printStackTrace();
              UCLogger.i(TAG, e.toString() + " image " + userid);
              System.gc();
            } catch(java.lang.OutOfMemoryError e) {
                e.printStackTrace();
                UCLogger.i(TAG, "java.lang.OutOfMemoryError for (catch2) image " + userid);
                System.gc();
            }
          }
          // A stale but non-empty file has already been displayed above, so the caller sees the
          // old image while a new download is queued.
          if(cacheFile.lastModified() > System.currentTimeMillis() - CACHE_EXPIRE) {
            return true;
          }
        }
      }
      if(!connected) {
        UCLogger.i(TAG, "Connection failed not loading image right now");
        return false;
      }
      // A filename still in the queue is not added again, so repeated calls queue it only once.
      if (pendingDownloads.containsKey(filename)) return false;
      
      pendingDownloads.put(filename, userid);
      
      // The entry is queued before this check so that a running worker, which loops until the map
      // is empty, also picks it up.
      if (thread_count >= MAX_CONCURRENT_LOADS) return false;
      
      // a single worker thread drains the pending map, downloading every queued image
      thread_count++;
      // The worker captures this call's size, bigger, rounded, adapter, view and filename, and
      // applies the first three to every file it drains, including files queued by other calls
      // with different settings.
      new Thread() {
        public void run() {
          try {
            while (!pendingDownloads.isEmpty()) {
              // Takes whichever key the enumeration yields first; another thread may remove it
              // before get, in which case url is null and the loop tries again.
              Enumeration<String> enumuration = pendingDownloads.keys();
              String key = enumuration.nextElement();
              String url = pendingDownloads.get(key);
              if (url == null) continue;
              pendingDownloads.remove(key);
              try {
                // For bigger requests over 48 px the URL's _normal. part is swapped for _bigger.
                // to fetch a larger variant; if that download or the resize throws, the plain URL
                // is tried once more.
                if (bigger && size > 48) {
                  getSimpleImage(url.replace("_normal.", "_bigger."), key);
                } else {
                  getSimpleImage(url, key);
                }
                resizeImage(null, key, size, size, rounded);
              } catch (Exception e) {
                try {
                  getSimpleImage(url, key);
                    resizeImage(null, key, size, size, rounded);
                } catch (Exception ea) {
                  ea.printStackTrace();
                  // When the retry also fails, the worker stops with the rest of the queue still
                  // in the map; a later getImage call for a file not yet queued starts a new
                  // worker that drains them.
                  thread_count--;
                  return;
                }
              }
            }
            // Completion is reported once for the whole drain, not per file: an adapter is told to
            // refresh on the view's UI thread, otherwise the view is reloaded with this call's
            // filename.
            if(adapter != null) {
              view.post(new Runnable() {
                
                @Override
                public void run() {
                  try {
                    adapter.notifyDataSetChanged();
                  } catch(java.lang.Exception e) {
                    e.printStackTrace();
                    UCLogger.i(TAG, "java.lang.OutOfMemoryError for image " + userid);
                    System.gc();
                  } catch(java.lang.OutOfMemoryError e) {
                      e.printStackTrace();
                      UCLogger.i(TAG, "java.lang.OutOfMemoryError for (catch2) image " + userid);
                      System.gc();
                  }
                }
              });
              
            } else if (view != null) {
              try {
                view.post(new Runnable() {
                  
                  @Override
                  public void run() {
                    try {
                      view.setImageURI(null);
                      view.setImageURI(Uri.parse(filename));
                    } catch(java.lang.Exception e) {
                      e.printStackTrace();
                      UCLogger.i(TAG, "java.lang.OutOfMemoryError for image " + userid);
                      System.gc();
                    }
                  }
                });
                                    
                
              } catch(java.lang.Exception e) {
                e.printStackTrace();
                UCLogger.i(TAG, e.toString() + " image " + userid);
                System.gc();
              } catch(java.lang.OutOfMemoryError e) {
                  e.printStackTrace();
                  UCLogger.i(TAG, "java.lang.OutOfMemoryError for (catch2) image " + userid);
                  System.gc();
              }
            }                            
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Guarded so a count already zeroed by reset does not go negative.
          if (thread_count > 0) thread_count--;
        }
      }.start();
    } catch(java.lang.Exception e) {
      UCLogger.i(TAG, e.toString());
    }
    return false;
  }
  

  /**
   * Hands the URL and target path to HttpTransport.downloadFile; its exceptions propagate so the
   * worker can retry or give up.
   */
  public static void getSimpleImage(String url, String filename) throws MalformedURLException, IOException {
    UCLogger.i(TAG, "Url = " + url + ", Filename Output: "+ filename);
    HttpTransport.downloadFile(url, filename);
  }
  
  /**
   * Rewrites filename as PNG when the image, read from the descriptor if one is given or else from
   * filename itself, is larger than width by height. Smaller images are rewritten only when
   * rounded is set and are otherwise left untouched. The first decode reads only the bounds, so
   * the full image is not loaded just to measure it.
   */
  public static void resizeImage(ParcelFileDescriptor in, String filename, int height, int width, boolean rounded) throws IOException {
    // read only the image bounds first
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    if (in != null) {

      BitmapFactory.decodeFileDescriptor(in.getFileDescriptor(), null, o);
    } else {
      BitmapFactory.decodeFile(filename, o);
    }
    if ((o.outHeight > height) || (o.outWidth > width)) {
         
      // configure the options
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inTempStorage = new byte[BUFFER_SIZE];
      // determine the scale to sub-sample the image (finer)
            
      double finerscale = Math.abs(o.outHeight - height) >= Math.abs(o.outWidth - width) ? 
                          (double)o.outHeight / (double)height :
                          (double)o.outWidth / (double)width;                              
      // The scale comes from whichever side is further from its target and is rounded down to a
      // power of two. Example: 400 high and 300 wide into 73 by 73 gives 327 against 227, so
      // 400/73 is about 5.48, log2 about 2.45, floor 2, sample size 4.
      finerscale = (int)Math.pow(2, Math.floor(Math.log(finerscale) / Math.log(2.0)));
      // A ratio below 1 gives a fractional power that casts to 0, so it is raised to 1. Example:
      // 300 high and 400 wide into height 1000 and width 100 picks the height side (700 against
      // 300), and 0.3 gives 0.25, cast to 0, then 1.
      finerscale = finerscale > 0 ? finerscale : 1;
      o.inSampleSize = (int)finerscale;
      o.inDither = true;
      o.inJustDecodeBounds = false;
      Bitmap bitmap;
      if (in != null) {
        bitmap = BitmapFactory.decodeFileDescriptor(in.getFileDescriptor(), null, o);
      } else {
        Bitmap bitmap2 = BitmapFactory.decodeFile(filename, o);
        // If the file cannot be decoded, nothing is written and the file stays as it was.
        if(bitmap2 == null) return;
        // The sub-sampled bitmap is only near the target, so it is passed to
        // ThumbnailUtilsHelper.createTumbnail with the requested width and height; the
        // intermediate bitmap is recycled only after a non-null result.
        bitmap = ThumbnailUtilsHelper.createTumbnail(bitmap2, width, height);
        if(bitmap == null) return;
        bitmap2.recycle();
      }            
      // Opening the stream truncates filename, so on the file path the source must be fully
      // decoded before this line.
      FileOutputStream output = new FileOutputStream(filename);
      try {
        if(rounded) {
          // getRoundedCornerBitmap returns its argument unchanged, so both branches write the same
          // pixels as PNG, where the quality value 100 is ignored.
          Bitmap roundedBitmap = getRoundedCornerBitmap(bitmap);
          roundedBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
          roundedBitmap.recycle();
        }
        else
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        output.close();
      }catch(NullPointerException ex){
        ex.printStackTrace();
        return;
      }finally{
        output.close();
        if(bitmap != null)
          bitmap.recycle();
      }
      bitmap.recycle();
    } else {

      // An image already within bounds is rewritten only to apply rounding, at full size; without
      // rounded the method returns with the file untouched.
      if(rounded){
        Bitmap bitmap;
        if (in != null) {
          bitmap = BitmapFactory.decodeFileDescriptor(in.getFileDescriptor(), null, null);
        } else {
          bitmap = BitmapFactory.decodeFile(filename);
        }
        FileOutputStream output = new FileOutputStream(filename);
        try{
          Bitmap roundedBitmap = getRoundedCornerBitmap(bitmap);
          if(roundedBitmap != null)
            roundedBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
          else
            if(bitmap != null)
              bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }catch(NullPointerException ex){
          ex.printStackTrace();
          return;
        }finally{
          output.close();
          if(bitmap != null)
            bitmap.recycle();
        }
      }
    }
  }
  
  
  /**
   * Sub-samples, centre-crops and optionally rotates an image larger than width by height, then
   * writes it to filename as JPEG at quality 60. Returns true only when a resize happened and
   * compression reported success; an image already within bounds returns false without writing.
   */
  public static boolean resizeImageJPG(ParcelFileDescriptor in, String filename, int height, int width, int rotation) throws IOException {
    // read only the image bounds first
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    if (in != null) {

      BitmapFactory.decodeFileDescriptor(in.getFileDescriptor(), null, o);
    } else {
      BitmapFactory.decodeFile(filename, o);
    }
    if ((o.outHeight > height) || (o.outWidth > width)) {
         
      // configure the options
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inTempStorage = new byte[BUFFER_SIZE];
      // determine the scale to sub-sample the image (integer ratio)
            
      double finerscale = Math.abs(o.outHeight - height) >= Math.abs(o.outWidth - width) ? 
                          o.outHeight / height :
                          o.outWidth / width;                              
      // Unlike resizeImage, the ratio uses integer division, so 250 over 100 gives 2 rather than
      // 2.5, and a side smaller than its target gives 0, whose logarithm is negative infinity and
      // yields a sample size of 0.
      finerscale = (int)Math.pow(2, Math.floor(Math.log(finerscale) / Math.log(2.0)));
      o.inSampleSize = (int)finerscale;
      o.inDither = true;
      o.inJustDecodeBounds = false;
      Bitmap bitmap;
      if (in != null) {
        bitmap = BitmapFactory.decodeFileDescriptor(in.getFileDescriptor(), null, o);
      } else {
        bitmap = BitmapFactory.decodeFile(filename, o);
      }
      // The crop size is the target clamped to the image size, so a side already within bounds is
      // kept whole.
      int _height = (o.outHeight <= height) ? o.outHeight : height;
      int _width  = (o.outWidth <= width) ? o.outWidth : width;
      // The crop is the bounds clamped to the image size, placed one pixel up and left of exact
      // centre where that stays inside the image. Offsets use the dimensions from the bounds pass.
      int _top = (o.outHeight > _height) ? Math.max(0, (o.outHeight - _height) / 2 - 1) : 0;
      // Example: 300 wide into width 100 gives (300 - 100) / 2 - 1 = 99 as the left offset.
      int _left = (o.outWidth > _width) ? Math.max(0, (o.outWidth - _width) / 2 - 1): 0;
      Bitmap cropped;
      // The matrix rotates the cropped region by rotation degrees with filtering, so a 90 or 270
      // rotation swaps the written width and height.
      if (rotation != 0) {
    	  Matrix matrix = new Matrix();
    	  matrix.postRotate(rotation);
    	  cropped = Bitmap.createBitmap(bitmap, _left, _top, _width , _height, matrix, true);
      } else {
    	  cropped = Bitmap.createBitmap(bitmap, _left, _top, _width , _height);
      }
      FileOutputStream output = new FileOutputStream(filename);
      try {
          // Success is judged by compress's return value; a false result logs and returns false,
          // with the stream and both bitmaps still released in finally.
          if (cropped.compress(Bitmap.CompressFormat.JPEG, 60, output)) {
              output.close();
          } else {
              UCLogger.i(TAG, "Compression failed");
              return false;
          }
      } catch (NullPointerException ex) {
          ex.printStackTrace();
          return false;
      } finally{
          output.close();
          bitmap.recycle();
          cropped.recycle();
      }
      cropped.recycle();
      bitmap.recycle();
      return true;
    }
    return false;
  }

  /**
   * Passes size -1, so the downloaded file is shown as is, without resizing.
   */
  public static void assignRemoteImageToIcon(String fname, String url, ImageView view, Handler handler, boolean rounded) {
      assignRemoteImageToIcon(fname, url, view, handler, -1, rounded);
  }
  
  /**
   * Shows the cached file fname from the image cache directory when it exists and returns, with no
   * freshness check; otherwise it clears the view and starts HttpTransport's save task for url
   * into that path. On completion the work is posted to handler: with a positive size the file is
   * resized to at most 1000 high and size wide, then decoded and shown.
   */
  public static void assignRemoteImageToIcon(final String fname, String url, final ImageView view, final Handler handler, final int size, final boolean rounded) {

	  UCLogger.i(TAG, url);

	  final File cacheFile = new File(BridavikPreferences.getImageCachePath() + fname); 
	    
	  if (cacheFile.exists()) {
		  if (view != null)
			  view.setImageBitmap(BitmapFactory.decodeFile(BridavikPreferences.getImageCachePath() + fname));
		  return;
	  } else {
	      if (view != null)
	          view.setImageBitmap(null);
	  }
	  
	  // Reached only when the file was missing at the check above, so the !exists test normally
	  // makes this condition true.
	  if(cacheFile.lastModified() < System.currentTimeMillis() - CACHE_EXPIRE ||
	     !cacheFile.exists())
      {
	    new HttpTransport.SaveResourceToLocalStorageTask(url, BridavikPreferences.getImageCachePath() + fname, HttpTransport.asMap("Accept","application/json")) {
          @Override
          public void onDownloadComplete(String response) {
              if (view != null) {
      	        handler.post(new Runnable() {
      			public void run() {
      			  // A height bound of 1000 leaves most images limited by width alone, so size acts
      			  // as the target width.
      			  if(size > 0) {
      			    try {
      			      resizeImage(null, BridavikPreferences.getImageCachePath() + fname, 1000, size, rounded);
      			    } catch (IOException e) {
      			        e.printStackTrace();
      			    }
      			  }
      			  Bitmap bitmap = BitmapFactory.decodeFile(BridavikPreferences.getImageCachePath() + fname);
      			  view.setImageBitmap(bitmap);
      			}
      	      }); 
              }
          }
        }.start();
      }
	  
  }
  
  
  /**
   * Shows the transparent_background placeholder first, then the cached bitmap if the file exists
   * and decodes. A missing file is downloaded and, with a positive size, resized, but the
   * RemoteViews is not updated after the download; a later call with the same fname finds the file
   * and shows it.
   */
  public static void assignRemoteImageToIcon(final String fname, String url, final RemoteViews view, final int res, final int size, final boolean rounded) {

	  UCLogger.i(TAG, url);

	  final File cacheFile = new File(BridavikPreferences.getImageCachePath() + fname); 
      if (view != null) {
          view.setImageViewResource(res, R.drawable.transparent_background);
      }
		  
	  if (cacheFile.exists()) {
		  if (view != null) {
		      final Bitmap bitmap = BitmapFactory.decodeFile(BridavikPreferences.getImageCachePath() + fname);
		      if(bitmap != null)
		        view.setImageViewBitmap(res, bitmap);
		  }
		  return;
	  } 
      
	  
      if(cacheFile.lastModified() < System.currentTimeMillis() - CACHE_EXPIRE ||
         !cacheFile.exists())
      {
        new HttpTransport.SaveResourceToLocalStorageTask(url, BridavikPreferences.getImageCachePath() + fname, HttpTransport.asMap("Accept","application/json")) {
          @Override
          public void onDownloadComplete(String response) {
              if (view != null) {
                  if(size > 0) {
                    try {
                      resizeImage(null, BridavikPreferences.getImageCachePath() + fname, 1000, size, rounded);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                  }
              }
          }
        }.start();
      }
	  
  }

/**
 * Listener form of getImage with the same queue and worker flow. A cached non-empty file is
 * delivered through onLoaded as a rounded bitmap even when stale; a download is then still queued,
 * so onLoaded may fire again later. After the worker drains the queue, onLoaded receives this
 * call's file from the worker thread, and onFail fires when both attempts for some file fail,
 * which may be a file queued by another call.
 */
public static boolean getImage(
        final OnImageLoadedListener listener, 
        final String filename, 
        final String userid,
        final int size, 
        final boolean bigger, 
        final boolean rounded,
        boolean connected)
{
  try {
    cacheFile = new File(filename); 
    if(cacheFile.exists()) {
      if(cacheFile.length() > 0) {
        if(listener != null) {
          try {
              listener.onLoaded(getRoundedCornerBitmap2(BitmapFactory.decodeFile(filename)));
          } catch(java.lang.Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.toString() + " image " + userid);
            System.gc();
          } catch(java.lang.OutOfMemoryError e) {
            e.printStackTrace();
            Log.i(TAG, "java.lang.OutOfMemoryError for (catch2) image " + userid);
            System.gc();
          }
        }
        if(cacheFile.lastModified() > System.currentTimeMillis() - CACHE_EXPIRE) {
          return true;
        }
      }
    }
    if(!connected) {
      UCLogger.i(TAG, "Connection failed not loading image right now");
      return false;
    }
    if (pendingDownloads.containsKey(filename)) return false;
    
    pendingDownloads.put(filename, userid);
    
    if (thread_count >= MAX_CONCURRENT_LOADS) return false;
    
    // a single worker thread drains the pending map, downloading every queued image
    thread_count++;
    new Thread() {
      public void run() {
        try {
          while (!pendingDownloads.isEmpty()) {
            Enumeration<String> enumuration = pendingDownloads.keys();
            String key = enumuration.nextElement();
            String url = pendingDownloads.get(key);
            if (url == null) continue;
            pendingDownloads.remove(key);
            try {
              if (bigger && size > 48) {
                getSimpleImage(url.replace("_normal.", "_bigger."), key);
              } else {
                getSimpleImage(url, key);
              }
              Log.e(TAG, "resizing "+ url);
              resizeImage(null, key, size, size, rounded);
              Log.e(TAG, "success");
            } catch (Exception e) {
              try {
                getSimpleImage(url, key);
                resizeImage(null, key, size, size, rounded);
              } catch (Exception ea) {
                ea.printStackTrace();
                thread_count--;
                if (listener != null) listener.onFail();
                return;
              }
            }
          }
          if(listener != null) {
              // If the file cannot be decoded, getRoundedCornerBitmap2 returns null and onLoaded
              // receives null.
              listener.onLoaded(getRoundedCornerBitmap2(BitmapFactory.decodeFile(filename)));
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (thread_count > 0) thread_count--;
      }
    }.start();
  } catch(java.lang.Exception e) {
    Log.i(TAG, e.toString());
  }
  return false;
}

/**
 * Copies the bitmap into a new ARGB_8888 bitmap whose corners, of radius 6 px, are transparent. A
 * white rounded rectangle is drawn first, and the source is then drawn with SRC_IN, which keeps
 * source pixels only where the rectangle has alpha; the input is left as it is, and null input
 * gives null.
 */
public static Bitmap getRoundedCornerBitmap2(Bitmap bitmap) {
    if( bitmap == null ){
      return null;
    }

    Bitmap output = Bitmap.createBitmap(
                bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    final int color = 0xffffffff;
    final Paint paint = new Paint();
    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    final RectF rectF = new RectF(rect);
    final float roundPx = 6;

    paint.setAntiAlias(true);
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(color);
    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bitmap, rect, rect, paint);

    return output;
  }

/**
 * Returns its argument unchanged, so rounded output from resizeImage keeps square corners;
 * getRoundedCornerBitmap2 is the form that clips.
 */
public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
	return bitmap;
  }
}
