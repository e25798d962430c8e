/*
 * Runs ReportDialog against a local HTTP server. A system property points the config base URL at
 * the server, the root context serves a report form built from the test's fields, and /report
 * collects posted reports. Tests open the dialog, drive its views by index, and wait for network
 * and main-looper work with await. Values from the server thread reach the test through a volatile
 * counter and a blocking queue.
 */
package com.tellerix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.carameladslib.AdsSession;
import com.carameladslib.ReportListener;
import com.jalrorel.sdk.android.HCApplication;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportDialogTest {
	HttpServer server;
	String base;
	String edit = "enabled";
	String sendButton = "enabled";
	/**
	 * When set, this is served as the config body in place of the built form.
	 */
	String reply;
	/**
	 * Incremented on the server thread and read by the test thread, hence volatile.
	 */
	volatile int fetches;
	LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<>();
	String events = "";
	Activity act;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which the next line reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("carameladslib.adconfig.base", base);
		// Every path not under /report lands here, since the server picks the longest matching
		// context.
		server.createContext("/", x -> {
			fetches++;
			byte[] b = reply != null ? reply.getBytes() : ("{'title':'Report','closeButton':['enabled','X'],'subtitle':'Sub','message':'Msg',"
					+ "'group':['enabled','radio',['Offensive','Broken','Other']],'reportEdit':['" + edit + "','Tell us'],"
					+ "'sendButton':['" + sendButton + "','Send'],'endMessage':['enabled','Thanks'],'backgroundColor':'FF336699',"
					+ "'reportServer':'" + base + "/report'}").getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.createContext("/report", x -> {
			posts.add(new String(x.getRequestBody().readAllBytes()));
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		server.start();
		act = Robolectric.buildActivity(HCApplication.class).setup().get();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Polls for about five seconds (500 rounds of 10 ms), idling the main looper each round so
	 * posted UI work runs, then fails if the condition still does not hold.
	 */
	static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Joins the text of every TextView depth-first, each followed by "|"; an empty comment field
	 * therefore shows as "||" in the expected strings.
	 */
	static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	ReportDialog open() throws Exception {
		ReportDialog d = new ReportDialog(act);
		d.configure(new Point(1080, 1920), 8, 4, 0, 1f);
		d.setListener(new ReportListener() {
			public void onClosed() { events += "closed;"; }
			public void onReported() { events += "reported;"; }
		});
		d.loadConfig("netA");
		await(() -> d.contentLayout != null && d.isShowing());
		return d;
	}

	/**
	 * A negative index counts from the end, so -1 is the last child.
	 */
	static View child(ViewGroup g, int i) {
		return g.getChildAt(i < 0 ? g.getChildCount() + i : i);
	}

	@Test
	public void reportAndClose() throws Exception {
		ReportDialog d = open();
		assertEquals("Report|X|Sub|Msg|Offensive|Broken|Other||Send|", texts(d.contentLayout));
		View send = child(d.contentLayout, -1);
		// Send stays disabled until a reason is picked or a comment is typed.
		assertFalse(send.isEnabled());
		child(d.reasonGroup, 1).performClick();
		assertTrue(send.isEnabled());
		d.commentEdit.setText("bad ad");
		send.performClick();
		await(() -> texts(d.contentLayout).equals("Thanks|"));
		// The posted reason is the index of the picked button.
		assertEquals("{\"Uid\":\"" + AdsSession.instance.getUid() + "\",\"Network\":\"netA\",\"reportReason\":1,\"reportText\":\"bad ad\"}", posts.poll());
		// The end message shows first; onReported fires only when the dialog closes a second
		// later.
		assertEquals("", events);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(d.isShowing());
		assertEquals("reported;", events);

		ReportDialog d2 = open();
		// The close button is the second view in the first row, next to the title.
		child((ViewGroup) child(d2.contentLayout, 0), 1).performClick();
		assertFalse(d2.isShowing());
		assertEquals("reported;closed;", events);
	}

	@Test
	public void sendRules() throws Exception {
		ReportDialog d = open();
		View send = child(d.contentLayout, -1);
		d.commentEdit.setText("x");
		assertTrue(send.isEnabled());
		d.commentEdit.setText("");
		assertFalse(send.isEnabled());
		child(d.reasonGroup, 0).performClick();
		d.commentEdit.setText("");
		// Once a reason is picked, an empty comment still allows sending.
		assertTrue(send.isEnabled());

		// With the comment field disabled the report text is ""
		edit = "disabled";
		d = open();
		assertNull(d.commentEdit);
		child(d.reasonGroup, 2).performClick();
		child(d.contentLayout, -1).performClick();
		// The report is posted off the main thread, so the poll waits up to five seconds.
		assertTrue(posts.poll(5, java.util.concurrent.TimeUnit.SECONDS).endsWith("\"reportReason\":2,\"reportText\":\"\"}"));

		// Without a send button, typing a comment and picking a reason still work
		edit = "enabled";
		sendButton = "disabled";
		d = open();
		d.commentEdit.setText("x");
		child(d.reasonGroup, 0).performClick();
		assertEquals("Report|X|Sub|Msg|Offensive|Broken|Other|x|", texts(d.contentLayout));
	}

	@Test
	public void failedConfigEndsLoading() throws Exception {
		reply = "not json";
		ReportDialog d = new ReportDialog(act);
		d.loadConfig("netA");
		// Loading is done when the config was fetched once and no thread still runs a ReportDialog
		// inner class.
		await(() -> fetches == 1 && Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> java.util.Arrays.toString(t.getStackTrace()).contains("ReportDialog$")));
		assertFalse(d.isShowing());
	}
}
