/*
 * Draws a round toggle icon: a filled, outlined circle with a closed polygon on its left side. In
 * the open state a diagonal stroke crosses it; otherwise two right-facing half arcs are drawn.
 * setColors sets the paints and setOpen switches the state and requests a redraw. Every coordinate
 * is a fraction or multiple of the centre, so the drawing scales with the view.
 */
package com.tellerix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class ToggleIconView extends CircleView {
	public ToggleIconView(Context context) {
		super(context);
	}

	public void setColors(int bgColor, int strokeColor, float strokeWidth) {
		fillColor = bgColor;
		currentFillColor = bgColor;
		this.strokeColor = strokeColor;
		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		fillPaint.setColor(bgColor);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void setOpen(boolean open) {
		// postInvalidate can be called from any thread, unlike invalidate.
		this.open = open;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		computeBounds();
		canvas.drawCircle(centerX, centerY, radius, fillPaint);
		canvas.drawCircle(centerX, centerY, radius, strokePaint);

		Path path = new Path();
		// Points scale with the centre; with centerX 60 and centerY 60 the path starts at (20,
		// about 54.5).
		path.moveTo(centerX / 3, centerY / 1.1f);
		path.lineTo(centerX / 1.8f, centerY / 1.1f);
		path.lineTo(centerX * 1.2f, centerY / 3);
		path.lineTo(centerX * 1.2f, centerY * 1.7f);
		path.lineTo(centerX / 1.8f, centerY / 0.9f);
		path.lineTo(centerX / 3, centerY / 0.9f);
		path.lineTo(centerX / 3, centerY / 1.11f);

		// A diagonal stroke when set, two arcs otherwise
		if (open) {
			// The stroke runs from a quarter to three quarters of the width and height, pushed out
			// by inset at both ends.
			canvas.drawLine((centerX / 2.0f) - inset, (centerY / 2.0f) - inset, (centerX * 1.5f) + inset, (centerY * 1.5f) + inset, strokePaint);
		} else {
			RectF rectF = new RectF();
			rectF.set(centerX / 0.8f, centerY / 1.5f, centerX * 1.5f, centerY * 1.4f);
			// Starting at 270 degrees and sweeping 180 traces the right half of each oval, from
			// top to bottom.
			canvas.drawArc(rectF, 270.0f, 180.0f, false, strokePaint);
			rectF.set(centerX / 0.9f, centerY / 2.5f, centerX * 1.7f, centerY * 1.6f);
			canvas.drawArc(rectF, 270.0f, 180.0f, false, strokePaint);
		}

		// The polygon is stroked last, so it sits over the diagonal or the arcs.
		canvas.drawPath(path, strokePaint);
	}
}
