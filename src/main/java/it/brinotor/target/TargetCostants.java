package it.brinotor.target;

/**
 * Build-target constants. BrinotorApplication overrides BASE_URL, LICENSING_ENABLED, FLURRY_ENABLED
 * and TIDE_AND_CURRENT_LOGGER_APP_TEST from targetconstants.prop.
 */
public class TargetCostants {

	/** The app's web server; by default the server replacement on this machine. */
	public static String BASE_URL = "http://localhost:8765";

	public static boolean LICENSING_ENABLED = true;

	public static boolean FLURRY_ENABLED = false;

	public static boolean TIDE_AND_CURRENT_LOGGER_APP_TEST = false;

	/** Chart keys handed to the engine: none. */
	public static String[] KEYS = new String[0];

	/** The regions of this target. */
	public static int[] REGIONCODE = new int[] { 1 };
}
