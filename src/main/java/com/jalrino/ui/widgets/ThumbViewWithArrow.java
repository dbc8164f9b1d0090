/*
 * A ThumbView that draws a filled triangle on its left or right edge, pointing inward, centred
 * vertically and shifted up by a dimension offset. The side comes from an XML attribute named
 * "position" or from setPosition. The colour comes from setArrowColor and defaults to black.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.jalrino.R;

public class ThumbViewWithArrow extends ThumbView {
	
	/**
	 * Null means no arrow is drawn.
	 */
	private String arrowPosition = null;
	private int arrowColor = Color.BLACK;

	public ThumbViewWithArrow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readPosition(attrs);
	}
	
	/**
	 * Does not invalidate, so the new colour shows at the next redraw.
	 */
	public void setArrowColor(int color) {
		arrowColor = color;
	}

	/** "left" or "right" draws the arrow on that side; anything else draws none. */
	public void setPosition(String position) {
		arrowPosition = position;
		invalidate();
	}
	
	public ThumbViewWithArrow(Context context, AttributeSet attrs){
		this(context, attrs, -1);
	}
	
	public ThumbViewWithArrow(Context context){		
		this(context, null);
	}
	
	/**
	 * Returns the value at attribute index id when its name matches attributeName, ignoring case,
	 * and null otherwise.
	 */
	private String findAttribute(AttributeSet attrs, int id, String attributeName) {
		String result = null;
		String id_attr = attrs.getAttributeName(id);
		if (id_attr.equalsIgnoreCase(attributeName)) {
			result = attrs.getAttributeValue(id);
		}
		return result;
	}
	
	/**
	 * Takes the first attribute named "position"; the null check keeps later matches from
	 * overwriting it.
	 */
	private void readPosition(AttributeSet attrs) {
		if (attrs != null) {
			int count = attrs.getAttributeCount();
			for (int i = 0; i < count ; i++) {
				if (arrowPosition == null) arrowPosition = findAttribute(attrs, i, "position");
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (arrowPosition != null) {
		
			Paint backgroundPaint = new Paint();
			Path backgroundPath = new Path();
			int w = getWidth();
		    int h = getHeight();
		    
		    int aWidth = getContext().getResources().getDimensionPixelSize(R.dimen.single_dm_arrow_size);
		    // Negated so that adding it moves the arrow up the view.
		    int aNegativeOffset = - getContext().getResources().getDimensionPixelSize(R.dimen.single_dm_arrow_negative_offset);
		    
		      if (arrowPosition != null) {
		    	  // With h=100, aWidth=20 and an offset of 4, the right arrow's points are (w,36),
		    	  // (w-10,46) and (w,56); any other value than "left" or "right" leaves the path
		    	  // empty, so nothing shows.
		    	  if (arrowPosition.equals("right")){
		    		  backgroundPath.moveTo(w,(h/2)-(aWidth/2) + aNegativeOffset);
			    	  backgroundPath.lineTo(w-(aWidth/2),h/2 + aNegativeOffset);
			    	  backgroundPath.lineTo(w,h/2 + (aWidth/2) + aNegativeOffset);
		    	  } else if (arrowPosition.equals("left")) {
		    		  backgroundPath.moveTo(0, h/2 - aWidth/2 + aNegativeOffset);
		    		  backgroundPath.lineTo(aWidth/2, h/2 + aNegativeOffset);
		    		  backgroundPath.lineTo(0, h/2 + aWidth/2 + aNegativeOffset);
		    	  }
		      }
		      backgroundPath.close();
		      backgroundPaint.setStrokeWidth(1);
		      backgroundPaint.setAntiAlias(true);
		      backgroundPaint.setColor(arrowColor);
		      backgroundPaint.setStyle(Paint.Style.FILL);
		      
		      canvas.drawPath(backgroundPath, backgroundPaint);
		      
		}
	      
    }
}
