package com.evvetro.core.network;

/** The server's answer: HTTP status (0 when the server could not be reached) and body. */
public class NetworkResponse {

	private final int statusCode;
	private final String body;

	public NetworkResponse(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return body;
	}

	/** The server refused the session (HTTP 401). */
	public boolean isInvalidSession() {
		return statusCode == 401;
	}
}
