package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * A view that draws the playing progress of media as a filled bar over a
 * translucent background.
 */
public class CustomProgressBar extends View {

	private double progress;
	private double duration;
	private Paint progressPaint;
	private int width;
	private int height;
	private Rect rect;
	private Paint backgroundPaint;

	public CustomProgressBar(Context context) {
		super(context);
		init();
	}

	/**
	 * Sets up the paints and the progress rectangle
	 */
	private void init() {
		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setColor(Color.parseColor("#1fb2ff"));
		progressPaint.setStyle(Paint.Style.FILL);
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setColor(Color.parseColor("#80000000"));
		backgroundPaint.setStyle(Paint.Style.FILL);
		rect = new Rect();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Draws the background and the part of the width matching progress /
	 * duration
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Both values are in seconds. Progress 30 against duration 120 gives 0.25, so on a 400 px
		// bar 100 px are filled.
		double percents = progress / duration;
		rect.set(0, 0, (int) (percents * (width)), height);
		canvas.drawRect(0, 0, width, height, backgroundPaint);
		canvas.drawRect(rect, progressPaint);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the spec sizes as given, whatever the measure mode.
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * Sets the media duration, given in milliseconds and kept in whole seconds
	 * 
	 * @param duration
	 */
	public void setDuration(int duration) {
		// Integer division truncates before storing: 90500 ms gives 90 s.
		this.duration = duration / 1000;
		invalidate();
		requestLayout();
	}

	/**
	 * Progress is in seconds, the same unit as duration.
	 */
	public void setProgress(double progress) {
		this.progress = progress;
		invalidate();
		requestLayout();
	}

}
