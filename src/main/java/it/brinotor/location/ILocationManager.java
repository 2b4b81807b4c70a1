package it.brinotor.location;

import android.location.Location;

/** Where the device was last located. */
public interface ILocationManager {
	/** The latest known fix, or null when there is none. */
	Location getLastKnownLocation();
}
