/*
 * Stand-in for the ad SDK's report listener interface, which is not rebuilt here. A plain
 * stand-in: the caller hands an implementation to ReportDialog.setListener().
 */
package com.carameladslib;

public interface ReportListener {
	void onClosed();
	void onReported();
}
