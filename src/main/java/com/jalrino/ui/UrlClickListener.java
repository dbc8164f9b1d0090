package com.jalrino.ui;

import android.view.View;

/**
 * Told when a MyURLSpan is tapped, instead of the browser being opened.
 */
public interface UrlClickListener {
	void onUrlClick(View view, String url);
}
