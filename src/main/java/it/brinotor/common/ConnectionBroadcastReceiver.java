/*
 * Each connectivity broadcast reads the active network from ConnectivityManager and calls every
 * registered notifier: onConnectionActive with the network's type when it is connected,
 * onConnectionGone otherwise. Notifiers sit in one static list for the whole process and stay
 * until removeNotifier. isConnectionEnabled gives the same answer on demand, without notifying
 * anyone.
 */
package it.brinotor.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the connectivity broadcasts and tells the registered notifiers whether a network is
 * connected now.
 */
public class ConnectionBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = ConnectionBroadcastReceiver.class.getSimpleName();

	public interface ConnectionNotifier {
		/** A network is connected; reason is its ConnectivityManager type. */
		void onConnectionActive(int reason);

		void onConnectionGone();
	}

	/**
	 * Copy-on-write lets a notifier remove itself inside its callback without breaking the loop in
	 * onReceive; addIfAbsent keeps a notifier from being called twice.
	 */
	private static final CopyOnWriteArrayList<ConnectionNotifier> notifiers = new CopyOnWriteArrayList<ConnectionNotifier>();

	public static void addNotifier(ConnectionNotifier n) {
		notifiers.addIfAbsent(n);
	}

	public static void removeNotifier(ConnectionNotifier n) {
		notifiers.remove(n);
	}

	private static NetworkInfo activeNetwork(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no network.
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	public static boolean isConnectionEnabled(Context c) {
		NetworkInfo ni = activeNetwork(c);
		return ni != null && ni.isConnected();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo ni = activeNetwork(context);
		// Worked out once, so every notifier hears the same state for this broadcast.
		boolean connected = ni != null && ni.isConnected();
		Log.i(TAG, "connection " + (connected ? "active" : "gone"));
		for (ConnectionNotifier n : notifiers) {
			if (connected)
				n.onConnectionActive(ni.getType());
			else
				n.onConnectionGone();
		}
	}
}
