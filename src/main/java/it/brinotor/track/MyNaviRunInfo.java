package it.brinotor.track;

import galberio.navtrack.TrackPoint;

import java.util.Vector;

/** A stretch of a track (run or lift): its kind, name, difficulty, duration and points. */
public class MyNaviRunInfo {
	public RunKind runType;
	/** Null until a name is known. */
	public String runName;
	/** 0 easy, 1 medium, 2 hard. */
	public int difficulty;
	public double elapsedSecs;
	public final Vector<TrackPoint> trackPoints = new Vector<TrackPoint>();
}
