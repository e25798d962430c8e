/*
 * Plain stand-in for the Facebook SDK's Sharer (the SDK is not rebuilt here): only its Result,
 * the outcome of a share answered OK.
 */
package com.facebook.share;

public interface Sharer {
	class Result {
		private final String postId;

		public Result(String postId) {
			this.postId = postId;
		}

		public String getPostId() {
			return postId;
		}
	}
}
