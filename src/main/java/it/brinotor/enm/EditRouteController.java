package it.brinotor.enm;

import android.app.Activity;
import android.view.View;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.map.NMainView;
import it.brinotor.resources.R;
import it.brinotor.widgets.RouteButton;

/**
 * Route editing on the map screen with the navigation module: the route button and the edit
 * console (route_edit_console_container), which shows the route length, or a hint while the route
 * has no leg. Edit mode is kept in the preferences (editing_route) for the next start.
 */
public class EditRouteController implements Route.OnRouteChangeListener {

	private static final String PREFS = "BRINOTOR_SETTINGS_Boating";
	private static final String EDITING_ROUTE = "editing_route";

	private final Activity activity;
	private final NMainView mainView;
	private Route route;
	private boolean editMode;

	/** Edits the stored route with this id (none if there is no such route). */
	public EditRouteController(Activity activity, NMainView mainView, int routeId) {
		this(activity, mainView, Route.loadRoute(routeId, activity));
	}

	public EditRouteController(Activity activity, NMainView mainView, Route route) {
		this.activity = activity;
		this.mainView = mainView;
		setCurrentRoute(route);
		editMode = route != null && route.editing;
	}

	/** The route being edited, null once editing has ended. */
	public Route getRoute() {
		return route;
	}

	public boolean isRouteInEditMode() {
		return editMode;
	}

	public void setCurrentRoute(Route r) {
		if (route != null)
			route.removeListener(this);
		route = r;
		if (r != null)
			r.addListener(this);
	}

	/**
	 * Turns the route button on (active while the route is in the navigation console) or off;
	 * off also ends editing: the route is dropped and the edit console hidden.
	 */
	public void setRouteButton(boolean on) {
		View button = activity.findViewById(R.id.routeButton);
		if (button instanceof RouteButton)
			((RouteButton) button).setRouteState(!on ? RouteButton.NORMAL
					: mainView.routeInConsole ? RouteButton.ACTIVE : RouteButton.SELECTED);
		if (!on) {
			editMode = false;
			setCurrentRoute(null);
			activity.getSharedPreferences(PREFS, 0).edit().remove(EDITING_ROUTE).commit();
			Utils.setViewVisibility(activity, R.id.route_edit_console_container, View.GONE);
		}
	}

	public void startEditMode() {
		editMode = true;
		activity.getSharedPreferences(PREFS, 0).edit().putBoolean(EDITING_ROUTE, true).commit();
		Utils.setViewVisibility(activity, R.id.route_edit_console_container, View.VISIBLE);
	}

	/** Fills the edit console from the route: its length, or the hint while it has no leg. */
	public void startUI() {
		boolean legs = route != null && route.getPoints().size() > 1;
		Utils.setViewVisibility(activity, R.id.infoBox, legs ? View.VISIBLE : View.GONE);
		Utils.setViewVisibility(activity, R.id.emptyRouteHint, legs ? View.GONE : View.VISIBLE);
		mainView.updateRoute();
	}

	@Override
	public void onRouteChanged() {
		if (editMode)
			startUI();
	}
}
