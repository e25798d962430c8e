package com.tellerix;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

/**
 * A round view: the circle sits in the view's top-left square, inset by half the stroke width so
 * the stroke stays inside. inset is also the offset of the circle's box from the view's edges.
 */
public class CircleView extends View {
	protected int fillColor;
	protected int currentFillColor;
	protected int strokeColor;
	protected Paint strokePaint;
	protected Paint fillPaint;
	protected Paint textPaint;
	protected float centerX;
	protected float centerY;
	protected float radius;
	protected float inset;
	protected boolean open;

	public CircleView(Context context) {
		super(context);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	/**
	 * Centre and radius from the view's size, e.g. 100 x 100 with a stroke of 4 gives inset 2,
	 * radius 48 and centre 50, 50. The text is the stroke's colour, sized to the circle.
	 */
	protected void computeBounds() {
		inset = strokePaint.getStrokeWidth() / 2.0f;
		radius = Math.min(getWidth(), getHeight()) / 2.0f - inset;
		centerX = inset + radius;
		centerY = inset + radius;
		textPaint.setColor(strokeColor);
		textPaint.setTextSize(radius);
	}

	public void setOpen(boolean open) {
		this.open = open;
		invalidate();
	}
}
