/*
 * Fetches remote configuration parameters through native code and delivers them to one listener as
 * a string map. initialize builds the single shared instance, collecting app name, the first word
 * of the app version, a language code, token, OS release and server address.
 * getConfigurationParametersIfReady returns the cached map, or starts the native request and
 * returns null when no map is cached. handleRemoteConfiguration receives the result, turns the
 * flat key/value vector into the map and tells the listener whether parameters arrived. The map is
 * static, so it is shared beyond any one instance.
 */
package galberio.navnetwork;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.target.TargetCostants;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import galberio.NativeObject;

public class NavRemoteConfigurationManager extends NativeObject {
	
	private static final String TAG = NavRemoteConfigurationManager.class.getSimpleName();
	/**
	 * Set by the constructor; initialize creates an instance only when this is null, so later
	 * calls keep the first listener and context.
	 */
	public static NavRemoteConfigurationManager mIstance = null;
	
	private static HashMap<String, String> mConfigurationHashMap = null;
	private Context mActivity = null;
	private Context mAppContext = null;	
	/**
	 * Status value that handleRemoteConfiguration treats as success; every other status goes to
	 * onConfigurationParametersNotSet.
	 */
	private int COMPLETED = 2;	
	private OnConfigurationManagerListener mConfigurationListener;
	
	private String mAppName;
	private String mAppVersion;
	private String mAppToken;
	private String mLanguage;
	private String mOsVersion;
	private String mInServerAddress;
	
	public interface OnConfigurationManagerListener {
		void onConfigurationParametersReady(HashMap<String, String> configurationHashMap);
		void onConfigurationParametersNotSet(int inStatus, int inErrCode);
	}
	
	private NavRemoteConfigurationManager(Context activity, OnConfigurationManagerListener configurationListener) {
		mConfigurationListener = configurationListener;
		mActivity = activity;
		mAppContext = BrinotorApplication.getAppContext();
		// Keeps only the text before the first space, e.g. "3.2.1 (45)" becomes "3.2.1".
		String[] appVersionArray = ApplicationCommonCostants.getAppVersion(mAppContext.getApplicationContext()).split(" ");
		mAppVersion = "";
		if (appVersionArray.length > 0)
			mAppVersion = appVersionArray[0];
		Locale locale = Locale.getDefault();
		mLanguage = locale.getLanguage().toUpperCase(locale);
		// Only IT, FR, ES and DE pass through; any other language, e.g. PT, is sent as EN.
		if (!mLanguage.equals("IT") && !mLanguage.equals("FR") && !mLanguage.equals("ES") &&
                !mLanguage.equals("DE"))
			mLanguage = "EN";
		mAppName =
                "BoatingAndroid";
		mAppToken = GetToken.GETTOKENINSTANCE.getToken();
		mOsVersion = android.os.Build.VERSION.RELEASE;
		mInServerAddress = TargetCostants.BASE_URL + "/";
		mIstance = this;
	}
	
	public static NavRemoteConfigurationManager getIstance() {
		return mIstance;
	}
	
	public static void initialize(Context activity, 
			OnConfigurationManagerListener configurationListener) {
		if (mIstance == null)
			mIstance = new NavRemoteConfigurationManager(activity, configurationListener);
	}
	
	public HashMap<String, String> getConfigurationParametersIfReady() {
		Log.i(TAG, "getConfigurationParametersIfReady");
		HashMap<String, String> hashMapReturned = null;
		// An empty map counts as not ready, so a completed response with no pairs starts a new
		// native request on every call.
		if (mConfigurationHashMap == null || mConfigurationHashMap.size() == 0) {
			init(mInServerAddress, mAppName, mAppToken, mAppVersion, mLanguage, mOsVersion);
		} else {
			hashMapReturned = mConfigurationHashMap;
		}
		return hashMapReturned;
	}
	
	public synchronized void handleRemoteConfiguration(int inReqID,
													   int inStatus,
													   int inErrCode,
													   Vector<String> parameters) {
		if (inStatus == COMPLETED) {
			final int vectorSize = parameters.size();
			// parameters come as consecutive key/value pairs
			if (vectorSize % 2 == 0) {
				mConfigurationHashMap = new HashMap<String, String>();
				for (int i = 0; i < vectorSize; i += 2) {
					mConfigurationHashMap.put(parameters.get(i),
							parameters.get(i+1));
				}
			}
			if (mConfigurationListener != null)
				mConfigurationListener.onConfigurationParametersReady(mConfigurationHashMap);
		} else {			
			if (mConfigurationListener != null)
				mConfigurationListener.onConfigurationParametersNotSet(inStatus, inErrCode);
		}
	}
	
	private native int init(String inServerAddress,
                            String inAppname, String inAppToken,
							String inApiVersion, String inLang,
							String inOSVersion);
	
	@Override
	protected native void free();

}
