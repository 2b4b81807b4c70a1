package it.brinotor.map;

import android.graphics.Point;

/**
 * A point to centre the map on, in map units, and the metres per bitmap pixel to show it at.
 */
public class AutoZoomInfo {
	public Point p;
	public float zoom;
}
