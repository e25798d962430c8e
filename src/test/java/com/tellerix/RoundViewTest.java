/*
 * Draws CountdownView and ToggleIconView into a recording Canvas that logs each line, arc and text
 * call in order. Tests compare those exact drawing sequences at a fixed 100 by 100 layout. The
 * countdown test advances the main looper clock and checks the remaining count, the arc's sweep
 * and the finishing cross.
 */
package com.tellerix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoundViewTest {
	/**
	 * Coordinates are rounded, and only the sweep of the last arc drawn is kept.
	 */
	static class Rec extends Canvas {
		String log = "";
		float sweep;

		@Override
		public void drawLine(float x1, float y1, float x2, float y2, Paint p) {
			log += "L" + Math.round(x1) + "," + Math.round(y1) + "," + Math.round(x2) + "," + Math.round(y2);
		}

		@Override
		public void drawArc(RectF r, float start, float sweep, boolean center, Paint p) {
			log += "A";
			this.sweep = sweep;
		}

		@Override
		public void drawText(String t, float x, float y, Paint p) {
			log += "T" + t;
		}
	}

	static Rec draw(View v) {
		Rec c = new Rec();
		v.layout(0, 0, 100, 100);
		v.draw(c);
		return c;
	}

	Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void countdown() {
		CountdownView v = new CountdownView(ctx);
		v.configure(0xFF000000, 0xFFFFFFFF, 4, 270, true);
		v.startCountdown(3);
		float sweep = draw(v).sweep;
		for (int n = 3; n >= 0; n--) {
			// The first step is half a second, so checks fall at 0.5, 1.5, 2.5 and 3.5 seconds;
			// for n = 2 that is 1.5 s into 3, a sweep of 360 * 1.5 / 3 = 180.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n == 3 ? 500 : 1000));
			assertEquals(n, v.getRemaining());
			assertEquals(n == 0, v.isFinished());
			Rec c = draw(v);
			assertTrue(n == 0 || c.sweep > sweep);
			// The arc keeps pace with the count: a full circle over the 3 seconds
			assertEquals(n == 0 ? 360 : 360 * (3.5f - n) / 3, c.sweep, 10);
			sweep = c.sweep;
			// The cross lies inside the circle's box (2..98 for stroke 4), centred on it
			assertEquals(n == 0 ? "AL21,21,79,79L79,21,21,79" : "AT" + n, c.log);
		}
		assertTrue(v.getFinishTime() > 0);

		for (int t : new int[] { 0, 100 }) {
			v = new CountdownView(ctx);
			v.startCountdown(t);
			assertTrue(v.isFinished());
			assertEquals(0, v.getRemaining());
		}
	}

	@Test
	public void toggleIcon() {
		ToggleIconView v = new ToggleIconView(ctx);
		v.setColors(0xFF000000, 0xFFFFFFFF, 4);
		v.setOpen(true);
		// Open draws one diagonal line; closed draws two arcs and no lines.
		assertEquals("L23,23,77,77", draw(v).log);
		v.setOpen(false);
		assertEquals("AA", draw(v).log);
	}
}
