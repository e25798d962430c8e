package com.jalrorel.sdk.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The app's properties, read from "key=value" lines of a Java resource.
 */
public class Strings {
	private static final Hashtable<String, String> properties = new Hashtable<String, String>();

	private static boolean utfReadMode = true;

	public static void reset() {
		properties.clear();
	}

	/**
	 * With UTF read mode off, each byte of a file is one char; with it on, files are UTF-8.
	 */
	public static void setUTFReadMode(boolean utf) {
		utfReadMode = utf;
	}

	/**
	 * Loads the lines of the named resource, or of in when it is given, into table, or into the
	 * app's properties when table is null. separator defaults to "=".
	 */
	public static void readFile(String fileName, InputStream in, Hashtable<String, String> table,
			String separator) throws IOException {
		if (in == null) {
			in = Strings.class.getResourceAsStream(fileName);
			if (in == null) {
				throw new IOException("not found: " + fileName);
			}
		}
		if (table == null) {
			table = properties;
		}
		if (separator == null) {
			separator = "=";
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] b = new byte[4096];
		for (int n = 0; (n = in.read(b)) > 0; bytes.write(b, 0, n)) {
		}
		in.close();
		final String text = utfReadMode ? new String(bytes.toByteArray(), "UTF-8")
				: new String(bytes.toByteArray(), "ISO-8859-1");
		for (String line : text.split("\r?\n")) {
			final int at = line.indexOf(separator);
			if (at > 0) {
				table.put(line.substring(0, at).trim(), line.substring(at + separator.length()).trim());
			}
		}
	}

	/**
	 * Null when the key was not read.
	 */
	public static String getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * defaultValue when the key was not read, otherwise whether its value is "true".
	 */
	public static boolean getProperty(String key, boolean defaultValue) {
		final String value = getProperty(key);
		return value == null ? defaultValue : value.equalsIgnoreCase("true");
	}

	/**
	 * Names hidden in byte arrays stay hidden: this project decodes none of them.
	 */
	public static String utfBytes2String(byte[] bytes, boolean hidden) {
		throw new UnsupportedOperationException("hidden names are not decoded");
	}
}
