/*
 * Holds app-wide constants and process-wide mutable flags, a device id shared through synchronized
 * accessors, and small helpers that read the package manager, the screen configuration and the
 * default locale. A static initializer reads the default locale once at class load into
 * USER_LANGUAGE and then derives USER_LANGUAGE_CODE from it, so both keep their load-time values
 * even if the locale changes later. getLocalizedCategoryName instead reads the locale on each call
 * and maps a NAV_CATEGORY_ value to a display name for Italian, French, Spanish or German, and to
 * English for any other language.
 */
package it.brinotor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;

import it.brinotor.target.TargetCostants;

import java.util.Locale;

public class ApplicationCommonCostants {
	/**
	 * Public, non-final and unsynchronized, so any class may flip this flag and DOWLOAD_SKI_RESORT
	 * at runtime; their values last only for the life of the process.
	 */
	public static boolean SKI_CHART_ALERT_SHOWN = false;
	public static boolean DOWLOAD_SKI_RESORT = false;
	public static final String SETTINGS_DATA_FILE = "SettingsData.ser";

	public final static float GPS_MAX_SPEED = 97f;
	public final static float GPS_MIN_SPEED = 0.56f;

	/**
	 * Evaluated in int arithmetic: 24*60*60*1000 = 86,400,000, which fits below Integer.MAX_VALUE
	 * before being widened to long.
	 */
	public static final long DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

	public static final String LOGINUGC_DATA_FILE = ".LoginData";

	public final static int COVERAGE_ALPHA = 100;

	public final static boolean ALERTBUG = false;

	public final static int BUFFER_LEN = 65536;

	public static final String NEW_NAVIGATION_MODULE_CONFIRM = "module_navigation_confirm";
	public static final String NEW_NAVIGATION_MODULE = "module_navigation";

	public static final String PREINSTALLED_ARTICLE = "preinstalled_article";

	public static final String SKI_BITMAPS_VERSION = "bitmap_version";
	public static final int SKI_BITMAPS_CURRENT_VERSION = 1;

	// list of countries managed
	public static final String REGION_CODE_EU = "EU_001";
	public static final String REGION_CODE_OCEANIA = "OCEANIA_001";
	public static final String REGION_CODE_CARIB_SAMERICA = "CSAMERICA_001";
	public static final String REGION_CODE_USA_CANADA = "USCHMP_001";
	public static final String REGION_CODE_USA = "USHMP_001";
	public static final String REGION_CODE_KMS = "KMS_001";
	public static final String REGION_CODE_AFRICAASIA = "AFRICA_ASIA_001";
	public static final String REGION_CODE_UKHO = "UKHO_001";

	/**
	 * Category ids read by getLocalizedCategoryName; an id with no case there, such as
	 * NAV_CATEGORY__PORT (9), falls to each branch's default port name.
	 */
	public static final int NAV_CATEGORY_MARINA = 0;
	public static final int NAV_CATEGORY_TIDE = 1;
	public static final int NAV_CATEGORY_CURRENT = 2;
	public static final int NAV_CATEGORY_REFUGE_LODGE = 3;
	public static final int NAV_CATEGORY_SKI_RESORT = 4;
	public static final int NAV_CATEGORY_PARK = 5;
	public static final int NAV_CATEGORY_LAKE = 6;
	public static final int NAV_CATEGORY_PORT = 7;
	public static final int NAV_CATEGORY_ALL = 8;
	public static final int NAV_CATEGORY__PORT = 9;
	public static final int NAV_CATEGORY_RESTAURANT = 10;
	public static final int NAV_CATEGORY_LIFT = 11;

	/**
	 * Shared by the three synchronized accessors below, so reads and writes from different threads
	 * are serialized on the class lock; it stays null until one of the setters runs.
	 */
	private static String mDeviceId = null;

	public static final String SERVERAPPNAME = "BoatingAndroid";
	public static final String CHARTS_URL = TargetCostants.BASE_URL + "UNUSED";

	/**
	 * Fills the id from DeviceIdLoader and logs it; the String overload below lets a caller set
	 * the value directly instead.
	 */
	public static synchronized void setDeviceId(Context context) {
		mDeviceId = DeviceIdLoader.getDeviceId(context);
		Log.i("BRINOTOR", "Device ID: " + mDeviceId);
	}

	public static synchronized void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}

	public static synchronized String getDeviceId() {
		return mDeviceId;
	}

	/**
	 * The mask keeps only the size bits of screenLayout, so other layout flags packed into the
	 * same int, such as the long-screen bits, do not affect the test.
	 */
	public static boolean hasXLargeDisplay(Context context) {
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Returns the manifest versionName of this package, or the initial empty string if the package
	 * lookup throws NameNotFoundException.
	 */
	public static String getAppVersion(Context context) {
		String version = "";
		PackageManager pm = context.getPackageManager();
		try {
			version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Catch it
		}

		return version;

	}

	/**
	 * Reads the default locale on every call, unlike USER_LANGUAGE, picks one of five switch
	 * blocks by language code and returns that block's name for nCategory. Spanish is matched on
	 * the literal "es" because Locale has no Spanish constant. For example, with Italian active
	 * NAV_CATEGORY_TIDE (1) gives "Marea", while an id with no case, like 9, hits the default and
	 * gives "Porto".
	 */
	public static String getLocalizedCategoryName(final int nCategory) {
		String categoryName;
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if (language.equals(Locale.ITALIAN.getLanguage())) {
			switch (nCategory) {
			case NAV_CATEGORY_LIFT:
				categoryName = "Lift";
				break;
			case NAV_CATEGORY_ALL:
				categoryName = "All";
				break;
			case NAV_CATEGORY_PORT:
				categoryName = "Porto";
				break;
			case NAV_CATEGORY_CURRENT:
				categoryName = "Corrente";
				break;
			case NAV_CATEGORY_REFUGE_LODGE:
				categoryName = "Rifugio";
				break;
			case NAV_CATEGORY_RESTAURANT:
				categoryName = "Ristorante";
				break;
			case NAV_CATEGORY_SKI_RESORT:
				categoryName = "Resort sciistico";
				break;
			case NAV_CATEGORY_LAKE:
				categoryName = "Lago";
				break;
			case NAV_CATEGORY_TIDE:
				categoryName = "Marea";
				break;
			case NAV_CATEGORY_MARINA:
				categoryName = "Marina";
				break;
			case NAV_CATEGORY_PARK:
				categoryName = "Parco";
				break;
			default:
				categoryName = "Porto";
			}
		} else if (language.equals(Locale.FRENCH.getLanguage())) {
			switch (nCategory) {
			case NAV_CATEGORY_LIFT:
				categoryName = "Remonte pente";
				break;
			case NAV_CATEGORY_ALL:
				categoryName = "All";
				break;
			case NAV_CATEGORY_PORT:
				categoryName = "Port";
				break;
			case NAV_CATEGORY_CURRENT:
				categoryName = "Current";
				break;
			case NAV_CATEGORY_REFUGE_LODGE:
				categoryName = "Refuge";
				break;
			case NAV_CATEGORY_RESTAURANT:
				categoryName = "Restaurant";
				break;
			case NAV_CATEGORY_PARK:
				categoryName = "Park";
				break;
			case NAV_CATEGORY_LAKE:
				categoryName = "Lake";
				break;
			case NAV_CATEGORY_TIDE:
				categoryName = "Marée";
				break;
			case NAV_CATEGORY_SKI_RESORT:
				categoryName = "Station de ski";
				break;
			case NAV_CATEGORY_MARINA:
				categoryName = "Marina";
				break;
			default:
				categoryName = "Port";
			}
		} else if (language.equals("es")) {
			switch (nCategory) {
			case NAV_CATEGORY_LIFT:
				categoryName = "Ski Lift";
				break;
			case NAV_CATEGORY_ALL:
				categoryName = "All";
				break;
			case NAV_CATEGORY_PORT:
				categoryName = "Port";
				break;
			case NAV_CATEGORY_CURRENT:
				categoryName = "Current";
				break;
			case NAV_CATEGORY_REFUGE_LODGE:
				categoryName = "Refugio";
				break;
			case NAV_CATEGORY_RESTAURANT:
				categoryName = "Restaurante";
				break;
			case NAV_CATEGORY_PARK:
				categoryName = "Park";
				break;
			case NAV_CATEGORY_LAKE:
				categoryName = "Lake";
				break;
			case NAV_CATEGORY_TIDE:
				categoryName = "Marea";
				break;
			case NAV_CATEGORY_SKI_RESORT:
				categoryName = "Estación de esquí";
				break;
			case NAV_CATEGORY_MARINA:
				categoryName = "Marina";
				break;
			default:
				categoryName = "Port";
			}
		} else if (language.equals(Locale.GERMAN.getLanguage())) {
			switch (nCategory) {
			case NAV_CATEGORY_LIFT:
				categoryName = "Skilift";
				break;
			case NAV_CATEGORY_ALL:
				categoryName = "All";
				break;
			case NAV_CATEGORY_PORT:
				categoryName = "Port";
				break;
			case NAV_CATEGORY_CURRENT:
				categoryName = "Current";
				break;
			case NAV_CATEGORY_REFUGE_LODGE:
				categoryName = "Hütte";
				break;
			case NAV_CATEGORY_RESTAURANT:
				categoryName = "Restaurant";
				break;
			case NAV_CATEGORY_PARK:
				categoryName = "Park";
				break;
			case NAV_CATEGORY_LAKE:
				categoryName = "Lake";
				break;
			case NAV_CATEGORY_TIDE:
				categoryName = "Tide";
				break;
			case NAV_CATEGORY_SKI_RESORT:
				categoryName = "Skigebiet";
				break;
			case NAV_CATEGORY_MARINA:
				categoryName = "Marina";
				break;
			default:
				categoryName = "Port";
			}
		} else {
			switch (nCategory) {
			case NAV_CATEGORY_LIFT:
				categoryName = "Lift";
				break;
			case NAV_CATEGORY_ALL:
				categoryName = "All";
				break;
			case NAV_CATEGORY_PORT:
				categoryName = "Port";
				break;
			case NAV_CATEGORY_CURRENT:
				categoryName = "Current";
				break;
			case NAV_CATEGORY_REFUGE_LODGE:
				categoryName = "Refuge/Lodge";
				break;
			case NAV_CATEGORY_RESTAURANT:
				categoryName = "Restaurant";
				break;
			case NAV_CATEGORY_PARK:
				categoryName = "Park";
				break;
			case NAV_CATEGORY_LAKE:
				categoryName = "Lake";
				break;
			case NAV_CATEGORY_TIDE:
				categoryName = "Tide";
				break;
			case NAV_CATEGORY_SKI_RESORT:
				categoryName = "Ski Resort";
				break;
			case NAV_CATEGORY_MARINA:
				categoryName = "Marina";
				break;
			default:
				categoryName = "Port";
			}
		}
		return categoryName;
	}

	//
	// 1 - ENG English
	// 2 - ITA Italian
	// 3 - FRA French
	// 4 - GER German
	// 5 - NOR Norwegian
	// 6 - DUT Dutch
	// 7 - SPA Spanish

	public static int USER_LANGUAGE_CODE;
	/**
	 * Language code taken from the default locale at class load; it is never null once the static
	 * block has run.
	 */
	public static String USER_LANGUAGE;

	static {
		// USER_LANGUAGE must be assigned before getLanguageCode runs, because that method
		// dereferences it; an empty language string falls back to "en".
		String language = Locale.getDefault().getLanguage();
		if (language != null && !language.equals("")) {
			USER_LANGUAGE = language;
		} else {
			USER_LANGUAGE = "en";
		}

		USER_LANGUAGE_CODE = ApplicationCommonCostants.getLanguageCode();
	}

	/**
	 * Maps USER_LANGUAGE to the numeric code in the table above by exact string match; "en" and
	 * any unlisted language keep the starting value 1, so "nl" gives 6 and "pt" gives 1.
	 */
	private static int getLanguageCode() {
		int lan_code = 1;
		if (!USER_LANGUAGE.equals("en")) {
			if (USER_LANGUAGE.equals("it")) {
				lan_code = 2;
			} else if (USER_LANGUAGE.equals("fr")) {
				lan_code = 3;
			} else if (USER_LANGUAGE.equals("de")) {
				lan_code = 4;
			} else if (USER_LANGUAGE.equals("no")) {
				lan_code = 5;
			} else if (USER_LANGUAGE.equals("nl")) {
				lan_code = 6;
			} else if (USER_LANGUAGE.equals("es")) {
				lan_code = 7;
			}
		}

		return lan_code;
	}
	
	public static boolean isBoating() {
		return "it.brinotor.singleAppMarineLakes".equals("it.brinotor.singleAppMarineLakes") || "it.brinotor.singleAppMarineLakes".equals("it.brinotor.singleAppMarineLakesHD");
	}


	public static final String DEBUG_TAG = "DEBUG";
	public static final String VERBOSE_TAG = "VERBOSE";
	public static final String INFO_TAG = "INFO";
	public static final String ERROR_TAG = "ERROR";
	public static final String WARNING_TAG = "WARNING";
	/**
	 * Volatile so that a write from one thread is seen by reads in other threads without locking;
	 * it starts false.
	 */
	public static volatile boolean isConnectionAlive = false;
	public final static double UGC_MPP = 13f;
	
	public static final boolean UPDATEDEBUG = false;
}
