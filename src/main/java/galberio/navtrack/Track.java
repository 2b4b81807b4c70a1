package galberio.navtrack;

import java.util.Vector;

/** A track the engine records in its file, as segments of points. */
public class Track {

	/** The engine could not create or open the track file. */
	public static class TrackCreateException extends Exception {
		public TrackCreateException(String message) {
			super(message);
		}
	}

	private final String mFilename;

	/** Opens the track file, creating it when missing. */
	public Track(String filename) throws TrackCreateException {
		mFilename = filename;
		if (!open(filename))
			throw new TrackCreateException("Cannot open track file " + filename);
	}

	public String getFilename() {
		return mFilename;
	}

	private native boolean open(String filename);

	/** Appends a point, starting a new segment when asked. */
	public native void addPoint(TrackPoint point, boolean newSegment);

	public native int getPointCount();

	/** Fills first and last with the track's first and last points. */
	public native void getFirstAndLast(TrackPoint first, TrackPoint last);

	/** Fills segments with the track's segments. */
	public native void retrieveTrack(Vector<TrackSegment> segments);
}
