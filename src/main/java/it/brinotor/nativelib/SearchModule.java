package it.brinotor.nativelib;

/** The engine's search module. */
public class SearchModule {

	/** Restricts search to the regions of a NavRegionsFilter subset. */
	public native void setRegionFilterSubSet(int subset);

	/**
	 * The chart items whose name contains text (any case), nearest to (x, y) first, at most max: a
	 * JSON array of {index (quick info index), x, y, category, name, url}.
	 */
	public native String search(String text, int x, int y, int max);
}
