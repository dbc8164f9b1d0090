/*
 * Draws a filled red circle with centered bold white text inside the drawable's bounds, with an
 * intrinsic size of 16 dp square. setText replaces the text, treating null as empty, and
 * invalidates the drawable so the badge redraws. Alpha applies to both paints.
 */
package com.bridavik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A small red badge with a short text (a count or "+"), laid over an icon to show that there is
 * something new.
 */
public class UnreadIndicatorDrawable extends Drawable {

	private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int size;
	private String text = "";

	public UnreadIndicatorDrawable(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// Converts 16 dp to pixels; for example, a density of 2 gives a 32-pixel square.
		size = Math.round(16 * density);
		badgePaint.setColor(Color.rgb(0xD0, 0x20, 0x20));
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(11 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// The radius comes from the shorter side, so bounds that are not square still draw a full
		// circle.
		float radius = Math.min(b.width(), b.height()) / 2f;
		canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, badgePaint);
		// Ascent is negative, so subtracting half of ascent plus descent centers the text
		// vertically; for example, ascent -10 and descent 3 put the baseline 3.5 pixels below the
		// center.
		float baseline = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
		canvas.drawText(text, b.exactCenterX(), baseline, textPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return size;
	}

	@Override
	public int getIntrinsicHeight() {
		return size;
	}

	@Override
	public void setAlpha(int alpha) {
		badgePaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		// The filter applies to the badge only, so the text stays white.
		badgePaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
