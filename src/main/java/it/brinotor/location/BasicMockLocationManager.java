package it.brinotor.location;

import android.location.Location;

/** Location given by tests (BrinotorApplication.initMockLocationManager); subclasses may script it. */
public class BasicMockLocationManager implements ILocationManager {

	private volatile Location location;

	public void setLocation(Location location) {
		this.location = location;
	}

	@Override
	public Location getLastKnownLocation() {
		return location;
	}
}
