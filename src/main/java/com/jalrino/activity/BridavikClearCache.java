/*
 * Confirms and clears the app's caches. Each onStart shows an are-you-sure dialog. Yes empties the
 * image, avatar and ImageCache2 caches, deletes the files in ImageCache2's directory and clears
 * the data store's cache, then shows a toast and finishes. No, or the layout's cancel button, just
 * finishes.
 */
package com.jalrino.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.net.ImageCache2;
import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.data.account.DataStore;

import java.io.File;

public class BridavikClearCache extends Activity {
	private int themeId;
	static final String TAG = "BridavikClearCache";

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The theme from settings is applied before super.onCreate so that it takes effect for
        // this screen.
        themeId = BridavikApplication.fromActivity(this).getAppSettings().getThemeId();

        setTheme(this.themeId);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_clearcache);
		((Button)findViewById(R.id.cancel)).setOnClickListener(new CancelClickListener(this));
	}

	@Override
	public void onStart() {
		super.onStart();

		// Asks again on every start. onCreateDialog ignores the id and always builds the same
		// yes/no dialog.
		CrashAvoidanceHelper.showDialog(this, 0);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.pref_clearcache).setMessage(R.string.dialog_are_you_sure).setPositiveButton(R.string.alert_dialog_n_yes, new ClearCacheYesListener(this)).setNegativeButton(
				R.string.alert_dialog_n_no, new ClearCacheNoListener(this)).create();
	}

	/** The layout's cancel button leaves the screen without clearing anything. */
	static final class CancelClickListener implements View.OnClickListener {
		private final BridavikClearCache activity;

		CancelClickListener(BridavikClearCache activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

	/**
	 * Empties the image caches (pictures, avatars, downloaded images) and the cached timelines and
	 * messages, then says so and closes the screen.
	 */
	static final class ClearCacheYesListener implements DialogInterface.OnClickListener {
		private final BridavikClearCache activity;

		ClearCacheYesListener(BridavikClearCache activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			BridavikApplication app = BridavikApplication.fromActivity(activity);
			app.getImageCache().clearCache();
			app.getAvatarCache().clear();
			ImageCache2.clear();
			// Only the direct entries are deleted: listFiles is not recursive, and File.delete
			// fails on a non-empty subdirectory. With no cache path or an unreadable directory the
			// result is null and the loop is skipped.
			File[] files = ImageCache2.getCachePath() == null ? null : new File(ImageCache2.getCachePath()).listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
			// The data store's cache is cleared after the image files, and the toast and finish
			// come only after all clearing calls have returned.
			DataStore.getInstance().clearCache(activity);
			CrashAvoidanceHelper.showToast(activity, R.string.info_cache_cleared, Toast.LENGTH_SHORT);
			activity.finish();
		}
	}

	/** Leaves the caches as they are. */
	static final class ClearCacheNoListener implements DialogInterface.OnClickListener {
		private final BridavikClearCache activity;

		ClearCacheNoListener(BridavikClearCache activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.finish();
		}
	}
}
