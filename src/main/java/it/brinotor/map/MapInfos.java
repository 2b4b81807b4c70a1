package it.brinotor.map;

import android.graphics.Point;

/**
 * The visible map area in the engine's Mercator units ("mm", metres of spherical Mercator): the
 * west/east/south/north edges of the mapSize-pixel bitmap the engine draws, shown on screen as a
 * maxSide-pixel square whose top-left corner is at (originX, originY) in view coordinates.
 */
public class MapInfos {
	/** Side of the bitmap the engine draws, in pixels. */
	public int mapSize;
	/** Side of the square the bitmap is shown in on screen, in pixels. */
	public int maxSide;
	/** Map units per bitmap pixel: (east - west) / mapSize. */
	public double metersPerPixel;
	/** View coordinates of the top-left corner of the shown map square. */
	public int originX, originY;
	private int west, east, south, north;

	public int getWest() { return west; }
	public int getEast() { return east; }
	public int getSouth() { return south; }
	public int getNorth() { return north; }
	public void setWest(int w) { west = w; }
	public void setEast(int e) { east = e; }
	public void setSouth(int s) { south = s; }
	public void setNorth(int n) { north = n; }

	public int getCenterX() {
		return west + (east - west) / 2;
	}

	public int getCenterY() {
		return south + (north - south) / 2;
	}

	/**
	 * Converts a point in view coordinates into map units. For example, with west 0, north 1000,
	 * a 1000-unit span over maxSide 500 and origin (0, 0), the view point (250, 100) gives
	 * (500, 800).
	 */
	public void fxyToMM(float fx, float fy, Point out) {
		final double unitsPerPixel = (double) (east - west) / maxSide;
		out.x = (int) (west + (fx - originX) * unitsPerPixel);
		out.y = (int) (north - (fy - originY) * unitsPerPixel);
	}
}
