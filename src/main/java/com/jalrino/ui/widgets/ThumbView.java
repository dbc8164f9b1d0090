/*
 * An ImageView that gives itself 1 pixel of padding on every side in each constructor, leaving a
 * thin gap around the image.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ThumbView extends ImageView {

	public ThumbView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		// Set after super, so it replaces any padding given in XML attributes.
		setPadding(1, 1, 1, 1);
		
	}
	
	public ThumbView(Context context, AttributeSet attrs){		
		
		super(context, attrs);
		setPadding(1, 1, 1, 1);
		
	}
	
	public ThumbView(Context context){		
		
		super(context);
		setPadding(1, 1, 1, 1);
		
	}
	
}
