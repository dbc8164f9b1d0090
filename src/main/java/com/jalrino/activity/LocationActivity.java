/*
 * Shows a static map image centred on a latitude and longitude passed as intent extras, with a
 * marker at that point. onCreate reads the extras, builds a map request URL sized to the screen,
 * and downloads the image into the image view. The static helpers also convert between degrees and
 * integer microdegrees.
 */
package com.jalrino.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.net.ImageDownloader;
import com.bridavik.helper.DisplayUnitConversionHelper;

public class LocationActivity extends Activity {

	ImageView mapView;
	private boolean useDefaultLocation = true;
	private int theme;

	public static final String LATITUDE_EXTRA = "latitude";
	public static final String LONGITUDE_EXTRA = "longitude";
	
	private double latitude;
	private double longitude;
	
	/**
	 * Example: 52520000 microdegrees gives 52.52 degrees. Dividing by the double 1E6 keeps the
	 * fractional part.
	 */
	public static double microdegreesToDegrees (int microdegrees) {
		return microdegrees / 1E6;
	}
	
	/**
	 * The cast truncates toward zero, so 12.3456789 degrees gives 12345678. Latitudes and
	 * longitudes stay far inside the int range.
	 */
	public static int degreesToMicrodegrees (double degrees) {
		return (int) (degrees * 1E6);
	}
	
	/**
	 * Example: (1.5, 2.0, 480, 300) gives
	 * center=1.5,2.0&zoom=14&size=480x300&sensor=false&markers=color:red%7C1.5,2.0, where %7C is
	 * an encoded vertical bar separating the marker style from its position.
	 */
	public static String buildStaticMapUrl (double latitude, double longitude, int width, int height) {
		String url = 
			"http://maps.googleapis.com/maps/api/staticmap?center="+
				latitude+","+longitude+
				"&zoom=14"+
			"&size="+width+"x"+height+
				"&sensor=false"+
			"&markers=color:red%7C"+latitude+","+longitude;

		return url;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the stored coordinates change here; the map image itself is requested in onCreate.
		readLocationExtras(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        theme = BridavikApplication.fromActivity(this).getAppSettings().getThemeResId();
        setTheme(theme);
        
        setContentView (R.layout.map_layout);
		super.onCreate(savedInstanceState);
		
		mapView = (ImageView)findViewById(R.id.mapview);
				
		readLocationExtras(getIntent());
		
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// The map fills the display width and is 200 dp tall.
		ImageDownloader.download(buildStaticMapUrl(latitude, longitude, display.getWidth(), DisplayUnitConversionHelper.dpToPx(200)), null, new ImageDownloader.Callback() {
			@Override
			public void onImageLoaded(String url, android.graphics.Bitmap bitmap) {
				mapView.setImageBitmap(bitmap);
			}

			@Override
			public void onImageFailed(String url) {
			}
		});
	}
	
	private void readLocationExtras(Intent intent) {
		Bundle extras = intent.getExtras();

		if (extras != null) {

			// Both extras must be present. Otherwise the coordinates keep their current values,
			// which are 0.0 on a fresh activity.
			if (extras.containsKey(LocationActivity.LATITUDE_EXTRA) && extras.containsKey(LocationActivity.LONGITUDE_EXTRA)) {
				useDefaultLocation = false;
				this.latitude = extras.getDouble(LocationActivity.LATITUDE_EXTRA);
				this.longitude = extras.getDouble(LocationActivity.LONGITUDE_EXTRA);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
