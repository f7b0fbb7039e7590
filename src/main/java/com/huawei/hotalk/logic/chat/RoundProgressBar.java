package com.huawei.hotalk.logic.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorvitro.android.util.log.Logger;

/**
 * Circular progress bar that draws the current progress as a filled arc.
 */
public class RoundProgressBar extends TextView {

	/** 
	 * Tag for Log 
	 */
	private final String tag = "RoundProgressBar";
	
	/**
	 * The current index of progress 
	 */
	private int progress;
	
	/**
	 * Start angle of the arc, maximum progress, fill color and stroke width
	 */
	private int startAngle, max, color, strokeWidth;
	
	/**
	 * Distance of the arc from the view edges; when 0 the padding is used instead
	 */
	private int inset;
	
	/**
	 * Whether arcs are drawn through the center and whether the background ring is shown
	 */
	private boolean useCenter, showBackground;
	
	/**
	 * Brush to draw progress percent
	 */
	private Paint fillPaint;
	
	/**
	 * Brush to draw background layer of progress
	 */
	private Paint strokePaint;
	
	/**
	 * Stores the two-dimensional space on which to draw 
	 */
	private RectF arcBounds;

	/**
	 * Start angle -90 puts the arc's start at the top, since canvas angles count clockwise from
	 * the 3 o'clock position. With strokeWidth 0, half of it is 0, so it adds nothing to the
	 * bounds.
	 */
	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		strokeWidth = 0;
		color = 0xFFFFFFFF;

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Style.FILL);
		fillPaint.setStrokeWidth(strokeWidth);
		fillPaint.setColor(color);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeWidth(3.0f);
		strokePaint.setColor(0xFFFFFFFF);

		arcBounds = new RectF(0, 0, 0, 0);

		startAngle = -90;

		progress = 0;
		max = 100;
		useCenter = true;
		inset = 3;
		showBackground = true;
	}

	/**
	 * Clamps to [0, max], so with max 100, -5 becomes 0 and 150 becomes 100. invalidate() then
	 * schedules a redraw with the new value.
	 */
	public final synchronized void setProgress(int curProgress) {
		progress = curProgress;

		if (progress < 0) {
			progress = 0;
		}
		if (progress > max) {
			progress = max;
		}
		Logger.log(tag, "mCurProgress :" + progress);
		this.invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The full background circle is drawn first so the progress arc paints over it.
		if (showBackground)
			canvas.drawArc(arcBounds, 0, 360, useCenter, strokePaint);

		// Fraction of max turned into degrees, e.g. progress 25 of 100 gives a 90 degree sweep.
		float swap = 360 * ((float) progress / (float) max);
		Logger.log("TAG ", "the swap is" + swap);
		canvas.drawArc(arcBounds, startAngle, swap, useCenter, fillPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Bounds are set here because the view size is only known once it is laid out. Example:
		// w=100 with inset 3 spans 3 to 97.
		if (inset != 0) {
			arcBounds.set(strokeWidth / 2 + inset, strokeWidth / 2 + inset, w
					- strokeWidth / 2 - inset, h - strokeWidth / 2 - inset);
		} else {
			// With inset 0 the padding on each side decides the bounds instead.
			final int left = getPaddingLeft();
			final int right = getPaddingRight();
			final int top = getPaddingTop();
			final int bottom = getPaddingBottom();
			arcBounds.set(left + strokeWidth / 2, top + strokeWidth / 2, w
					- right - strokeWidth / 2, h - bottom - strokeWidth / 2);
		}
	}

}
