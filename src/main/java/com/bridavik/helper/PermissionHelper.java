package com.bridavik.helper;

import android.app.Activity;
import android.app.AlertDialog;

import com.jalrino.R;

/**
 * Tells the user why a feature needs a permission that was refused.
 */
public final class PermissionHelper {

	private PermissionHelper() {
	}

	public static void showPermissionWarning(Activity activity, int messageResId) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.permission_warning_title)
				.setMessage(messageResId)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
