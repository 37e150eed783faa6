/*
 * Static network helpers built on HttpURLConnection. httpStringGet opens a connection, checks the
 * status, reads the body through Assist.readBody and always disconnects.
 */
package com.melvorio.app.util;

import com.melvorio.app.Assist;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP helpers.
 */
public class NetHelper {

	/**
	 * GETs url and returns the body as UTF-8 text (never null). A network failure, a timeout
	 * (15 s) or an HTTP error status throws IOException. Call it off the UI thread.
	 */
	public static String httpStringGet(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setUseCaches(false);
			int code = conn.getResponseCode();
			// Any status of 400 or higher fails here before the body is read, and codes below 400
			// go on to the read.
			if (code >= 400) throw new IOException("HTTP " + code + " for " + url);
			return Assist.readBody(conn.getInputStream());
		} finally {
			// The finally block disconnects both on success and on every throw.
			conn.disconnect();
		}
	}
}
