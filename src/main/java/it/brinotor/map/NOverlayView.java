package it.brinotor.map;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import galberio.NavGeoPoint;
import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;
import galberio.navtrack.TrackSegment;
import it.brinotor.common.GeoItems;
import it.brinotor.common.GeoItems.GeoItem;
import it.brinotor.common.GeoItems.SubTypes;
import it.brinotor.common.GeoItems.Types;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavItem;
import it.brinotor.common.NavLatLon;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.enm.NavigationDataDialogsListener;
import it.brinotor.enm.dialogs.GPSToPointDialog;
import it.brinotor.enm.dialogs.SpeedCogDialog;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.weather.WindViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The layer drawn over the chart: stored markers, the active track and route (with its navigation
 * console), the distance pins, balloons, the GPS icon, the sight, the tide/current pin and the UGC
 * viewfinder, plus the scale text. Map points are in the engine's Mercator units and are placed
 * with the extents, whose maxSide square is centred in the view as NMapView draws it.
 */
public class NOverlayView extends FrameLayout {

	/** Distance in NM from the target waypoint at which navigation moves on to the next one. */
	private static final float ARRIVAL_NM = 0.05f;
	private static final double EARTH_RADIUS = 6378137.0;

	public interface OnChangedTargetWPListener {
		void onChangedTargetWP(int newTargetWp);
	}

	/** A pin at a map point; a connected pin follows the GPS fix. */
	public class Pin {
		public final GeoItems item = new GeoItems(0, 0, -1);
		public boolean connected;
		private int iconId = R.drawable.pin;

		public Point getPoint() {
			return item.getPoint();
		}

		public void setPoint(Point p) {
			item.setPoint(p);
			invalidate();
		}

		public void setIconId(int id) {
			iconId = id;
			invalidate();
		}
	}

	/** True while the active route is edited on the map. */
	public static boolean editingRoute;

	public NavItem balloonItem;
	public BlinkingView blinker;
	public boolean isStartPointFromGPSDeleted;
	public int itemId;
	public final Pin pin1 = new Pin(), pin2 = new Pin();
	private final Pin trackPin = new Pin(), ugcPin = new Pin();

	private final Activity activity;
	private final MapInfos extents;
	private final View distanceView, bearingView;
	private final Matrix gesture = new Matrix();
	private final List<OnChangedTargetWPListener> wpListeners = new CopyOnWriteArrayList<OnChangedTargetWPListener>();
	private final HashMap<Integer, Bitmap> icons = new HashMap<Integer, Bitmap>();
	private final List<GeoItems> markers = new ArrayList<GeoItems>();
	private final List<Integer> markerIcons = new ArrayList<Integer>();
	private Handler handler;
	private WindViewController winds;
	private int units = 2;

	private Route route;
	private boolean navigating, routeInConsole, consoleVisible = true;
	private int targetIndex = 1, editIndex = -1;
	private LinearLayout routeLayout;
	private Activity navActivity;

	private TrackItem track;
	private boolean playback;
	private final Vector<TrackSegment> segments = new Vector<TrackSegment>();
	private int segmentsCount = -1;

	private NavItem navItem;
	private Point balloonAt;
	private Bitmap balloonIcon;
	private String[] balloonLines;
	private View.OnClickListener balloonTap;
	private RectF balloonRect;

	private boolean pinsOn, distanceVisible;
	private int balloonPin;
	private String[] distanceLines;
	private Pin dragged;

	private Point routeStart, routeEnd, routeLabel;
	private Vector<Vector<NavGeoPoint>> routeLine;
	private boolean routeBalloonVisible;

	private Point tidePin;
	private String tideTitle;
	private boolean tideBalloon, singleApp;

	private boolean ugcMode;
	private String ugcTitle;

	private boolean myInfoSight, gpsIcon, showSpeed;
	private int sightVisibility = -1;
	private LinearLayout speedLayout;
	private TextView speedText;

	private View scaleLine, scaleText, sightScaleText;
	private String scaleValue = "";

	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG),
			text = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NOverlayView(Activity activity, MapInfos extents, View distance, Route activeR, View bearing, View hideDistance) {
		super(activity);
		setWillNotDraw(false);
		this.activity = activity;
		this.extents = extents;
		distanceView = distance;
		bearingView = bearing;
		route = activeR;
		if (hideDistance != null)
			hideDistance.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hideBaloonDistance();
				}
			});
		blinker = new BlinkingView(activity, extents);
		addView(blinker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(dp(3));
		line.setStrokeCap(Paint.Cap.ROUND);
		text.setTextSize(dp(14));
		refreshMarkers();
	}

	// ---- coordinates ----

	private float dp(float v) {
		return v * getResources().getDisplayMetrics().density;
	}

	/** Screen pixels per map unit. */
	private double scale() {
		return (double) extents.maxSide / (extents.getEast() - extents.getWest());
	}

	private float sx(int x) {
		return (getWidth() - extents.maxSide) / 2f + (float) ((x - extents.getWest()) * scale());
	}

	private float sy(int y) {
		return (getHeight() - extents.maxSide) / 2f + (float) ((extents.getNorth() - y) * scale());
	}

	private Point toMM(float fx, float fy) {
		return new Point((int) (extents.getWest() + (fx - (getWidth() - extents.maxSide) / 2f) / scale()),
				(int) (extents.getNorth() - (fy - (getHeight() - extents.maxSide) / 2f) / scale()));
	}

	/** The last GPS fix in map units, null without one. */
	private Point gpsPoint() {
		try {
			Point p = NLocationManager.getInstance().getLastGpsPoint();
			return p.equals(0, 0) ? null : p;
		} catch (Exception e) {
			return null;
		}
	}

	private String distanceText(float nm) {
		float d = Utils.getDistance(units, nm);
		return String.format(Locale.US, "%.2f %s", d, Utils.getDistanceLabel(units, d));
	}

	private static void setText(View v, String s) {
		if (v instanceof TextView)
			((TextView) v).setText(s);
	}

	// ---- markers, track, route ----

	/** Reloads the stored markers, photo markers and favourites from the database. */
	public void refreshMarkers() {
		markers.clear();
		markerIcons.clear();
		Cursor c = getContext().getContentResolver().query(Uri.parse("content://" + GeoItems.AUTHORITY),
				new String[] { GeoItem._ID, GeoItem.X, GeoItem.Y, GeoItem.NAME, GeoItem.ICON_NAME },
				GeoItem.TYPE + " IN (?,?,?)", new String[] { String.valueOf(Types.MARKER),
						String.valueOf(Types.PHOTOMARKER), String.valueOf(Types.NAVITEM) }, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					GeoItems g = new GeoItems(c.getInt(1), c.getInt(2), c.getInt(0));
					g.setName(c.getString(3));
					markers.add(g);
					String icon = c.getString(4);
					int id = icon == null || icon.length() == 0 ? 0 : getResources().getIdentifier(icon, "drawable", getContext().getPackageName());
					markerIcons.add(id == 0 || id == R.drawable.icon_ ? R.drawable.pin_new2 : id);
				}
			} finally {
				c.close();
			}
		}
		invalidate();
	}

	public void setTrack(TrackItem t) {
		track = t;
		segmentsCount = -1;
		invalidate();
	}

	/** In playback the track pin starts on the track's first point. */
	public void setTrack(TrackItem t, boolean playback) {
		setTrack(t);
		this.playback = playback;
		if (playback && t != null && t.getTrack() != null) {
			TrackPoint first = new TrackPoint(0, 0, 0, 0), last = new TrackPoint(0, 0, 0, 0);
			t.getTrack().getFirstAndLast(first, last);
			trackPin.item.setXY(first.getX(), first.getY());
		}
	}

	public void unsetPlaybackMode() {
		playback = false;
		invalidate();
	}

	/** The pin moved along the track in playback. */
	public Pin getTrackPinView() {
		return trackPin;
	}

	/** True while the shown track is being recorded. */
	public boolean isTracking() {
		return track != null && track.editing;
	}

	public void setActiveRoute(Route r) {
		route = r;
		invalidate();
	}

	public void removeActiveRoute() {
		route = null;
		navigating = false;
		invalidate();
	}

	public void enableEditing(Route r) {
		route = r;
		editingRoute = true;
		editIndex = -1;
		if (routeLayout != null)
			routeLayout.setVisibility(View.VISIBLE);
		invalidate();
	}

	public void disableEditing() {
		editingRoute = false;
		editIndex = -1;
		if (routeLayout != null)
			routeLayout.setVisibility(View.GONE);
		invalidate();
	}

	/** Selects a waypoint of the edited route and centres the map on it. */
	public void changeWPInEditMode(int index) {
		editIndex = index;
		if (route != null && index >= 0 && index < route.getPoints().size() && handler != null)
			handler.sendMessage(handler.obtainMessage(1, route.getPoints().get(index).getPoint()));
		invalidate();
	}

	/** The edit controls shown while a route is edited. */
	public void setRouteLayout(LinearLayout layout) {
		routeLayout = layout;
	}

	public void hideRouteUndoButton() {
		View undo = activity.findViewById(R.id.routeUndoButton);
		if (undo != null)
			undo.setVisibility(View.GONE);
	}

	/** Navigates the route from the current target waypoint; the target is saved as it advances. */
	public void startRouteNavigation(Route r, Activity a) {
		route = r;
		navActivity = a;
		navigating = true;
		if (targetIndex < 1 || targetIndex >= r.getPoints().size())
			targetIndex = 1;
		invalidate();
	}

	public void stopRouteNavigation() {
		navigating = false;
		invalidate();
	}

	public void setRouteInConsole(boolean inConsole) {
		routeInConsole = inConsole;
		if (inConsole)
			consoleVisible = true;
		invalidate();
	}

	public void showRouteNavigationConsole() {
		consoleVisible = true;
		invalidate();
	}

	public void hideRouteNavigationConsole() {
		consoleVisible = false;
		invalidate();
	}

	public void addChangeWPListener(OnChangedTargetWPListener l) {
		if (!wpListeners.contains(l))
			wpListeners.add(l);
	}

	/** Sets the waypoint navigation heads to (the end of leg index). */
	public void setCurrentWaypointIndex(int index) {
		targetIndex = index;
		if (navigating && navActivity != null)
			navActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0).edit().putInt("current_wp", index).commit();
		for (OnChangedTargetWPListener l : wpListeners)
			l.onChangedTargetWP(index);
		invalidate();
	}

	public int getTargetIndex() {
		return targetIndex;
	}

	// ---- balloons ----

	/** The item whose pin is shown (a search result); null removes it. */
	public void setNavItem(NavItem item) {
		navItem = item;
		invalidate();
	}

	/** Adds the item of the balloon to the favourites. */
	public void addNavItemToFav() {
		if (balloonItem != null) {
			balloonItem.commitOnDb(getContext());
			refreshMarkers();
		}
	}

	public void setBaloon(int x, int y, NavLatLon latLon) {
		Location l = new Location("");
		l.setLatitude(latLon.latitudeAsDouble());
		l.setLongitude(latLon.longitudeAsDouble());
		Vector<String> rep = Utils.LatLongRep(l);
		showBalloon(x, y, null, null, rep.get(0) + " " + rep.get(1), null);
	}

	/**
	 * Shows a balloon at a map point with the icon, title, position and extra text (when not
	 * empty). A tap on it runs onTap, or hides it when onTap is null.
	 */
	public void setBaloon(int x, int y, Bitmap icon, String title, String latLong, int type, String extra, View.OnClickListener onTap) {
		showBalloon(x, y, icon, onTap, title, latLong, extra);
	}

	public void setBaloon(int x, int y, int iconId, String title, String latLong, int type, String extra, View.OnClickListener onTap) {
		showBalloon(x, y, iconId > 0 ? icon(iconId) : null, onTap, title, latLong, extra);
	}

	private void showBalloon(int x, int y, Bitmap icon, View.OnClickListener onTap, String... lines) {
		List<String> l = new ArrayList<String>();
		for (String s : lines)
			if (s != null && s.length() > 0)
				l.add(s);
		balloonAt = new Point(x, y);
		balloonIcon = icon;
		balloonTap = onTap;
		balloonLines = l.toArray(new String[l.size()]);
		invalidate();
	}

	public void hideBaloon() {
		balloonAt = null;
		balloonRect = null;
		invalidate();
	}

	/** Start and end of a calculated two-point route; -1 coordinates mean unknown. */
	public void showRoutePointsBaloon(int startX, int startY, int endX, int endY) {
		routeStart = startX == -1 ? null : new Point(startX, startY);
		routeEnd = endX == -1 ? null : new Point(endX, endY);
		routeBalloonVisible = true;
		invalidate();
	}

	/** The calculated two-point route, drawn with its points; null for none. */
	public void setRouteLine(Vector<Vector<NavGeoPoint>> points) {
		routeLine = points;
		invalidate();
	}

	public void setVisibleRouteBaloon(boolean visible) {
		routeBalloonVisible = visible;
		invalidate();
	}

	/** Shows the distance between the route's start and end at src. */
	public void loadDistanceBetweenRoutePins(Point src, boolean show) {
		routeLabel = new Point(src);
		routeBalloonVisible = show;
		invalidate();
	}

	// ---- distance pins ----

	public boolean pinsEnabled() {
		return pinsOn;
	}

	public void togglePins() {
		togglePins(null, null, balloonPin);
	}

	/** Turns the pins on at p1/p2 (or a third of the view from each side when null), or off. */
	public void togglePins(Point p1, Point p2, int balloon) {
		pinsOn = !pinsOn;
		if (pinsOn) {
			pin1.item.setPoint(p1 != null ? p1 : toMM(getWidth() / 3f, getHeight() / 2f));
			pin2.item.setPoint(p2 != null ? p2 : toMM(getWidth() * 2 / 3f, getHeight() / 2f));
			pin1.connected = pin2.connected = false;
			pin1.iconId = pin2.iconId = R.drawable.pin;
			balloonPin = balloon;
			setDistanceForPins();
		} else {
			distanceVisible = false;
		}
		invalidate();
	}

	/** Places the pins from (x1, y1), which follows the GPS, to (x2, y2). */
	public void movePins(int x1, int y1, int x2, int y2) {
		pin1.item.setXY(x1, y1);
		pin2.item.setXY(x2, y2);
		pin1.connected = true;
		pin1.iconId = R.drawable.pin_new2;
		pinsOn = true;
		balloonPin = 2;
		setDistanceForPins();
	}

	/** Shows the distance and bearing between the pins on the pin having the balloon. */
	public void setDistanceForPins() {
		Point a = pin1.getPoint(), b = pin2.getPoint();
		String d = distanceText(NavManager.syncGetDistance(a.x, a.y, b.x, b.y));
		String brg = String.format(Locale.US, "%03.0f°", NavManager.syncGetBearing(a.x, a.y, b.x, b.y));
		distanceLines = new String[] { d, brg };
		setText(distanceView, d);
		setText(bearingView, brg);
		if (balloonPin == 0)
			balloonPin = 2;
		distanceVisible = true;
		invalidate();
	}

	public void hideBaloonDistance() {
		distanceVisible = false;
		invalidate();
	}

	public boolean isDistanceVisible() {
		return distanceVisible;
	}

	/** 1 or 2, or 0 when no distance balloon is shown. */
	public int getPinIndexHavingBalloon() {
		return distanceVisible ? balloonPin : 0;
	}

	// ---- tide/current pin, sight, UGC ----

	/** Shows the tide or current station number pos at (x, y). */
	public void setPosition(int type, int pos, int x, int y) {
		tidePin = new Point(x, y);
		tideTitle = getContext().getString(type == SubTypes.NAVCURRENTS ? R.string.overlay_current_station : R.string.overlay_tide_station, pos);
		singleApp = true;
		invalidate();
	}

	/** Shows or hides the balloon of the tide/current pin. */
	public void toggleBaloonInit(boolean show) {
		tideBalloon = show;
		invalidate();
	}

	public void disableTidePins() {
		tidePin = null;
		tideBalloon = false;
		singleApp = false;
		invalidate();
	}

	/** True while the overlay shows a single station (tide/current pin) instead of the chart items. */
	public boolean isSingleAppEnabled() {
		return singleApp;
	}

	public void disableSingleAppView() {
		singleApp = false;
		invalidate();
	}

	public void enableMyInfoSight() {
		myInfoSight = true;
		invalidate();
	}

	public void disableMyInfoSight() {
		myInfoSight = false;
		invalidate();
	}

	/** Hides the map screen's sight crosshair, remembering whether it was shown. */
	public void disableSightOverlay() {
		View sight = activity.findViewById(R.id.sightOverlay);
		if (sight != null) {
			sightVisibility = sight.getVisibility();
			sight.setVisibility(View.GONE);
		}
	}

	public void enableSightOverlay() {
		View sight = activity.findViewById(R.id.sightOverlay);
		if (sight != null && sightVisibility != -1)
			sight.setVisibility(sightVisibility);
	}

	/**
	 * Starts moving a UGC object: a viewfinder at (x, y) that the user drags, with the apply,
	 * cancel and gps buttons. Called again (or with an empty url) it ends the move.
	 */
	public void toggleUGCComponents(int x, int y, String url, String title) {
		ugcMode = !ugcMode && url != null && url.length() > 0;
		if (ugcMode) {
			ugcPin.item.setXY(x, y);
			ugcTitle = title;
			hideBaloon();
		}
		for (int id : new int[] { R.id.apply, R.id.cancel, R.id.gps }) {
			View b = activity.findViewById(id);
			if (b != null)
				b.setVisibility(ugcMode ? View.VISIBLE : View.GONE);
		}
		invalidate();
	}

	public void disableUGC() {
		if (ugcMode)
			toggleUGCComponents(0, 0, "", "");
	}

	public boolean isInUgcChartEditMode() {
		return ugcMode;
	}

	/** The point the viewfinder was moved to. */
	public Point applyUgcMove() {
		return ugcPin.getPoint();
	}

	public void moveViewFinderOnGps(int x, int y) {
		ugcPin.item.setXY(x, y);
		invalidate();
	}

	// ---- GPS, speed, scale ----

	/** Shows the GPS icon when asked and a fix exists; returns whether it is shown. */
	public boolean showGpsIcon(boolean show) {
		gpsIcon = show && gpsPoint() != null;
		invalidate();
		return gpsIcon;
	}

	public void hideGpsIcon() {
		gpsIcon = false;
		invalidate();
	}

	/**
	 * Updates what follows the GPS fix: connected pins and their distance, the speed label and
	 * the navigation target, which moves on when its waypoint is reached.
	 */
	public void setViewsInPosition() {
		Point gps = gpsPoint();
		if (gps != null) {
			for (Pin p : new Pin[] { pin1, pin2 })
				if (p.connected)
					p.item.setPoint(gps);
			if (pinsOn && distanceVisible && (pin1.connected || pin2.connected))
				setDistanceForPins();
			if (navigating && route != null && targetIndex >= 0 && targetIndex < route.getPoints().size() - 1) {
				Point t = route.getPoints().get(targetIndex).getPoint();
				if (NavManager.syncGetDistance(gps.x, gps.y, t.x, t.y) < ARRIVAL_NM)
					setCurrentWaypointIndex(targetIndex + 1);
			}
		}
		if (speedText != null) {
			Location l = null;
			try {
				l = NLocationManager.getInstance().getLastGpsLocation();
			} catch (Exception e) {
			}
			boolean show = showSpeed && l != null && l.hasSpeed();
			speedLayout.setVisibility(show ? View.VISIBLE : View.GONE);
			if (show)
				speedText.setText(String.format(Locale.US, "%.1f %s", Utils.convertSpeedValue(l.getSpeed(), units), Utils.getSpeedLabelNoSpace(units)));
		}
		invalidate();
	}

	/** The label in which the GPS speed is shown, when show is true. */
	public void setSpeedLabel(LinearLayout layout, boolean show) {
		speedLayout = layout;
		showSpeed = show;
		if (layout != null) {
			speedText = new TextView(getContext());
			layout.addView(speedText);
		}
	}

	public void removeSpeedBannerFromScreen() {
		showSpeed = false;
		if (speedLayout != null)
			speedLayout.setVisibility(View.GONE);
	}

	public void setDistanceUnits(int units) {
		this.units = units;
		scaleValue = "";
		if (distanceVisible)
			setDistanceForPins();
		invalidate();
	}

	public void setScaleLine(View v) {
		scaleLine = v;
	}

	public void setScaleText(View v) {
		scaleText = v;
	}

	/** The scale text of the sight and wind screens. */
	public void setSightScaleText(View v) {
		sightScaleText = v;
	}

	public String getScaleTextValue() {
		return scaleValue;
	}

	/** Writes the length the scale line stands for, at the latitude of the map centre. */
	private void updateScale() {
		int px = scaleLine != null && scaleLine.getWidth() > 0 ? scaleLine.getWidth() : getWidth() / 4;
		double lat = 2 * Math.atan(Math.exp(extents.getCenterY() / EARTH_RADIUS)) - Math.PI / 2;
		float metres = (float) (px / scale() * Math.cos(lat));
		float d = Utils.convertDistance(units, metres);
		String s = String.format(Locale.US, "%s %s", d >= 10 ? String.valueOf(Math.round(d)) : String.valueOf(d), Utils.getDistanceLabel(units, d));
		if (!s.equals(scaleValue)) {
			scaleValue = s;
			setText(scaleText, s);
			setText(sightScaleText, s);
		}
	}

	public void setWinds(WindViewController winds) {
		this.winds = winds;
	}

	/** The handler of the drawing thread; message 1 with a Point centres the map on it. */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * The transform of a gesture in progress (matrix; dx, dy and scale about px, py are its parts),
	 * applied to the drawn items until the map is redrawn for the new extents. The identity ends it.
	 */
	public void multiTouchEvent(int dx, int dy, int scale, int px, int py, Matrix matrix) {
		gesture.set(matrix);
		invalidate();
		blinker.invalidate();
		if (winds != null)
			winds.invalidate();
	}

	// ---- touch ----

	/** Drags the distance pins and the UGC viewfinder; a tap on the balloon runs its action. */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dragged = null;
				for (Pin p : new Pin[] { ugcMode ? ugcPin : null, pinsOn ? pin1 : null, pinsOn ? pin2 : null })
					if (p != null && Math.hypot(sx(p.item.getX()) - x, sy(p.item.getY()) - dp(16) - y) < dp(28))
						dragged = p;
				return dragged != null || (balloonRect != null && balloonRect.contains(x, y)) || (editingRoute && route != null) || consoleAt(y);
			case MotionEvent.ACTION_MOVE:
				if (dragged == null)
					return false;
				dragged.item.setPoint(toMM(x, y));
				if (dragged != ugcPin) {
					dragged.connected = false;
					dragged.iconId = R.drawable.pin;
					balloonPin = dragged == pin1 ? 1 : 2;
					setDistanceForPins();
				}
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				if (dragged == null && balloonRect != null && balloonRect.contains(x, y)) {
					if (balloonTap != null)
						balloonTap.onClick(this);
					else
						hideBaloon();
					return true;
				}
				boolean was = dragged != null;
				dragged = null;
				// A tap on the navigation console opens its data: GPS to point (left), speed and COG (right).
				if (!was && consoleAt(y)) {
					RouteNavigationData data = new RouteNavigationData(route, targetIndex);
					NavigationDataDialogsListener l = d -> invalidate();
					if (x < getWidth() / 2)
						new GPSToPointDialog(false, data, getContext(), l).show();
					else
						new SpeedCogDialog(data, getContext(), l).show();
					return true;
				}
				// A tap while editing adds a waypoint there.
				if (!was && editingRoute && route != null) {
					route.getPoints().add(new WayPoint(toMM(x, y), route.getPoints().size() + 1));
					route.unselectAll();
					invalidate();
					return true;
				}
				return was;
		}
		return false;
	}

	// ---- drawing ----

	private Bitmap icon(int id) {
		Bitmap b = icons.get(id);
		if (b == null) {
			b = BitmapFactory.decodeResource(getResources(), id);
			icons.put(id, b);
		}
		return b;
	}

	/** Draws an icon with its bottom centre on the point. */
	private void drawIcon(Canvas c, int iconId, int x, int y) {
		Bitmap b = icon(iconId);
		if (b != null)
			c.drawBitmap(b, sx(x) - b.getWidth() / 2f, sy(y) - b.getHeight(), null);
	}

	private RectF drawBalloon(Canvas c, Point at, Bitmap icon, String... lines) {
		float pad = dp(6), lh = text.getTextSize() * 1.25f, w = 0;
		for (String s : lines)
			w = Math.max(w, text.measureText(s));
		float iw = icon != null ? icon.getWidth() + pad : 0;
		float h = Math.max(lines.length * lh, icon != null ? icon.getHeight() : 0) + 2 * pad;
		float x = sx(at.x), y = sy(at.y) - dp(34);
		RectF r = new RectF(x - (w + iw) / 2 - pad, y - h, x + (w + iw) / 2 + pad, y);
		fill.setColor(0xE0FFFFFF);
		c.drawRoundRect(r, pad, pad, fill);
		if (icon != null)
			c.drawBitmap(icon, r.left + pad, r.top + pad, null);
		text.setColor(Color.BLACK);
		for (int i = 0; i < lines.length; i++)
			c.drawText(lines[i], r.left + pad + iw, r.top + pad + lh * (i + 1) - lh * 0.3f, text);
		return r;
	}

	private void drawDot(Canvas c, Point p, int color, float radius) {
		fill.setColor(color);
		c.drawCircle(sx(p.x), sy(p.y), radius, fill);
	}

	@Override
	protected void onDraw(Canvas c) {
		if (extents.maxSide <= 0 || extents.getEast() <= extents.getWest())
			return;
		updateScale();
		c.save();
		c.concat(gesture);
		if (!singleApp)
			for (int i = 0; i < markers.size(); i++)
				drawIcon(c, markerIcons.get(i), markers.get(i).getX(), markers.get(i).getY());
		drawTrack(c);
		drawRoute(c);
		if (navItem != null)
			drawIcon(c, R.drawable.pin, navItem.getX(), navItem.getY());
		if (tidePin != null) {
			drawIcon(c, R.drawable.pin, tidePin.x, tidePin.y);
			if (tideBalloon)
				drawBalloon(c, tidePin, null, tideTitle);
		}
		if (routeBalloonVisible) {
			line.setColor(0xFF2060D0);
			for (Vector<NavGeoPoint> seg : routeLine != null ? routeLine : new Vector<Vector<NavGeoPoint>>()) {
				Path p = new Path();
				for (NavGeoPoint g : seg)
					if (p.isEmpty())
						p.moveTo(sx(g.getX()), sy(g.getY()));
					else
						p.lineTo(sx(g.getX()), sy(g.getY()));
				c.drawPath(p, line);
			}
			if (routeStart != null)
				drawDot(c, routeStart, 0xFF2E9E3E, dp(8));
			if (routeEnd != null)
				drawDot(c, routeEnd, 0xFFD03030, dp(8));
			if (routeLabel != null && routeStart != null && routeEnd != null)
				drawBalloon(c, routeLabel, null, distanceText(NavManager.syncGetDistance(routeStart.x, routeStart.y, routeEnd.x, routeEnd.y)));
		}
		if (pinsOn) {
			line.setColor(0xFF202020);
			line.setPathEffect(new DashPathEffect(new float[] { dp(6), dp(4) }, 0));
			c.drawLine(sx(pin1.item.getX()), sy(pin1.item.getY()), sx(pin2.item.getX()), sy(pin2.item.getY()), line);
			line.setPathEffect(null);
			for (Pin p : new Pin[] { pin1, pin2 })
				drawIcon(c, p.iconId, p.item.getX(), p.item.getY());
			if (distanceVisible && distanceLines != null)
				drawBalloon(c, (balloonPin == 1 ? pin1 : pin2).getPoint(), null, distanceLines);
		}
		if (playback)
			drawIcon(c, trackPin.iconId, trackPin.item.getX(), trackPin.item.getY());
		Point gps = gpsIcon ? gpsPoint() : null;
		if (gps != null) {
			drawDot(c, gps, Color.WHITE, dp(10));
			drawDot(c, gps, 0xFF1E6FD9, dp(7));
		}
		if (ugcMode) {
			float x = sx(ugcPin.item.getX()), y = sy(ugcPin.item.getY()), r = dp(18);
			line.setColor(0xFFE0451F);
			c.drawCircle(x, y, r, line);
			c.drawLine(x - r * 1.5f, y, x + r * 1.5f, y, line);
			c.drawLine(x, y - r * 1.5f, x, y + r * 1.5f, line);
			if (ugcTitle != null && ugcTitle.length() > 0)
				drawBalloon(c, ugcPin.getPoint(), null, ugcTitle);
		}
		balloonRect = balloonAt != null ? drawBalloon(c, balloonAt, balloonIcon, balloonLines) : null;
		c.restore();
		if (myInfoSight)
			drawSight(c);
		drawConsole(c);
	}

	private void drawTrack(Canvas c) {
		Track t = track != null ? track.getTrack() : null;
		if (t == null)
			return;
		int n = t.getPointCount();
		if (n != segmentsCount) {
			segments.clear();
			t.retrieveTrack(segments);
			segmentsCount = n;
		}
		line.setColor(0xFFE02020);
		for (TrackSegment s : segments) {
			Path p = new Path();
			for (TrackPoint tp : s.getPointsInsideSegment()) {
				if (p.isEmpty())
					p.moveTo(sx(tp.getX()), sy(tp.getY()));
				else
					p.lineTo(sx(tp.getX()), sy(tp.getY()));
			}
			c.drawPath(p, line);
		}
	}

	private void drawRoute(Canvas c) {
		if (route == null || route.isEmpty())
			return;
		Vector<WayPoint> pts = route.getPoints();
		Path p = new Path();
		for (WayPoint wp : pts) {
			Point q = wp.getPoint();
			if (p.isEmpty())
				p.moveTo(sx(q.x), sy(q.y));
			else
				p.lineTo(sx(q.x), sy(q.y));
		}
		line.setColor(0xFF1F5FA8);
		c.drawPath(p, line);
		Point gps = gpsPoint();
		if (editingRoute && !isStartPointFromGPSDeleted && gps != null) {
			Point first = pts.firstElement().getPoint();
			line.setPathEffect(new DashPathEffect(new float[] { dp(6), dp(4) }, 0));
			c.drawLine(sx(gps.x), sy(gps.y), sx(first.x), sy(first.y), line);
			line.setPathEffect(null);
		}
		if (navigating && targetIndex > 0 && targetIndex < pts.size()) {
			Point a = pts.get(targetIndex - 1).getPoint(), b = pts.get(targetIndex).getPoint();
			line.setColor(0xFFF0A020);
			c.drawLine(sx(a.x), sy(a.y), sx(b.x), sy(b.y), line);
		}
		text.setColor(Color.WHITE);
		text.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < pts.size(); i++) {
			Point q = pts.get(i).getPoint();
			boolean mark = (editingRoute && i == editIndex) || (navigating && i == targetIndex);
			drawDot(c, q, mark ? 0xFFF0A020 : 0xFF1F5FA8, dp(10));
			c.drawText(String.valueOf(pts.get(i).getNo()), sx(q.x), sy(q.y) + text.getTextSize() / 3, text);
		}
		text.setTextAlign(Paint.Align.LEFT);
	}

	/** The MyInfo crosshair, centred between the search bar and the bottom bar of that screen. */
	private void drawSight(Canvas c) {
		View top = activity.findViewById(R.id.searchcontainer_l), bottom = activity.findViewById(R.id.sightBottom);
		float off = top != null && bottom != null && top.getVisibility() == View.VISIBLE && bottom.getVisibility() == View.VISIBLE
				? (bottom.getHeight() - top.getHeight()) / 2f : 0;
		float x = getWidth() / 2f, y = getHeight() / 2f - off, r = dp(22);
		line.setColor(0xFF1F5FA8);
		c.drawCircle(x, y, r, line);
		c.drawLine(x - r * 1.6f, y, x - r / 2, y, line);
		c.drawLine(x + r / 2, y, x + r * 1.6f, y, line);
		c.drawLine(x, y - r * 1.6f, x, y - r / 2, line);
		c.drawLine(x, y + r / 2, x, y + r * 1.6f, line);
	}

	/** True when the navigation console is shown. */
	private boolean consoleShown() {
		return navigating && routeInConsole && consoleVisible && route != null && targetIndex >= 0 && targetIndex < route.getPoints().size();
	}

	/** True when the navigation console is shown and y is on it. */
	private boolean consoleAt(float y) {
		return consoleShown() && y < dp(40);
	}

	/** The navigation console: target waypoint with its distance and bearing from the GPS fix. */
	private void drawConsole(Canvas c) {
		if (!consoleShown())
			return;
		WayPoint t = route.getPoints().get(targetIndex);
		String s = "WP " + t.getNo();
		Point g = gpsPoint(), q = t.getPoint();
		if (g != null)
			s += "   " + distanceText(NavManager.syncGetDistance(g.x, g.y, q.x, q.y))
					+ String.format(Locale.US, "   %03.0f°", NavManager.syncGetBearing(g.x, g.y, q.x, q.y));
		fill.setColor(0xD0203040);
		c.drawRect(0, 0, getWidth(), dp(40), fill);
		text.setColor(Color.WHITE);
		c.drawText(s, dp(10), dp(26), text);
	}
}
