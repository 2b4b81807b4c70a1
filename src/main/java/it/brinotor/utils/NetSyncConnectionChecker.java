package it.brinotor.utils;

import android.util.Log;

import it.brinotor.target.TargetCostants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Synchronous check (not on the main thread) that the app's server answers. */
public class NetSyncConnectionChecker {

	private static final String TAG = NetSyncConnectionChecker.class.getSimpleName();
	private static final int TIMEOUT_MS = 5000;

	/** True when the server at TargetCostants.BASE_URL gives any HTTP answer in time. */
	public boolean isConnectionAvailable() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(TargetCostants.BASE_URL).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			return conn.getResponseCode() > 0;
		} catch (IOException e) {
			Log.w(TAG, "Server not reachable: " + e);
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
