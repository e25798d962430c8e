/*
 * Tests s3eFacebook's handle-based API under Robolectric. Sign-in, share and invite calls start a
 * screen for result, which the test answers through the activity's shadow. Graph requests go to a
 * local HTTP server whose answer depends on the path. Calls return int status 0 on success, and
 * the tests pin what getters report after delete, logout, terminate, error answers and null
 * handles.
 */
package com.jalrorel.facebook;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalrorel.sdk.android.HCApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class s3eFacebookTest {
	HCApplication app;
	s3eFacebook fb = new s3eFacebook();
	HttpServer server;
	/**
	 * Written by the server's handler thread and read by the test thread, so it is volatile.
	 */
	volatile String query;

	@Before
	public void start() throws Exception {
		app = Robolectric.buildActivity(HCApplication.class).setup().get();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /me gets 200 with {"id":"7"}; /bad gets 400 with error code 190; any other path gets 400
		// with code 0. Every error carries message m.
		server.createContext("/", ex -> {
			String p = ex.getRequestURI().getPath();
			query = ex.getRequestURI().getQuery();
			byte[] b = (p.equals("/me") ? "{\"id\":\"7\"}"
					: "{\"error\":{\"code\":" + (p.equals("/bad") ? 190 : 0) + ",\"message\":\"m\"}}").getBytes();
			ex.sendResponseHeaders(p.equals("/me") ? 200 : 400, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		// The facade is pointed at the local server through this system property before any
		// request.
		System.setProperty("facebook.graph.url", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Takes the next screen started for result, delivers the given result code and data to it, and
	 * returns its intent so a test can read the extras it carried.
	 */
	Intent answer(int code, Intent data) {
		ShadowActivity s = shadowOf(app);
		Intent i = s.getNextStartedActivityForResult().intent;
		s.receiveResult(i, code, data);
		return i;
	}

	/**
	 * Send returns 0 with the request still incomplete, so the answer is asynchronous. The loop
	 * polls up to 500 times, 10 ms apart, idling the main looper, and the final assert fails if
	 * the request never completes.
	 */
	Object send(Object r) throws Exception {
		assertEquals(0, fb.s3eFBRequest_Send(r));
		assertFalse(fb.s3eFBRequest_Complete(r));
		for (int i = 0; i < 500 && !fb.s3eFBRequest_Complete(r); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(fb.s3eFBRequest_Complete(r));
		return r;
	}

	@Test
	public void signInAnswerReachesSession() {
		Object h = fb.s3eFBInit("123");
		String[] perms = {"public_profile"};
		assertEquals(0, fb.s3eFBSession_Login(h, perms));
		Intent i = answer(RESULT_OK, new Intent().putExtra("access_token", "tok1"));
		// The sign-in intent carries the app id and the permissions as a string list.
		assertEquals("123[public_profile]", i.getStringExtra("application_id") + i.getStringArrayListExtra("permissions"));
		assertTrue(fb.s3eFBSession_LoggedIn(h));
		assertEquals("tok1", fb.s3eFBSession_AccessToken(h));
		// Logout clears the token as well as the logged-in state.
		assertEquals(0, fb.s3eFBSession_Logout(h));
		assertFalse(fb.s3eFBSession_LoggedIn(h));
		assertNull(fb.s3eFBSession_AccessToken(h));
		fb.s3eFBSession_Login(h, perms);
		// A cancelled sign-in leaves the session logged out.
		answer(RESULT_CANCELED, null);
		assertFalse(fb.s3eFBSession_LoggedIn(h));
		fb.s3eFBSession_Login(h, perms);
		answer(RESULT_OK, new Intent().putExtra("access_token", "tok2"));
		assertEquals("tok2", fb.s3eFBSession_AccessToken(h));
		// Terminate also ends the session.
		assertEquals(0, fb.s3eFBTerminate(h));
		assertFalse(fb.s3eFBSession_LoggedIn(h));
	}

	@Test
	public void shareAndInviteAnswersReachDialog() {
		Object d = fb.s3eFBDialog_WithAction(null, "feed");
		// A number parameter is accepted and sent as text: name 42 comes out as the title extra.
		assertEquals(0, fb.s3eFBDialog_AddParamNumber(d, "name", 42));
		fb.s3eFBDialog_AddParamString(d, "description", "D");
		fb.s3eFBDialog_AddParamString(d, "link", "http://l/");
		fb.s3eFBDialog_AddParamString(d, "picture", "http://p/");
		assertEquals(0, fb.s3eFBDialog_Show(d));
		// Before any answer the URL getter gives the empty string; after a post it gives the post
		// id, and after Delete it gives null.
		assertEquals("", fb.s3eFBDialog_DidNotCompleteWithUrl(d));
		Intent i = answer(RESULT_OK, new Intent().putExtra("post_id", "p9"));
		assertEquals("42 D http://l/ http://p/", i.getStringExtra("title") + " " + i.getStringExtra("description")
				+ " " + i.getStringExtra("link") + " " + i.getStringExtra("picture"));
		assertTrue(fb.s3eFBDialog_Complete(d));
		assertFalse(fb.s3eFBDialog_Error(d));
		assertEquals("p9", fb.s3eFBDialog_DidNotCompleteWithUrl(d));
		assertEquals(0, fb.s3eFBDialog_Delete(d));
		assertNull(fb.s3eFBDialog_DidNotCompleteWithUrl(d));
		assertFalse(fb.s3eFBDialog_Complete(d));
		// A share with neither link nor picture still opens
		d = fb.s3eFBDialog_WithAction(null, "feed");
		assertEquals(0, fb.s3eFBDialog_Show(d));
		answer(RESULT_OK, null);
		assertTrue(fb.s3eFBDialog_Complete(d));

		Object g = fb.s3eFBDialog_WithAction(null, "invitefriends");
		fb.s3eFBDialog_Show(g);
		// The invite screen carries its message extra without a message parameter being set. A
		// cancel counts as neither complete nor error.
		assertEquals("Let's play!", answer(RESULT_CANCELED, null).getStringExtra("message"));
		assertFalse(fb.s3eFBDialog_Complete(g));
		assertFalse(fb.s3eFBDialog_Error(g));
	}

	@Test
	public void graphRequestAnswerArrives() throws Exception {
		Object r = fb.s3eFBRequest_WithGraphPath(null, "me", "GET");
		fb.s3eFBRequest_AddParamString(r, "fields", "id,name");
		assertEquals(0, fb.s3eFBRequest_AddParamNumber(r, "limit", 3));
		send(r);
		// Both parameters reach the server's query, the number as the text 3.
		assertTrue(query, query.contains("fields=id,name") && query.contains("limit=3"));
		assertEquals("{\"id\":\"7\"}", fb.s3eFBRequest_ResponseRaw(r));
		assertFalse(fb.s3eFBRequest_Error(r));
		assertEquals(0, fb.s3eFBRequest_Delete(r));
		// Delete discards the stored answer, so ResponseRaw becomes null.
		assertNull(fb.s3eFBRequest_ResponseRaw(r));
	}

	@Test
	public void requestErrorRules() throws Exception {
		Object r = fb.s3eFBRequest_WithGraphPath(null, "bad", "GET");
		// Before sending, the error code is 0.
		assertEquals(0, fb.s3eFBRequest_ErrorCode(r));
		send(r);
		assertTrue(fb.s3eFBRequest_Error(r));
		assertEquals(190, fb.s3eFBRequest_ErrorCode(r));
		assertEquals("m", fb.s3eFBRequest_ErrorString(r));
		// code 0 counts as no error
		r = send(fb.s3eFBRequest_WithGraphPath(null, "zero", "GET"));
		assertFalse(fb.s3eFBRequest_Error(r));
		assertEquals(0, fb.s3eFBRequest_ErrorCode(r));
		assertEquals("m", fb.s3eFBRequest_ErrorString(r));
	}

	@Test
	public void errorAnswersAndNullHandles() {
		Object h = fb.s3eFBInit("123");
		fb.s3eFBSession_Logout(h);
		fb.s3eFBSession_Login(h, new String[0]);
		// An error extra wins over an access token, so the session stays logged out.
		answer(RESULT_OK, new Intent().putExtra("error", "e").putExtra("access_token", "t"));
		assertFalse(fb.s3eFBSession_LoggedIn(h));
		Object d = fb.s3eFBDialog_WithAction(null, "feed");
		fb.s3eFBDialog_AddParamString(d, "link", "l");
		fb.s3eFBDialog_AddParamString(d, "picture", "p");
		fb.s3eFBDialog_Show(d);
		// An error answer sets Error and leaves Complete false.
		answer(RESULT_OK, new Intent().putExtra("error", "e"));
		assertTrue(fb.s3eFBDialog_Error(d));
		assertFalse(fb.s3eFBDialog_Complete(d));

		// a null handle: each of these seven gives 1
		assertEquals(7, fb.s3eFBSession_Login(null, null) + fb.s3eFBSession_Logout(null) + fb.s3eFBTerminate(null)
				+ fb.s3eFBDialog_Show(null) + fb.s3eFBDialog_Delete(null) + fb.s3eFBRequest_Send(null)
				+ fb.s3eFBRequest_ErrorCode(null));
		// Null handles give false from every boolean getter.
		assertFalse(fb.s3eFBSession_LoggedIn(null) || fb.s3eFBDialog_Complete(null) || fb.s3eFBDialog_Error(null)
				|| fb.s3eFBRequest_Complete(null) || fb.s3eFBRequest_Error(null));
		// Null handles give null from every string getter.
		assertNull(fb.s3eFBSession_AccessToken(null));
		assertNull(fb.s3eFBDialog_DidNotCompleteWithUrl(null));
		assertNull(fb.s3eFBRequest_ErrorString(null));
		assertNull(fb.s3eFBRequest_ResponseRaw(null));
	}
}
