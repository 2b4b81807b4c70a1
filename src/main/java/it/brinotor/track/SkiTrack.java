package it.brinotor.track;

import android.content.Context;
import android.content.Intent;

import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;
import galberio.navtrack.TrackSegment;
import it.brinotor.common.TrackItem;
import it.brinotor.nativelib.NavManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A track item with the statistics the track screens show. buildDataSourceAtRuntime() splits the
 * track into stretches (one per segment) and, when given, fills globalInfo with the totals and
 * plotInfo with the speed samples (time in ms, speed in m/s).
 */
public class SkiTrack {

	private final TrackItem mTrack;
	private final Intent mGlobalInfo;
	private final Intent mPlotInfo;
	private final Vector<Vector<Cell>> mDataSource = new Vector<Vector<Cell>>();

	public SkiTrack(TrackItem track, Intent globalInfo, Intent plotInfo) {
		this(track, globalInfo, plotInfo, track.editing);
	}

	/** recording marks the item as being recorded (its editing flag). */
	public SkiTrack(TrackItem track, Intent globalInfo, Intent plotInfo, boolean recording) {
		mTrack = track;
		mGlobalInfo = globalInfo;
		mPlotInfo = plotInfo;
		track.editing = recording;
	}

	public TrackItem getTrack() {
		return mTrack;
	}

	/** The stretches grouped by kind; empty until buildDataSourceAtRuntime(). */
	public Vector<Vector<Cell>> getDataSource() {
		return mDataSource;
	}

	/** The time of the first point in ms, 0 for an empty track. */
	public long getTrackStartTime() {
		TrackPoint first = new TrackPoint(0, 0, 0, 0);
		if (mTrack.getPointCount() > 0)
			mTrack.getTrack().getFirstAndLast(first, new TrackPoint(0, 0, 0, 0));
		return first.getTime();
	}

	/**
	 * The points carry no readable altitude, so a stretch's direction is unknown: each segment is
	 * one UNKNOWN_DOWN stretch and the height sums stay 0.
	 */
	public void buildDataSourceAtRuntime() {
		mDataSource.clear();
		Track t = mTrack.getTrack();
		if (t == null)
			return;
		Vector<TrackSegment> segments = new Vector<TrackSegment>();
		t.retrieveTrack(segments);
		Vector<Cell> group = new Vector<Cell>();
		List<Number> times = new ArrayList<Number>(), speeds = new ArrayList<Number>();
		double distance = 0, seconds = 0, maxSpeed = 0;
		for (TrackSegment s : segments) {
			MyNaviRunInfo info = new MyNaviRunInfo();
			MyDataPack pack = new MyDataPack();
			info.runType = RunKind.UNKNOWN_DOWN;
			TrackPoint prev = null;
			for (TrackPoint p : s.getPointsInsideSegment()) {
				double speed = 0;
				if (prev != null) {
					double d = NavManager.syncGetDistance(prev.getX(), prev.getY(), p.getX(), p.getY()) * 1852.0;
					pack.distance += d;
					if (p.getTime() > prev.getTime())
						speed = d * 1000 / (p.getTime() - prev.getTime());
				}
				info.trackPoints.add(p);
				times.add(p.getTime());
				speeds.add(speed);
				maxSpeed = Math.max(maxSpeed, speed);
				prev = p;
			}
			if (prev == null)
				continue;
			info.elapsedSecs = (prev.getTime() - info.trackPoints.firstElement().getTime()) / 1000.0;
			distance += pack.distance;
			seconds += info.elapsedSecs;
			group.add(new Cell(info, pack));
		}
		if (!group.isEmpty())
			mDataSource.add(group);
		if (mGlobalInfo != null)
			mGlobalInfo.putExtra("runs", group.size()).putExtra("ski_distance", distance).putExtra("ski_time", (long) seconds)
					.putExtra("KEY_MAX_SPEED_RUN", maxSpeed);
		if (mPlotInfo != null && !times.isEmpty())
			mPlotInfo.putExtra("time_samples", times.toArray(new Number[0])).putExtra("speed_samples", speeds.toArray(new Number[0]));
	}

	/** Stores the item, placed on its first point, with the given temp and editing flags. */
	public void finallySave(Context c, boolean temp, boolean editing) {
		if (mTrack.getPointCount() > 0) {
			TrackPoint first = new TrackPoint(0, 0, 0, 0);
			mTrack.getTrack().getFirstAndLast(first, new TrackPoint(0, 0, 0, 0));
			mTrack.setXY(first.getX(), first.getY());
		}
		mTrack.temp = temp;
		mTrack.editing = editing;
		mTrack.commitOnDb(c);
	}

	/** Deletes the track file and the item. */
	public void delete(Context c) {
		mTrack.editing = false;
		String file = mTrack.getExtras("trackData");
		if (!file.equals(""))
			new File(file).delete();
		mTrack.removeFromDb(c);
	}
}
