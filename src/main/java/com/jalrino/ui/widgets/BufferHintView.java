/*
 * Hint panel with a text, a button and an arrow, inflated from a layout and kept INVISIBLE until
 * shown, so it holds its layout space while hidden. The word "Buffer" in the text is coloured with
 * the theme's highlight colour; tapping the text opens a web page, and tapping the button hides
 * the panel and passes the click to the listener set with setOnHintClickListener. The shown flag
 * follows whatever show, hide, the delayed tasks or the button last did.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrino.R;
import com.jalrino.ui.StringUrlSpan;
import com.jalrino.util.ThemeManager;

public class BufferHintView extends RelativeLayout {

    OnClickListener clickListener;

    private ImageView arrowView;
    Button actionButton;

    Context context;
    private Handler handler;

    boolean shown = false;

    public BufferHintView(final Context context) {
        super(context);
        init(context);
    }

    public BufferHintView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BufferHintView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * setX only exists from Honeycomb on, so older systems shift the arrow image with left padding
     * instead.
     */
    public void setArrowOffset(final int offset) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            arrowView.setPadding(offset, 0, 0, 0);
        } else {
            arrowView.setX(offset);
        }
    }

    public void setOnHintClickListener(final OnClickListener l) {
        clickListener = l;
    }

    public void show() {
        arrowView.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        shown = true;
    }

    public void hide() {
        arrowView.setVisibility(INVISIBLE);
        setVisibility(INVISIBLE);
        shown = false;
    }

    /**
     * Shows the panel after 3 seconds and hides it after 18, so it stays up for about 15 seconds;
     * unlike show, the delayed show leaves the arrow's visibility as it was.
     */
    public void scheduleAutoHide() {

        handler.postDelayed(new DelayedShowTask(this), 3000);
        handler.postDelayed(new DelayedHideTask(this), 18000);

    }

    public boolean isHintShowing() {
        return shown;
    }

    private void init(final Context context) {

        // Created on the constructing thread, so tasks posted by scheduleAutoHide run on that
        // thread's looper.
        handler = new Handler();

        this.context = context;

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.dialog_buffer_hint, this);

        setVisibility(INVISIBLE);

        final TextView hintText = (TextView) findViewById(R.id.buffer_hint_text);

        // getText returns a CharSequence; the cast requires the string resource to be plain,
        // unstyled text.
        final String hintMsg = (String) context.getText(R.string.info_buffer_hint);
        final SpannableString words = new StringUrlSpan(hintMsg, null);
        // The string must contain "Buffer", or indexOf gives -1 and setSpan throws. The end adds
        // 6, the length of that word, so only its first occurrence is coloured.
        words.setSpan(new ForegroundColorSpan(ThemeManager.getCurrentTheme().getHighlightColor()), hintMsg.indexOf("Buffer"), hintMsg.indexOf("Buffer")
                + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        hintText.setText(words);
        hintText.setOnClickListener(new HintTextClickListener(this));

        actionButton = (Button) findViewById(R.id.buffer_hint_btn);
        actionButton.setOnClickListener(new ButtonClickListener(this));

        arrowView = (ImageView) findViewById(R.id.buffer_hint_arrow);

    }

    static class DelayedShowTask implements Runnable {
        private final BufferHintView view;

        DelayedShowTask(BufferHintView view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.setVisibility(VISIBLE);
            view.shown = true;
        }
    }

    static class DelayedHideTask implements Runnable {
        private final BufferHintView view;

        DelayedHideTask(BufferHintView view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.setVisibility(INVISIBLE);
            view.shown = false;
        }
    }

    /** The hint's text opens Buffer's site. */
    static class HintTextClickListener implements OnClickListener {
        private final BufferHintView view;

        HintTextClickListener(BufferHintView view) {
            this.view = view;
        }

        @Override
        public void onClick(android.view.View v) {
            view.context.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://bufferapp.com/")).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** The hint's button closes it and tells the listener set with setOnHintClickListener. */
    static class ButtonClickListener implements OnClickListener {
        private final BufferHintView view;

        ButtonClickListener(BufferHintView view) {
            this.view = view;
        }

        @Override
        public void onClick(android.view.View v) {
            // Hides the panel but leaves the arrow's visibility unchanged, and clears the flag
            // before the listener runs so the listener sees the hint as closed.
            view.setVisibility(INVISIBLE);
            view.shown = false;
            if (view.clickListener != null) {
                view.clickListener.onClick(v);
            }
        }
    }
}
