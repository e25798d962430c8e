/*
 * Runs on a background thread. It builds a JSON report of the session uid, the network, the reason
 * index and the comment text, then posts it through the dialog's Requester to the config's
 * reportServer. The returned connection is stored on the dialog. Whatever happens, it then posts
 * EndMessageRunnable to the main looper.
 */
package com.tellerix;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

class ReportSubmitRunnable implements Runnable {
	final ReportClickListener clickListener;
	final int reason;
	int retries;

	ReportSubmitRunnable(ReportClickListener clickListener, int reason) {
		this.clickListener = clickListener;
		this.reason = reason;
		retries = 0;
	}

	@Override
	public void run() {
		try {
			JSONObject report = new JSONObject();

			report.put("Uid", com.carameladslib.AdsSession.instance.getUid());
			report.put("Network", clickListener.dialog.network);
			report.put("reportReason", reason);
			// With no comment box the text is sent as an empty string.
			report.put("reportText", clickListener.dialog.commentEdit == null ? "" : clickListener.dialog.commentEdit.getText().toString());

			// A missing reportServer throws before the post, leaving connection null, so
			// EndMessageRunnable returns without showing anything or dismissing.
			clickListener.dialog.connection = clickListener.dialog.requester.post(clickListener.dialog.config.getString("reportServer"), report);
		} catch (JSONException ignored) {
		}

		new Handler(Looper.getMainLooper()).post(new EndMessageRunnable(this));
	}
}
