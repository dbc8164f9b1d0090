/*
 * Lets the user pick an image through the system chooser and passes the result straight back to
 * its caller. On success the returned intent is handed on unchanged; any other result code becomes
 * a cancel.
 */
package com.jalrino.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.bridavik.helper.CrashAvoidanceHelper;

public class GalleryPicker extends Activity {
	Context context;
    private int theme;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // The theme is set before super.onCreate so the window is created with the app's chosen
        // theme.
        theme = BridavikApplication.fromActivity(this).getAppSettings().getThemeResId();
        setTheme(theme);
        
        super.onCreate(savedInstanceState);
		context = this.getBaseContext();		
		
		Intent i = new Intent ();
		i.setType("image/*");
		i.setAction("android.intent.action.GET_CONTENT");
		startActivityForResult (Intent.createChooser(i,CrashAvoidanceHelper.getString(GalleryPicker.this,R.string.get_picture)),1);
    }
    
    // callback from Intent	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK) {
			setResult (Activity.RESULT_OK, intent);
		} else {
			setResult(Activity.RESULT_CANCELED);
		}
		// The picker screen has no UI of its own, so it closes as soon as any result arrives.
		finish();
	}
}
