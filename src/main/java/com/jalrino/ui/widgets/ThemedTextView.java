/*
 * A TextView subclass with no behaviour of its own: each constructor just passes its arguments on
 * to TextView.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ThemedTextView extends TextView {

	public ThemedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ThemedTextView(Context context, AttributeSet attrs){		
		super(context, attrs);
	}
	
	public ThemedTextView(Context context){		
		super(context);
	}
	
}
