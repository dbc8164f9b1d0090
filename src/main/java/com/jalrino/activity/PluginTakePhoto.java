/*
 * Takes a photo with the device camera for its caller and returns the content URI of the stored
 * image. onCreate inserts an empty image row into the media store and asks the camera to write
 * there. onActivityResult copies the EXIF orientation into that row as degrees and returns the
 * URI, or deletes the row when the capture was cancelled or failed. The URI is kept in the saved
 * instance state, so a recreated activity waits for the pending capture instead of starting a
 * second one. If the insert fails, an error dialog closes the screen with a cancel result.
 */
package com.jalrino.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.solronex.helper.UCLogger;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.CrashAvoidanceHelper;

import java.io.File;
import java.io.IOException;

public class PluginTakePhoto extends Activity {
    public final String     TAG                 = "PluginTakePhoto";

	Context context;
    private Uri imageUri;
	public BridavikPreferences helper;
    public static final int REQUEST_IMAGE_CAPTURE = 7;
    private final int DIALOG_SDCARD_ERROR=199;
    private int theme;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		context = this.getBaseContext();		
		helper = new BridavikPreferences (this);        
        theme = BridavikApplication.fromActivity(this).getAppSettings().getThemeResId();
        setTheme(theme);
        super.onCreate(savedInstanceState);
	    // A saved URI means the camera was already launched before this activity was recreated.
	    // onCreate therefore returns, and the result arrives in onActivityResult.
	    if (savedInstanceState != null) {
	        imageUri = savedInstanceState.getParcelable("path");
            if (imageUri != null)
                return;
        }
        
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Image");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by Bridavik");
        try {
            // The insert yields the content URI that the camera writes to through EXTRA_OUTPUT.
            // Any exception here is reported with the storage-access error dialog.
            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            // The second attempt at the dialog runs only if the first one throws. Either way,
            // onCreate stops without launching the camera.
            try {
                e.printStackTrace();
                CrashAvoidanceHelper.showDialog(this, DIALOG_SDCARD_ERROR);
            } catch (Exception e2) {
                e2.printStackTrace();
                CrashAvoidanceHelper.showDialog(this, DIALOG_SDCARD_ERROR);
            }
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        outState.putParcelable("path", imageUri); 
    }
	
	/**
	 * Lists the camera directory and deletes every zero-length entry. list() returns null when the
	 * path is not a readable directory, which is only logged, and delete failures are ignored.
	 */
	protected void deleteEmptyCameraFiles () {
		// delete zero byte images in the camera directory
		File path = new File("/sdcard/DCIM/Camera");
		if (path.exists()) {
			String [] filenames=path.list();
			
			if (filenames == null) {
				UCLogger.e(TAG, " "+path.getAbsolutePath()+"  has no children  exist: "+path.exists());
			} else {
				for(int i=0; i<filenames.length; i++) {
					File f = new File (path.getAbsolutePath()+"/"+filenames[i]);
					if (f.length() == 0)
						try {
							f.delete();
						} catch (Exception e) {}
				}
			}
		}
	}
	
	/**
	 * Reads the file-system path from the DATA column of the first row. The query must return at
	 * least one row, or getString throws.
	 */
	private String getPathFromUri (Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
	/**
	 * Converts EXIF standard orientation values to clockwise rotation
	 * degrees.
	 * <p/>
	 * <p/>
	 * The EXIF standard defines these orientations
	 * <ul>
	 * <li>1: Normal</li>
	 * <li>6: 90 CW</li>
	 * <li>3: 180</li>
	 * <li>8: 270 CW</li>
	 * </ul>
	 * </p>
	 *
	 * @param exif EXIF orientation value
	 * @return rotation degrees
	 */
	public static float exifOrientationToDegrees(int exif) {
		// Any other value, including the mirrored orientations and undefined, yields 0.
		if (exif == ExifInterface.ORIENTATION_ROTATE_90)
			return 90;
		else if (exif == ExifInterface.ORIENTATION_ROTATE_180)
			return 180;
		else if (exif == ExifInterface.ORIENTATION_ROTATE_270)
			return 270;
		return 0;
	}
	
	  /**
	   * Stores the rotation in the media row's ORIENTATION column as a degree string; for example,
	   * EXIF value 6 becomes "90". An update failure is swallowed so the result is still returned.
	   */
	  private void writeOrientation (Uri path, int orientation) {

        String[] projection = { MediaStore.Images.ImageColumns.DATA };
        String column_name = MediaStore.Images.ImageColumns.DATA;
        String column_orientation = MediaStore.Images.ImageColumns.ORIENTATION;
        Cursor cursor = managedQuery(path, projection, null, null, null);
        
        int column_index = cursor.getColumnIndexOrThrow(column_name);
        cursor.moveToFirst();
        
        String orientationStr = Integer.toString((int) exifOrientationToDegrees(orientation));
            
            ContentValues values = new ContentValues();
            values.put(column_orientation, orientationStr);
            try {
                getContentResolver().update(path, values, null, null);
            } catch (Exception ex) {
                
            }
	}
	  
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	        // callback from Intent - image capture
	        if (resultCode == Activity.RESULT_OK) {
	        	try {
		        	// Reads the orientation the camera wrote into the JPEG file, defaulting to
		        	// normal when the tag is absent.
		        	ExifInterface exif = new ExifInterface(getPathFromUri(imageUri));
		        	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		        	writeOrientation(imageUri, orientation);
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	        	
		        Intent photoData = new Intent();
		        photoData.setData(imageUri);
	            setResult(Activity.RESULT_OK, photoData);
	        } else {
	            // failed or cancelled
	            UCLogger.e(TAG,"Cancelled camera - removing " + imageUri);
	            try {
	                // Removes the placeholder row inserted in onCreate so no empty image entry is
	                // left behind.
	                getContentResolver().delete(imageUri, null, null);
	            } catch (Exception e) {}
	           setResult(Activity.RESULT_CANCELED);
	        }
	        finish();
	    }
	 @Override
	    protected Dialog onCreateDialog(int id) {
	        AlertDialog dialog;
	        switch(id) {
	        case DIALOG_SDCARD_ERROR:
	            dialog = new AlertDialog.Builder(this)
	                .setIcon(R.drawable.appicon_ut)
	                .setMessage(CrashAvoidanceHelper.getString(this,R.string.alert_sdcard_access_failed))
	                .setTitle(CrashAvoidanceHelper.getString(this,R.string.dialogtitle_error))
	                .setPositiveButton(R.string.general_ok, new SdcardErrorListener(PluginTakePhoto.this))
	                .create();
	            break;
	        default:
	            // Null means no dialog is shown for unknown ids.
	            dialog = null;
	        }
	        return dialog;
	    }
	 @Override
	 	protected void onDestroy() {
	 		super.onDestroy();
			UCLogger.d(TAG, "onDestroy");
	 	}
	 
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	    }

	/** Nothing can be taken without storage: the screen closes. */
	static class SdcardErrorListener implements android.content.DialogInterface.OnClickListener {
		private final PluginTakePhoto activity;

		SdcardErrorListener(PluginTakePhoto activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
		}
	}
}
