package it.brinotor.nativelib;

/** The engine's search module. */
public class SearchModule {

	/** Restricts search to the regions of a NavRegionsFilter subset. */
	public native void setRegionFilterSubSet(int subset);
}
