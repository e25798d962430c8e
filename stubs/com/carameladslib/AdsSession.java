/*
 * Stand-in for the ad SDK's session, which is not rebuilt here. A plain stand-in: it only holds
 * the session's user id, a random UUID made once per session.
 */
package com.carameladslib;

import java.util.UUID;

public class AdsSession {
	public static final AdsSession instance = new AdsSession();

	private final String uid = UUID.randomUUID().toString();

	public String getUid() {
		return uid;
	}
}
