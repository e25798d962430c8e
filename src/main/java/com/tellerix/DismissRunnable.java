/*
 * Closes the report dialog after the end message: it tells the listener the report went out, if a
 * listener is set, then dismisses the dialog.
 */
package com.tellerix;

class DismissRunnable implements Runnable {
	final EndMessageRunnable endRunnable;

	DismissRunnable(EndMessageRunnable endRunnable) {
		this.endRunnable = endRunnable;
	}

	@Override
	public void run() {
		try {
			endRunnable.submitRunnable.clickListener.dialog.listener.onReported();
		}
		catch(NullPointerException ignored) {}
		endRunnable.submitRunnable.clickListener.dialog.dismiss();
	}
}
