package com.evvetro.core.network;

import java.util.Map;

/** The server API of an activity: starts a request and returns it. */
public interface RequestInterface {
	NetworkRequest call(int requestCode, String path, Map<String, String> params);
}
