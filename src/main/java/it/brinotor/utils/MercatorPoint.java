package it.brinotor.utils;

/** A point in Mercator units (metres). */
public class MercatorPoint {

	public int x;
	public int y;

	public MercatorPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
