/*
 * Sends one request per call over HttpURLConnection: the parameters from params() are form-encoded
 * as UTF-8 into the request body, the URL is the base path with the request path appended, and
 * status and body come back as a NetworkResponse. An IOException anywhere becomes a response with
 * status 0 and the exception text as its body.
 */
package com.evvetro.core.network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Executes network requests: posts their parameters form-encoded and reads the answer. */
public class NetworkManager {

	private static final String TAG = NetworkManager.class.getSimpleName();
	private static final int TIMEOUT_MS = 15000;

	/** Runs on the calling thread; a request that cannot reach the server gets status 0. */
	public NetworkResponse execute(String basePath, NetworkRequest request) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> e : params(request).entrySet()) {
				if (form.length() > 0)
					form.append('&');
				// Key and value are each percent-encoded, so an '&' or '=' inside a value cannot
				// split a pair; for example a=1 and b=x y give a=1&b=x+y.
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(basePath + request.getPath()).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			// With output enabled and no method set, HttpURLConnection sends the form as a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = conn.getResponseCode();
			// Statuses of 400 and above carry their body on the error stream, which can be null,
			// in which case the body stays empty.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			String body = "";
			if (in != null) {
				try {
					body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				} finally {
					in.close();
				}
			}
			return new NetworkResponse(status, body);
		} catch (IOException e) {
			Log.w(TAG, "Request " + request.getPath() + " failed: " + e);
			return new NetworkResponse(0, e.toString());
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** The parameters sent with a request; subclasses add their own. */
	protected Map<String, String> params(NetworkRequest request) {
		return request.getParams();
	}
}
