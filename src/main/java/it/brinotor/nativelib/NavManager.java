package it.brinotor.nativelib;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;

import it.brinotor.map.NMapView;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import galberio.navinterface.NavContext;
import galberio.navnetwork.NavTileManager;

/**
 * Java side of the native chart engine: map drawing, coordinates, charts and parameters. Coordinates
 * are spherical Mercator metres ("mm").
 */
public class NavManager {

	/** Held while the map buffer is written or read. */
	public static Semaphore drawSemaphore = new Semaphore(1);

	/** What the engine needs from the application. */
	public static abstract class Config {

		private NavManager mNavManager;

		public synchronized NavManager getNavManager() {
			if (mNavManager == null)
				mNavManager = new NavManager(this);
			return mNavManager;
		}

		public abstract String skiChartsPath();
		public abstract String getApplicationVersionNumber();
		public abstract int getBitmapSize();
		public abstract int getScreenSize();
		public abstract String getApplicationName();
		public abstract String getExternalStorage();
		public abstract String getDeviceID();
		public abstract String getServerApplicationName();
		public abstract String getApplicationVersion();
		public abstract String getToken();
		public abstract String getTilesPath();
		public abstract String getBaseURL();
		public abstract int[] getRegionCodes();
		public abstract boolean enableUgcAtStartUp();
		public abstract String[] getChartsKey();
	}

	private final Config mConfig;
	private final SearchModule mSearchModule = new SearchModule();
	private NavTileManager mTileManager;

	private NavManager(Config config) {
		mConfig = config;
		create(config, config.getBitmapSize());
	}

	private native void create(Config config, int bitmapSize);

	/** Loads the charts and regions under the tiles path and sets up the tile manager. */
	public void InitNav() {
		initNav(mConfig.getTilesPath(), mConfig.enableUgcAtStartUp());
		if (mTileManager == null) {
			mTileManager = new NavTileManager(getDrawNavContext(), mConfig.getBitmapSize(), mConfig.getBitmapSize());
			mTileManager.Configure(mConfig.getServerApplicationName(), mConfig.getApplicationVersion(),
					Locale.getDefault().getLanguage().toUpperCase(Locale.US), mConfig.getTilesPath(), mConfig.getChartsKey(),
					mConfig.getRegionCodes(), NavTileManager.userType.BASIC_USER, true, mConfig.getTilesPath() + "mbm/");
		}
	}

	private native void initNav(String tilesPath, boolean ugc);

	public native boolean isInitialized();

	public native NavContext getDrawNavContext();

	/** The map image buffer newDrawMap2 fills: bitmapSize squared ARGB_8888 pixels. */
	public native ByteBuffer getMapBuffer();

	public SearchModule getSearchObject() {
		return mSearchModule;
	}

	public NavTileManager getTileManager() {
		return mTileManager;
	}

	public native void navAddChart(String path);

	public native void navRemoveChart(String name);

	/** Sets the Mercator extents the next newDrawMap2 draws. */
	public native void selectMapArea(int west, int south, int east, int north);

	public void newDrawMap2(ByteBuffer buffer, NMapView.DrawStatusType status, boolean transparent, boolean full) {
		drawMap(buffer, status.ordinal(), transparent, full);
	}

	private native void drawMap(ByteBuffer buffer, int status, boolean transparent, boolean full);

	/** Stops a draw in progress. */
	public static native void stopDrawing();

	/** The GMT date and time tides and currents are drawn for. */
	public native void setDateTime(int year, int month, int day, int hour, int minutes, int seconds, int millis);

	public void setParameterValueForKey(boolean value, String key) {
		setParameter(key, value);
	}

	public void setParameterValueForKey(int value, String key) {
		setParameter(key, value);
	}

	public void setParameterValueForKey(float value, String key) {
		setParameter(key, value);
	}

	public void setParameterValueForKey(float[] value, String key) {
		setParameter(key, value);
	}

	private native void setParameter(String key, Object value);

	/** Restricts quick info and drawing to the regions of a NavRegionsFilter subset. */
	public native void setRegionFilterSubSet(int subset);

	public native void syncActivateUgc(boolean active);

	public native void syncSetLanguage(String language);

	/** An icon for the quick info item with the given index, null when there is none. */
	public native Bitmap getIconForItem(int index);

	/** The chart items within radius (map units) of (x, y), nearest first, as SearchModule.search lists them. */
	public native String syncGetQuickInfo(int x, int y, int radius);

	/** The detail text of the item with the given url. */
	public native String syncGetDetailedInfoForUrl(String url, String name, int x, int y, boolean ugc);

	/** The UGC status of the item with the given url, as a JSON object. */
	public static native String syncUgcGetMetainfoForURL(String url);

	/** Great-circle distance between two Mercator points, in nautical miles. */
	public static native float syncGetDistance(int x1, int y1, int x2, int y2);

	/** Initial bearing from the first Mercator point to the second, in degrees from north. */
	public static native double syncGetBearing(int x1, int y1, int x2, int y2);

	public static Point latLongToMm(Location location) {
		Point p = new Point();
		latLongToMm(location, p);
		return p;
	}

	public static native void latLongToMm(Location location, Point out);

	public static native Location mMtoLatLong(Point point);
}
