/*
 * A link span that also keeps the text it should display and a title, which defaults to the link
 * itself; clicks go to the listener when one is set, else to the standard URLSpan behavior.
 */
package com.jalrino.ui;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class StringSpanInfo extends URLSpan {
	public final CharSequence text;
	public final String title;
	
	private SpanClickListener clickListener;

	public StringSpanInfo(String link, CharSequence text) {
		super(link);
		this.text = text;
		title = link;
	}
	
	public StringSpanInfo(String link, CharSequence text, String title) {
		super(link);
		this.text = text;
		this.title = title;
	}
	
	@Override
	public void updateDrawState(TextPaint ds) {
		// Only the color is set, so no underline is drawn.
		ds.setColor(ds.linkColor);
	}
	
	@Override
	public void onClick(View widget) {
		if (clickListener != null){
			this.clickListener.onSpanClick(widget, this.getURL());
		} else {
			super.onClick(widget);
		}
	}
	
	public void setClickListener(SpanClickListener listener){
		this.clickListener = listener;
	}
}
