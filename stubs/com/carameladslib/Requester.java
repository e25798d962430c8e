/*
 * Stand-in for the ad SDK's HTTP requester, which is not rebuilt here. A plain stand-in doing real
 * HTTP. URLs on the ad config host go to the base URL in the system property
 * carameladslib.adconfig.base (e.g. http://127.0.0.1:8080); without it they are not requested.
 */
package com.carameladslib;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Requester {
	private static final String TAG = "Requester";
	private static final String CONFIG_HOST = "cdn.adconfig.example";

	private final Context context;

	public Requester(Context context) {
		this.context = context;
	}

	private HttpURLConnection open(String url) throws IOException {
		URL target = new URL(url);
		if (CONFIG_HOST.equals(target.getHost())) {
			String base = System.getProperty("carameladslib.adconfig.base");
			if (base == null) {
				throw new IOException("carameladslib.adconfig.base is not set");
			}
			target = new URL(base + target.getFile());
		}
		return (HttpURLConnection) target.openConnection();
	}

	/** GET; the body, or null when the request fails. */
	public String fetch(String url) {
		try {
			InputStream in = open(url).getInputStream();
			try {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "fetch failed: " + e);
			return null;
		}
	}

	/** POSTs the JSON; the connection once the answer has come, or null when the request fails. */
	public HttpURLConnection post(String url, JSONObject json) {
		try {
			HttpURLConnection connection = open(url);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
			Log.v(TAG, "post answered " + connection.getResponseCode());
			return connection;
		} catch (IOException e) {
			Log.w(TAG, "post failed: " + e);
			return null;
		}
	}

	/** A text size in sp: 12 * size on a screen 360 dp across, in proportion on others. */
	public float scaleTextSize(float size) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return size * 12f * Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density / 360f;
	}
}
