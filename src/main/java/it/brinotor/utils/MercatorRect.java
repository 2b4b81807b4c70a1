package it.brinotor.utils;

/** A rectangle in Mercator units (metres). */
public class MercatorRect {

	public int west;
	public int south;
	public int east;
	public int north;

	public MercatorRect(int west, int south, int east, int north) {
		this.west = west;
		this.south = south;
		this.east = east;
		this.north = north;
	}
}
