/*
 * Returns the newest last-known fix of the GPS and network providers, comparing fix times, or null
 * when neither has one.
 */
package it.brinotor.location;

import android.content.Context;
import android.location.Location;
import android.util.Log;

/** The device's latest fix among the GPS and network providers. */
public class LocationManager implements ILocationManager {

	private static final String TAG = LocationManager.class.getSimpleName();

	private final android.location.LocationManager system;

	public LocationManager(Context context) {
		system = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public Location getLastKnownLocation() {
		Location best = null;
		// Without location permission, SecurityException is logged and the fix found so far,
		// possibly null, is returned.
		try {
			for (String provider : new String[] { android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER }) {
				Location l = system.getLastKnownLocation(provider);
				// The comparison is strict, so on equal times the GPS fix is kept.
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
		} catch (SecurityException e) {
			Log.w(TAG, "Location permission not granted");
		}
		return best;
	}
}
