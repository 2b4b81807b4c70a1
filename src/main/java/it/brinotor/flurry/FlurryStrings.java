package it.brinotor.flurry;

/** Analytics event names used in more than one place. */
public class FlurryStrings {
	public static final String FLURRY_ROUTE_AND_CROSSHAIR_TOGETHER = "Home Screen - route button pressed with crosshair visible";
}
