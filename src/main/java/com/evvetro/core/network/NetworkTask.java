package com.evvetro.core.network;

import android.os.Handler;
import android.os.Looper;

/** Runs one request on its own thread and hands the answer to its listener on the main thread. */
public class NetworkTask extends Thread {

	public interface NetworkListener {
		void onServerResponse(NetworkRequest request, NetworkResponse response);

		void onInvalidSession(NetworkRequest request, NetworkResponse response);
	}

	private final NetworkRequest request;
	private final NetworkManager manager;
	private final String basePath;
	private volatile NetworkListener listener;

	public NetworkTask(NetworkRequest request, NetworkManager manager, String basePath, NetworkListener listener) {
		this.request = request;
		this.manager = manager;
		this.basePath = basePath;
		this.listener = listener;
	}

	public NetworkRequest getRequest() {
		return request;
	}

	/** Moves the answer to another listener (the worker of a re-created activity). */
	public void setListener(NetworkListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		final NetworkResponse response = manager.execute(basePath, request);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (response.isInvalidSession())
					listener.onInvalidSession(request, response);
				else
					listener.onServerResponse(request, response);
			}
		});
	}
}
