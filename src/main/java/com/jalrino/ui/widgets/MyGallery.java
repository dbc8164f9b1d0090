/*
 * A Gallery whose horizontal fling speed is clamped, so a swipe scrolls it only slowly.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyGallery extends Gallery {
    public MyGallery(Context context) {
      super(context);
    }
    public MyGallery(Context context, AttributeSet attrs) {
      super(context, attrs); 
    }
    public MyGallery(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // Limits velocityX to the range -15 to 15: a 2000 px/s fling is passed on as 15 and -800 as
      // -15, while velocityY is passed on unchanged.
      velocityX = Math.max(Math.min(15, velocityX), -15);
      return super.onFling(e1, e2, velocityX, velocityY);
    }
}
