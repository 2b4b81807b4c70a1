package galberio.navinterface;

/** A rectangle in Mercator units, as the engine reports tile coverage. */
public class NavGeoRect {

	public final int west;
	public final int south;
	public final int east;
	public final int north;

	public NavGeoRect(int west, int south, int east, int north) {
		this.west = west;
		this.south = south;
		this.east = east;
		this.north = north;
	}
}
