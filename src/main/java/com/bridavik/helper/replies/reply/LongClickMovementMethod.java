/*
 * Turns a long press on a clickable span in a TextView into a click on that span, in place of the
 * tap-driven click of the base link movement. onTouchEvent hit-tests each down and up event to
 * find the span under the finger and stores it, along with the widget, in shared fields. It then
 * feeds every event to a gesture detector whose long-press callback clicks the stored span. The
 * widget field is cleared on up or cancel, and getInstance hands out one shared instance.
 */
package com.bridavik.helper.replies.reply;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

public class LongClickMovementMethod extends LinkMovementMethod {
	private static LongClickMovementMethod sInstance;
	private ClickableSpan link;
	private TextView widget;

	/**
	 * The detector reports a long press only after a down has been held with no up, so the link
	 * field has already been set from that down event by the time the callback runs.
	 */
	final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		@Override
		public void onLongPress(MotionEvent e) {
			if (link != null) {
				link.onClick(widget);
			}
		}
	});

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		// Stored so the long-press callback, which receives only a MotionEvent, has a view to pass
		// to onClick.
		this.widget = widget;
		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Converts view coordinates to text-layout coordinates by removing padding and adding
			// scroll, e.g. a touch at x=50 with 16px total left padding and scrollX 0 maps to
			// layout x=34.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			// A zero-width range returns the spans covering that character offset; if several
			// overlap, only the first one returned is used.
			ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

			if (links.length != 0) {
				ClickableSpan link = links[0];
				if (action == MotionEvent.ACTION_UP) {
					this.link = link;
				} else if (action == MotionEvent.ACTION_DOWN) {
					this.link = link;
					Selection.removeSelection(buffer);
				}
			} else {
				// A touch outside any span clears the stored link, so a later long press does
				// nothing.
				this.link = null;
				Selection.removeSelection(buffer);
			}
		}

		// Returns the detector's result and never calls the base onTouchEvent, so
		// LinkMovementMethod's own tap-to-click handling does not run.
		boolean handled = gestureDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			this.widget = null;
		}
		return handled;
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards, so its link and
	 * widget fields are shared by every TextView that uses it.
	 */
	public static LongClickMovementMethod getInstance() {
		if (sInstance == null) {
			sInstance = new LongClickMovementMethod();
		}

		return sInstance;
	}
}
