/*
 * Shows a caller-supplied view in a PopupWindow placed by an anchor view, either as a drop-down
 * below it or at a screen position to its right. Construction creates the window and runs the
 * initialize hook; content then comes from setContentView or setContentViewFromLayout. Each show
 * path runs preShow, which requires that content and sets size, background and touch handling, and
 * touches outside the popup dismiss it.
 */
package com.bridavik.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.bridavik.R;
import com.solronex.helper.UCLogger;

/**
 * Wrapper around a PopupWindow shown next to an anchor view.
 */
public class PopupWrapper {
    
    private static final String TAG = "Qacts";
    
    private Drawable background;
    private View anchor;
    private View root;
    private PopupWindow window;
    private WindowManager windowManager;
    private OnQuickItemClickListener itemClickListener;
    /**
     * Set by the two-argument constructor before init and initialize run, so the initialize hook
     * can read it.
     */
    private boolean isVertical = false;
    
    public interface OnQuickItemClickListener {
    	void onItemClicked(int pos);
    }
    public PopupWrapper(View anchor) {
        
        this.init(anchor);
        this.initialize();
    }
    
    public PopupWrapper(View anchor, boolean isVertical) {
    	    this.isVertical = isVertical;
    			this.init(anchor);
    			this.initialize();
    }

    public boolean isShowing() {
        return window != null ? window.isShowing() : false;
    }
    
    private void init(View anchor) {
        
    	this.anchor = anchor;
      this.window = new PopupWindow(anchor.getContext());
         
      // ACTION_OUTSIDE arrives because preShow makes the window outside-touchable; returning true
      // consumes that touch after dismissing, while other touches go on to the window.
      this.window.setTouchInterceptor(new View.OnTouchListener() {
          
          @Override
          public boolean onTouch(View v, MotionEvent event) {
              
              if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
              
              	  PopupWrapper.this.window.dismiss();
              	
                  return true;
              }
              return false;
          }
      });
      
      windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
    }


    /**
     * Hook run at the end of both constructors; in a subclass it runs before that subclass's own
     * field initializers, so those fields still hold default values there.
     */
    protected void initialize() {}
    
    
    /**
     * Throws IllegalStateException when no content view was set. onPreShow runs before the window
     * is configured, so a subclass can still call setBackgroundDrawable there.
     */
    private void preShow() {
        
        if (this.root == null) {
        
        	throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        
        this.onPreShow();
        // An empty BitmapDrawable is used when none was given, so the window has a background in
        // both cases.
        if (this.background == null) {
            
        	this.window.setBackgroundDrawable(new BitmapDrawable());
        } else {
            this.window.setBackgroundDrawable(this.background);
        }
        
        this.window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        this.window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.window.setTouchable(true);
        this.window.setFocusable(true);
        this.window.setOutsideTouchable(true);
      
        this.window.setContentView(this.root);
    }
    
    protected void onPreShow() {}
    
    public void setBackgroundDrawable(Drawable background) {
        
    	this.background = background;
    }
    
    public void setContentView(View root) {
        
    	this.root = root;
        
        this.window.setContentView(root);
    }
    
    /**
     * Inflates without a parent, so layout parameters on the root element of the layout are not
     * applied.
     */
    protected void setContentViewFromLayout(int layoutId) {
    
    	  final View root = ((LayoutInflater) this.anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);

        setContentView(root);
    }
    
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) { 
      this.window.setOnDismissListener(listener); 
    } 
    
    public void showLikePopDownMenu() {
        
    	this.showLikePopDownMenu(0, 0);
    }
    
    /**
     * Offsets are relative to the anchor's bottom-left corner, as PopupWindow.showAsDropDown
     * defines.
     */
    public void showLikePopDownMenu(int xOffset, int yOffset) {
        
    	this.preShow();
    	this.window.showAsDropDown(this.anchor, xOffset, yOffset);
    }
    
    public void showLikeQuickAction() {
        
    	this.show(0,0);
    }
    
    public void show(int xOffset, int yOffset) {
        
    	this.preShow();
    	this.window.setAnimationStyle(R.style.Animations_AccountsList);

        int[] location = new int[2];
        this.anchor.getLocationOnScreen(location);

        Rect anchorRect =
                new Rect(location[0], location[1], location[0] + this.anchor.getWidth(), location[1]
                        + this.anchor.getHeight());

        this.root.setVisibility(View.VISIBLE);

        this.root.getMeasuredWidth();
        this.root.getMeasuredHeight();

        windowManager.getDefaultDisplay().getWidth();  
        windowManager.getDefaultDisplay().getHeight();
        
        
        UCLogger.d(TAG, "anchorRect.centerX() = " + anchorRect.centerX());
        
        // place the popup to the right of the anchor
        int x = 5 + anchor.getWidth();
        // x is 5 px past the anchor's width, measured from the screen's left edge rather than from
        // the anchor's own position: an anchor 48 px wide gives x = 53. y is the anchor's top on
        // screen plus yOffset; with Gravity.TOP|Gravity.LEFT both are offsets from the top-left
        // corner.
        int y = anchorRect.top + yOffset;
           
        window.showAtLocation(anchor, Gravity.TOP|Gravity.LEFT, x, y);
    }
    
    public void dismiss() {
    
    	this.window.dismiss();
    }
    
    public void setOnItemClickListener(OnQuickItemClickListener listener) {
    	
    	this.itemClickListener = listener;
    }
}
