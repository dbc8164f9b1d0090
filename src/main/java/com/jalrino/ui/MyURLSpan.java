/*
 * A link span that hands clicks to a listener when one is set and otherwise opens the URL itself,
 * drawing in the link color without the default underline.
 */
package com.jalrino.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.provider.Browser;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class MyURLSpan extends URLSpan {
	
	UrlClickListener clickListener;

	public MyURLSpan(String url) {
		super(url);
	}

	public MyURLSpan(Parcel src) {
		super(src);
	}
	
	public MyURLSpan(String url, UrlClickListener listener) {
		super(url);
		this.clickListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (this.clickListener != null){
			this.clickListener.onUrlClick(v, getURL());
		} else 	if (getURL() != null) {
			String url = getURL().trim();
			if (url.startsWith("@")) {
				url = "http://twitter.com/" + url.substring(1);
			}

			Uri uri = Uri.parse(url);
			Context context = v.getContext();
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// The package name is passed as the browser application id of the view intent.
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
			context.startActivity(intent);
		} 
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(ds.linkColor);
	}
	
	public void setClickListener(UrlClickListener listener){
		this.clickListener = listener;
	}
}
