/*
 * Draws a circular countdown: a filled circle, an arc that grows as the seconds pass, and the
 * seconds left in the middle, which become a cross once the count reaches zero. Call configure
 * first so the paints are set. startCountdown then runs a CountDownTimer whose ticks lower
 * remaining, advance sweepAngle and request redraws. markFinished records the finished flag and
 * time, which callers read through the getters. Geometry comes from the base class fields that
 * computeBounds refreshes before each draw.
 */
package com.tellerix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;

class CountdownView extends CircleView {
	private int tickMillis;
	private int remaining;
	private long finishTime;
	private boolean finished;
	private int startAngle;
	private boolean clockwise;
	private float sweepAngle;

	public CountdownView(Context ctx) {
		super(ctx);
		tickMillis = 1000;
	}

	public void configure(int bgColor, int strokeColor, float strokeWidth, int startAngle, boolean clockwise) {
		fillColor = bgColor;
		currentFillColor = bgColor;
		this.strokeColor = strokeColor;
		this.startAngle = startAngle;
		this.clockwise = clockwise;
		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		fillPaint.setColor(bgColor);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	public void startCountdown(int time) {
		// Only 1..99 seconds are shown; anything else finishes at once
		int remaining = (time > 0 && time <= 99) ? time : 0;
		this.remaining = remaining;
		if (remaining == 0) {
			markFinished();
			return;
		}

		// The timer runs one tick longer than the count, 50 ticks a second. For time 5 that is
		// 6000 ms at 20 ms intervals.
		new CountDownTimer(tickMillis * time + tickMillis, tickMillis / 50) {
			@Override
			public void onFinish() {
				markFinished();
				cancel();
			}

			@Override
			public void onTick(long millisLeft) {
				// The count drops once the whole seconds left fall below it. For time 5,
				// millisLeft 4999 gives 4 < 5, so 5 shows for about the first second and 0 is
				// reached with under a second left.
				if (millisLeft / tickMillis < CountdownView.this.remaining) {
					CountdownView.this.remaining--;
				}

				// The degrees added per tick, 50 ticks a second, e.g. 360 / 5 / 50 = 1.44 for a
				// 5-second countdown.
				float step = 360.0f / time / 50.0f;
				sweepAngle += clockwise ? step : -step;
				postInvalidate();
				// Finishing here, rather than in the timer's own onFinish, ends the view as soon
				// as the count hits zero; cancel() then stops the extra second.
				if (CountdownView.this.remaining == 0) {
					onFinish();
				}

			}
		}.start();
	}

	/**
	 * A full 360-degree sweep closes the ring whatever the float steps added up to. It is also
	 * used directly when startCountdown rejects the time.
	 */
	protected void markFinished() {
		sweepAngle = 360.0f;
		postInvalidate();
		finished = true;
		finishTime = System.currentTimeMillis();
	}

	public long getFinishTime() {
		return finishTime;
	}

	public int getRemaining() {
		return remaining;
	}

	public boolean isFinished() {
		return finished;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		String text = remaining + "";
		computeBounds();
		canvas.drawCircle(centerX, centerY, radius, fillPaint);
		canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius), startAngle, sweepAngle, false, strokePaint);

		// Draw a cross once the countdown is over, the remaining seconds otherwise
		if (remaining == 0) {
			// The cross sits inside the circle, inset by radius / 2.5. With radius 50 and inset 0
			// it runs from 20 to 80.
			float crossInset = radius / 2.5f;
			float crossStart = inset + crossInset;
			float crossEnd = (radius * 2.0f) - crossInset + inset;
			canvas.drawLine(crossStart, crossStart, crossEnd, crossEnd, strokePaint);
			// The second line mirrors the first about the centre: x starts at 2 * centerX -
			// crossStart and ends at crossStart.
			canvas.drawLine((centerX * 2.0f) - crossStart, crossStart, crossStart, (radius * 2.0f) - crossInset + inset, strokePaint);
			return;
		}
		// Centres the text by shifting left by half its measured width. It shifts down by half of
		// descent + ascent, which is negative because ascent is negative.
		canvas.drawText(text, centerX - ((int) (textPaint.measureText(text) / 2.0f)), centerY - ((int) ((textPaint.descent() + textPaint.ascent()) / 2.0f)), textPaint);
	}
}
