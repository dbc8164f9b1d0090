/*
 * Shows a title-less hint panel with no dimming, anchored at the bottom-left of the screen at a
 * vertical offset. It has an OK button wired to the caller's listener and a text that opens a web
 * page in a browser and records the tap. The arrow helpers position, show or hide an arrow view.
 * They use findViewById, so they work only after onCreate has set the content view. Only the
 * three-argument constructor sets the OK listener and yPos. The other constructors leave yPos at 0
 * and the OK button without a listener.
 */
package com.bridavik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bridavik.R;

public class BufferHintDialog extends Dialog {

    private Context ctx;
    private View.OnClickListener okBtnListener;
    private int yPos;
    private boolean detailsClicked = false;
    
    public BufferHintDialog(Context context, int theme) {
        super(context, theme);
        this.ctx = context;
    }
    
    public BufferHintDialog(Context context, View.OnClickListener okBtnListener, int yPos) {
        super(context);
        this.okBtnListener = okBtnListener;
        this.yPos = yPos;
        this.ctx = context;
    }

    protected BufferHintDialog(Context context, boolean cancelable,
        DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.ctx = context;
    }
    
    public void setArrowPosition(float pos) {
    	// setTranslationX exists only from Honeycomb onward, so older devices shift the arrow with
    	// left padding. The cast truncates, so pos 42.7 becomes 42 px of padding, while newer
    	// devices translate by 42.7.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		findViewById(R.id.buffer_hint_arrow).setPadding((int)pos, 0, 0, 0);
    	} else {
    		findViewById(R.id.buffer_hint_arrow).setTranslationX(pos);
    	}
    }
    
    /**
     * After dismissal, callers can read this to tell whether the details text caused it.
     */
    public boolean isDetailsClicked() {
    	return detailsClicked;
    }
    
    public void showArrow() {
		findViewById(R.id.buffer_hint_arrow).setVisibility(View.VISIBLE);
    }
    
    public void hideArrow() {
		findViewById(R.id.buffer_hint_arrow).setVisibility(View.INVISIBLE);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Because gravity includes BOTTOM, the y offset set below is measured up from the bottom
        // edge.
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        params.y = yPos; // your offset							
        setContentView(R.layout.dialog_buffer_hint);
        // A ColorDrawable of 0 is fully transparent, so only the layout itself is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        
        // With the constructors that take no listener, this passes null and the OK button gets no
        // handler.
        findViewById(R.id.buffer_hint_btn).setOnClickListener(okBtnListener);
        findViewById(R.id.buffer_hint_text).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://bufferapp.com/"));
				ctx.startActivity(intent);
				// The flag is set before dismiss, so dismiss listeners already see it as true.
				detailsClicked = true;
				dismiss();
			}
		});

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
        // Taps outside the panel do not close it, so it closes through its own buttons or the Back
        // key.
        setCanceledOnTouchOutside(false);
    }
    
}
