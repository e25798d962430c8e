/*
 * Plain stand-in for the Facebook SDK's GraphRequest (the SDK is not rebuilt here). executeAsync
 * makes a real HTTP GET of <base>/<graphPath>?<parameters>&access_token=<token> on its own thread,
 * the base URL taken from the system property facebook.graph.url, and posts the answer to the main
 * looper. An answer holding {"error": {"code", "message"}} (any status) or a failed connection
 * becomes the response's error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {
	public static final String BASE_URL_PROPERTY = "facebook.graph.url";
	private static final String DEFAULT_BASE_URL = "https://graph.facebook.com";

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, graphPath, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		final String url = buildUrl();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final GraphResponse response = execute(url);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onCompleted(response);
					}
				});
			}
		}).start();
	}

	private String buildUrl() {
		StringBuilder query = new StringBuilder();
		try {
			for (String key : parameters.keySet()) {
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
						.append('=').append(URLEncoder.encode(parameters.getString(key), "UTF-8"));
			}
			if (accessToken != null) {
				query.append(query.length() == 0 ? "" : "&").append("access_token=")
						.append(URLEncoder.encode(accessToken.getToken(), "UTF-8"));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + "/" + graphPath + "?" + query;
	}

	private static GraphResponse execute(String url) {
		String body;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
					: connection.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			connection.disconnect();
			body = out.toString("UTF-8");
		} catch (IOException e) {
			return new GraphResponse(null, new FacebookRequestError(-1, e.toString()));
		}
		FacebookRequestError error = null;
		try {
			JSONObject json = new JSONObject(body).optJSONObject("error");
			if (json != null) {
				error = new FacebookRequestError(json.optInt("code"), json.optString("message"));
			}
		} catch (JSONException e) {
			// Not a JSON object: no error object either.
		}
		return new GraphResponse(body, error);
	}
}
