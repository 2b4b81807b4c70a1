package it.brinotor;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.hcs.utils.ioperations.StreamUtils;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.UploadUgcData;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.managers.UpdateManager;
import it.brinotor.map.GoogleMapsMainView;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.map.SavedData;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.FacebookManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.ski.downloadservice.DownloadService;
import it.brinotor.track.SkiTrackActivity;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.uds.UdsManager;
import it.brinotor.utils.StorageUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navtrack.Track;

public class CommonBase implements DialogInterface.OnClickListener, View.OnClickListener, RouteManager.RouteStatesListener, ServiceConnection,
																XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener, GetTokenInterface 
{

	private static final String TAG = CommonBase.class.getSimpleName();

	public SettingsData settingsData;
	
	protected Activity mActivity;
	 
    protected NMainView mNMainView;
    protected SharedPreferences mPreferences;
    
    // Map extents & Scale
    protected static MapInfos extents; 
   
	// Handler for UI
	private Handler mHandler;
    
    // TrackData & service 
   	private int trackID;
	private Track mTrack;
    private Intent mIntentTrackService;

	int offset;

	private int mSavedLastX;
	private int mSavedLastY;

    private GetBanner mBanner;
    
    private boolean disableMapRefresh;
    
    private Intent mUdsManager;

    private boolean shouldShowAttention;
    
    private boolean isInitialStartup;
    
    private boolean startup;
	private boolean mDontReloadExtents;

	private ConnectionBroadcastReceiver mConnBroadcastReceiver;

	private UploadUgcData uploadUgcDataCallback;
	Route activeR;
	
	private static boolean gpsAlertShown = false;
	LocalBroadcastManager mBroadcastManager;
	
	Intent downloadService;
	
	NavNetworkLoggerSendThread mTideAndCurrentThread;
	
	private UgcNetManagerListener mUgcListner;
	private View mTapOverlay;
	protected NOverlayView overlayView;
	private UpdateManager updateManager;
	private AccountRequests mAccountRequests;
	private ConnectionNotifier connectionNotifier;
	
    private static volatile TileManagerWifiLockListener wifiLockListener = null;

	final BroadcastReceiver disableLocationButtonBroadcastReceiver;
	private final BroadcastReceiver dialogReceiver;
	private final BroadcastReceiver attentionReceiver;
	private final BroadcastReceiver updateReceiver;
	private final BroadcastReceiver giftReceiver;

	/**
	 * Builds the map view by reflection from the class the activity returns, which needs a public
	 * (Context, AttributeSet) constructor. If that fails it falls back to GoogleMapsMainView, then
	 * to a plain NMainView. With setContent false it only builds when no view exists yet.
	 */
	private void initMainView(Boolean setContent) {
		if (setContent || mNMainView == null) {
			FrameLayout mainframe = (FrameLayout) mActivity.findViewById(R.id.mainviewFrame);
			
		    // mActivity must implement MainActivityInterface. This cast is outside the try, so a
		    // failure here is not caught by the fallback.
		    Class<? extends NMainView> mainViewCls = (Class<? extends NMainView>) ((MainActivityInterface)mActivity).getMainViewCls();
			
		    try {
		    	Constructor<? extends NMainView> mainViewCstr = mainViewCls.getConstructor(Context.class, AttributeSet.class);
		    	mNMainView = mainViewCstr.newInstance(mActivity, null);
		    }
		    catch(Exception e) {
		    	e.printStackTrace();
		    	try {
			    	mNMainView = new GoogleMapsMainView(mActivity, null);
		    	} catch(IllegalArgumentException | IllegalStateException aux) {
		    		mNMainView = new NMainView(mActivity, null);
		    	}
		    }
		    finally {
		    	// Whatever happened above, a non-null view is always added to the frame.
		    	if (mNMainView == null)
		    		mNMainView = new NMainView(mActivity, null);
		    	
		    	mainframe.addView(mNMainView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		    }
		    
			// Added after the map view, so the FrameLayout draws it on top and it receives touches
			// first.
			mTapOverlay = new View(mActivity, null);
		    mainframe.addView(mTapOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
	
    /**
     * Order matters here: setContentView must come before initMainView so R.id.mainviewFrame
     * exists, and initMainView must come before mUgcListner.setMainView and NLocationManager.init,
     * which both take mNMainView. mUgcListner, uploadUgcDataCallback and mHandler are not assigned
     * here, so they must already be set when onCreate runs.
     */
    public void onCreate(Bundle savedInstanceState) 
    {
		Log.w(TAG, "onCreate(): " + this.toString()); 
		
		disableMapRefresh = true;
		
		Context appContext = mActivity.getApplicationContext();
		
		if (!BrinotorApplication.getAppConfig().getNavManager().isInitialized()) {
			Log.e(TAG,"onCreate - application not yet initialized");
			BrinotorApplication.getAppConfig().getNavManager().InitNav();
		}
		
		mActivity.getResources().getBoolean(R.bool.isTablet); 
		
		if (savedInstanceState != null)
			mDontReloadExtents = savedInstanceState.getBoolean("dontReloadExtents", false);
		else
			mDontReloadExtents = false;
		       
	 	// Result code 1 is returned to the caller unless it is changed later.
	 	mActivity.setResult(1);
	 	
	 	mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0);
        if (ApplicationCommonCostants.getDeviceId() == null)
        	ApplicationCommonCostants.setDeviceId(appContext);
        startup = true;
        // Defaults to false when the key is absent. The attention flag starts with the same value.
        isInitialStartup = mPreferences.getBoolean("initialStart", false);
        shouldShowAttention = isInitialStartup;

        GetToken.GETTOKENINSTANCE.refreshToken(); 
          
		if( savedInstanceState != null) {
			// Only the x key is checked; the y value is read on the assumption that both were
			// saved together.
			if (savedInstanceState.containsKey("last_pos_x") ) {
				mSavedLastX = savedInstanceState.getInt("last_pos_x");
				mSavedLastY = savedInstanceState.getInt("last_pos_y");
			}	
		}
		
        // Copy the KMZ icons from the raw resources to the icon folder
        if (StorageUtils.isExternalStorageMounted()) {
			try {
				InputStream fIn;
				
				fIn= mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_brinotor_logo);    			
				File brinotorLogo = new File(ApplicationCommonPaths.iconPath,"kmz_brinotor_logo.png");
				StreamUtils.copy(fIn, brinotorLogo);
				StreamUtils.close(fIn);
				
				fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_end_icon);
				File endIcon = new File(ApplicationCommonPaths.iconPath,"kmz_end_icon.png");
				StreamUtils.copy(fIn, endIcon);
				StreamUtils.close(fIn);
	
				fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_photowp_icon);
				File photoMarkerIcon = new File(ApplicationCommonPaths.iconPath,"kmz_photowp_icon.png");
				StreamUtils.copy(fIn, photoMarkerIcon);
				StreamUtils.close(fIn);

				fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_start_icon);
				File startIcon = new File(ApplicationCommonPaths.iconPath,"kmz_start_icon.png");
				StreamUtils.copy(fIn, startIcon);
				StreamUtils.close(fIn);
						
				fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_wp_icon);
				File markerIcon = new File(ApplicationCommonPaths.iconPath,"kmz_wp_icon.png");
				StreamUtils.copy(fIn, markerIcon);
				StreamUtils.close(fIn);
	
			} catch (Exception e) {
				Log.e(TAG,"error copying raw resources");
				e.printStackTrace();
			}
		} else {
			// show() does not block, so the rest of onCreate still runs. Pressing OK finishes the
			// activity.
			AlertDialog noStorageDialog = new AlertDialog.Builder(mActivity).create();
			noStorageDialog.setTitle(mActivity.getString(R.string.alert_sd_not_found));
			noStorageDialog.setMessage(mActivity.getString(R.string.alert_mount_sd));
			noStorageDialog.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.cancel();
					mActivity.finish();
				}
			});
			noStorageDialog.show();
		}

		FacebookManager.get().checkLogin(mActivity);
		
		settingsData = SettingsData.getInstance(mActivity);
		Bundle bundle = mActivity.getIntent().getExtras();
		// With no extras the wind overlay is reset to false, and either way the value is
		// persisted.
		if (bundle != null)
			settingsData.windForecast = bundle.getBoolean("WIND_OVERLAY");
		else
			settingsData.windForecast = false;
		settingsData.doSave();
		
        mIntentTrackService = new Intent(appContext, TrackService.class);
		mTrack = null;
		       
		mActivity.setContentView(((MainActivityInterface)mActivity).getLayoutID());
     
        initMainView(true);
         
        mUgcListner.setMainView(mNMainView);
        
        NLocationManager.init(appContext, mNMainView);
        try {
        	// gpsAlertShown is static, so the disabled-GPS alert appears at most once per process,
        	// even across recreated activities. Any exception here skips the alert without setting
        	// the flag.
        	if (!NLocationManager.getInstance().enableGPS() && !gpsAlertShown) {
        		Utils.showGpsDisabledAlert(mActivity);
        		gpsAlertShown = true;
        	}
        } catch (Exception e) {
			e.printStackTrace();
		}
      
		SavedData saved_data = createOrLoadSavedData();

		boolean extentsLoadedFromPreferences = saved_data.stateReaded();

		mAccountRequests = new AccountRequests(mActivity, TAG);
		mAccountRequests.setResultListener(new AccountRequests.LoginResultListenerInterface() {
			
			@Override
			public void getLoginResult(int loginResult) {
				// A 403 result is handled by posting the wrong-password dialog through mHandler
				// instead of showing it from the callback directly.
				if (loginResult == 403) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mAccountRequests.showWrongPasswordDialog();
						}
					});
				}
			}
		});
		
		uploadUgcDataCallback.setAccountRequest(mAccountRequests);
		
		mBanner = new GetBanner(mActivity);
		
		loadMap();
		
        Log.w(TAG, "Create activity " + mActivity.toString());
      
        mConnBroadcastReceiver = new ConnectionBroadcastReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so it must be unregistered from that same
        // context.
        appContext.registerReceiver(mConnBroadcastReceiver, filter);

        mUdsManager = new Intent(appContext, UdsManager.class);
        
        connectionNotifier = new ConnectionNotifier(this);
        
        ApplicationCommonCostants.isConnectionAlive = BrinotorApplication.getConnectionManager().isActiveNetworkConnected();

        // Static and volatile: created once per process and tied to the first activity that gets
        // here.
        if (wifiLockListener == null)
        	wifiLockListener = new TileManagerWifiLockListener(mActivity);

        
		IntentFilter disableLocationButtonFilter = new IntentFilter();
		IntentFilter attentionButtonFilter = new IntentFilter();
		attentionButtonFilter.addAction("handle_attention");
		disableLocationButtonFilter.addAction("disable_location_button");

		downloadService = new Intent(mActivity, DownloadService.class);
		downloadService.setAction("DOWNLOADCHARTSACTION");

		mBroadcastManager = LocalBroadcastManager.getInstance(mActivity.getApplicationContext());
		
		mBroadcastManager.registerReceiver(disableLocationButtonBroadcastReceiver, disableLocationButtonFilter); 
		mBroadcastManager.registerReceiver(attentionReceiver, attentionButtonFilter);
		
		if (isInitialStartup) {
			updateManager = new UpdateManager(mActivity);
			IntentFilter updateFilter = new IntentFilter();
			updateFilter.addAction("update_show");
			mBroadcastManager.registerReceiver(updateReceiver, updateFilter);
			
			// Recentres on GPS only on an initial startup in boating mode and when no extents were
			// read from saved data.
			if (ApplicationCommonCostants.isBoating() && !extentsLoadedFromPreferences) {
				centerAppOnGpsPoint();
			}
		}
		
		IntentFilter detailsFilter = new IntentFilter("show_product_details");
		detailsFilter.addAction("show_products");
		mBroadcastManager.registerReceiver(dialogReceiver, detailsFilter);

		IntentFilter giftFilter = new IntentFilter();
		giftFilter.addAction("gift_ok");
		giftFilter.addAction("gift_exit");
		mBroadcastManager.registerReceiver(giftReceiver, giftFilter);
		
		// Started at most once per CommonBase instance.
		if (mTideAndCurrentThread == null) {
			mTideAndCurrentThread = new NavNetworkLoggerSendThread();
			mTideAndCurrentThread.start();
		}
        NavBasemapsDownloader tmpBasemaDownloader = BrinotorApplication.getNavBasemapsDownloader();
        if (tmpBasemaDownloader != null)
        	tmpBasemaDownloader.addListener(this);
    }
    
    /**
     * Only recentres when GPS is enabled and the last fix has both coordinates non-zero. A zero x
     * or y is treated as no fix. This relies on extents having been set by createOrLoadSavedData.
     */
    private void centerAppOnGpsPoint() {

    	NLocationManager loc = null; 
		try {
			loc = NLocationManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (loc != null && loc.isEnabled()) {
			Point latestGpsPoint = loc.getLastGpsPoint();			
			if (latestGpsPoint.x != 0 && latestGpsPoint.y != 0) {
				final int tmpMapSize = extents.mapSize;
				final double tmpMetersPerPixel = extents.metersPerPixel;
				if (tmpMapSize > 0 && tmpMetersPerPixel > 0) {
					// Half the map side in metres, e.g. mapSize 1000 px at 2.5 m/px gives 1250, so
					// the extents become a 2500 m square centred on the fix. North is y plus the
					// offset, so y grows northward.
					final int offset = (int) (tmpMapSize*tmpMetersPerPixel/2.);
					extents.setWest(latestGpsPoint.x - offset);
					extents.setNorth(latestGpsPoint.y + offset);
					extents.setEast(latestGpsPoint.x + offset);
					extents.setSouth(latestGpsPoint.y - offset);
				}
			}
		}		

	}
    
	/**
	 * Passes the saved last position to the track screen. The result returns under request code
	 * 0x003C.
	 */
	protected void startTrackActivity() {
		final Intent i = new Intent(mActivity, SkiTrackActivity.class);
		i.putExtra("mSavedLastX", mSavedLastX);
		i.putExtra("mSavedLastY", mSavedLastY);
		mActivity.startActivityForResult(i, 0x003C);
		Utils.setViewVisibility(mActivity, R.id.speedforskitrack, View.VISIBLE);
		Utils.setViewVisibility(mActivity, R.id.completeskitrack, View.GONE);
	}
    
    private void showProductList() {
		final Intent intent = new Intent(BrinotorApplication.getAppContext(), ProductListActivity.class);
		// The result comes back in onActivityResult under request code 1010.
		mActivity.startActivityForResult(intent, 1010);
	}
    
    private void showSpecificProduct(Intent intent) {
		Bundle extras = intent.getExtras();
		// Both STORE_ID and TYPE must be present, otherwise nothing opens. All extras are
		// forwarded unchanged.
		if (extras != null && extras.containsKey("STORE_ID") && extras.containsKey("TYPE")) {
			Intent productIntent = new Intent(mActivity, ProductDetailsActivity.class);
			productIntent.putExtras(extras);
		    mActivity.startActivityForResult(productIntent, 1020);
		}		
	}
    
    /**
     * extents is static and shared by every instance. Saved bounds reuse the existing object.
     * Otherwise a new default box replaces it and trackID resets to 0.
     */
    private SavedData createOrLoadSavedData() {
    	SavedData saved_data = new SavedData("Boating");
	   	if (saved_data.stateReaded()) {
    		if (extents == null)
    			extents = new MapInfos();
			extents.setWest(saved_data.west);
			extents.setNorth(saved_data.north);
			extents.setEast(saved_data.east);
			extents.setSouth(saved_data.south);
			trackID = saved_data.trackID;
			Log.i(TAG, " is some route: "+ saved_data.routeID);
			if (saved_data.routeID > 0 ) {
				// A route that fails to load is only logged, so activeR keeps whatever it held
				// before.
				try {
					activeR = Route.loadRoute(saved_data.routeID, mActivity.getApplicationContext());
					((Route)activeR).editing = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        } else {
        	extents = new MapInfos();
        	// The default box is square: east minus west and north minus south are both 8192000.
        	extents.setWest(-14096000);
			extents.setNorth(10096000);
			extents.setEast(-5904000);
			extents.setSouth(1904000);
			trackID = 0;
        }
	   	
	   	return saved_data;
    }
	
	/**
	 * Applies only off HD tablets while a route is in the console. Landscape hides the navigation
	 * console; portrait shows it and applies offset to both zoom groups.
	 */
	private void setConsoleOnRotation(int orientation) {
		if (!Utils.isHDonTablet(mActivity) && mNMainView.routeInConsole) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				HCSRelativeLayout layout = (HCSRelativeLayout) mActivity.findViewById(R.id.search_zoom_in_group);
				HCSRelativeLayout layout1 = (HCSRelativeLayout) mActivity.findViewById(R.id.search_zoom_in_group_down);
				if (Utils.isNavigationModuleAvailable(mActivity) && overlayView != null) {
					overlayView.hideRouteNavigationConsole();
					mNMainView.autozoom(0, 0, true, true);
				}
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (Utils.isNavigationModuleAvailable(mActivity) && overlayView != null) {
					overlayView.showRouteNavigationConsole();
					mNMainView.autozoom(0, 0, true, true);
				}
				HCSRelativeLayout layout = (HCSRelativeLayout) mActivity.findViewById(R.id.search_zoom_in_group);
				if (layout != null)
					layout.setRouteConsoleLayout(offset);
				HCSRelativeLayout layout2 = (HCSRelativeLayout) mActivity.findViewById(R.id.search_zoom_in_group_down);
				if (layout2 != null)
					layout2.setRouteConsoleLayout(offset);
			}
		}
	}

    public void onConfigurationChanged(Configuration newConfig) 
    {
    	// Requires mNMainView, which is set in onCreate.
    	mNMainView.notifyConfigurationChanged(newConfig);
		
        if (!Utils.isHDonTablet(mActivity)) {        	
        	int orientation = newConfig.orientation;
        	setConsoleOnRotation(orientation);
        }
        
		// The plot invalidation is deferred through mHandler instead of running inline with the
		// configuration change.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				final XYPlotHCS altitudePlot = (XYPlotHCS) mActivity.findViewById(R.id.altitudePlot); 
				final XYPlotHCS speedPlot = (XYPlotHCS) mActivity.findViewById(R.id.speedPlot);
				if (speedPlot != null)
					speedPlot.invalidateOldDraw();
				if (altitudePlot != null)
					altitudePlot.invalidateOldDraw();
			}
		});
		
		if (mAccountRequests != null)
			mAccountRequests.updateDialogIfNecessary();
    }
 
}
