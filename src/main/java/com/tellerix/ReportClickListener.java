/*
 * Send-button handler: it takes the index of the checked radio button in the dialog's reason
 * group, or -1 when there is no group or nothing is checked. It then starts a background thread
 * running ReportSubmitRunnable with that index.
 */
package com.tellerix;

import android.os.StrictMode;
import android.view.View;
import android.widget.RadioButton;

class ReportClickListener implements View.OnClickListener {
	final ReportDialog dialog;
	final int[] zeroInsets;
	final int[] insets;

	ReportClickListener(ReportDialog dialog, int[] zeroInsets, int[] insets) {
		this.dialog = dialog;
		this.zeroInsets = zeroInsets;
		this.insets = insets;
	}

	@Override
	public void onClick(View view) {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		int reportReason = -1;
		if (dialog.reasonGroup != null) {
			for (int i = 0; i < dialog.reasonGroup.getChildCount(); i++) {
				if (((RadioButton) dialog.reasonGroup.getChildAt(i)).isChecked()) {
					reportReason = i;
				}
			}
		}

		new Thread(new ReportSubmitRunnable(this, reportReason)).start();
	}
}
