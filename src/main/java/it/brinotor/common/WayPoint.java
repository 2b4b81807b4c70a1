package it.brinotor.common;

import android.content.Context;
import android.graphics.Point;

import it.brinotor.geoViews.GeoItemView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;

/**
 * A route point. Route.commitPointsOnDb stores it as a WAYPOINT row whose ROUTE_ID is the route's
 * id and WAYPOINT_ID its index; getNo() is its 1-based number along the route.
 */
public class WayPoint extends GeoItems {

	private int no;
	public boolean selected;

	public WayPoint(Point p, int no) {
		super(p, -1);
		this.no = no;
	}

	public int getNo() {
		return no;
	}

	void setNo(int no) {
		this.no = no;
	}

	@Override
	protected int getType() {
		return Types.WAYPOINT;
	}

	@Override
	public GeoItemView createView(Context c) {
		return new WayPointViewModuleNavigation(c, this);
	}
}
