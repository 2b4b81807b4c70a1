package it.brinotor.map;

import java.util.Vector;

import galberio.NavGeoPoint;

/**
 * The two-point route: a first point, then a second one (another location or the GPS fix), then
 * the route between them, the great circle in the engine's Mercator units split into segments.
 * States: 0 idle, 1 started, 2 first point selected, 3 second point selectable, 5 route
 * calculated.
 */
public class RouteManager {

	public interface RouteStatesListener {
		void onRouteStart();

		void onRouteStop();

		void onFirstSelected();

		void onSecondSelectionError();

		void onCalculationError();

		void onRouteCalculated(Vector<Vector<NavGeoPoint>> points);
	}

	public static final int IDLE = 0, STARTED = 1, FIRST_SELECTED = 2, SECOND_SELECTABLE = 3, CALCULATED = 5;
	/** Sphere of the engine's Mercator, in metres. */
	private static final double R = 6378137.0;
	/** Highest latitude of the Mercator world, in radians. */
	private static final double MAX_LAT = Math.toRadians(85.05112878);
	/** Spacing of the route's points and points per segment. */
	private static final double STEP_M = 1852;
	private static final int SEGMENT_STEPS = 10, MAX_STEPS = 2000;
	/** Points closer than this (metres on the ground) give no route. */
	private static final double MIN_LENGTH_M = 1;

	private static RouteManager instance;

	private RouteStatesListener listener;
	private NOverlayView overlay;
	private int state = IDLE;
	private int difficulty;
	private NavGeoPoint first, second;
	private Vector<Vector<NavGeoPoint>> route;

	public static synchronized RouteManager getInstance() {
		if (instance == null)
			instance = new RouteManager();
		return instance;
	}

	public void setListener(RouteStatesListener listener) {
		this.listener = listener;
	}

	public void setOverlay(NOverlayView overlay) {
		this.overlay = overlay;
	}

	public int getCurrentState() {
		return state;
	}

	public int getDifficultyLevel() {
		return difficulty;
	}

	/** True when the next point given becomes the second one. */
	public boolean isNextSecondPoint() {
		return state == SECOND_SELECTABLE;
	}

	public void startRoute(NOverlayView overlay) {
		this.overlay = overlay;
		clear(STARTED);
		showPoints();
		if (listener != null)
			listener.onRouteStart();
	}

	public void stopRoute(NOverlayView overlay) {
		this.overlay = overlay;
		clear(IDLE);
		showPoints();
		if (listener != null)
			listener.onRouteStop();
	}

	private void clear(int newState) {
		state = newState;
		first = second = null;
		route = null;
	}

	/** The second point when it is selectable, otherwise a new first point. */
	public void setNextPoint(NavGeoPoint p, NOverlayView overlay) {
		if (state == SECOND_SELECTABLE) {
			setSecondPoint(p, overlay);
			return;
		}
		this.overlay = overlay;
		clear(FIRST_SELECTED);
		first = p;
		showPoints();
		if (listener != null)
			listener.onFirstSelected();
	}

	/** With selectable set, the next point given is taken as the second one. */
	public void setSecondPointSelectable(boolean selectable) {
		if (state == FIRST_SELECTED || state == SECOND_SELECTABLE)
			state = selectable ? SECOND_SELECTABLE : FIRST_SELECTED;
	}

	/**
	 * Calculates the route from the first point to p. If there is none (no first point, or the
	 * points coincide or are antipodal), the listener hears of a calculation error and a second
	 * selection error, and a route already shown stays.
	 */
	public void setSecondPoint(NavGeoPoint p, NOverlayView overlay) {
		this.overlay = overlay;
		Vector<Vector<NavGeoPoint>> r = first != null ? calculate(first, p) : null;
		if (r == null) {
			if (state == SECOND_SELECTABLE)
				state = FIRST_SELECTED;
			if (listener != null) {
				listener.onCalculationError();
				listener.onSecondSelectionError();
			}
			return;
		}
		second = p;
		route = r;
		state = CALCULATED;
		showPoints();
		if (listener != null)
			listener.onRouteCalculated(r);
	}

	/**
	 * Keeps the difficulty level (0 easy, 1 medium, 2 hard). The great-circle route does not
	 * depend on it; a route shown is reported again so the caller can show it anew.
	 */
	public void setDifficultyLevel(int level, NOverlayView overlay) {
		this.overlay = overlay;
		difficulty = level;
		if (state == CALCULATED && listener != null)
			listener.onRouteCalculated(route);
	}

	/** Marks the selected points and the calculated route on the overlay (none when idle or just started). */
	private void showPoints() {
		overlay.setRouteLine(route);
		if (first == null)
			overlay.setVisibleRouteBaloon(false);
		else if (second == null)
			overlay.showRoutePointsBaloon(first.getX(), first.getY(), -1, -1);
		else
			overlay.showRoutePointsBaloon(first.getX(), first.getY(), second.getX(), second.getY());
	}

	/** The great circle from a to b, one point per nautical mile, in segments; null if none. */
	static Vector<Vector<NavGeoPoint>> calculate(NavGeoPoint a, NavGeoPoint b) {
		double[] u = unit(a), v = unit(b);
		double dot = u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
		double cross = Math.sqrt(Math.pow(u[1] * v[2] - u[2] * v[1], 2) + Math.pow(u[2] * v[0] - u[0] * v[2], 2)
				+ Math.pow(u[0] * v[1] - u[1] * v[0], 2));
		double w = Math.atan2(cross, dot);
		if (w * R < MIN_LENGTH_M || (Math.PI - w) * R < MIN_LENGTH_M)
			return null;
		int steps = (int) Math.min(MAX_STEPS, Math.max(1, Math.ceil(w * R / STEP_M)));
		Vector<Vector<NavGeoPoint>> segments = new Vector<Vector<NavGeoPoint>>();
		Vector<NavGeoPoint> segment = new Vector<NavGeoPoint>();
		segment.add(a);
		double lastX = a.getX();
		for (int i = 1; i <= steps; i++) {
			double mx = b.getX(), my = b.getY();
			if (i < steps) {
				double f = (double) i / steps, s1 = Math.sin((1 - f) * w), s2 = Math.sin(f * w), s = Math.sin(w);
				double x = (s1 * u[0] + s2 * v[0]) / s, y = (s1 * u[1] + s2 * v[1]) / s, z = (s1 * u[2] + s2 * v[2]) / s;
				double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, Math.asin(z)));
				mx = R * Math.atan2(y, x);
				my = R * Math.log(Math.tan(Math.PI / 4 + lat / 2));
			}
			// Across the antimeridian x goes on past the world's edge instead of jumping back.
			mx += 2 * Math.PI * R * Math.round((lastX - mx) / (2 * Math.PI * R));
			lastX = mx;
			NavGeoPoint p = new NavGeoPoint((int) Math.round(mx), (int) Math.round(my));
			segment.add(p);
			if (segment.size() > SEGMENT_STEPS || i == steps) {
				segments.add(segment);
				segment = new Vector<NavGeoPoint>();
				segment.add(p);
			}
		}
		return segments;
	}

	/** The point on the unit sphere. */
	private static double[] unit(NavGeoPoint p) {
		double lon = p.getX() / R, lat = 2 * Math.atan(Math.exp(p.getY() / R)) - Math.PI / 2;
		return new double[] { Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat) };
	}
}
