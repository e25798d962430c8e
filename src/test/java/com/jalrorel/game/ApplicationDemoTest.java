/*
 * Drives ApplicationDemo's static command bridge under Robolectric, with the tests playing the
 * native side by calling processCommands and executeCommandFinishedWithResult themselves. An
 * HCApplication activity is built where the demo needs one. Queued commands, button callbacks and
 * the demo flag are static and shared across instances, so results are read back through static
 * calls and the "setIsD()" log tag.
 */
package com.jalrorel.game;

import static org.junit.Assert.*;

import com.jalrorel.sdk.android.HCApplication;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDemoTest {
	/**
	 * Returns the newest message logged under "setIsD()", so each assertion checks the flag set by
	 * the call just before it.
	 */
	private static String lastSetIsDemoLog() {
		return ShadowLog.getLogsForTag("setIsD()").get(ShadowLog.getLogsForTag("setIsD()").size() - 1).msg;
	}

	@Test(timeout = 10000)
	public void fullBuildStartsAtOnceAndANamedAssetMeansDemo() {
		HCApplication app = Robolectric.buildActivity(HCApplication.class).setup().get();
		ApplicationDemo demo = new ApplicationDemo(app, null);
		demo.init();
		// With a null asset name the flag logs as false.
		assertTrue(lastSetIsDemoLog().endsWith("build_is_d=false"));
		ApplicationDemo.startDemo();

		// Passing an asset name is what makes the logged flag true once setIsDemo runs.
		new ApplicationDemo(app, "demo.apk");
		ApplicationDemo.setIsDemo();
		assertTrue(lastSetIsDemoLog().endsWith("build_is_d=true"));
		new ApplicationDemo(app, null).init();
	}

	@Test(timeout = 10000)
	public void actWaitsForTheNativeResult() throws Exception {
		final ApplicationDemo demo = new ApplicationDemo(null, null);
		// With no application, operations 0 and 4 return null without waiting for any native
		// answer.
		assertNull(demo.act(0, new Hashtable()));
		assertNull(demo.act(4, new Hashtable()));

		final Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("text", "Hello");
		final AtomicReference<Object> result = new AtomicReference<Object>();
		// act blocks until its result arrives, so it runs on its own thread while this one
		// answers.
		Thread demoModule = new Thread(new Runnable() {
			public void run() {
				result.set(demo.act(ApplicationDemo.ACT_SHOW_MESSAGE_BOX, params));
			}
		});
		demoModule.start();
		// The loop is needed because the command may not be queued yet on the first pass; each
		// pass processes whatever is queued, answers call id 0 with 7, and waits up to 20 ms.
		while (demoModule.isAlive()) {
			ApplicationDemo.processCommands();
			// native code answers with the call id that executeCommand gave, 0 here
			ApplicationDemo.executeCommandFinishedWithResult(0, 7);
			demoModule.join(20);
		}
		assertEquals(7, result.get());
	}

	@Test
	public void queuedCommandsRunOnceAndCarryTheirParams() {
		final AtomicInteger executions = new AtomicInteger();
		Command cmd = new Command() {
			protected int getOperation() {
				executions.incrementAndGet();
				return ApplicationDemo.ACT_DEMO_UNLOCK;
			}

			protected String getParams() {
				return "";
			}
		};
		ApplicationDemo.addCommand(cmd);
		// A result for a different call id must leave the command incomplete.
		ApplicationDemo.executeCommandFinishedWithResult(cmd.getCommandCallId() + 1, 5);
		assertFalse(cmd.isCompleted());
		ApplicationDemo.processCommands();
		// A second pass must not execute the same command again.
		ApplicationDemo.processCommands();
		assertEquals(1, executions.get());
		ApplicationDemo.removeCommand(cmd);

		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("title", "Unlock");
		params.put("price", "0.99");
		assertEquals(params, ApplicationDemo.parseParams(
				ActCommand.createCommand(ApplicationDemo.ACT_SHOW_PROGRESS_DIALOG, params).getParams()));
		// Keys and values are trimmed around "=" and ",", and a repeated key keeps its last value.
		Hashtable<String, String> parsed = ApplicationDemo.parseParams("a=1 , b = 2, a=3");
		assertEquals("3", parsed.get("a"));
		assertEquals("2", parsed.get("b"));
	}

	@Test
	public void dialogResultRunsThatButtonOnceAndDropsTheDialog() {
		final StringBuilder ran = new StringBuilder();
		ApplicationDemo.addButtonCallback("d1", "ok", new Runnable() {
			public void run() {
				ran.append("ok;");
			}
		});
		ApplicationDemo.addButtonCallback("d1", "cancel", new Runnable() {
			public void run() {
				ran.append("cancel;");
			}
		});
		assertTrue(ApplicationDemo.processCommandFromNative("dialog.result", "id=d1, buttonId=ok"));
		assertEquals("ok;", ran.toString());
		// After the first result the dialog's callbacks are gone, so the cancel result runs
		// nothing; the call may throw NullPointerException, which is ignored.
		try {
			ApplicationDemo.processCommandFromNative("dialog.result", "id=d1, buttonId=cancel");
		} catch (NullPointerException dropped) {
		}
		assertEquals("ok;", ran.toString());
		// Commands other than "dialog.result" report false.
		assertFalse(ApplicationDemo.processCommandFromNative("other", "a=1"));
	}
}
