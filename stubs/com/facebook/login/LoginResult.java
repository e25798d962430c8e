/*
 * Plain stand-in for the Facebook SDK's LoginResult (the SDK is not rebuilt here): the outcome of
 * a sign-in answered OK, whose token LoginManager has made the current one.
 */
package com.facebook.login;

public class LoginResult {
	LoginResult() {
	}
}
