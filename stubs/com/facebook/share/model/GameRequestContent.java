/*
 * Plain stand-in for the Facebook SDK's GameRequestContent (the SDK is not rebuilt here): the
 * request's message, which GameRequestDialog puts into its screen's Intent.
 */
package com.facebook.share.model;

public class GameRequestContent {
	public final String message;

	private GameRequestContent(Builder builder) {
		message = builder.message;
	}

	public static class Builder {
		private String message;

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(this);
		}
	}
}
