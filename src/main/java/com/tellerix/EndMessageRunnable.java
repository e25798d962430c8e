/*
 * Runs on the main thread after a report post attempt. When the config enables an end message, it
 * replaces the dialog's content with one row holding the message text. Either way it then
 * schedules DismissRunnable a second later to close the dialog. The dialog, its config and its
 * view factory are all reached through the ReportSubmitRunnable → ReportClickListener →
 * ReportDialog chain.
 */
package com.tellerix;

import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;

class EndMessageRunnable implements Runnable {
	final ReportSubmitRunnable submitRunnable;

	EndMessageRunnable(ReportSubmitRunnable submitRunnable) {
		this.submitRunnable = submitRunnable;
	}

	@Override
	public void run() {
		// Nothing to show when the report request was not made
		if (submitRunnable.clickListener.dialog.connection == null) {
			return;
		}

		try {
			// endMessage is [flag, text]. A missing key throws to the outer catch, which also
			// skips the delayed dismiss and leaves the dialog open.
			if (submitRunnable.clickListener.dialog.config.getJSONArray("endMessage").getString(0).equals("enabled")) {
				submitRunnable.clickListener.dialog.contentLayout.removeAllViews();

				LinearLayout successLayout = submitRunnable.clickListener.dialog.viewFactory.createLinearLayout(LinearLayout.HORIZONTAL, Gravity.LEFT);
				submitRunnable.clickListener.dialog.viewFactory.applyLayout(successLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, submitRunnable.clickListener.zeroInsets, submitRunnable.clickListener.zeroInsets, 0);

				try {
					// The label gets no margins and the insets passed from the send button setup
					// as padding.
					TextView messageText = submitRunnable.clickListener.dialog.createLabel(submitRunnable.clickListener.dialog.config.getJSONArray("endMessage").getString(1), Gravity.CENTER, submitRunnable.clickListener.dialog.requester.scaleTextSize(submitRunnable.clickListener.dialog.textScale), submitRunnable.clickListener.zeroInsets, submitRunnable.clickListener.insets, 0);
					successLayout.addView(messageText);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				submitRunnable.clickListener.dialog.contentLayout.addView(successLayout);
			}

			// A Handler made without a looper uses the current thread's, which is the main one
			// because this runnable was posted there.
			new Handler().postDelayed(new DismissRunnable(this), 1000);

		} catch (JSONException ignored) {
		}
	}
}
