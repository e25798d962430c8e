/*
 * Builds and styles the plain Android views the report dialog is made of: text views, edit texts,
 * linear layouts, radio groups, rounded backgrounds and LinearLayout params. The colours are
 * shared static ARGB ints. highlightColor has no initialiser, so it is 0 (transparent) until
 * assigned. typeface starts null and is passed to every text view created.
 */
package com.tellerix;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

class ViewFactory {
	public static int colorWhite = -1;
	public static int colorChecked = -16711936;
	public static int colorHighlight = -10900509;
	public static int colorDisabled = -4210753;
	public static int highlightColor;
	public static int colorBlack = -16777216;
	protected Typeface typeface;
	protected Context context;

	public ViewFactory(Context context) {
		this.context = context;
	}

	/**
	 * The stroke width and corner radius are in pixels. The drawable is returned so the caller can
	 * change it after it is attached.
	 */
	public GradientDrawable createRoundedBackground(View view, int bgcolor, int strokeWidth, int strokeColor, int corners) {
		GradientDrawable background = new GradientDrawable();
		background.setColor(bgcolor);
		background.setStroke(strokeWidth, strokeColor);
		background.setCornerRadius(corners);
		view.setBackgroundDrawable(background);
		return background;
	}

	public EditText createEditText(String text, int alignment, float textsize) {
		EditText edit = new EditText(context);
		// The text is parsed as HTML, so tags in config strings format it; an empty string gives
		// an empty box.
		edit.setText(Html.fromHtml(text));
		edit.setTypeface(typeface);
		edit.setTextColor(colorBlack);
		edit.setGravity(alignment);
		edit.setTextSize(textsize);
		return edit;
	}

	/**
	 * The margins and padding are each left, top, right, bottom. The last argument is the
	 * LinearLayout weight. A null or short array skips both settings, but the layout params are
	 * still applied.
	 */
	public LinearLayout.LayoutParams applyLayout(View view, int width, int height, int[] margins, int[] padding, int weight) {
		// An int weight is widened to the float that LinearLayout.LayoutParams takes.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height, weight);
		try {
			layoutParams.setMargins(margins[0], margins[1], margins[2], margins[3]);
			view.setPadding(padding[0], padding[1], padding[2], padding[3]);
		}
		catch (NullPointerException | ArrayIndexOutOfBoundsException ignored) {}
		view.setLayoutParams(layoutParams);
		return layoutParams;
	}

	public LinearLayout createLinearLayout(int orientation, int gravity) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(orientation);
		layout.setGravity(gravity);
		return layout;
	}

	public RadioGroup createRadioGroup(String[] items, int alignment, float textsize) {
		RadioGroup radioGroup = new RadioGroup(context);
		// In a ColorStateList the first matching state wins. Here not-checked maps to white and
		// checked to colorChecked.
		int[][] states = new int[][] { new int[] { -android.R.attr.state_checked }, new int[] { android.R.attr.state_checked } };
		int[] colors = new int[] { colorWhite, colorChecked };
		ColorStateList listBase = new ColorStateList(states, colors);
		RadioButton[] radioButtons = new RadioButton[items.length];

		for (int i = 0; i < radioButtons.length; i++) {
			radioButtons[i] = new RadioButton(context);
			radioButtons[i].setHighlightColor(highlightColor);
			// Below API 21 each label is wrapped in a black font tag. The font tag has no closing
			// tag, so Html.fromHtml must tolerate it.
			radioButtons[i].setText(Html.fromHtml(Build.VERSION.SDK_INT < 21 ? "<font color=\"#000000\">" + items[i] : items[i]));
			radioButtons[i].setTextSize(textsize);
			// Button tinting is only available from API 21
			if (Build.VERSION.SDK_INT < 21) {
				// This sets the same group background once per item; the result is the same as
				// setting it once.
				radioGroup.setBackgroundColor(colorHighlight);
			} else {
				radioButtons[i].setButtonTintList(listBase);
			}
			radioGroup.addView(radioButtons[i]);
		}
		radioGroup.setGravity(alignment);
		return radioGroup;
	}

	/**
	 * Unlike createEditText, no text colour is set, so the TextView keeps its default colour.
	 */
	public TextView createTextView(String text, int gravity, float textSize) {
		TextView textView = new TextView(context);
		textView.setText(Html.fromHtml(text));
		textView.setTypeface(typeface);
		textView.setGravity(gravity);
		textView.setTextSize(textSize);
		return textView;
	}
}
