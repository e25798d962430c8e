/*
 * Runs the app once under Robolectric as a printed walkthrough, not an assertion suite. It
 * resolves the launcher activity from the package manager and builds it, then drives four areas in
 * a fixed order: the demo command bridge, the ad facade, the Facebook facade against a local HTTP
 * server, and Google Play billing against the BillingClient whose static controls script the
 * store. Android log output is routed to standard output next to the results. Asynchronous answers
 * arrive only when the main looper is idled, so what each line prints depends on where the idle
 * calls sit.
 */
package com.jalrorel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.jalrorel.abilling.GooglePlayBilling;
import com.jalrorel.abilling.IPurchaseEventListener;
import com.jalrorel.facebook.s3eFacebook;
import com.jalrorel.game.ApplicationDemo;
import com.jalrorel.game.s4eTelleRix;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start: launches the manifest's launcher activity, then plays the Marmalade engine's
 * native part, calling the JNI facades as the engine does and printing what comes back. Run with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	/**
	 * Prints one engine call and its result as a single line tagged [engine].
	 */
	static void print(String call, Object result) {
		System.out.println("[engine] " + call + " -> " + result);
	}

	@Test
	public void run() throws Exception {
		// Sends android.util.Log output to standard output, so library logs interleave with the
		// printed results.
		ShadowLog.stream = System.out;
		// The activity class comes from the manifest's launch intent rather than a fixed class, so
		// the run follows whatever the manifest declares.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		print("launcher intent", launcher);
		Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() takes the activity through create, start, postCreate, resume and visible, so its
		// onCreate and onStart have run before any facade is called.
		Activity app = Robolectric.buildActivity(launcherClass, launcher).setup().get();
		print("started", app);

		demo(app);
		ads();
		// facebook needs the activity itself, because its sign-in and share screens are answered
		// through that activity's shadow.
		facebook(app);
		billing();
	}

	static void ads() {
		s4eTelleRix ads = new s4eTelleRix();
		// Dialogs shown earlier in the run are taken as a baseline, so the counts printed below
		// cover only this method.
		int dialogs = ShadowDialog.getShownDialogs().size();
		ads.s4eTelleRixShow();
		System.out.println("s4eTelleRixShow() before start -> dialogs opened: " + (ShadowDialog.getShownDialogs().size() - dialogs));
		ads.s4eTelleRixStart();
		System.out.println("s4eTelleRixStart() -> s4eTelleRixReady(): " + ads.s4eTelleRixReady());
		shadowOf(Looper.getMainLooper()).idle(); // sdkReady arrives, first ad cached
		System.out.println("main looper run -> s4eTelleRixReady(): " + ads.s4eTelleRixReady());
		ads.s4eTelleRixShow();
		Dialog ad = ShadowDialog.getLatestDialog();
		System.out.println("s4eTelleRixShow() -> ad dialog showing: " + ad.isShowing() + ", s4eTelleRixReady(): " + ads.s4eTelleRixReady());
		ads.s4eTelleRixShow();
		// Measured from the same baseline, so the figure is the total for all three show calls,
		// not for this one alone.
		System.out.println("s4eTelleRixShow() with nothing loaded -> dialogs opened in all: " + (ShadowDialog.getShownDialogs().size() - dialogs));
		// Dismissing the dialog stands for the user closing the ad; the idle after it lets
		// whatever that triggers run on the main looper.
		ad.dismiss(); // the user closes the ad
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("ad closed -> next ad cached, s4eTelleRixReady(): " + ads.s4eTelleRixReady());
	}

	static void facebook(Activity app) throws Exception {
		// Port 0 asks for any free local port; the chosen one is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// /me gets status 200 with a user record; every other path gets 400 with an error
			// object carrying code 190 and a message.
			boolean me = ex.getRequestURI().getPath().equals("/me");
			byte[] b = (me ? "{\"id\":\"7\",\"name\":\"Ann\"}" : "{\"error\":{\"code\":190,\"message\":\"bad token\"}}").getBytes();
			ex.sendResponseHeaders(me ? 200 : 400, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		// The facade is pointed at the local server through this system property, which must be
		// set before the first request is sent.
		System.setProperty("facebook.graph.url", "http://127.0.0.1:" + server.getAddress().getPort());
		ShadowActivity screens = shadowOf(app);
		s3eFacebook fb = new s3eFacebook();
		Object h = fb.s3eFBInit("123");
		System.out.println("s3eFBSession_Login -> " + fb.s3eFBSession_Login(h, new String[] {"public_profile"}));
		// Login starts a screen for result. The shadow returns the intent that was started, and
		// receiveResult delivers the chosen answer through the activity's onActivityResult.
		Intent login = screens.getNextStartedActivityForResult().intent;
		System.out.println("sign-in screen: " + login.getAction() + " " + login.getExtras());
		screens.receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok1"));
		System.out.println("user signs in: LoggedIn -> " + fb.s3eFBSession_LoggedIn(h) + ", AccessToken -> " + fb.s3eFBSession_AccessToken(h));
		// A feed dialog is built as a handle and filled with string parameters before Show opens
		// its screen.
		Object d = fb.s3eFBDialog_WithAction(h, "feed");
		fb.s3eFBDialog_AddParamString(d, "name", "My score");
		fb.s3eFBDialog_AddParamString(d, "description", "Beat it");
		fb.s3eFBDialog_AddParamString(d, "link", "http://example.com/game");
		fb.s3eFBDialog_AddParamString(d, "picture", "http://example.com/icon.png");
		System.out.println("s3eFBDialog_Show(feed) -> " + fb.s3eFBDialog_Show(d));
		Intent share = screens.getNextStartedActivityForResult().intent;
		System.out.println("share screen: " + share.getAction() + " " + share.getExtras());
		screens.receiveResult(share, Activity.RESULT_OK, new Intent().putExtra("post_id", "p9"));
		System.out.println("user posts: Complete -> " + fb.s3eFBDialog_Complete(d) + ", Error -> " + fb.s3eFBDialog_Error(d) + ", DidNotCompleteWithUrl -> " + fb.s3eFBDialog_DidNotCompleteWithUrl(d));
		// DidNotCompleteWithUrl is printed again after Delete to show what a deleted dialog
		// reports.
		System.out.println("s3eFBDialog_Delete -> " + fb.s3eFBDialog_Delete(d) + ", DidNotCompleteWithUrl -> " + fb.s3eFBDialog_DidNotCompleteWithUrl(d));
		Object g = fb.s3eFBDialog_WithAction(h, "invitefriends");
		System.out.println("s3eFBDialog_Show(invitefriends) -> " + fb.s3eFBDialog_Show(g));
		Intent invite = screens.getNextStartedActivityForResult().intent;
		// RESULT_CANCELED with null data models the user backing out of the invite screen.
		screens.receiveResult(invite, Activity.RESULT_CANCELED, null);
		System.out.println("user cancels " + invite.getAction() + ": Complete -> " + fb.s3eFBDialog_Complete(g) + ", Error -> " + fb.s3eFBDialog_Error(g));
		for (String path : new String[] {"me", "bad"}) {
			// The same request sequence runs for a path the server answers with success and one it
			// answers with an error.
			Object r = fb.s3eFBRequest_WithGraphPath(h, path, "GET");
			fb.s3eFBRequest_AddParamString(r, "fields", "id,name");
			System.out.println("s3eFBRequest_Send(" + path + ") -> " + fb.s3eFBRequest_Send(r));
			// The answer arrives asynchronously. The loop sleeps 10 ms and idles the main looper
			// up to 500 times, about 5 s, then prints whatever state was reached.
			for (int i = 0; i < 500 && !fb.s3eFBRequest_Complete(r); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("  Complete -> " + fb.s3eFBRequest_Complete(r) + ", ResponseRaw -> " + fb.s3eFBRequest_ResponseRaw(r) + ", Error -> " + fb.s3eFBRequest_Error(r) + ", ErrorCode -> " + fb.s3eFBRequest_ErrorCode(r) + ", ErrorString -> " + fb.s3eFBRequest_ErrorString(r));
		}
		System.out.println("s3eFBSession_Logout -> " + fb.s3eFBSession_Logout(h) + ", LoggedIn -> " + fb.s3eFBSession_LoggedIn(h) + ", AccessToken -> " + fb.s3eFBSession_AccessToken(h));
		// stop(0) closes the server at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Drives the GooglePlayBilling singleton through start, early calls, purchases, a refresh, a
	 * lost connection and stop, printing each result and each listener event.
	 */
	static void billing() {
		IPurchaseEventListener listener = new IPurchaseEventListener() {
			public void handlePurchaseEvent(int store, String productId, int quantity, int state, String transactionId, String receipt) {
				System.out.println("  handlePurchaseEvent(" + store + ", " + productId + ", " + quantity + ", " + state + ")");
			}

			public void handleSkuDetails(int store, String details) {
				System.out.println("  handleSkuDetails(" + store + ", " + details + ")");
			}
		};
		// The store lists two products; it answers unpaid, so nothing is bought or owned here
		BillingClient.listSkuDetails(new SkuDetails("coins", BillingClient.SkuType.INAPP, "$0.99", 990000, "USD", "Coins", "A bag of coins"),
				new SkuDetails("vip", BillingClient.SkuType.SUBS, "$4.99", 4990000, "USD", "VIP", "Monthly VIP"));
		GooglePlayBilling billing = GooglePlayBilling.getInstance();
		// VRFYURL points at this machine; no purchase reaches verification in this run
		String config = "GID--BEGIN77GID--END VRFYURL--BEGINhttp://127.0.0.1:9/verifyVRFYURL--END PRDCTS--BEGINcoins=0;vip=2;noads=1PRDCTS--END";
		System.out.println("start(listener, \"\", config) -> " + billing.start(listener, "", config));
		// Called before the connection exists; the billing tests expect false here, plus a failed
		// purchase event with state 2.
		System.out.println("addPurchase(coins) before connecting -> " + billing.addPurchase("coins", 1, null));
		System.out.println("requestProductsInfo() (held until connected)");
		billing.requestProductsInfo();
		// Idling completes the connection and then sends the product request that was held.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("isStarted() -> " + billing.isStarted());
		// gold is not configured and not listed by the store, so the call is refused.
		System.out.println("addPurchase(gold), unknown -> " + billing.addPurchase("gold", 1, null));
		System.out.println("addPurchase(coins), the user cancels -> " + billing.addPurchase("coins", 1, null));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("refreshPurchasesAsync() (nothing owned)");
		billing.refreshPurchasesAsync();
		shadowOf(Looper.getMainLooper()).idle();
		// disconnectService reports whether there was a connection to drop; afterwards the manager
		// is not started until it reconnects.
		System.out.println("service lost -> " + BillingClient.disconnectService() + ", isStarted() -> " + billing.isStarted());
		// The reconnect is due 1 s after the loss, so idling for that long brings the connection
		// back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("1 s later isStarted() -> " + billing.isStarted());
		billing.stop();
		// After stop() no connection is left, so this prints false.
		System.out.println("stop(); connection still open -> " + BillingClient.disconnectService());
	}

	/**
	 * Plays the native side of the demo bridge on this thread while a second thread calls act and
	 * waits for its answer.
	 */
	static void demo(Activity app) throws Exception {
		final ApplicationDemo demo = new ApplicationDemo(app, null);
		// startDemo runs here on the test thread, unlike DemoListener, which moves it to a worker
		// thread. The print shows only that it returned.
		demo.init();
		ApplicationDemo.startDemo();
		print("ApplicationDemo.startDemo() (full build)", "returned");

		print("act(0)", demo.act(0, new Hashtable()));
		final Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("text", "Hello");
		final Object[] result = new Object[1];
		// act waits for native code to answer, so it runs on its own thread. Each round here runs
		// the queued commands, reports result 7 for call id 0, and waits up to 20 ms for the
		// caller to finish.
		Thread demoModule = new Thread(new Runnable() {
			public void run() {
				result[0] = demo.act(ApplicationDemo.ACT_SHOW_MESSAGE_BOX, params);
			}
		});
		demoModule.start();
		while (demoModule.isAlive()) {
			ApplicationDemo.processCommands();
			ApplicationDemo.executeCommandFinishedWithResult(0, 7);
			demoModule.join(20);
		}
		print("act(ACT_SHOW_MESSAGE_BOX, " + params + ") after processCommands and executeCommandFinishedWithResult(0, 7)", result[0]);

		// The callback is keyed by dialog id d1 and button id ok, the pair named in the
		// dialog.result command sent below. The other command shows what an unknown command
		// returns.
		ApplicationDemo.addButtonCallback("d1", "ok", new Runnable() {
			public void run() {
				print("dialog d1 button ok", "callback ran");
			}
		});
		print("processCommandFromNative(dialog.result, id=d1, buttonId=ok)",
				ApplicationDemo.processCommandFromNative("dialog.result", "id=d1, buttonId=ok"));
		print("processCommandFromNative(other, a=1)", ApplicationDemo.processCommandFromNative("other", "a=1"));
	}
}
