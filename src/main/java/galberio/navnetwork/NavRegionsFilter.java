package galberio.navnetwork;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.hcs.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.utils.MercatorPoint;
import it.brinotor.utils.MercatorRect;
import it.brinotor.utils.StringRef;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import galberio.NativeObject;
import galberio.navinterface.NavContext;

/**
 * Java side of the native region filter. It keeps the configuration state and answers the
 * callbacks that the native code invokes by name.
 */
public class NavRegionsFilter extends NativeObject {
	
	private static final String TAG = NavRegionsFilter.class.getSimpleName();
	
	public static final class RegionFilterFeature {
		public static final int RF_Search		     = 0x1;
		public static final int RF_DownloadUpdates	 = 0x2;
		public static final int RF_QuickInfoAndDraw  = 0x4;
	};

	public static final class RegionFilterSet {
		public static final int kRegionEmpty		= 0x0;
		public static final int kRegionAll			= 0x1;
		public static final int kRegionStandard		= 0x2;
		public static final int kRegionBasic		= 0x3;
		public static final int kRegionPremium		= 0x4;
	};
	
	public enum userType {
		BASIC_USER,
		PREMIUM_USER
	};
	
	String mEmbeddedRegionsPath;
	private boolean mConfigured = false;
	private HashMap<String, String> mEmbeddedDictionary = new HashMap<String, String>();
	
	
	private Context mAppContext = null;
	private int featuresMask = 0;
	private userType mUserType;

	public static final String RPD_ASSET = "basemap/RPDs.zip";
	
	public NavRegionsFilter(Context appContext, NavContext navContext)
	{
		init(this, navContext);
		
		mAppContext = appContext;
		
		// All three feature bits are set (0x1 | 0x2 | 0x4 = 0x7), so isFeatureFiltered returns
		// true for any combination of them.
		featuresMask = RegionFilterFeature.RF_Search | RegionFilterFeature.RF_DownloadUpdates | RegionFilterFeature.RF_QuickInfoAndDraw;
		
	}
	
	
	public boolean isConfigured() {
		return mConfigured;
	}
	
	/**
	 * Copies the bundled archive out of the assets, then extracts every entry into tiles/Regions
	 * under appPath. IOExceptions are only logged, so the extraction can be left partly done.
	 */
	public void installRPD() {
		// mkdir creates only the last folder level, so the parent of the rpd path must already
		// exist.
		File rpd_folder = new File(ApplicationCommonPaths.rpd);
		if (!rpd_folder.exists())
			rpd_folder.mkdir();
		try {
			
			InputStream in = mAppContext.getAssets().open(RPD_ASSET);
			StreamUtils.copy(in, new File(rpd_folder, "RPDs.zip"));
			final InputStream rpdsZipInputStream = new FileInputStream(rpd_folder + "/RPDs.zip");
			ZipInputStream zis = new ZipInputStream(rpdsZipInputStream);
			File erpdPath = new File(ApplicationCommonPaths.appPath + "/tiles" + "/Regions/");
			if (!erpdPath.exists())
				erpdPath.mkdirs();			
			// getNextEntry returns null at the end of the archive. Each entry name is resolved
			// relative to the Regions folder.
			while (true) {
				final ZipEntry zentry = zis.getNextEntry();
				if (zentry == null)
					break;

				final String zentryName = zentry.getName();
				File entry = new File(ApplicationCommonPaths.appPath + "/tiles" + "/Regions/", zentryName);
				Log.d(TAG, "Extracting RPD file to " + entry.getAbsolutePath());
				StreamUtils.copy(zis, entry);
			}
						
		} catch (IOException ioEx) {			
			ioEx.printStackTrace();
			Log.d(TAG, "IoException while installRPD(): " + ioEx.getMessage(), ioEx);
		}
	}
	
	/**
	 * Stores the enum and maps it to native mode 0 or 1. A null value is stored, but the native
	 * mode is left as it was.
	 */
	public void setUserType(userType inUser) {
		mUserType = inUser;
		if (inUser == userType.BASIC_USER)
			setUserMode(0);
		if (inUser == userType.PREMIUM_USER)
			setUserMode(1);
	}
	
	public userType getUserType() {
		return mUserType;
	}
	
	/**
	 * True only when every bit of inMask is set. For example, 0x3 needs both Search and
	 * DownloadUpdates. A mask of 0 is always true.
	 */
	boolean isFeatureFiltered(int inMask) {
		return ((featuresMask & inMask) == inMask);
	}
	
	/**
	 * The per-region results of addRegion are discarded. An empty array does nothing.
	 */
	public void addRegions(String[] regionCodes, int subset) {
		for (int i = 0; i < regionCodes.length; i++){
			Log.i(TAG, "Add region " + regionCodes[i] + " to subset " + subset);
			addRegion(regionCodes[i], subset);
		}
	}
	
	/**
	 * Unlike addRegions, this returns the native result.
	 */
	public boolean AddRegion(String inRegionCode, int subset) {
		Log.i(TAG, "Add region " + inRegionCode + " to subset " + subset);
		return addRegion(inRegionCode, subset);
	}
	
	/**
	 * mConfigured becomes true only when native Configure returns 0. A failing later call does not
	 * reset it.
	 */
	public int configureWithRequestParameters(String bundleName, String bundleVersion, String language, 
			String appToken, String destinationPath,
			int appGroup,
			final String serverAddress) {
		// regionsModuleIsEmbedded appends file names to this path without a separator, so it must
		// end with one.
		mEmbeddedRegionsPath = destinationPath;
		// The native signature takes destinationPath before appToken, which is a different order
		// from this method's parameters.
		final int retCode = Configure(bundleName, bundleVersion, language, destinationPath, appToken, appGroup, serverAddress);
		if (retCode == 0)
			mConfigured = true;
		return retCode;
	}
	
	/**
	 * Uses substring tests, and the first match wins. A shorter name that is contained in a longer
	 * one therefore takes precedence when it comes earlier. The result is empty when nothing
	 * matches.
	 */
	public Vector<String> getRegionCodesForOldBundle(){
		Vector<String> regionCodes = new Vector<String>();
		String bundleName = "it.brinotor.singleAppMarineLakes";
		if (bundleName.contains("it.brinotor.singleAppEurope"))
			regionCodes.add("EU_001");
		else if (bundleName.contains("it.brinotor.singleAppUsa"))
			regionCodes.add("USHMP_001"); // usa
		else if (bundleName.contains("it.brinotor.singleAppUsaCanada"))
			regionCodes.add("USCHMP_001"); // usa + canada		
		else if (bundleName.contains("it.brinotor.singleAppCaribSAmerica"))
			regionCodes.add("CSAMERICA_001"); // Caribbean + South America
		else if (bundleName.contains("it.brinotor.singleAppOceania"))
			regionCodes.add("OCEANIA_001"); // Oceania
		else if (bundleName.contains("it.brinotor.singleAppDenamarkGreenland"))
			regionCodes.add("KMS_001"); // Denmark & Greenland
		else if (bundleName.contains("it.brinotor.singleAppAustralasiaAfrica"))
			regionCodes.add("AFRICA_ASIA_001"); // Africa & Asia
		else if (bundleName.contains("it.brinotor.singleAppUKHolland"))
			regionCodes.add("UKHO_001"); //UK & Holland
		
		return regionCodes;
	}
	
	public void addRegionCodesForOldBundle(){
		// adds the old bundle's region to subset 3 (basic)
		Vector<String> regionCodes = getRegionCodesForOldBundle();
		if (!regionCodes.isEmpty()){
			// Only the first code is added.
			AddRegion(regionCodes.firstElement(), RegionFilterSet.kRegionBasic);	
			Log.i(TAG, "Enabled product  for old bundle, regions " + regionCodes.firstElement() + " is included " + isSet(RegionFilterSet.kRegionBasic, regionCodes.firstElement()));
		}			
	}
	
	@Override
	protected void free() {
	}
	
	/**
	 * Native callbacks; they only log.
	 */
	@SuppressWarnings("unused")
	void regionsModuleDidReceiveStatusUpdateWithReqID(int reqID, int statusCode) {
		Log.i(TAG, "regionsModuleDidReceiveStatusUpdateWithReqID " + reqID);
	}
	
	@SuppressWarnings("unused")
	void regionsModuleDidReceiveErrorUpdateWithReqID(int reqID, int errorMask) {
		Log.i(TAG, "regionsModuleDidReceiveErrorUpdateWithReqID " + reqID);
	}
	
	/**
	 * Always reports the archive as embedded. The path is plain concatenation: "/data/rpd/" +
	 * "EU.zip" gives "/data/rpd/EU.zip". Before configuration the prefix is the text "null".
	 */
	@SuppressWarnings("unused")
	boolean regionsModuleIsEmbedded(String zipFileName, StringRef outPath, StringRef outDateTime) {
		Log.i(TAG, "regionsModuleIsEmbedded " + zipFileName);
		outPath.string = mEmbeddedRegionsPath + zipFileName;
		outDateTime.string = getBuildTimestamp();
		return true;
	}
	
	
	/**
	 * Uses the time of the APK's manifest entry. SimpleDateFormat formats in the default time
	 * zone, and the 'Z' is literal text.
	 */
	private String getBuildTimestamp(){
		String result="";
		ApplicationInfo ai;
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		try {
			ai = mAppContext.getPackageManager().getApplicationInfo(mAppContext.getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
			long time = ze.getTime();
			result = sf.format(new Date(time));
			zf.close();
		} catch (Exception e) {
			Log.e(TAG, "Error extracting release timestamp, using past to update RPD files: " + e.toString());
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, -1);			
			result = sf.format(cal.getTime());
		}
		return result;		
	}
	
	
	private native void init(NavRegionsFilter navRegionsFilter, NavContext navContext);
	private native void setUserMode(int mode);
	
	/** Add a region to a subset
	 * @param regionCode
	 * @param subset
	 * @return <b>true</b> on success, <b>false</b> otherwise.
	 */
	private native boolean addRegion(String regionCode, int subset); // RegionFilterSet
	
	/** Remove a region from a subset
	 * @param regionCode
	 * @param subset
	 * @return <b>true</b> on success, <b>false</b> otherwise (if region is not in subset).
	 */
	public native boolean removeRegion(String regionCode, int subset); // RegionFilterSet
	
	/** Tells whether a region exists in a specified subset.
	 * @param subset
	 * @param regionCode
	 * @return  <b>true</b> on success, <b>false</b> otherwise (if region is not in subset).
	 */
	public native boolean isSet(int subset,
                                String regionCode); // RegionFilterSet

	/** Download regions in embedded archives that are newer than installed ones. **/
	public native boolean downloadRegions();

	/** Check whether rectangle intersects with particular subset of regions.
	 * @param rect
	 * @param subset
	 * @return true if the specified rect intersects the specified set.
	 */
	public native boolean checkRectWithSet(MercatorRect rect, int subset); // RegionFilterSet

	/** Obtains center point of specified regions.
	 * @param regionCode The code of the region
	 * @return The center point
	 */
	public native MercatorPoint getCenterForRegion(String regionCode);

	/** Gets list of regions that contain point in set.
	 * @param point The point to be checked
	 * @return The list of regions
	 */
	public native Vector<String> getRegionListForPoint(
			final MercatorPoint point, int setID);

	/** Gets list of regions that intersect rect in set.
	 * @param rect The rect to be checked
	 * @return The list of regions
	 */
	public native Vector<String> getRegionListForRect(
			final MercatorRect rect, int setID);

	/** Tell whether point lies in region.
	 * @param regionCode The region to be checked for
	 * @return <b>true</b> if yes, <b>false</b> otherwise.
	 */
	public native boolean doesRegionContainPoint(String regionCode,
			final MercatorPoint point);
	
	private native int Configure(String application_name,
			String application_version, String language, String destination_path,
			String jtoken,
			int productGroup,
			final String inServerAddress);	

}
