/*
 * Plain stand-in for the Facebook SDK's AccessToken (the SDK is not rebuilt here). The current
 * token is held in memory only; a sign-in answered OK sets it and logOut clears it.
 */
package com.facebook;

public class AccessToken {
	private static AccessToken current;

	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}

	public String getToken() {
		return token;
	}
}
