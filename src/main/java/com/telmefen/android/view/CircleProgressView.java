/*
 * Draws a ring made of a translucent grey full circle as the track and a blue arc for progress
 * over max, starting at twelve o'clock and going clockwise. The setters only store a value and ask
 * for a redraw, and onDraw works out the geometry again from the current size on every pass.
 */
package com.telmefen.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条。进度可能来自非UI线程，所以用postInvalidate重画。
 */
public class CircleProgressView extends View {

	/**
	 * The default max of 100 lets setProgress alone act as a percentage.
	 */
	private int mMax = 100;
	private int mProgress;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();

	public CircleProgressView(Context context) {
		super(context);
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMax(int max) {
		mMax = max;
		postInvalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is a tenth of the shorter side, and the oval is inset by half of it so the
		// thick line stays inside the view. For example, a 100×100 view gives a stroke of 10 and
		// an oval of (5, 5, 95, 95).
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		mOval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(0x55888888);
		canvas.drawArc(mOval, 0, 360, false, mPaint);
		mPaint.setColor(0xFF3FA9F5);
		// Example: progress 30 of max 120 sweeps 90 degrees. A max of 0 or less draws no arc
		// instead of dividing by zero.
		canvas.drawArc(mOval, -90, mMax > 0 ? 360f * mProgress / mMax : 0, false, mPaint);
	}
}
