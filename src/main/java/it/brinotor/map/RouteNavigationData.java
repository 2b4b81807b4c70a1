package it.brinotor.map;

import android.graphics.Point;
import android.location.Location;

import java.util.Vector;

import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.WayPoint;
import it.brinotor.nativelib.NavManager;

/**
 * What the navigation dialogs show for a route being followed, read from the last GPS fix each
 * time: distance, bearing and time to go to the target waypoint (or, to the end, on along the
 * remaining legs), and the speed and course over ground.
 */
public class RouteNavigationData {

	private final Route route;
	private final int targetIndex;
	private boolean toTheEnd;

	/** targetIndex: index of the waypoint navigated to, as NOverlayView.getTargetIndex(). */
	public RouteNavigationData(Route route, int targetIndex) {
		this.route = route;
		this.targetIndex = targetIndex;
	}

	public int getRouteId() {
		return route.dbId;
	}

	public boolean isToTheEnd() {
		return toTheEnd;
	}

	public void setToTheEnd(boolean toTheEnd) {
		this.toTheEnd = toTheEnd;
	}

	private int target() {
		return Math.max(0, Math.min(targetIndex, route.getPoints().size() - 1));
	}

	/** Number of the waypoint navigated to: the last one when navigating to the end. */
	public int getTargetNumber() {
		Vector<WayPoint> pts = route.getPoints();
		return pts.get(toTheEnd ? pts.size() - 1 : target()).getNo();
	}

	/** The last GPS fix, null without one. */
	public Location getFix() {
		try {
			return NLocationManager.getInstance().getLastGpsLocation();
		} catch (IllegalStateException e) {
			return null;
		}
	}

	/** Nautical miles to the target (and on to the end when set); -1 without a fix. */
	public float getDistance() {
		if (getFix() == null)
			return -1;
		Point g = NLocationManager.getInstance().getLastGpsPoint();
		Vector<WayPoint> pts = route.getPoints();
		Point p = pts.get(target()).getPoint();
		float d = NavManager.syncGetDistance(g.x, g.y, p.x, p.y);
		for (int i = target() + 1; toTheEnd && i < pts.size(); i++) {
			Point q = pts.get(i).getPoint();
			d += NavManager.syncGetDistance(p.x, p.y, q.x, q.y);
			p = q;
		}
		return d;
	}

	/** Degrees from the fix to the target waypoint; -1 without a fix. */
	public double getBearing() {
		if (getFix() == null)
			return -1;
		Point g = NLocationManager.getInstance().getLastGpsPoint(), p = route.getPoints().get(target()).getPoint();
		return NavManager.syncGetBearing(g.x, g.y, p.x, p.y);
	}

	/** Speed over ground in m/s; -1 when unknown. */
	public float getSpeed() {
		Location l = getFix();
		return l != null && l.hasSpeed() ? l.getSpeed() : -1;
	}

	/** Course over ground in degrees; -1 when unknown. */
	public float getCourse() {
		Location l = getFix();
		return l != null && l.hasBearing() ? l.getBearing() : -1;
	}

	/** Seconds to go at the speed over ground; -1 when unknown or not moving. */
	public long getTimeToGo() {
		float d = getDistance(), s = getSpeed();
		return d < 0 || s <= 0 ? -1 : Math.round(d * 1852 / s);
	}
}
