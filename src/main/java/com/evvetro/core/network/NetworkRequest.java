package com.evvetro.core.network;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A request to the server: a path under the server base path and its form parameters. */
public class NetworkRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int requestCode;
	private final String path;
	private final HashMap<String, String> params;

	public NetworkRequest(int requestCode, String path, Map<String, String> params) {
		this.requestCode = requestCode;
		this.path = path;
		this.params = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
	}

	public int getRequestCode() {
		return requestCode;
	}

	public String getPath() {
		return path;
	}

	public Map<String, String> getParams() {
		return params;
	}
}
