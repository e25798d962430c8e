/*
 * Plain stand-in for the Facebook SDK's FacebookRequestError (the SDK is not rebuilt here): the
 * error object of a Graph answer, or code -1 with the reason when the connection failed.
 */
package com.facebook;

public class FacebookRequestError {
	private final int errorCode;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
