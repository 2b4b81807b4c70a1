package it.brinotor.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;

import it.brinotor.nativelib.NavManager;

import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A route: a ROUTE row (TEMPROUTE while temp) and one WAYPOINT row per point. Its point is its
 * first waypoint. Listeners hear when its points are committed or unselected.
 */
public class Route extends GeoItems {

	public interface OnRouteChangeListener {
		void onRouteChanged();
	}

	private static final Uri URI = Uri.parse("content://" + AUTHORITY);

	/** True while the user edits the route on the map. */
	public boolean editing;
	/** A route not saved by the user yet: stored as TEMPROUTE and not synced. */
	public boolean temp = true;

	private final Vector<WayPoint> points = new Vector<WayPoint>();
	private final CopyOnWriteArrayList<OnRouteChangeListener> listeners = new CopyOnWriteArrayList<OnRouteChangeListener>();

	public Route(int dbId) {
		super(0, 0, dbId);
	}

	public void addListener(OnRouteChangeListener l) {
		listeners.addIfAbsent(l);
	}

	public void removeListener(OnRouteChangeListener l) {
		listeners.remove(l);
	}

	private void notifyListeners() {
		for (OnRouteChangeListener l : listeners)
			l.onRouteChanged();
	}

	public Vector<WayPoint> getPoints() {
		return points;
	}

	public boolean isEmpty() {
		return points.isEmpty();
	}

	@Override
	public Point getPoint() {
		return points.isEmpty() ? super.getPoint() : points.firstElement().getPoint();
	}

	@Override
	protected int getType() {
		return temp ? Types.TEMPROUTE : Types.ROUTE;
	}

	@Override
	protected String serialize() {
		return getExtras().toString();
	}

	/** False, with nothing written, when another stored route has this name. */
	@Override
	public boolean commitOnDb(Context con, boolean fromUds) {
		Cursor c = con.getContentResolver().query(URI, null, GeoItem.NAME + "=? AND " + GeoItem.TYPE + "=? AND " + GeoItem._ID + "<>?",
				new String[] { String.valueOf(getName()), String.valueOf(Types.ROUTE), String.valueOf(dbId) }, null);
		boolean taken = c != null && c.getCount() > 0;
		if (c != null)
			c.close();
		return !taken && super.commitOnDb(con, fromUds);
	}

	public void unselectAll() {
		for (WayPoint wp : points)
			wp.selected = false;
		notifyListeners();
	}

	/** Route length in nautical miles: the sum of the engine's lengths of its legs. */
	public float calculateTotalDistance() {
		float d = 0;
		for (int i = 1; i < points.size(); i++) {
			Point a = points.get(i - 1).getPoint(), b = points.get(i).getPoint();
			d += NavManager.syncGetDistance(a.x, a.y, b.x, b.y);
		}
		return d;
	}

	/**
	 * Replaces the stored waypoints of this route (dbId must be set) with the current ones,
	 * numbered in order. False if a row could not be written.
	 */
	public boolean commitPointsOnDb(Context con) {
		if (dbId <= 0)
			return false;
		String id = String.valueOf(dbId);
		con.getContentResolver().delete(URI, GeoItem.TYPE + "=? AND " + GeoItem.ROUTE_ID + "=?",
				new String[] { String.valueOf(Types.WAYPOINT), id });
		boolean ok = true;
		for (int i = 0; i < points.size(); i++) {
			WayPoint wp = points.get(i);
			wp.setNo(i + 1);
			ContentValues v = new ContentValues();
			v.put(GeoItem.NAME, wp.getName());
			v.put(GeoItem.X, wp.getX());
			v.put(GeoItem.Y, wp.getY());
			v.put(GeoItem.TYPE, Types.WAYPOINT);
			v.put(GeoItem.ROUTE_ID, dbId);
			v.put(GeoItem.WAYPOINT_ID, i);
			Uri u = con.getContentResolver().insert(URI, v);
			if (u == null)
				ok = false;
			else
				wp.dbId = Integer.parseInt(u.getLastPathSegment());
		}
		notifyListeners();
		return ok;
	}

	/** The stored route with this id and its waypoints, or null if there is none. */
	public static Route loadRoute(int id, Context con) {
		Cursor c = con.getContentResolver().query(URI, null, GeoItem._ID + "=? AND " + GeoItem.TYPE + " IN (?,?)",
				new String[] { String.valueOf(id), String.valueOf(Types.ROUTE), String.valueOf(Types.TEMPROUTE) }, null);
		if (c == null)
			return null;
		Route r = null;
		try {
			if (c.moveToFirst()) {
				r = new Route(id);
				r.setXY(c.getInt(c.getColumnIndexOrThrow(GeoItem.X)), c.getInt(c.getColumnIndexOrThrow(GeoItem.Y)));
				r.setName(c.getString(c.getColumnIndexOrThrow(GeoItem.NAME)));
				r.setUuid(c.getString(c.getColumnIndexOrThrow(GeoItem.UUID)));
				r.setModDate(c.getInt(c.getColumnIndexOrThrow(GeoItem.MOD_DATE)));
				r.setExtras(c.getString(c.getColumnIndexOrThrow(GeoItem.EXTENDED_INFOS)));
				r.temp = c.getInt(c.getColumnIndexOrThrow(GeoItem.TYPE)) == Types.TEMPROUTE;
			}
		} finally {
			c.close();
		}
		if (r == null)
			return null;
		c = con.getContentResolver().query(URI, null, GeoItem.TYPE + "=? AND " + GeoItem.ROUTE_ID + "=?",
				new String[] { String.valueOf(Types.WAYPOINT), String.valueOf(id) }, GeoItem.WAYPOINT_ID);
		try {
			while (c.moveToNext()) {
				WayPoint wp = new WayPoint(new Point(c.getInt(c.getColumnIndexOrThrow(GeoItem.X)),
						c.getInt(c.getColumnIndexOrThrow(GeoItem.Y))), r.points.size() + 1);
				wp.dbId = c.getInt(c.getColumnIndexOrThrow(GeoItem._ID));
				wp.setName(c.getString(c.getColumnIndexOrThrow(GeoItem.NAME)));
				r.points.add(wp);
			}
		} finally {
			c.close();
		}
		return r;
	}
}
