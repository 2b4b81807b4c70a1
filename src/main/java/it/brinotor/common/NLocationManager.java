package it.brinotor.common;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;
import it.brinotor.nativelib.NavManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's GPS: one instance over the system LocationManager. Each fix is kept (as a Location and
 * as a Mercator point), the listening overlays show the GPS icon and redraw, and with auto-center
 * on the main view is centred on the fix.
 */
public class NLocationManager implements LocationListener {

	private static final String TAG = NLocationManager.class.getSimpleName();
	private static final long MIN_TIME_MS = 1000;

	private static NLocationManager instance;

	private final LocationManager locationManager;
	private final CopyOnWriteArrayList<NOverlayView> listeners = new CopyOnWriteArrayList<NOverlayView>();
	private NMainView main;
	private Location lastLocation;
	private final Point lastPoint = new Point();
	private boolean enabled;
	private boolean autoCenter;

	private NLocationManager(Context c) {
		locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
	}

	public static synchronized void init(Context c, NMainView main) {
		if (instance == null)
			instance = new NLocationManager(c.getApplicationContext());
		instance.setMain(main);
	}

	/** Throws IllegalStateException before init. */
	public static synchronized NLocationManager getInstance() {
		if (instance == null)
			throw new IllegalStateException("NLocationManager not initialized");
		return instance;
	}

	public void setMain(NMainView main) {
		this.main = main;
	}

	public void addListener(NOverlayView v) {
		listeners.addIfAbsent(v);
	}

	public void removeListener(NOverlayView v) {
		listeners.remove(v);
	}

	/** Starts GPS updates; false when the GPS provider is off or not allowed. */
	public boolean enableGPS() {
		try {
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				enabled = false;
				return false;
			}
			if (!enabled) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, this, Looper.getMainLooper());
				enabled = true;
				Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (l != null && lastLocation == null)
					onLocationChanged(l);
			}
			return true;
		} catch (SecurityException e) {
			Log.e(TAG, "no location permission", e);
			enabled = false;
			return false;
		}
	}

	public void disableGPS() {
		locationManager.removeUpdates(this);
		enabled = false;
		autoCenter = false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isAutoCenter() {
		return autoCenter;
	}

	public void setAutoCenter(boolean autoCenter) {
		this.autoCenter = autoCenter;
	}

	/** The last fix, null before the first one. */
	public Location getLastGpsLocation() {
		return lastLocation;
	}

	/** The last fix, or the last position any provider knows (enough to pick a banner). */
	public Location getLastGpsLocationForBanner() {
		if (lastLocation != null)
			return lastLocation;
		try {
			for (String p : locationManager.getProviders(true)) {
				Location l = locationManager.getLastKnownLocation(p);
				if (l != null)
					return l;
			}
		} catch (SecurityException e) {
			Log.e(TAG, "no location permission", e);
		}
		return null;
	}

	/** The last fix in map coordinates; (0, 0) before the first one. */
	public Point getLastGpsPoint() {
		return new Point(lastPoint);
	}

	/** Hands the last fix to the map again. */
	public void forceGpsLocationChanged() {
		if (lastLocation != null)
			onLocationChanged(lastLocation);
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		Point p = NavManager.latLongToMm(location);
		lastPoint.set(p.x, p.y);
		for (NOverlayView v : listeners) {
			if (v.showGpsIcon(true))
				v.setViewsInPosition();
			v.postInvalidate();
		}
		if (autoCenter && main != null)
			main.setCenter(getLastGpsPoint(), false);
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (!LocationManager.GPS_PROVIDER.equals(provider))
			return;
		locationManager.removeUpdates(this);
		enabled = false;
		autoCenter = false;
		for (NOverlayView v : listeners)
			v.hideGpsIcon();
		if (main != null)
			main.resetLocationButton();
	}
}
