package it.brinotor.enm.routedetails;

import android.content.res.Configuration;

import it.brinotor.common.Route;

/**
 * The route details shown beside the map (HD panel) or nowhere (handsets, where they open as a
 * screen of their own and the controller does nothing).
 */
public interface RouteDetailsController {
	/** Attaches the details if needed, shows them and opens the panel. */
	void startUI();

	void showUI();

	void hideUI();

	void setRoute(Route route);

	void addUIToContainer();

	/** True for a controller that does nothing. */
	boolean isNoOp();

	void configurationChanged(Configuration newConfig);

	/** Refreshes the totals after the cruising speed or fuel consumption changed. */
	void updateRouteDetailsFooter();

	void finish();
}
