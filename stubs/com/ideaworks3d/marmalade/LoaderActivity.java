/*
 * Stand-in for the Marmalade engine's LoaderActivity, the engine's own host activity, which is
 * not rebuilt here. It only publishes the running activity in m_Activity when it is created.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity {
	public static LoaderActivity m_Activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Activity = this;
	}
}
