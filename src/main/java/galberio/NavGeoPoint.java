package galberio;

/** A point in the engine's Mercator units (metres). */
public class NavGeoPoint {

	private final int x;
	private final int y;

	public NavGeoPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
