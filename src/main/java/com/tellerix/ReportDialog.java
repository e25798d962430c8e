/*
 * A report dialog built from a JSON config fetched in the background. Callers set sizes with
 * configure and a listener with setListener, then call loadConfig. loadConfig fetches the config
 * off the main thread and posts buildReportView to the main looper. buildReportView shows a title
 * row with a close button, a subtitle, a message, and an optional reason radio group, comment box
 * and send button. The send button starts disabled, is enabled once a reason is picked or a
 * comment typed, and hands off to ReportClickListener. That listener and its runnables read the
 * package-visible fields directly.
 */
package com.tellerix;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.carameladslib.Requester;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportDialog extends Dialog {

	/**
	 * Null until loadConfig's thread parses it; buildReportView is posted only after it is set.
	 */
	JSONObject config;
	private Point screenSize;
	private int margin;
	private int gap;
	private int offset;
	float textScale;
	com.carameladslib.ReportListener listener;

	private Context context;
	ViewFactory viewFactory;
	RadioGroup reasonGroup;
	EditText commentEdit;
	private TextView sendButton;
	Requester requester;
	LinearLayout contentLayout;
	private ScrollView scrollView;
	/**
	 * Once a reason is picked this stays true, so clearing the comment afterwards keeps the send
	 * button enabled.
	 */
	private boolean reasonSelected;
	/**
	 * Set by ReportSubmitRunnable; EndMessageRunnable reads null as no request made.
	 */
	HttpURLConnection connection;
	String network;

	public ReportDialog(Context context) {
		super(context);
		this.context = context;

		config = null;

		viewFactory = new ViewFactory(context);
		requester = new Requester(context);

		reasonSelected = false;
		// requestWindowFeature has to come before content is added, so it is done in the
		// constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	final TextView createLabel(String message, int alignment, float textsize, int[] margins, int[] padding, int weight) {
		TextView label = viewFactory.createTextView(message, alignment, textsize);
		viewFactory.applyLayout(label, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, margins, padding, weight);
		// Every label gets a rounded background with a 10 px corner. A later setBackgroundColor,
		// as on the send button, replaces it.
		viewFactory.createRoundedBackground(label, ViewFactory.highlightColor, 0, ViewFactory.highlightColor, 10);
		return label;
	}

	/**
	 * Must run on the main thread after configure and after config is set, because it reads
	 * screenSize, margin, textScale and config.
	 */
	private void buildReportView() {
		setCancelable(false);
		android.view.WindowManager.LayoutParams dialogLayout = new android.view.WindowManager.LayoutParams();
		dialogLayout.copyFrom(getWindow().getAttributes());
		// The dialog takes the screen width divided by 1.2, e.g. 1080 px gives 900 px, and the
		// full height.
		dialogLayout.width = (int) (screenSize.x / 1.2f);
		dialogLayout.height = ViewGroup.LayoutParams.MATCH_PARENT;

		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		show();
		getWindow().setAttributes(dialogLayout);

		int[] margins = { margin, margin, margin, margin };
		int[] zeroInsets = { 0, 0, 0, 0 };

		scrollView = new ScrollView(context);
		// Padding is left, top, right, bottom, so only the top and bottom get twice the margin.
		viewFactory.applyLayout(scrollView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, zeroInsets, new int[] { 0, margin * 2, 0, margin * 2 }, 0);
		scrollView.setFillViewport(true);
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.setFitsSystemWindows(true);

		contentLayout = viewFactory.createLinearLayout(LinearLayout.VERTICAL, Gravity.CENTER);
		viewFactory.applyLayout(contentLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, zeroInsets, zeroInsets, 0);
		try {
			// Parsing as a long first lets an eight-digit hex ARGB value above 7fffffff be read
			// before it is narrowed to int.
			int bgColor = (int) Long.parseLong(config.getString("backgroundColor"), 16);
			viewFactory.createRoundedBackground(contentLayout, bgColor, 0, bgColor, 16);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		LinearLayout headerLayout = viewFactory.createLinearLayout(LinearLayout.HORIZONTAL, Gravity.LEFT);
		viewFactory.applyLayout(headerLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, zeroInsets, zeroInsets, 0);

		try {
			TextView title = createLabel(config.getString("title"), Gravity.LEFT, requester.scaleTextSize(textScale * 2), zeroInsets, margins, 1);
			headerLayout.addView(title);

			// With the close button disabled in the config, its text is empty, but the button is
			// still added and still closes the dialog when tapped.
			String message = "";
			if (config.getJSONArray("closeButton").getString(0).equals("enabled")) {
				message = config.getJSONArray("closeButton").getString(1);
			}
			TextView closeButton = createLabel(message, Gravity.CENTER, requester.scaleTextSize(textScale * 2), zeroInsets, margins, 4);
			headerLayout.addView(closeButton);

			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// A null listener throws here and is ignored, so closing works with no
						// listener set.
						listener.onClosed();
					}
					catch(NullPointerException ignored) {}
					contentLayout.removeAllViews();
					dismiss();
				}
			});

			contentLayout.addView(headerLayout);

			TextView subtitle = createLabel(config.getString("subtitle"), Gravity.LEFT, requester.scaleTextSize(textScale), zeroInsets, margins, 0);
			contentLayout.addView(subtitle);

			TextView messageLabel = createLabel(config.getString("message"), Gravity.LEFT, requester.scaleTextSize(textScale), zeroInsets, margins, 0);
			contentLayout.addView(messageLabel);

			// group is [flag, type, items]. The size is read before the flag is checked; a group
			// without items has size 0.
			int size = config.getJSONArray("group").optJSONArray(2) == null ? 0 : config.getJSONArray("group").getJSONArray(2).length();
			// The radio group needs the flag "enabled", at least one item and the type "radio".
			// Otherwise reasonGroup stays null and the click listener reports -1.
			if (config.getJSONArray("group").getString(0).equals("enabled") && size > 0 && config.getJSONArray("group").getString(1).equals("radio")) {
				String[] items = new String[size];
				for (int i = 0; i < size; i++) {
					items[i] = config.getJSONArray("group").getJSONArray(2).getString(i);
				}
				reasonGroup = viewFactory.createRadioGroup(items, Gravity.LEFT, requester.scaleTextSize(textScale));
				viewFactory.applyLayout(reasonGroup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, zeroInsets, margins, 0);

				contentLayout.addView(reasonGroup);

				reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// sendButton is null when the config disables it.
						if (sendButton != null) {
							sendButton.setBackgroundColor(ViewFactory.colorHighlight);
							sendButton.setEnabled(true);
						}
						reasonSelected = true;
					}
				});
			}

			// reportEdit is [flag, hint].
			if (config.getJSONArray("reportEdit").getString(0).equals("enabled")) {
				commentEdit = viewFactory.createEditText("", Gravity.LEFT, requester.scaleTextSize(textScale));
				commentEdit.setHint(config.getJSONArray("reportEdit").getString(1));
				commentEdit.setHintTextColor(-4340793);
				commentEdit.setLines(4);
				commentEdit.setBackgroundColor(ViewFactory.colorWhite);
				commentEdit.setSelected(false);
				// The box starts unfocusable so it does not take focus when the dialog opens. The
				// first touch makes it focusable.
				commentEdit.setFocusable(false);
				commentEdit.setFocusableInTouchMode(false);
				viewFactory.applyLayout(commentEdit, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, margins, margins, 1);
				contentLayout.addView(commentEdit);
				commentEdit.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motion) {
						commentEdit.setSelected(true);
						commentEdit.setFocusable(true);
						commentEdit.setFocusableInTouchMode(true);

						// Scroll to the bottom once the keyboard has had time to appear
						scrollView.postDelayed(new Runnable(){
							@Override
							public void run() {
								scrollView.fullScroll(View.FOCUS_DOWN);
							}
						}, 100);

						// Returning false lets the EditText still handle the touch, so the same
						// tap places the cursor.
						return false;
					}
				});
				commentEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence text, int start, int before, int count) {
						// Sending is allowed while the comment has text or a reason has been
						// chosen, whichever happens first. Without a send button there is nothing
						// to change.
						if (sendButton == null) {
							return;
						}
						if (text.length() > 0 || reasonSelected) {
							sendButton.setBackgroundColor(ViewFactory.colorHighlight);
							sendButton.setEnabled(true);
						} else {
							sendButton.setBackgroundColor(ViewFactory.colorDisabled);
							sendButton.setEnabled(false);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void afterTextChanged(Editable s) {}
				});
			}

			// sendButton is [flag, label]. Its margins also become the insets that
			// EndMessageRunnable uses as the message padding.
			if (config.getJSONArray("sendButton").getString(0).equals("enabled")) {
				sendButton = createLabel(config.getJSONArray("sendButton").getString(1), Gravity.CENTER, requester.scaleTextSize(textScale), margins, margins, 0);
				sendButton.setBackgroundColor(ViewFactory.colorDisabled);
				sendButton.setEnabled(false);
				contentLayout.addView(sendButton);

				sendButton.setOnClickListener(new ReportClickListener(this, zeroInsets, margins));
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		contentLayout.setTag("adsReport");
		scrollView.addView(contentLayout);
		addContentView(scrollView, new android.view.WindowManager.LayoutParams(400, 400));
	}

	/**
	 * gap and offset are stored but are not read by any code in this class.
	 */
	public void configure(Point screenSize, int margin, int gap, int offset, float textScale) {
		this.screenSize = screenSize;
		this.margin = margin;
		this.gap = gap;
		this.offset = offset;
		this.textScale = textScale;
	}

	public void setListener(com.carameladslib.ReportListener listener) {
		this.listener = listener;
	}

	/**
	 * The network string is kept for the report body that ReportSubmitRunnable sends.
	 */
	public void loadConfig(String network) {
		this.network = network;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					config = new JSONObject(requester.fetch("https://cdn.adconfig.example/i/jconf.json"));
				}
				catch (JSONException | NullPointerException ignored) {}
				// A config that could not be fetched or read leaves the dialog unbuilt
				if (config == null) {
					return;
				}
				// View building is posted to the main looper because Android views may only be
				// touched on the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						buildReportView();
					}
				});
			}
		}).start();
	}
}
