/*
 * Runs a game in either demo or full mode and passes commands between Java and native code.
 * setIsDemo picks the mode from the constructor's file name or from whether an asset opens. In
 * demo mode, startDemo copies an asset to app-private storage, loads a class from it with
 * DexClassLoader, creates an instance and hands it the context through equals. launchGame then
 * waits for toStart and tells native code which mode to use. act queues a Command and blocks until
 * it completes, processCommands runs pending commands, and executeCommandFinishedWithResult wakes
 * commands whose call id matches. All state is static, so every instance shares it.
 */
package com.jalrorel.game;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

public class ApplicationDemo {
	/**
	 * ACT_DEMO_UNLOCK through ACT_SHOW_MESSAGE_BOX are the operations act accepts;
	 * ACT_COMMANDS_COUNT is the exclusive upper bound, so 0 or anything from 4 up makes act return
	 * null.
	 */
	public static final int ACT_COMMANDS_COUNT = 4;
	public static final int ACT_DEMO_UNLOCK = 1;
	public static final int ACT_SHOW_PROGRESS_DIALOG = 2;
	public static final int ACT_SHOW_MESSAGE_BOX = 3;
	public static final int CLOSE_WND_COMMAND = 0x1000;

	private static Context context;
	private static String fname;
	private static Class demoClass;
	private static Object inst;
	private static boolean build_is_demo;
	/**
	 * launchGame polls toStart in a loop while start may set it from another thread, so it is
	 * volatile.
	 */
	private static volatile boolean toStart;
	private static volatile boolean toFinish;
	private static Object mutexObject;

	/**
	 * Maps a dialog id to its button ids and their callbacks; addButtonCallback fills it and
	 * processCommandFromNative consumes it.
	 */
	private static Hashtable<String, Hashtable<String, Runnable>> dialogCallbacks;

	private static List<Command> commands;

	/**
	 * Under the list lock, every queued command whose call id matches gets the result and a
	 * notifyAll for threads waiting on it; a result for a call id not yet queued is dropped.
	 */
	public static void executeCommandFinishedWithResult(final int cCallId,
			final int result) {
		Log.v("HCGame", "DW eCFWR cCallId=" + cCallId + " result=" + result);
		if (commands != null && commands.size() > 0) {
			synchronized (commands) {
				final ListIterator<Command> lit = commands.listIterator();
				while (lit.hasNext()) {
					final Command cmd = lit.next();
					synchronized (cmd) {
						if (cmd.getCommandCallId() == cCallId) {
							cmd.setJniReturnValue(result);
							cmd.notifyAll();
						}
					}
				}
			}
		}
	}
	
	public static native void setDemo();

	public static native void setNotDemo();

	public static native void setFinish();

	public static native int executeCommand(int operation, String params);

	/**
	 * Adding the same dialog and button pair again replaces the earlier callback.
	 */
	public static void addButtonCallback(final String dialogId,
			final String buttonId, final Runnable buttonCallback) {
		if (dialogCallbacks == null) {
			dialogCallbacks = new Hashtable<String, Hashtable<String, Runnable>>();
		}
		Hashtable<String, Runnable> buttons = dialogCallbacks.get(dialogId);
		if (buttons == null) {
			buttons = new Hashtable<String, Runnable>();
			dialogCallbacks.put(dialogId, buttons);
		}
		buttons.put(buttonId, buttonCallback);
	}

	public static void addCommand(final Command cmd) {
		if (commands == null) {
			commands = new Vector<Command>();
		}
		synchronized (commands) {
			commands.add(cmd);
		}
	}

	/**
	 * Outside demo mode this does nothing. "is_demo" is handed to the loaded instance and then
	 * switches native code to full mode; a SecurityException from the instance leaves the mode
	 * unchanged. Any other string is only handed to the instance, and every exception it throws is
	 * ignored.
	 */
	public static void forDemo(final String m) {
		if (ApplicationDemo.build_is_demo) {
			if (m.equals("is_demo")) {
				try {
					ApplicationDemo.inst.equals("is_demo");
					ApplicationDemo.setNotDemo();
					return;
				} catch (SecurityException f) {
					return;
				}
			}
			try {
				ApplicationDemo.inst.equals(m);
				return;
			} catch (Exception ee) {
				return;
			}
		}
	}

	/**
	 * Being static synchronized guarantees that only one mutex object is ever created; act locks
	 * on it, so act calls run one at a time.
	 */
	private static final synchronized Object getMutex() {
		return (ApplicationDemo.mutexObject == null) ? (ApplicationDemo.mutexObject = new Object())
				: ApplicationDemo.mutexObject;
	}

	/**
	 * Blocks the caller in 200 ms steps until start, or startDemo in full mode, sets toStart;
	 * interrupts are ignored.
	 */
	private static void launchGame() {
		while (!ApplicationDemo.toStart) {
			try {
				Thread.sleep(200L);
			} catch (InterruptedException ignore) {
			}
		}
		if (ApplicationDemo.build_is_demo) {
			ApplicationDemo.setDemo();
		} else {
			ApplicationDemo.setNotDemo();
		}
	}

	/**
	 * Example: "id = d1, buttonId=ok" gives {id=d1, buttonId=ok}. A piece without '=' throws
	 * ArrayIndexOutOfBoundsException, "a=b=c" keeps only a=b, and a repeated key keeps its last
	 * value.
	 */
	public static Hashtable<String, String> parseParams(final String p) {
		final Hashtable<String, String> t = new Hashtable<String, String>();
		final String[] paramstrs = p.split("\\s*,\\s*");
		for (int i = 0; i < paramstrs.length; ++i) {
			final String[] sp = paramstrs[i].split("\\s*=\\s*");
			t.put(sp[0], sp[1]);
		}
		return t;
	}

	/**
	 * Only "dialog.result" is handled and returns true; any other id returns false. After one
	 * button callback runs, the whole dialog entry is removed, so that dialog's other buttons no
	 * longer respond.
	 */
	public static boolean processCommandFromNative(final String cId,
			final String cParams) {
		Log.v("HCGame", "DW pCFN cId=" + cId + " cParams=" + cParams);
		final Hashtable<String, String> params = parseParams(cParams);
		// DIALOG RESULT
		if (cId.equals("dialog.result")) {
			final String dialogId = params.get("id");
			final String buttonId = params.get("buttonId");
			final Runnable buttonCallback = dialogCallbacks.get(
					dialogId).get(buttonId);
			Log.v("HCGame", "pCFN 1");
			buttonCallback.run();
			Log.v("HCGame", "pCFN 2");
			dialogCallbacks.remove(dialogId);
			Log.v("HCGame", "pCFN 3");
			return true;
		}
		return false;
	}

	/**
	 * Runs each command that is not yet executed while holding both the list lock and that
	 * command's lock; commands stay queued until removeCommand.
	 */
	public static void processCommands() {
		if ((commands != null) && (commands.size() > 0)) {
			synchronized (commands) {
				final ListIterator<Command> lit = commands.listIterator();
				while (lit.hasNext()) {
					final Command cmd = lit.next();
					synchronized (cmd) {
						if (!cmd.isExecuted()) {
							cmd.execute();
						}
					}
				}
			}
		}
	}

	/**
	 * Needs the list that addCommand creates.
	 */
	public static void removeCommand(final Command cmd) {
		synchronized (commands) {
			commands.remove(cmd);
		}
	}

	/**
	 * A non-null file name from the constructor forces demo mode; otherwise demo mode depends on
	 * whether the asset opens. Needs context set by a constructor first.
	 */
	public static void setIsDemo() {
		if (fname != null) {
			ApplicationDemo.build_is_demo = true;
		} else {
			try {
				final InputStream is = context.getAssets().open("noflip.png");
				ApplicationDemo.build_is_demo = (is != null);
				is.close();
			} catch (Exception e2) {
				ApplicationDemo.build_is_demo = false;
			}
		}
		Log.v("setIsD()",
				"\tD!!!" + "\t\t\t"
						+ (ApplicationDemo.build_is_demo ? "build_is_d=true"
								: "build_is_d=false"));
	}

	/**
	 * In demo mode any failure ends the process with status 1. In full mode, setting toStart makes
	 * launchGame return at once.
	 */
	public static void startDemo() {
		Log.v("sD()", "\tD!!!" + "\t\t\t" + "startD Beg");
		if (ApplicationDemo.build_is_demo) {
			try {
				final File dir = context.getDir("demo_files", 0);
				final File f2 = new File(dir, "RorDemo.apk");
				// The copy is made only once; an existing RorDemo.apk is reused as is.
				if (!f2.exists()) {
					final byte[] b = new byte[4096];
					final String assetName = (fname == null) ? "dapk" : fname;
					final InputStream is = context.getAssets().open(assetName);
					final FileOutputStream os = new FileOutputStream(f2);
					// Copies in 4096-byte blocks until read returns 0 or -1.
					for (int n = 0; (n = is.read(b)) > 0; os.write(b, 0, n)) {
					}
					is.close();
					os.flush();
					os.close();
					os.flush();
				}
				// dir also serves as the optimized-dex output directory, and the context's class
				// loader is the parent.
				demoClass = new DexClassLoader(f2.getAbsolutePath(),
						dir.getAbsolutePath(), null, context.getClass()
								.getClassLoader()).loadClass(
						"com.jalrorel.demo.AndroidDemoStarter");
				inst = demoClass.newInstance();
				inst.equals(context);
			} catch (Exception e) {
				Log.v("sD()", "\tD!!!" + "\t\t\t" + "catch");
				e.printStackTrace();
				System.exit(1);
			}
		} else {
			toStart = true;
		}
		// In demo mode this blocks until start() is called.
		launchGame();
		Log.v("sD()", "\tD!!!" + "\t\t\t" + "startD End");
	}

	/**
	 * Each constructor overwrites the shared static context, so the most recent instance's context
	 * is the one used.
	 */
	public ApplicationDemo(final Context thisActivity) {
		ApplicationDemo.context = thisActivity;
	}

	public ApplicationDemo(final Context thisActivity, final String f) {
		ApplicationDemo.context = thisActivity;
		fname = f;
	}

	/**
	 * Holds the mutex and the command's lock while queuing. wait releases the command lock so that
	 * processCommands and executeCommandFinishedWithResult can work on it, and the loop waits
	 * again until isCompleted.
	 */
	public Object act(final int operation, final Hashtable params) {
		synchronized (ApplicationDemo.getMutex()) {
			Log.v("HCGame", "DW act 0");
			Object retValue = null;
			if ((operation >= ACT_DEMO_UNLOCK) && (operation < ACT_COMMANDS_COUNT)) {
				Log.v("HCGame", "DW act 1");
				final Command cmd = ActCommand.createCommand(operation, params);
				synchronized (cmd) {
					addCommand(cmd);
					while (!cmd.isCompleted()) {
						try {
							cmd.wait();
						} catch (InterruptedException ie) {
						}
					}
				}
				Log.v("HCGame", "DW act 2");
				retValue = cmd.getRetValue();
			}

			return retValue;
		}
	}

	/**
	 * Calls native setFinish only after stop has set toFinish; onStart clears the flag.
	 */
	public void finishDemo() {
		if (ApplicationDemo.toFinish) {
			setFinish();
		}
	}

	public void init() {
		Log.e("HCGame", "START APP!!!!!!!!!!!!!!");
		setIsDemo();
	}

	public void onStart() {
		ApplicationDemo.toFinish = false;
	}

	public void onStop() {
	}

	public void start() {
		ApplicationDemo.toStart = true;
	}

	public void stop() {
		ApplicationDemo.toFinish = true;
		finishDemo();
	}

	/**
	 * Logs instead when nothing has been loaded; in that case o must be non-null for toString.
	 */
	public void toDemoClass(final Object o) {
		if (ApplicationDemo.inst != null) {
			ApplicationDemo.inst.equals(o);
		} else {
			Log.v("toDClass()", o.toString() + " D!!!\tinst==null");
		}
	}
}
