package com.solronex.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView for texts with links: a touch that the link handling cannot take (a span removed
 * while it is touched) is dropped instead of ending the app.
 */
public class TextViewCrashSafe extends TextView {

	public TextViewCrashSafe(Context context) {
		super(context);
	}

	public TextViewCrashSafe(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewCrashSafe(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			return super.onTouchEvent(event);
		} catch (IndexOutOfBoundsException e) {
			return false;
		}
	}
}
