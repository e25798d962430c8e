/*
 * Plain stand-in for the Facebook SDK's CallbackManager (the SDK is not rebuilt here). It hands a
 * screen's answer to the callback registered for its request code: an answer carrying EXTRA_ERROR
 * is an error, RESULT_OK a success, anything else a cancel.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
	public static final String EXTRA_ERROR = "error";

	/** Turns an answer given with RESULT_OK into the callback's result. */
	public interface ResultReader<T> {
		T read(Intent data);
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private final Map<Integer, Registered<?>> callbacks = new HashMap<Integer, Registered<?>>();

	public <T> void registerCallback(int requestCode, FacebookCallback<T> callback, ResultReader<T> reader) {
		callbacks.put(requestCode, new Registered<T>(callback, reader));
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Registered<?> registered = callbacks.get(requestCode);
		if (registered == null) {
			return false;
		}
		registered.deliver(resultCode, data);
		return true;
	}

	private static class Registered<T> {
		private final FacebookCallback<T> callback;
		private final ResultReader<T> reader;

		Registered(FacebookCallback<T> callback, ResultReader<T> reader) {
			this.callback = callback;
			this.reader = reader;
		}

		void deliver(int resultCode, Intent data) {
			String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
			if (error != null) {
				callback.onError(new FacebookException(error));
			} else if (resultCode != Activity.RESULT_OK) {
				callback.onCancel();
			} else {
				T result;
				try {
					result = reader.read(data);
				} catch (FacebookException e) {
					callback.onError(e);
					return;
				}
				callback.onSuccess(result);
			}
		}
	}
}
