package com.jalrino.ui;

import android.view.View;

/**
 * Told when a StringSpanInfo is tapped, instead of the browser being opened.
 */
public interface SpanClickListener {
	void onSpanClick(View view, String url);
}
