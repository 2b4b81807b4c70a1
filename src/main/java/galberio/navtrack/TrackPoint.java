package galberio.navtrack;

/** A recorded track point: Mercator position, altitude in metres and time in seconds. */
public class TrackPoint {

	private int x;
	private int y;
	private int altitude;
	private int time;

	public TrackPoint(int x, int y, int altitude, int time) {
		this.x = x;
		this.y = y;
		this.altitude = altitude;
		this.time = time;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/** The point's time in milliseconds. */
	public long getTime() {
		return time * 1000L;
	}
}
