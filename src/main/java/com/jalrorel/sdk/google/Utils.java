/*
 * Two static helpers: an MD5 digest of a string as hex, and a blocking HTTP GET that reads the
 * whole body into memory.
 */
package com.jalrorel.sdk.google;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class Utils {
	/**
	 * MD5 of the string's UTF-8 bytes, in lower-case hex.
	 */
	public static String MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff maps the signed byte to 0..255, so byte -1 prints as ff rather than
				// ffffffff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Checked exceptions from the digest lookup or encoding are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * HTTP GET; returns the body, or null when the request fails.
	 */
	public static byte[] httpRequest(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			// An error status of 400 or above makes getInputStream throw, so it also ends here as
			// null.
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
