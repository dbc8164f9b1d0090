/*
 * Stand-in for the Adobe Creative SDK image editor (com.adobe.creativesdk.aviary), which is not
 * served by Maven Central. Only the members the app calls: the built intent asks the device's
 * own image editor (ACTION_EDIT) to edit the picture; its result carries no "bitmap-changed"
 * extra, so the app keeps the picture it handed over.
 */
package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class AdobeImageIntent {

	private AdobeImageIntent() {
	}

	public static class Builder {
		private final Context context;
		private Uri data;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setData(Uri data) {
			this.data = data;
			return this;
		}

		public Intent build() {
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setDataAndType(data, "image/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return intent;
		}
	}
}
