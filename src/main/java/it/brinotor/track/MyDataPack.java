package it.brinotor.track;

/** Totals of a stretch of a track: distance and heights gained and lost, in metres. */
public class MyDataPack {
	public double distance;
	public double negHeightSum;
	public double posHeightSum;
}
