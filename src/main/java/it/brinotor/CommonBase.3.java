package it.brinotor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.SaveLoginInformation;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.flurry.FlurryService;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.managers.UpdateManager;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.map.SightOverlay;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsActivity;
import it.brinotor.settings.SettingsData;
import it.brinotor.target.TargetCostants;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.uds.UdsManager;
import it.brinotor.weather.WindBarController;
import it.brinotor.weather.WindViewController;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import galberio.navnetwork.NavBasemapsDownloader;

public class CommonBase implements DialogInterface.OnClickListener, View.OnClickListener, RouteManager.RouteStatesListener, ServiceConnection, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener, GetTokenInterface {


    private static final String                  TAG = CommonBase.class.getSimpleName();
    protected NMainView                          mNMainView;
    protected static MapInfos                    extents;
    private int mapSide;
    private int maxSide;
    protected Activity                           mActivity;
    int                                          t;
	protected SharedPreferences                  mPreferences;
    private Intent                               mIntentTrackService;
    private Handler                              mHandler;
    @SuppressLint("HandlerLeak")
    protected Handler                            drawingThreadHandler; 
    private boolean                              doNotSaveMapInfo;
    protected NMapView                              mapview;
    private boolean                              tideAndCurrentEnabled;
    protected NOverlayView                          overlayView;
    private WindViewController                   winds;
    public  SettingsData                         settingsData;
    private int                                  trackID;
    private View                                 trackButton, routeButton;
    public  CheckBox                             locationButton;
    private CheckBox                             distanceButton;
    private LinearLayout                         routeEditAdditionalControls, routeEditConsoleContainer;
    Route                                        activeR;
    private boolean                              disableMapRefresh;
    private boolean                              startup;
    private boolean                              alreadServingStartup;
    private boolean                              mIsBasemapDownloading;
    private Intent                               mUdsManager;
    private UpdateManager                        updateManager;
    private GetBanner                            mBanner;
    private Intent                               routeResultIntent;
    private boolean                              isInitialStartup;
    private boolean isFirstStart;
    private TextView routeDistance;
    private WindBarController                    mBarController;

    private CheckBox attentionButton;
    private SightOverlay mSightOverlay;

    private AccountRequests mAccountRequests;

    private ChartSelectorHandler chartSelectorHandler;

    private ConnectionNotifier connectionNotifier;

    /**
     * Both sizes come from the app config and must be read before loadMap fills the extents.
     */
    public void setMapSize() {
        mapSide = BrinotorApplication.getAppConfig().getBitmapSize();
        maxSide = BrinotorApplication.getAppConfig().getScreenSize();
    }

    public void setLeftOffset(int lateral_offset) {
        ViewGroup footerL = (ViewGroup) mActivity.findViewById(R.id.footerLayout);
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)footerL.getLayoutParams();
        rllp.leftMargin = lateral_offset;
        // The footer keeps full width and shifts by the margin. requestLayout makes the new params
        // take effect.
        rllp.width = ViewGroup.LayoutParams.MATCH_PARENT; 
        footerL.requestLayout();
    }

    private void loadMap() { 
        setMapSize();
		// A failing getNavManager call is retried once after logging, and a second failure
		// propagates. A native library that cannot be linked shows the error dialog and leaves the
		// map unbuilt.
		try {  
			NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();
		}
        catch (Exception e) {
        	FlurryService.logException(TAG, e);
        	Log.e(TAG, "Wrong initialization");
			NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();
        }
        catch (UnsatisfiedLinkError e) {
        	BrinotorApplication.setStackTrace(Utils.getStackTraceFromPrint(e));
			SplashActivity.errorDialogBuilder(mActivity, mActivity.getString(R.string.nullex));
			return;
		}
        SettingsData sd = settingsData;
        sendMapParameters();
        extents.mapSize = mapSide;
        extents.maxSide = maxSide;
		Log.i(TAG, "MAXSIDE "+maxSide);
		Log.i(TAG, "MAPSIDE "+mapSide);
		// Scale is the east-west span divided by the map side in pixels. For example, a span of
		// 5120 over a 512 px side gives 10.0. mapSize must be set first. A side of 0 gives
		// Infinity, or NaN when the span is also 0.
		extents.metersPerPixel = (extents.getEast()-extents.getWest()) / (double)extents.mapSize;
        
        View distance = null;
        View bearing = null;
        View hideDistance = null ;
        
        View scaleText = mActivity.findViewById(R.id.scaleText);
		View scaleLine = mActivity.findViewById(R.id.scaleLine);

        // The main view must exist before any of the setters below run on it.
        initMainView(false);

        mNMainView.setKey(TargetCostants.KEYS);
        mNMainView.setOwner(mActivity);
        mNMainView.setRoute(activeR);
        mNMainView.setDistance(distance);
        mNMainView.setBearing(bearing);
        mNMainView.setScaleLine(scaleLine);
        mNMainView.setScaleText(scaleText);
        mNMainView.setExtents(extents);
        mNMainView.initS57Detector();
        mapview = new NMapView(mActivity, extents, false);
        mNMainView.addView(mapview);
        mNMainView.setMapView(mapview);
        winds = new WindViewController(mActivity, null);
        winds.setExtents(extents);
        mNMainView.addView(winds);
        overlayView = new NOverlayView(mActivity,extents, distance, activeR, bearing, hideDistance);
        
        Button undo = (Button)mActivity.findViewById(R.id.routeUndoButton);
        mNMainView.setUndoButton(undo);
        routeEditAdditionalControls = (LinearLayout)mActivity.findViewById(R.id.routeEditAdditionalControls);
        mNMainView.setRouteLayout(routeEditAdditionalControls);
        routeDistance = (TextView) mActivity.findViewById(R.id.routeText);
		mNMainView.setRouteDistance(routeDistance);
		LinearLayout speedL = (LinearLayout) mActivity.findViewById(R.id.speed_layout);
		boolean showSpeed = true; 
        overlayView.setSpeedLabel(speedL, showSpeed);
        mNMainView.addView(overlayView);
        overlayView.setScaleLine(scaleLine);
        overlayView.setScaleText(scaleText);
        overlayView.setWinds(winds);

        mSightOverlay = (SightOverlay) mActivity.findViewById(R.id.sightOverlay);

        mNMainView.setObject(overlayView, winds, mSightOverlay);

        ImageButton zoomup = (ImageButton) mActivity.findViewById(R.id.zoomup);
		ImageButton zoomdown = (ImageButton) mActivity.findViewById(R.id.zoomdown);
		ImageButton camera = (ImageButton) mActivity.findViewById(R.id.camera);

		zoomup.setOnClickListener(mNMainView);
		zoomdown.setOnClickListener(mNMainView);
		camera.setOnClickListener(this);
		View settings = (View) mActivity.findViewById(R.id.settingsButton);
		ImageButton searchButton = (ImageButton) mActivity.findViewById(R.id.searchButton);
		locationButton = (CheckBox) mActivity.findViewById(R.id.locationButton);
		trackButton = mActivity.findViewById(R.id.trackButton);
		distanceButton = (CheckBox) mActivity.findViewById(R.id.distanceButton);
		routeButton = mActivity.findViewById(R.id.routeButton);
	    mNMainView.setLocationButton(locationButton);
		settings.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		trackButton.setOnClickListener(this);
		distanceButton.setOnClickListener(this);
		routeButton.setOnClickListener(this);
		attentionButton = (CheckBox) mActivity.findViewById(R.id.attentionButton);
		// Some layouts lack the attention button, so it is optional.
		if (attentionButton != null) {
		    attentionButton.setOnClickListener(this);
		}

        setupOverlayAndLogo(sd);
        if (!sd.windForecast) {
             disableForecast();
             
         }
        checkNavigationModule();
        int orientation = mActivity.getResources().getConfiguration().orientation;
        setConsoleOnRotation(orientation);

        // A track is restored only for a positive id; 0 or less means none.
        if (trackID > 0) {
            setTrack(trackID, true);
        }
    }

    /**
     * The main view counts for MainActivity or the Google Maps activity, but never for
     * MapOptionsActivity.
     */
    public void setupOverlayAndLogo(SettingsData sd) {
        boolean considerMainView = false;
        try {
            if ((mActivity instanceof MainActivity ||
                    mActivity instanceof GoogleMapsMainActivity) &&
                    !(mActivity instanceof MapOptionsActivity)){
                considerMainView = true;
            }
        } catch (Exception e) {
            if (mActivity instanceof MainActivity &&
                    !(mActivity instanceof MapOptionsActivity)){
                considerMainView = true;
            }
            BrinotorApplication.mNoGoogleClassFound = true;
        }
        setupOverlayAndLogoForMainView(sd, considerMainView);
    }

    public void setupOverlayAndLogoForMainView(SettingsData sd, boolean considerMainView) {
        ImageView googleLogo = (ImageView)mActivity.findViewById(R.id.googleLogo);
        boolean isGogleMaps = false;
        try{
            isGogleMaps = mActivity instanceof GoogleMapsMainActivity;
        }catch (NoClassDefFoundError e){
            BrinotorApplication.mNoGoogleClassFound = true;
        }
        // Checking instanceof against a class missing at runtime throws NoClassDefFoundError. It
        // is caught and recorded in mNoGoogleClassFound, and the logo stays invisible.
        int logoVisibility = isGogleMaps ? View.VISIBLE: View.INVISIBLE ;
        googleLogo.setVisibility(logoVisibility);

        // Bing/terrain overlays are enabled unless an S57 map is shown in the main view
        if ((sd.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING || sd.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN)
                && !(sd.selectedMap.isS57Mode() && considerMainView)) {
            int code = sd.mapOverlayV2.getOverlayCode();
            enableOSM(code);
            googleLogo.setVisibility(View.VISIBLE);
        } else {
            if (mNMainView.isOSMEnalbed()) {
                Log.d(TAG, "disableOSM");
                disableOSM();
                if (!isGogleMaps)
                    googleLogo.setVisibility(View.INVISIBLE);
            }

            // With an S57 chart selected while the Google Maps activity is showing, the app
            // switches to MainActivity. CLEAR_TOP reuses an existing instance, and the zero
            // transitions hide the swap.
            if (considerMainView) {
                Intent intent = null;
                try {
                    if (sd.selectedMap.isS57Mode() && mActivity instanceof GoogleMapsMainActivity) {
                        intent = new Intent(mActivity, MainActivity.class);
                    }
                }catch (NoClassDefFoundError e) {
                    BrinotorApplication.mNoGoogleClassFound = true;
                }
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mActivity.finish();
                    mActivity.overridePendingTransition(0, 0);
                    mActivity.startActivity(intent);
                    mActivity.overridePendingTransition(0, 0);
                }
            }
        }
    }

    private void checkNavigationModule() {
        SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0);
        boolean isNavigationModuleAvailable = Utils.isNavigationModuleAvailable(mActivity);
        if (isNavigationModuleAvailable) {
            routeEditConsoleContainer = (LinearLayout)mActivity.findViewById(R.id.route_edit_console_container);
            boolean isNavigating = mPreferences.getBoolean("NAVIGATING", false);
            boolean editing = mPreferences.getBoolean("editing_route", false);
            Log.i(TAG," isNavigating "+isNavigating);
            if (activeR != null) {
                // The navigation console shows only while navigating in the main map. Otherwise a
                // saved editing flag restores edit mode: the console and menu bar are hidden and
                // the map centres on the route.
                if (isNavigating && isInMainMap()) {
                    enableRouteNavigationConsole();
                } else if (editing) {
                    enableEditRouteMode();
                    disableRouteNavigationConsole();
                    mNMainView.routeDetailsController.hideUI();
                    ((Route)activeR).editing = true;
                    hideMenuBar();
                    mNMainView.getOverlayView().enableEditing(activeR);
                    mNMainView.setCenter(activeR.getPoint(), true);
                }
            }
        } else {
            // Without the navigation module the additional controls are hidden, then fetched again
            // with the undo button. Both branches reach the overlay at the end, so it must not be
            // null here.
            if (routeEditAdditionalControls != null) {
                routeEditAdditionalControls.setVisibility(View.GONE);
            }
            routeEditAdditionalControls = (LinearLayout)mActivity.findViewById(R.id.routeEditAdditionalControls);
            Button undo = (Button)mActivity.findViewById(R.id.routeUndoButton);
            mNMainView.setUndoButton(undo);
        }
        overlayView.setRouteLayout(routeEditAdditionalControls);
    }

    private void startDownloadService() {
    }

	public void onResume(){
        Utils.setViewVisibility(mActivity,R.id.skiroute_fl, View.VISIBLE);

        locationButton.setOnClickListener(this);
		
		if (mActivity.getParent() == null) {
			FlurryAgent.endTimedEvent("3 - Time spent in NewsStand");
			if (mActivity.getIntent().getAction() == null)
				FlurryAgent.endTimedEvent("1 - Time spent in Weather&Tides");
		}

        // Runs only when the products manager is unconfigured. The connection flag here is the
        // value from before this resume, since it is refreshed further down.
        if (!InAppProductsManager.isConfigured() && ApplicationCommonCostants.isConnectionAlive) {
            Log.i(TAG, "onResume, calling products manager");
            GetToken.GETTOKENINSTANCE.refreshToken(this);
        }

        // Cleared on each resume, so map info is saved again unless something sets it later.
        doNotSaveMapInfo = false;
        if(disableMapRefresh){
            disableMapRefresh = false;
        }

        // The drawing thread and the overlay handler are set up again on every resume.
        mapview.startDrawingThread(drawingThreadHandler);
        overlayView.setHandler(drawingThreadHandler);
        UdsManager.setMainActivity((MainActivityInterface) mActivity);
        mActivity.startService(mUdsManager);

        UgcNetManager instance = UgcNetManager.getInstance();
        instance.startUGCThread();
        instance.uploadAllData(getUploadUgcDataCallback());
        if (mAccountRequests != null){
            mAccountRequests.startRequestsThread();
        }
        HashMap<String,Vector<InAppBillingProduct>> tmpProductMap =  InAppProductsManager.getProductsMap();
        Vector<InAppBillingProduct> tmpProductVector = null;
        if (tmpProductMap != null){
            tmpProductVector = tmpProductMap.get("PURCHASED");
        }
        // The stored UGC_ON value wins when present. Without one, the default is true outside
        // boating or when at least one product is purchased, and false otherwise. The result is
        // written back, so the key always exists after a resume.
        boolean indexing_enabled = (!ApplicationCommonCostants.isBoating() || (tmpProductVector != null && tmpProductVector.size() >0)) ? mPreferences.getBoolean("UGC_ON", true) : mPreferences.getBoolean("UGC_ON", false);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("UGC_ON", indexing_enabled);
        editor.commit();
        activateUgc(indexing_enabled);

        Location location = null;
        try {
            NLocationManager.getInstance().setMain(mNMainView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
        	Locale current = Locale.getDefault();
        	Log.i("LANGUAGE ",""+current.getLanguage().toUpperCase(current));
            String lan=current.getLanguage().toUpperCase(current);
            // Only IT, FR, ES and DE pass through. Any other language, for example PT, falls back
            // to EN.
            if(!lan.equals("IT") && !lan.equals("FR") && !lan.equals("ES") && !lan.equals("DE"))
            	lan="EN";
            
            NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();
            navManager.syncSetLanguage(lan);
            // UGC follows the preference only below 13.0 metres per pixel. At 10.0 the stored
            // choice applies; at 13.0 or more it is always switched off.
            if (extents.metersPerPixel < 13.0) {
                navManager.syncActivateUgc(indexing_enabled);
            } else {
                navManager.syncActivateUgc(false);
            }

            NLocationManager.init(mActivity.getApplicationContext(), mNMainView);

            NLocationManager mLocationManager = NLocationManager.getInstance();
            NOverlayView overview = mNMainView.getOverlayView();
            if(mLocationManager != null && mLocationManager.isEnabled()){
                location = mLocationManager.getLastGpsLocationForBanner();

                // force recall of location listener in order to initialize correctly the other buttons
                mLocationManager.forceGpsLocationChanged();

                if (overview.showGpsIcon(true)) {
                    overview.setViewsInPosition();
                }
            } else{
                mNMainView.resetLocationButton();
                overview.hideGpsIcon();
                if (!overview.isDistanceVisible()) {
                    // With no GPS and no distance shown, both pins are disconnected and reset to
                    // the plain pin icon.
                    overview.pin2.connected = overview.pin1.connected = false;
                    overview.pin1.setIconId(R.drawable.pin);
                    overview.pin2.setIconId(R.drawable.pin);
                }
                location = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent it = mActivity.getIntent();
        handleIntent(it);

        if (isInMainMap()) {
            mBanner.setContext(mActivity);
            mBanner.restoreCookieStore();
            mBanner.startThread();

        }
       
        // An empty default lets the action comparison run without a null check.
        String action = "";
        if (it != null && it.getAction() != null)
            action = it.getAction();

        mPreferences.getBoolean("FIRSTDOWNLOADSTARTED", false);
        boolean start_cs_service = false;

        // The track service is started and bound unless the intent carries the sight action or
        // tide mode is on. Binding through the application context ties it to the application
        // rather than this activity.
        if (!action.equals("it.brinotor.myinfo.SIGTH_ACTION") && !tideAndCurrentEnabled)
            start_cs_service = true;

        if (start_cs_service) {
            mActivity.startService(mIntentTrackService);
            mActivity.getApplicationContext().bindService(mIntentTrackService, this, Context.BIND_AUTO_CREATE);
        }

        if (startup) {
                if (!alreadServingStartup) {
                    alreadServingStartup = true;
                    if (mBanner != null) {
                        // The first startup resume delays the banner by 60 s, and
                        // alreadServingStartup stops it being posted twice. With no GPS location
                        // the delayed fetch does nothing, because the runnable skips a null
                        // location.
                        mHandler.postDelayed(new BannerRunnable(mBanner, location), 60*1000);
                    }
                }
        } else {
            if (mBanner != null) {
                mBanner.getBanner(location);
            }
        }
        
        // The notifier is registered again on every resume, and the connection flag is refreshed
        // straight after.
        ConnectionBroadcastReceiver.addNotifier(connectionNotifier);
        ApplicationCommonCostants.isConnectionAlive = ConnectionBroadcastReceiver.isConnectionEnabled(mActivity);

        if (!tideAndCurrentEnabled) {
            initTileManager();
        }

        // FIRST_START is cleared at once, so this branch runs on one resume only. Outside boating,
        // or outside S57 coverage, the map zooms for the banner; otherwise the download selector
        // opens.
        isFirstStart = mPreferences.getBoolean("FIRST_START", true);
        if (isFirstStart) {
            mPreferences.edit().putBoolean("FIRST_START", false).commit();
            if (!ApplicationCommonCostants.isBoating() || !getMainView().isInsideS57()) {
                zoomToShowBannerIfNeeded();
            } else {
                startDownloadSelector(this);
            }
        }
        // After the first resume, later resumes fetch the banner immediately instead of delaying
        // it.
        startup = false;

        if (mBarController != null && mBarController.isLoaded()) {
            mBarController.showSeekBar();
        }

        if (SaveLoginInformation.exists()) {
            if (!SaveLoginInformation.hasBeenRead()) {
                readLoginInformation();
            }
        } else {
            new SaveLoginInformation().saveInfo();
        }

        try {
            NLocationManager.getInstance().addListener(mNMainView.getOverlayView());
            NLocationManager.getInstance().forceGpsLocationChanged();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        Log.i(TAG, "Setup Sonar Charts");
        initChartSelectorHandlerIfNeeded();
        chartSelectorHandler.setupSonarChartsButton();
        sendMapParameters();
        if (mNMainView != null) {
            if (overlayView != null) {
                overlayView.setDistanceUnits(settingsData.distanceUnits);
            }
            mNMainView.refreshMap();
        }
        // Restored pins get their distance balloon back and the distance button is set on;
        // otherwise the balloon is hidden.
        if (mNMainView.getOverlayView().pinsEnabled()) {
        	mNMainView.getOverlayView().setDistanceForPins();
			setDistanceButton(true);
		} else {
			mNMainView.getOverlayView().hideBaloonDistance();
		}
        // A pending route result is applied once and then cleared, so a later resume does not move
        // to it again.
        if (routeResultIntent != null) {
            moveToRoute(routeResultIntent, true);
        }
        routeResultIntent = null;
        if (mIsBasemapDownloading) {
            mNMainView.showNewProgressBar();
        }

        // Expired products are checked only when a nav product is owned, after the initial
        // startup, while the activity is not finishing and is in the main map.
        if (!InAppProductsManager.getAllNavProductsPurchased().isEmpty()) {
            //here we want to check all products only if we have at least one nav product
            SettingsActivity.resetUGCIfNeeded(mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating",0));
            if (!isInitialStartup && !mActivity.isFinishing()) {
                if (isInMainMap()) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkExpiredProducts();
                        }
                    });
                }
            }
        }

        if (updateManager != null) {
            updateManager.checkForUpdate();
        }
        // Edit mode is re-entered when the route button is enabled but not selected.
        if (isRouteButtonEnabled() && routeButton.isSelected() == false && isInMainMap()) {
            enableEditRouteModeAfterResume();
        }
        // The User is keeping the distance visualized
        if (((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mVisible && !mNMainView.getOverlayView().pinsEnabled() && isInMainMap()) {
            //We are in the main activity and we have to show the distance starting from the status saved
            if(mNMainView != null) {
                restoreDistanceAfterOverlayChanged();
            }
        }
        showGiftDialogIfNeeded();
        showEndNavPlusTrialNotificationIfNeeded();
        if (mNMainView != null && mNMainView.mEditRouteController != null
                && mNMainView.mEditRouteController.isRouteInEditMode()) {
                mNMainView.mEditRouteController.startUI();
        }
    }

    /**
     * Holds the banner and location weakly, so the 60 s delayed post keeps neither alive. If
     * either has been collected or was null, run does nothing.
     */
    private static class BannerRunnable implements Runnable {
        private WeakReference<GetBanner> banner;
        private WeakReference<Location> location;

        BannerRunnable(GetBanner banner, Location location) {
            this.banner = new WeakReference<>(banner);
            this.location = new WeakReference<>(location);
        }

        @Override
        public void run() {
            GetBanner b = banner.get();
            Location l = location.get();
            if (b != null && l != null) {
                b.getBanner(l);
            }
        }
    }

}
