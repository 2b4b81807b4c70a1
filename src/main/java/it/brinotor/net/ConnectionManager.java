/*
 * Answers whether the device's active network is connected, asking the platform connectivity
 * service on each call.
 */
package it.brinotor.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's connection state, from the connectivity service. */
public class ConnectionManager implements IConnectionManager {

	private final ConnectivityManager connectivity;

	public ConnectionManager(Context context) {
		connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Override
	public boolean isActiveNetworkConnected() {
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		return info != null && info.isConnected();
	}
}
