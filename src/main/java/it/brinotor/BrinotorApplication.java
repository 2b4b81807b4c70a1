/*
 * Sets up the app process at start and runs the heavier map set-up on a worker thread. onCreate
 * stores the context and preferences, detects upgrades, extracts and loads the native libraries,
 * and applies an optional property file. It also fills static singletons for configuration,
 * connection, location, navigation, region filter, basemap downloader and in-app products. When
 * the splash screen starts, a background thread installs basemaps if needed, prepares fonts and
 * tide icons, and initialises navigation. It then releases mInitializationSemaphore and configures
 * the network modules once a token is refreshed. The class also routes crash reports to a form
 * POST, toggles a screen wake lock and flags background transitions with a timer.
 */
package it.brinotor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.hcs.utils.ioperations.StreamUtils;
import com.evvetro.core.dialogs.ProgressDialog;
import com.evvetro.core.internal.CoreActivity;
import com.evvetro.core.internal.CoreApplication;
import com.evvetro.core.network.NetworkManager;
import com.evvetro.core.utilities.Dbg;

import it.brinotor.account.AccountConstants;
import it.brinotor.appinit.InitialInstallErrorListener;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.BasemapUtils;
import it.brinotor.common.CommonShareData;
import it.brinotor.common.Utils;
import it.brinotor.location.BasicMockLocationManager;
import it.brinotor.location.ILocationManager;
import it.brinotor.location.LocationManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.nativelib.SearchModule;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.net.ConnectionManager;
import it.brinotor.net.CustomSSLClient;
import it.brinotor.net.IConnectionManager;
import it.brinotor.net.MockConnectionManager;
import it.brinotor.net.BrinotorNetworkManager;
import it.brinotor.target.TargetCostants;
import it.brinotor.utils.DisplayUtils;
import it.brinotor.utils.FileUtils;
import it.brinotor.utils.NetSyncConnectionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.collector.CrashReportDataFactory;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import galberio.navinterface.NavContext;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavRegionsFilter;

/**
 * ACRA runs in silent mode, and onCreate swaps its sender for ACRASender, so crashes are posted by
 * sendCrashLog instead of ACRA's default transport.
 */
@ReportsCrashes(formKey = "", mode = ReportingInteractionMode.SILENT)
public class BrinotorApplication extends CoreApplication implements SplashActivity.SplashActivityInterface {
    /**
     * Key in the default PreferenceManager store, not in the settings file used elsewhere;
     * installLibs keeps the package lastUpdateTime here after a successful library extraction.
     */
    public static final String APP_LAST_UPDATE_TIME = "APP_LAST_UPDATE_TIME";
    /**
     * This key will be used to save the last version code for which
     * the app was installed
     */
    public static final String APP_VERSION_CODE_KEY = "APP_VERSION_CODE";
    /**
     * This key will used to save if the app is upgraded over the previous one
     */
    private static final String APP_UPGRADED_KEY = "APP_UPGRADED";
    /**
     * How much free space over and above archive size we want to have
     */
    private static final long TRESHOLD_FOR_INITIAL_BASEMAP_INSTALL_BYTES = 30 * 1024 * 1024;

    /**
     * It's used to set the scale factor of map image size. ONLY for retina device SCALE_MAP_FACTOR=2,
     * otherwise SCALE_MAP_FACTOR=1
     */
    public static int SCALE_MAP_FACTOR = 1;
    /**
     * It's used to define the min value of display density for retina device.
     */
    private static int MIN_DENSITY_FOR_RETINA = 2;
    /**
     * Log tag shared by every static and instance method in this class.
     */
    private static final String TAG = BrinotorApplication.class.getSimpleName();
    /**
     * Computed once at class load from BASE_URL, so a later "server" override in
     * overrideTargetConstants does not change it. When the URL contains "store", each "http"
     * substring becomes "https" before "/crash_log" is appended.
     */
    private static final String CRASHES_URL = (TargetCostants.BASE_URL.contains("store")) ? TargetCostants.BASE_URL.replace("http", "https") + "/crash_log" : TargetCostants.BASE_URL + "/crash_log";

    public static boolean mNoGoogleClassFound = false;

    /**
     * Shared info for all app
     */
    public CommonShareData mShareData = new CommonShareData();
    /**
     * Upgraded app or fresh installation?
     */
    private static boolean mUpgradedApp = false;
    /**
     * Built once, either in onCreate or in initForTest; later calls leave it alone because both
     * creation sites are guarded by a null check.
     */
    private static NavManager.Config config = null;
    private static IConnectionManager connectionManager = null;
    private static ILocationManager locationManager = null;
    /**
     * Starts with zero permits, so any thread acquiring it blocks until brinotorObjectsInit
     * releases one. That happens after nav init, or right after a failed basemap install so
     * waiters are not stuck forever.
     */
    public static Semaphore mInitializationSemaphore = new Semaphore(0);
    /**
     * Non-null and held while the screen is kept on; setScreenSaverOn releases it and clears it
     * back to null.
     */
    public static PowerManager.WakeLock mWakeLock = null;
    /**
     * Holds the last stack trace text set through setStackTrace; the init failure path stores one
     * here before sending it.
     */
    private static String mStackTrace = null;

    /**
     * TIMER
     */
    private Timer transitionTimer;
    /**
     * Task and timer are replaced on every startTransitionTimer call, and stopTransitionTimer
     * cancels both.
     */
    private TimerTask transitionTimerTask;
    /**
     * Written on the Timer thread by the task after ACTIVITY_TRANSITION_TIME_MS, and cleared on
     * the caller's thread by stopTransitionTimer.
     */
    public boolean isBackgroundDetected;
    /**
     * Delay in milliseconds before a pending transition counts as the app going to the background.
     */
    private final long ACTIVITY_TRANSITION_TIME_MS = 2000;
    /**
     * Set in onCreate to this instance so static callers can reach the Application.
     */
    private static Application mApplication;
    /**
     * Created in onCreate from the config unless already set; the region filter and basemap
     * downloader both get its draw context.
     */
    public static NavManager mNavManager = null;
    private static NavRegionsFilter mNavRegionsFilter = null;
    private static NavBasemapsDownloader mNavBasemapsManager = null;
    private static InAppProductsManager mNavInAppProductsManager = null;
    /**
     * Looked up in onCreate and read there for the version code; it stays null if the package
     * lookup fails.
     */
    private static PackageInfo mPackageInfo = null;
    /**
     * The private "BRINOTOR_SETTINGS_Boating" file, not the PreferenceManager default store.
     */
    private static SharedPreferences mDefaultSharedPreferences = null;
    /**
     * Set in onCreate to the part of the version string before the first space; AppConfig reads it
     * lazily.
     */
    public static String APP_VERSION;

    /**
     * Runs brinotorObjectsInit on a new thread so the splash screen is not blocked by unzipping
     * and native init. Any exception it throws ends up in listener.onInitialInstallError on that
     * worker thread.
     */
    @Override
    public void onCreateSplashActivityStarted(InitialInstallErrorListener listener) {
        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This call blocks this thread for the whole install, including a crash log
                    // upload when basemap install fails.
                    brinotorObjectsInit();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Called for any Exception, including the IOException that brinotorObjectsInit
                    // rethrows after reporting a space or install failure.
                    listener.onInitialInstallError();
                }
            }
        });
        trd.start();
    }




    /**
     * Latched in onCreate from APP_UPGRADED_KEY. This class only ever writes true to that key, so
     * once an upgrade is seen the flag stays true on later starts.
     */
    public static boolean isUpgradedApp() {
        return mUpgradedApp;
    }


    public static NavManager getNavManager() {
        return mNavManager;
    }

    public static NavRegionsFilter getNavRegionsFilter() {
        return mNavRegionsFilter;
    }

    public static NavBasemapsDownloader getNavBasemapsDownloader() {
        return mNavBasemapsManager;
    }

    public static InAppProductsManager getNavInAppProductsManager() {
        return mNavInAppProductsManager;
    }
    public static PackageInfo getPackageInfo() {
        return mPackageInfo;
    }
    public static SharedPreferences getDefaultSharedPreferences() {
        return mDefaultSharedPreferences;
    }

    /**
     * Start counting 2 seconds for entering background detection
     */
    public void startTransitionTimer() {
        // Schedules a one-shot task: if stopTransitionTimer is not called within 2000 ms,
        // isBackgroundDetected becomes true.
        this.transitionTimer = new Timer();
        this.transitionTimerTask = new TimerTask() {
            public void run() {
                BrinotorApplication.this.isBackgroundDetected = true;
            }
        };
        this.transitionTimer.schedule(transitionTimerTask,
                ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Stop counting
     */
    public void stopTransitionTimer() {
        // The null checks let this run before any start. The flag is reset last, so the next start
        // always begins from false even if the task already fired.
        if (this.transitionTimerTask != null) {
            this.transitionTimerTask.cancel();
        }

        if (this.transitionTimer != null) {
            this.transitionTimer.cancel();
        }

        this.isBackgroundDetected = false;
    }


    /**
     * Extracts the fonts.zip asset into the fonts path; returns true only when extraction finishes
     * without IOException. The only caller ignores the result.
     */
    private boolean navFontsHandling() {
        boolean result = false;

        InputStream is = null;
        try {
            is = getAssets().open("fonts.zip");
            FileUtils.extractFile(is, this, ApplicationCommonPaths.fonts);
            result = true;
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Deletes every top-level file in the bitmaps directory and then re-extracts the icon archive,
     * so each start rebuilds the tide and current icons from assets.
     */
    private void dynamicTideAndCurrentSet() {

        File bitmapsDir = new File(ApplicationCommonPaths.bitmaps);
        if (bitmapsDir.exists()) {
            File[] files = bitmapsDir.listFiles();

            // listFiles returns null when the path is not a readable directory, hence the guard
            // before the loop.
            if (files != null && files.length > 0)
                for (File f : files)
                    f.delete();
        }

        createTideCurrentBitmaps();
    }

    /**
     * Same extraction pattern as navFontsHandling but catches any Exception; false means
     * extraction did not complete.
     */
    private boolean createTideCurrentBitmaps() {
        boolean result = false;
        InputStream is = null;
        try {
            is = getAssets().open("tcicon.zip");
            FileUtils.extractFile(is, this, ApplicationCommonPaths.bitmaps);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * true keeps the screen awake by taking the wake lock, false releases it; the name describes
     * the screen saver, not the lock.
     */
    public static void setScreenSaver(boolean status) {

        if (status) {


            setScreenSaverOff();
        } else {

            setScreenSaverOn();
        }
    }

    /**
     * Reads SCREEN_OFF from the settings file, default false, applies it and returns it. For
     * example, a stored true acquires the wake lock and returns true; a missing key releases any
     * lock and returns false.
     */
    public static boolean setRightScreenSaverStatus() {
        SharedPreferences sp = BrinotorApplication.getAppContext().getSharedPreferences("BRINOTOR_SETTINGS_Boating", Context.MODE_PRIVATE);
        boolean SCREEN_OFF = sp.getBoolean("SCREEN_OFF", false);
        setScreenSaver(SCREEN_OFF);
        return SCREEN_OFF;
    }

    private static void setScreenSaverOff() {
        // Acquires only when no held lock exists, so repeated calls do not stack acquisitions.
        // FULL_WAKE_LOCK keeps the screen at full brightness while held.
        if (mWakeLock == null || (mWakeLock != null && !mWakeLock.isHeld())) {
            PowerManager pm = (PowerManager) BrinotorApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "no sleep");
            mWakeLock.acquire();
        }
    }

    /**
     * Releases only a held lock, then drops the reference so the next setScreenSaverOff builds a
     * fresh one.
     */
    private static void setScreenSaverOn() {
        if (mWakeLock != null) {
            if (mWakeLock.isHeld())
                mWakeLock.release();
            mWakeLock = null;
        }
    }


    public static NavManager.Config getAppConfig() {
        return config;
    }

    /**
     * Relies on mContext, which is only set in onCreate; before that this throws
     * NullPointerException.
     */
    public static Resources getAppResources() {
        return mContext.getResources();
    }

    public static Application getApplication() {
        return mApplication;
    }

    public static IConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public static ILocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Installs when basemaps are missing or the directory check fails. The space check comes
     * first, so a short-storage IOException stops the install before anything is copied. The
     * version is stored last, so an interrupted install is retried on the next start.
     */
    private void chartHandling() throws IOException {
        if (!mNavBasemapsManager.areBasemapsInstalled() || !mNavBasemapsManager.checkBasemapDir(false)) {
            checkForAvailableSpaceBeforeExtractingAssets();

            Log.i(TAG, "Installing basemaps");
            BasemapUtils.copyRawProtoPlani(mContext, true);
            mNavRegionsFilter.installRPD();
            BasemapUtils.initBasemaps(mContext, false);
            BasemapUtils.unzipBasemaps();
            mNavBasemapsManager.setBasemapVersion(APP_VERSION);
        }
    }

    /**
     * Checks that there is enough free space to extract RPD and basemap archives
     *
     * @throws IOException if unpacked archive size and free space difference is less than required threshold
     */
    private void checkForAvailableSpaceBeforeExtractingAssets() throws IOException {
        // Example: 100 MB free minus the 30 MB threshold leaves 70 MB. With RPD at 40 MB and
        // basemaps at 35 MB, 70 < 75, so this throws; with 120 MB free, 90 ≥ 75 and the install
        // proceeds.
        long bytesFree = Environment.getExternalStorageDirectory().getUsableSpace();
        long rpdSize = getUncompressedRpdSize();
        long basemapSize = getUncompressedBasemapSize();
        if (bytesFree - TRESHOLD_FOR_INITIAL_BASEMAP_INSTALL_BYTES < rpdSize + basemapSize) {
            // Only the log line carries the byte figures; the thrown exception has a fixed
            // message.
            String errorMessage = String.format("Available free space is not enough: free %d, need %d + %d = %d", bytesFree, rpdSize, basemapSize, rpdSize + basemapSize);
            Log.e(TAG, errorMessage);
            throw new IOException("Not enough free space to extract maps!");
        }
    }

    private long getUncompressedBasemapSize() {
        return getUncompressedAssetArchiveSize("basemap/basemaps.zip");
    }

    private long getUncompressedRpdSize() {
        return getUncompressedAssetArchiveSize("basemap/RPDs.zip");
    }

    /**
     * Sums ZipEntry.getSize over every entry of the asset archive. Entries whose size is not in
     * the local header report -1, which lowers the total. On IOException the sum read so far is
     * returned, or 0 if the asset could not be opened.
     */
    private long getUncompressedAssetArchiveSize(String arhive) {
        long result = 0;
        ZipInputStream zipIn = null;
        try {
            zipIn = new ZipInputStream(mContext.getAssets().open(arhive));
            ZipEntry zentry;
            while ((zentry = zipIn.getNextEntry()) != null) {
                result += zentry.getSize();
            }
        } catch (IOException e) {
            Log.e(TAG, String.format("Error measuring %s : %s", arhive, e.toString()), e);
        } finally {
            StreamUtils.close(zipIn);
        }
        return result;
    }

    /**
     * Derives the request language from the default locale, keeping only IT, FR, ES or DE; for
     * example "de" becomes "DE" and "pt" falls back to "EN". Each of the three modules is
     * configured only if it is not configured yet, so repeat calls skip finished modules.
     */
    private void brinotorModulesConfigure(String token) {
        String appVersion = APP_VERSION;
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage().toUpperCase(locale);
        if (!language.equals("IT") && !language.equals("FR") && !language.equals("ES") && !language.equals("DE"))
            language = "EN"; //default

        String userToken = AccountConstants.getUserToken();
        // A missing user token is sent as an empty string rather than null.
        if (userToken == null)
            userToken = "";

        // First-time region setup: configure with the request parameters, start the region
        // download, add regions, then set filter subset 3 on both the search module and the nav
        // manager so they agree.
        if (!mNavRegionsFilter.isConfigured()) {
            String destinationPath = ApplicationCommonPaths.rpd;
            int returnCode = mNavRegionsFilter.configureWithRequestParameters(config.getApplicationName(), appVersion,
                    language, token, destinationPath, 1, TargetCostants.BASE_URL);
            Log.d(TAG, "Region filter result:" + returnCode);

            mNavRegionsFilter.downloadRegions();

            // add statewide Hawaii and the old default regions to installed regions
            mNavRegionsFilter.AddRegion("USHMP_001", 2);
            mNavRegionsFilter.addRegionCodesForOldBundle();

            SearchModule searchModule = mNavManager.getSearchObject();

            searchModule.setRegionFilterSubSet(3);
            mNavManager.setRegionFilterSubSet(3);
        }

        // Read after the block above, so the in-app products module receives any old-bundle codes
        // just added.
        Vector<String> oldBundleRegionsCodes = mNavRegionsFilter.getRegionCodesForOldBundle();

        // isConfigured is static here, so the check is for the whole class, not for this
        // particular instance.
        if (!InAppProductsManager.isConfigured()) {
            mNavInAppProductsManager.Configure("Boating",
                    appVersion,
                    language,
                    token,
                    userToken,
                    ApplicationCommonPaths.appPath + "/products_dwl/",
                    ApplicationCommonPaths.appPath + "/products_cache/",
                    TargetCostants.BASE_URL, 1, oldBundleRegionsCodes);
        }

        // The basemap downloader gets the same token, which may be empty when called from the
        // offline or error paths.
        if (!mNavBasemapsManager.isConfigured()) {
            mNavBasemapsManager.configure(token);
        }
    }

    /**
     * The order is fixed: basemaps must exist before addBasemaps, and the nav library is
     * initialised before the semaphore is released. Device id, token and module configuration come
     * after the release, so semaphore waiters do not wait for them.
     */
    private void brinotorObjectsInit() throws IOException {
        try {
            chartHandling();
        } catch (IOException e) {
            // On install failure the trace is stored, posted as a crash log on this thread, and
            // the semaphore is released before rethrowing. The splash listener then gets the error
            // while any waiters are unblocked.
            setStackTrace(Utils.getStackTraceFromPrint(e));
            BrinotorApplication.sendCrashLog(null, BrinotorApplication.getStackTrace(), e);
            Log.e(TAG, "IOEXCEPTION in brinotorObjectsInit", e);
            mInitializationSemaphore.release();
            Log.i(TAG, "Init semaphore released");
            throw e;
        }

        mNavBasemapsManager.addBasemaps();

        navFontsHandling();
        dynamicTideAndCurrentSet();
        // Called again with false on every start, after the install path's call with true.
        BasemapUtils.copyRawProtoPlani(mContext, false);
        // Start time for timing InitNav in the log line below.
        long now = System.currentTimeMillis();
        mNavManager.InitNav();
        Log.i(TAG, "Inited nav library in:" + (System.currentTimeMillis() - now) + "seconds");
        // Released exactly after InitNav on the success path, so waiters may rely on the nav
        // library being initialised.
        mInitializationSemaphore.release();
        Log.i(TAG, "Init semaphore release");
        ApplicationCommonCostants.setDeviceId(mContext);
        String devId = ApplicationCommonCostants.getDeviceId();
        // Device id must be non-null and not the text "NULL" in any case; otherwise no module is
        // configured during this start.
        if (devId != null && devId.toUpperCase().compareTo("NULL") != 0) {
            // When online, the token is refreshed asynchronously. On success, modules are
            // configured only for a non-empty token, but products are requested either way. On
            // error, and when offline, modules are configured with an empty token.
            if (new NetSyncConnectionChecker().isConnectionAvailable()) {
                GetTokenInterface tmpTokenListener = new GetTokenInterface() {
                    @Override
                    public void onGetTokenSucceed() {
                        String token = GetToken.GETTOKENINSTANCE.getToken();
                        if (!token.isEmpty())
                            brinotorModulesConfigure(token);
                        mNavInAppProductsManager.GetProducts(null, true, null);
                    }

                    @Override
                    public void onGetTokenError() {
                        brinotorModulesConfigure("");
                    }
                };
                GetToken.GETTOKENINSTANCE.refreshToken(tmpTokenListener);
            } else
                brinotorModulesConfigure("");
        }

    }

    /**
     * Order matters: ACRA is set up first so later failures are reported, and mContext is set
     * before getSimpleAppVersion, which reads getAppContext. Native libraries are installed and
     * loaded before the managers below are created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new ACRASender());

        mApplication = this;
        mContext = getApplicationContext();
        mDefaultSharedPreferences = getSharedPreferences("BRINOTOR_SETTINGS_Boating", MODE_PRIVATE);
        // This flag is cleared on every process start, so it never carries over from a previous
        // run.
        mDefaultSharedPreferences.edit().remove("edit_button_pressed_during_navigation").commit();

        BackedupCountersManager.initialize(this);

        // Building the config here reads display metrics and may set SCALE_MAP_FACTOR to 2.
        if (config == null)
            config = new AppConfig(getApplicationContext());

        APP_VERSION = getSimpleAppVersion();

        try {
            mPackageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Upgrade detection example: stored 0 means a fresh install and no flag is set. Stored 41
        // with package 42 sets and persists the upgrade flag. Stored 42 with package 42 leaves the
        // flag as it was.
        int storedAppVersionCode = mDefaultSharedPreferences.getInt(APP_VERSION_CODE_KEY, 0);

        Log.i(TAG, "Stored versionCode is " + storedAppVersionCode + " package versionCode is " + mPackageInfo.versionCode);
        if (storedAppVersionCode != 0 && mPackageInfo.versionCode != storedAppVersionCode) {
            Log.i(TAG, "Upgraded app from versionCode " + storedAppVersionCode + " to " + mPackageInfo.versionCode);
            mDefaultSharedPreferences.edit().putBoolean(APP_UPGRADED_KEY, true).commit();
        }
        mUpgradedApp = mDefaultSharedPreferences.getBoolean(APP_UPGRADED_KEY, false);
        //save current versionCode for future app starts
        mDefaultSharedPreferences.edit().putInt(APP_VERSION_CODE_KEY, mPackageInfo.versionCode).commit();

        // mustReinstall is also true on a fresh install, because the stored 0 differs from the
        // package code.
        installLibs(mContext, mPackageInfo.versionCode != storedAppVersionCode);
        loadLibs();

        // Override target constants with the values from targetconstants.prop
        File f = new File(ApplicationCommonPaths.appPath, "targetconstants.prop");
        if (f.exists()) {
            overrideTargetConstants(f);
        }

        // Null guards keep managers already installed, such as mocks set by initForTest, instead
        // of replacing them.
        if (connectionManager == null)
            connectionManager = new ConnectionManager(getApplicationContext());

        if (locationManager == null)
            locationManager = new LocationManager(getApplicationContext());
        if (mNavManager == null)
            mNavManager = getAppConfig().getNavManager();
        // One draw context is shared by the region filter and the basemap downloader.
        NavContext drawContext = mNavManager.getDrawNavContext();
        if (mNavRegionsFilter == null)
            mNavRegionsFilter = new NavRegionsFilter(mContext, drawContext);

        if (mNavBasemapsManager == null)
            mNavBasemapsManager = new NavBasemapsDownloader(mContext, drawContext, null);


        if (mNavInAppProductsManager == null)
            mNavInAppProductsManager = new InAppProductsManager(this);
    }


    /**
     * Test set-up without an Android context: builds a config from explicit sizes and installs
     * mock connection and location managers. The null class passed below makes the location
     * manager fall back to BasicMockLocationManager.
     */
    public static void initForTest(int bitmapSize, int screenSize, boolean ugcAtStartUp) {
        if (config == null)
            config = new AppConfig(bitmapSize, screenSize, ugcAtStartUp);

        initMockConnectionManager();
        initMockLocationManager(null);
    }

    /**
     * Warns when replacing a real ConnectionManager but replaces it anyway.
     */
    public static void initMockConnectionManager() {
        if (connectionManager != null && connectionManager instanceof ConnectionManager)
            Log.w(TAG, "A ConnectionManager instance reference is rewritten with a MockConnectionManager. Probably this is an error");
        connectionManager = new MockConnectionManager();
    }

    /**
     * Instantiates the given class through its no-arg constructor. A null class or a failed
     * instantiation throws, and the catch installs BasicMockLocationManager instead.
     */
    public static void initMockLocationManager(Class<? extends BasicMockLocationManager> locationManagerClazz) {
        if (locationManager != null && locationManager instanceof LocationManager)
            Log.w(TAG, "A LocationManager instance reference is rewritten with a MockLocationManager. Probably this is an error");
        try {
            locationManager = locationManagerClazz.newInstance();
        } catch (Exception e) {
            locationManager = new BasicMockLocationManager();
        }
    }

    /**
     * Keeps the text before the first space; for example "2.3.1 beta" becomes "2.3.1", while
     * "2.3.1" is returned unchanged.
     */
    public static String getSimpleAppVersion() {
        String version = ApplicationCommonCostants.getAppVersion(getAppContext());
        if (version.contains(" ")) {
            String[] parts = version.split(" ");
            version = parts[0];
        }

        return version;
    }


    /**
     * Application context set in onCreate; static getters that use it need onCreate to have run.
     */
    private static Context mContext;

    public static Context getAppContext() {
        return mContext;
    }

    /**
     * Supplies NavManager.Config values. Most getters read static constants or the current token
     * when called, so overrides and token refreshes made after construction are seen.
     */
    private static final class AppConfig extends NavManager.Config {

        private int bitmapSize;
        private int screenSize;
        private boolean ugcAtStartUp;
        private String versionNumber;

        /**
         * Test constructor: fixed version "1.0"; the getToken result is discarded.
         */
        AppConfig(int bitmapSize, int screenSize, boolean ugc) {
            this.bitmapSize = bitmapSize;
            this.screenSize = screenSize;
            GetToken.GETTOKENINSTANCE.getToken();
            ugcAtStartUp = ugc;
            versionNumber = "1.0";
        }

        AppConfig(Context context) {
            // The second argument is true unless the display is extra large. Example: density 2.0
            // sets the factor to 2, so a map width of 512 gives bitmapSize 1024; density 1.5 keeps
            // factor 1. The factor is never reset to 1 here.
            Pair<Integer, Integer> mapSize = DisplayUtils.calculateMapSize(context, !ApplicationCommonCostants.hasXLargeDisplay(context));
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            if (metrics.density >= MIN_DENSITY_FOR_RETINA)
                SCALE_MAP_FACTOR = 2;

            bitmapSize = mapSize.first * SCALE_MAP_FACTOR;
            screenSize = mapSize.second;
            GetToken.GETTOKENINSTANCE.getToken();

            // Builds the same settings file name used elsewhere from getApplicationName; UGC
            // defaults to on when the key is absent.
            ugcAtStartUp = context.getSharedPreferences("BRINOTOR_SETTINGS_" + getApplicationName(), Context.MODE_PRIVATE).getBoolean("UGC_ON", true);
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            // Stays "no_version" when the package name is null, the lookup throws, or versionName
            // is null.
            versionNumber = "no_version";
            if (packageName != null) {
                PackageInfo info;
                try {
                    info = pm.getPackageInfo(packageName, 0);

                    if (info != null) {
                        // A null versionName keeps the fallback rather than overwriting it.
                        versionNumber = (info.versionName == null)
                                ? versionNumber
                                : info.versionName;
                    }

                } catch (Exception e) {
                    Log.e(TAG, "ERROR getting package info");
                }
            }
        }

        @Override
        public String skiChartsPath() {
            // This config supplies no ski charts path.
            return null;
        }

        @Override
        public String getApplicationVersionNumber() {
            return versionNumber;
        }

        @Override
        public int getBitmapSize() {
            return bitmapSize;
        }

        @Override
        public int getScreenSize() {
            return screenSize;
        }

        ;

        @Override
        public String getApplicationName() {
            return "Boating";
        }

        ;

        @Override
        public String getExternalStorage() {
            return ApplicationCommonPaths.extPath;
        }

        ;

        @Override
        public String getDeviceID() {

            return ApplicationCommonCostants.getDeviceId();
        }

        ;

        @Override
        public String getServerApplicationName() {

            return "BoatingAndroid";
        }

        ;

        @Override
        public String getApplicationVersion() {

            // Read when called, so it returns the value onCreate sets even though this config is
            // built before APP_VERSION is assigned.
            return APP_VERSION;
        }

        ;


        @Override
        public String getToken() {

            // Fetched on every call, so a refreshed token is reported without rebuilding the
            // config.
            return GetToken.GETTOKENINSTANCE.getToken();
        }

        @Override
        public String getTilesPath() {

            return ApplicationCommonPaths.tilesPath;
        }

        ;

        @Override
        public String getBaseURL() {

            // Read live, so a "server" override from targetconstants.prop is seen here.
            return TargetCostants.BASE_URL;
        }

        ;

        @Override
        public int[] getRegionCodes() {

            return TargetCostants.REGIONCODE;
        }

        ;

        @Override
        public boolean enableUgcAtStartUp() {

            return ugcAtStartUp;
        }

        @Override
        public String[] getChartsKey() {
            return TargetCostants.KEYS;
        }

        ;
    }

    /**
     * Forwards with no exception, so a null report goes straight to the fallback fields.
     */
    public static void sendCrashLog(CrashReportData report, String stackTrace) {
        sendCrashLog(report, stackTrace, null);
    }

    /**
     * First releases any wake lock, then posts a URL-encoded form with 7-second connect and read
     * timeouts. The POST blocks the calling thread, and every Exception is caught and logged, so
     * callers never see a failure.
     */
    public static void sendCrashLog(CrashReportData report, String stackTrace, Exception thrownExc) {


        BrinotorApplication.setScreenSaver(false);

        try {
            HttpClient httpclient = new CustomSSLClient().sslClient();
            HttpParams params = httpclient.getParams();

            HttpConnectionParams.setConnectionTimeout(params, 7000);
            HttpConnectionParams.setSoTimeout(params, 7000);

            HttpPost httppost = new HttpPost(CRASHES_URL);

            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
            nameValuePairs.add(new BasicNameValuePair("ROOTED", Utils.isDeviceRooted() ? "Rooted" : "Not rooted"));
            // With no report supplied, ACRA's factory builds one from the exception; if that
            // throws, report is reset to null and the fallback fields are sent instead.
            if (null == report) {
                try {
                    Log.d(TAG, "Constructing ACRA report for: " + (thrownExc == null ? "empty exc" : thrownExc.getMessage()));
                    Time timeNow = new Time();
                    timeNow.setToNow();
                    report = new CrashReportDataFactory(
                            mContext,
                            BrinotorApplication.getAppContext().getSharedPreferences("BRINOTOR_SETTINGS_Boating", Context.MODE_PRIVATE),
                            timeNow,
                            "").createCrashData(
                            thrownExc,
                            true,
                            null);
                } catch (Exception exc) {
                    Log.e(TAG, "Error constructing ACRA report: " + exc.toString(), exc);
                    report = null;
                }
            }

            // Copies nine fields from the ACRA report, including LOGCAT.
            if (null != report) {
                nameValuePairs.add(new BasicNameValuePair("PACKAGE_NAME", report.getProperty(ReportField.PACKAGE_NAME)));
                nameValuePairs.add(new BasicNameValuePair("APP_VERSION_NAME", report.getProperty(ReportField.APP_VERSION_NAME)));
                nameValuePairs.add(new BasicNameValuePair("PHONE_MODEL", report.getProperty(ReportField.PHONE_MODEL)));
                nameValuePairs.add(new BasicNameValuePair("ANDROID_VERSION", report.getProperty(ReportField.ANDROID_VERSION)));
                nameValuePairs.add(new BasicNameValuePair("TOTAL_MEM_SIZE", report.getProperty(ReportField.TOTAL_MEM_SIZE)));
                nameValuePairs.add(new BasicNameValuePair("AVAILABLE_MEM_SIZE", report.getProperty(ReportField.AVAILABLE_MEM_SIZE)));
                nameValuePairs.add(new BasicNameValuePair("USER_CRASH_DATE", report.getProperty(ReportField.USER_CRASH_DATE)));
                nameValuePairs.add(new BasicNameValuePair("STACK_TRACE", report.getProperty(ReportField.STACK_TRACE)));
                nameValuePairs.add(new BasicNameValuePair("LOGCAT", report.getProperty(ReportField.LOGCAT)));
            } else {


                // Fallback fields: memory sizes are sent as "Unavailable", the date is formatted
                // from now, the given stack trace (possibly null) is used, and no LOGCAT field is
                // sent.
                nameValuePairs.add(new BasicNameValuePair("PACKAGE_NAME", "it.brinotor.singleAppMarineLakes"));
                nameValuePairs.add(new BasicNameValuePair("APP_VERSION_NAME", ApplicationCommonCostants.getAppVersion(BrinotorApplication.getAppContext())));
                nameValuePairs.add(new BasicNameValuePair("PHONE_MODEL", android.os.Build.MODEL));
                nameValuePairs.add(new BasicNameValuePair("ANDROID_VERSION", android.os.Build.VERSION.RELEASE));
                nameValuePairs.add(new BasicNameValuePair("TOTAL_MEM_SIZE", "Unavailable"));
                nameValuePairs.add(new BasicNameValuePair("AVAILABLE_MEM_SIZE", "Unavailable"));

                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.000Z", java.util.Locale.getDefault());
                String nowAsString = df.format(new Date());
                nameValuePairs.add(new BasicNameValuePair("USER_CRASH_DATE", nowAsString));
                nameValuePairs.add(new BasicNameValuePair("STACK_TRACE", stackTrace));
            }

            // The current token is appended last, whichever branch filled the fields.
            nameValuePairs.add(new BasicNameValuePair("token", GetToken.GETTOKENINSTANCE.getToken()));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            httpclient.execute(httppost);
        } catch (Exception e) {
            Log.i("EXCEPTION", e.toString());
        }
    }



    /**
     * Plain static holder; whoever calls this last wins.
     */
    public static void setStackTrace(String st) {
        mStackTrace = st;
    }

    public static String getStackTrace() {
        return mStackTrace;
    }

    @Override
    public String getServerBasePath() {
        return TargetCostants.BASE_URL;
    }

    @Override
    public Dbg.Config getDebugConfig() {
        return Dbg.Config.DEBUG;
    }

    private NetworkManager networkManager = null;

    /**
     * Created on first request and reused afterwards.
     */
    @Override
    public NetworkManager getNetworkManager() {
        if (networkManager == null)
            networkManager = new BrinotorNetworkManager();
        return networkManager;
    }

    @Override
    public ProgressDialog newProgressDialog(CoreActivity coreActivity, Bundle bundle) {
        return new ProgressDialog(coreActivity, bundle);
    }

    /**
     * True only when both native libraries exist in the given directory.
     */
    private Boolean checkLibsInPath(String pathWhereSearch) {
        File file1 = new File(pathWhereSearch + "/libnavnative.so");
        File file2 = new File(pathWhereSearch + "/libhcsjpeg.so");
        return file1.exists() && file2.exists() ? true : false;
    }

    /**
     * Re-extracts when either library is missing, when mustReinstall is set, or when the stored
     * update time differs. For example, stored 0 against a package time of 5000 triggers
     * extraction. If the package lookup fails, -1 is compared, so extraction runs unless -1 was
     * stored. The work sits in finally so it runs even after a lookup exception.
     */
    private void installLibs(Context context, boolean mustReinstall) {
        String path = ApplicationCommonPaths.APPLICATION_PATH;
        String lib = getBrinotorLibsForArchitecture();
        InputStream in = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long storedAppLastUpdateTime = prefs.getLong(APP_LAST_UPDATE_TIME, 0);
        long lastUpdateTime = -1;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            if (packageInfo != null) {
                lastUpdateTime = packageInfo.lastUpdateTime;
                Log.i(TAG, "App Last update time " + lastUpdateTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (!checkLibsInPath(path) || mustReinstall || storedAppLastUpdateTime != lastUpdateTime) {
                    in = mContext.getAssets().open(lib);
                    ZipInputStream zipIn = new ZipInputStream(in);
                    ZipEntry zentry;
                    // Each archive entry is written directly under path by its entry name.
                    while ((zentry = zipIn.getNextEntry()) != null) {
                        String zentryName = zentry.getName();
                        File entry = new File(path, zentryName);
                        Log.d(TAG, "Installing libs " + zentryName);
                        StreamUtils.copy(zipIn, entry);
                    }
                    in.close();
                    // Stored only after every entry is copied, so an IOException partway leaves
                    // the old time and the next start tries again.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(APP_LAST_UPDATE_TIME, lastUpdateTime);
                    editor.commit();
                }
            } catch (IOException e) {
                Log.e(TAG, "Installing libs failure");
                e.printStackTrace();
            }

        }
    }

    /**
     * Picks the archive from os.arch, testing armv7 first: "armv7l" selects the armv7 zip, "i686"
     * or "x86_64" contain "86" and select x86, and anything else, such as "aarch64", gets the
     * plain arm zip.
     */
    private String getBrinotorLibsForArchitecture() {
        String arch = System.getProperty("os.arch");
        String libs = "brinotor_libs/libs_arm.zip";
        if (arch.contains("armv7"))
            libs = "brinotor_libs/libs_armv7.zip";
        else if (arch.contains("86"))
            libs = "brinotor_libs/libs_x86.zip";
        return libs;
    }

    private void loadLibs() {
        boolean boo = false;
        if (boo) {
            System.loadLibrary("navnative");
            System.loadLibrary("hcsjpeg");
        } else {
            // Loads the libraries by absolute path from the folder installLibs extracts into, so
            // installLibs must run first.
            System.load(ApplicationCommonPaths.APPLICATION_PATH + "/libnavnative.so");
            System.load(ApplicationCommonPaths.APPLICATION_PATH + "/libhcsjpeg.so");
        }
    }

    /**
     * Applies only four recognised keys and ignores the rest. The boolean flags compare exact
     * lowercase text, so "TRUE" does not enable a flag. An IOException while reading leaves every
     * constant unchanged.
     */
    private void overrideTargetConstants(File targetConstantsFile) {
        FileInputStream input;
        try {
            input = new FileInputStream(targetConstantsFile);
            Properties properties = new Properties();
            properties.load(input);
            input.close();
            Log.i(TAG, "TargetConstants overridden");

            Enumeration<Object> enumKeys = properties.keys();
            while (enumKeys.hasMoreElements()) {
                String key = (String) enumKeys.nextElement();
                String value = properties.getProperty(key);

                if (key.equals("tclog"))
                    TargetCostants.TIDE_AND_CURRENT_LOGGER_APP_TEST = value.equals("false");
                if (key.equals("flurry"))
                    TargetCostants.FLURRY_ENABLED = value.equals("true");
                if (key.equals("server"))
                    TargetCostants.BASE_URL = value;
                if (key.equals("licensing"))
                    TargetCostants.LICENSING_ENABLED = value.equals("true");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for every ACRA report. It first stores route_button_enable as false in the settings
     * file, then posts the report with a null stack trace, so the report's own fields are sent.
     */
    private class ACRASender implements ReportSender {

        private final String ROUTE_BUTTON_ENABLE = "route_button_enable";

        private ACRASender() {
        }

        @Override
        public void send(CrashReportData report) throws ReportSenderException {
            SharedPreferences preferences = BrinotorApplication.this.getSharedPreferences("BRINOTOR_SETTINGS_Boating", MODE_PRIVATE);
            preferences.edit().putBoolean(ROUTE_BUTTON_ENABLE, false).commit();
            BrinotorApplication.sendCrashLog(report, null);
        }
    }
}
