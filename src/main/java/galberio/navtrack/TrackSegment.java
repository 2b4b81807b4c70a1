package galberio.navtrack;

import java.util.ArrayList;
import java.util.List;

/** An unbroken run of track points. */
public class TrackSegment {

	private final List<TrackPoint> mPoints = new ArrayList<TrackPoint>();

	public List<TrackPoint> getPointsInsideSegment() {
		return mPoints;
	}
}
