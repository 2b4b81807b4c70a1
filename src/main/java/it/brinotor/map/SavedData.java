package it.brinotor.map;

import android.content.Context;
import android.content.SharedPreferences;

import it.brinotor.BrinotorApplication;

/**
 * The map state kept across starts in the preferences BRINOTOR_SETTINGS_<mode>: the visible
 * extents, the active route and track, and the distance pins. -1 means no route or track.
 */
public class SavedData {

	public int west, north, east, south;
	public int routeID = -1;
	public int trackID = -1;

	private final SharedPreferences prefs;
	private boolean hasExtents;
	private boolean editing, pins;
	private final int[] pinsXY = { -1, -1, -1, -1 };

	/** Reads the saved state of a mode; stateReaded() tells whether there was one. */
	public SavedData(String mode) {
		prefs = prefs(mode);
		hasExtents = prefs.contains("SAVED_WEST");
		if (hasExtents) {
			west = prefs.getInt("SAVED_WEST", 0);
			north = prefs.getInt("SAVED_NORTH", 0);
			east = prefs.getInt("SAVED_EAST", 0);
			south = prefs.getInt("SAVED_SOUTH", 0);
		}
		routeID = prefs.getInt("SAVED_ROUTE_ID", -1);
		trackID = prefs.getInt("SAVED_TRACK_ID", -1);
	}

	/** The state to save with doSave(); the pin coordinates count only when pins is true. */
	public SavedData(MapInfos extents, int routeID, int trackID, boolean editing, boolean pins, int pin1X, int pin1Y,
			int pin2X, int pin2Y, String mode) {
		prefs = prefs(mode);
		hasExtents = extents != null;
		if (hasExtents) {
			west = extents.getWest();
			north = extents.getNorth();
			east = extents.getEast();
			south = extents.getSouth();
		}
		this.routeID = routeID;
		this.trackID = trackID;
		this.editing = editing;
		this.pins = pins;
		pinsXY[0] = pin1X;
		pinsXY[1] = pin1Y;
		pinsXY[2] = pin2X;
		pinsXY[3] = pin2Y;
	}

	private static SharedPreferences prefs(String mode) {
		return BrinotorApplication.getAppContext().getSharedPreferences("BRINOTOR_SETTINGS_" + mode, Context.MODE_PRIVATE);
	}

	/** True when saved extents were read. */
	public boolean stateReaded() {
		return hasExtents;
	}

	/** Writes the route, the track and, when known, the extents and pins. */
	public void doSave() {
		SharedPreferences.Editor e = prefs.edit().putInt("SAVED_ROUTE_ID", routeID).putInt("SAVED_TRACK_ID", trackID);
		if (hasExtents)
			e.putInt("SAVED_WEST", west).putInt("SAVED_NORTH", north).putInt("SAVED_EAST", east).putInt("SAVED_SOUTH", south)
					.putBoolean("SAVED_EDITING", editing).putBoolean("SAVED_PINS", pins).putInt("SAVED_PIN1_X", pinsXY[0])
					.putInt("SAVED_PIN1_Y", pinsXY[1]).putInt("SAVED_PIN2_X", pinsXY[2]).putInt("SAVED_PIN2_Y", pinsXY[3]);
		e.commit();
	}
}
