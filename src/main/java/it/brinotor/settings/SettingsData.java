package it.brinotor.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import it.brinotor.BrinotorApplication;
import it.brinotor.map.MapType;
import it.brinotor.mapoptions.MapOptionsWorker.MapOverlay;

/**
 * The user's settings, kept in the preferences BRINOTOR_SETTINGS_<mode>. Units: distance 1 km,
 * 2 NM, 3 mi (speeds km/h, kn, mph); depth 1 m, 2 ft, 3 fathoms; fuel 1 L, 2 gal. Depths are in
 * depth units.
 */
public class SettingsData {

	private static final String MODE = "Boating";
	private static final float[] METRES_PER_DEPTH_UNIT = { 1f, 0.3048f, 1.8288f };
	private static final String[] SHORT_DEPTH_UNITS = { "m", "ft", "fm" };

	private static SettingsData instance;

	private final SharedPreferences prefs;

	public int distanceUnits = 2;
	public int depthUnits = 1;
	public int fuelUnits = 1;
	public float cruisingSpeedReal = 20;
	public float fuelConsumptionReal = 40;
	public float safetyDepthsV2 = 3;
	public float shallowArea = 2;
	/** Deepest contour drawn; 255 draws them all. */
	public float depthContours = 255;
	/** Water level over the chart datum, in depth units. */
	public int waterLevel = 0;
	public float fishingRangeLow = 0;
	public float fishingRangeHigh = 0;
	public boolean fishingMode;
	public boolean seabedAreas;
	public boolean easyView;
	public boolean windForecast;
	public MapOverlay mapOverlayV2 = MapOverlay.NONE;
	/** The chart kind shown; by default the first one that is not S57. */
	public MapType selectedMap = defaultMap();

	/** The settings of a mode as last saved, defaults for what was never saved. */
	public SettingsData(String mode) {
		this(BrinotorApplication.getAppContext(), mode, true);
	}

	private SettingsData(Context c, String mode, boolean load) {
		prefs = c.getSharedPreferences("BRINOTOR_SETTINGS_" + mode, Context.MODE_PRIVATE);
		if (load)
			load();
	}

	/** The app's shared settings object. */
	public static synchronized SettingsData getInstance(Context c) {
		if (instance == null)
			instance = new SettingsData(c.getApplicationContext(), MODE, true);
		return instance;
	}

	/** The default settings, nothing read from the preferences. */
	public static SettingsData buildDefault(Activity a) {
		return new SettingsData(a.getApplicationContext(), MODE, false);
	}

	private void load() {
		distanceUnits = prefs.getInt("distanceUnits", distanceUnits);
		depthUnits = prefs.getInt("depthUnits", depthUnits);
		fuelUnits = prefs.getInt("fuelUnits", fuelUnits);
		cruisingSpeedReal = prefs.getFloat("cruisingSpeed", cruisingSpeedReal);
		fuelConsumptionReal = prefs.getFloat("fuelConsumption", fuelConsumptionReal);
		safetyDepthsV2 = prefs.getFloat("safetyDepth", safetyDepthsV2);
		shallowArea = prefs.getFloat("shallowArea", shallowArea);
		depthContours = prefs.getFloat("depthContours", depthContours);
		waterLevel = prefs.getInt("waterLevel", waterLevel);
		fishingRangeLow = prefs.getFloat("fishingRangeLow", fishingRangeLow);
		fishingRangeHigh = prefs.getFloat("fishingRangeHigh", fishingRangeHigh);
		fishingMode = prefs.getBoolean("fishingMode", fishingMode);
		seabedAreas = prefs.getBoolean("seabedAreas", seabedAreas);
		easyView = prefs.getBoolean("easyView", easyView);
		windForecast = prefs.getBoolean("windForecast", windForecast);
		mapOverlayV2 = MapOverlay.fromCode(prefs.getInt("mapOverlay", mapOverlayV2.getOverlayCode()));
		try {
			selectedMap = MapType.valueOf(prefs.getString("selectedMap", selectedMap.name()));
		} catch (IllegalArgumentException e) {
			selectedMap = defaultMap();
		}
	}

	private static MapType defaultMap() {
		for (MapType t : MapType.values())
			if (!t.isS57Mode())
				return t;
		return MapType.values()[0];
	}

	/** Saves these settings; the shared object then reads them too. */
	public void doSave() {
		prefs.edit().putInt("distanceUnits", distanceUnits).putInt("depthUnits", depthUnits).putInt("fuelUnits", fuelUnits)
				.putFloat("cruisingSpeed", cruisingSpeedReal).putFloat("fuelConsumption", fuelConsumptionReal)
				.putFloat("safetyDepth", safetyDepthsV2).putFloat("shallowArea", shallowArea)
				.putFloat("depthContours", depthContours).putInt("waterLevel", waterLevel)
				.putFloat("fishingRangeLow", fishingRangeLow).putFloat("fishingRangeHigh", fishingRangeHigh)
				.putBoolean("fishingMode", fishingMode).putBoolean("seabedAreas", seabedAreas)
				.putBoolean("easyView", easyView).putBoolean("windForecast", windForecast)
				.putInt("mapOverlay", mapOverlayV2.getOverlayCode())
				.putString("selectedMap", selectedMap != null ? selectedMap.name() : null).commit();
		synchronized (SettingsData.class) {
			if (instance != null && instance != this)
				instance.load();
		}
	}

	/** Converts a depth between depth units (1 m, 2 ft, 3 fathoms). */
	public static float doDepthConversion(float value, int fromUnits, int toUnits) {
		return value * METRES_PER_DEPTH_UNIT[fromUnits - 1] / METRES_PER_DEPTH_UNIT[toUnits - 1];
	}

	public static String getShortDepthUnits(int units) {
		return SHORT_DEPTH_UNITS[units - 1];
	}
}
