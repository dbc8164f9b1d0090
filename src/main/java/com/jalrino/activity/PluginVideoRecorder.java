package com.jalrino.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.solronex.helper.UCLogger;

/**
 * Records a video with the device's camera app and hands it back to the caller: the result's
 * data is the recorded video's URI (RESULT_CANCELED when nothing was recorded).
 */
public class PluginVideoRecorder extends Activity {

	private static final String TAG = "PluginVideoRecorder";
	static final int REQUEST_VIDEO_CAPTURE = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the camera's pending result still arrives in onActivityResult.
		if (savedInstanceState != null) {
			return;
		}
		try {
			startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_VIDEO_CAPTURE);
		} catch (ActivityNotFoundException e) {
			UCLogger.w(TAG, "no camera app records videos");
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_VIDEO_CAPTURE) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				setResult(RESULT_OK, new Intent().setData(data.getData()));
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	}
}
