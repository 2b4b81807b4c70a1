package it.brinotor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.androidplot.xy.SimpleXYSeries;
import com.flurry.android.FlurryAgent;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.UploadUgcData;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.managers.UpdateManager;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.map.SightOverlay;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.weather.WindBarController;
import it.brinotor.weather.WindViewController;
import it.brinotor.widgets.TitleBarHandler;
import it.brinotor.widgets.handset.ActionSheet;
import java.lang.ref.WeakReference;
import java.util.Timer;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;
import galberio.navtrack.Track;

/**
 * Shared map-screen logic that the main activity delegates to. It acts as its dialog, click,
 * route, track service, chart sample, basemap download and token callback.
 */
public class CommonBase implements DialogInterface.OnClickListener,  View.OnClickListener, RouteManager.RouteStatesListener, ServiceConnection, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener, GetTokenInterface {
	protected Activity mActivity;
	protected NMainView mNMainView;	
	private Handler mHandler;
	public enum Mode { NORMAL_MODE, INSTALL_MODE, UNINSTALL_MODE }
	private Mode mode; 	
	private TitleBarHandler handler;
	protected NMapView mapview = null;
	private GetBanner mBanner;
	public SettingsData settingsData;
	protected SharedPreferences mPreferences;
	protected NOverlayView overlayView;
	private static Bitmap iconBitmap;
	private SightOverlay mSightOverlay;	
	
	private static final String TAG = CommonBase.class.getSimpleName();
	private static final String DEBUGTAG = "ScreenDebug";

	public static final int NOVERLAY = -1;
	public static final int QUICKINFO = 1;
	public static final int SEARCH = 2;
	public static final int MOVETO = 3;
	public static final int NAVTO = 4;
	public static final int SETROUTE = 5;
	public static final int TERRAIN = 6;
	public static final int SETTRACK = 7;
	public static final int PICTURE_RESULT = 8;
	public static final int SETTINGS_RESULT = 9;
	public static final int WINDOVERLAY = 10;
	public static final int SEARCHFORROUTE = 11;
	public static final int UDS = 20;
	public static final int ROUTETO = 21;
	public static final int MOVETOLATLON = 6;
	public static final int MYINFO = 30;
	public static final int SKITRACK = 60;

	public static final int START_ADVANCED_MAP_OPTIONS = 11000;
	public static final int PURCHASE_NAVIGATION_MODULE_REQUEST = 40;	
	public static final int MENU_REQUEST = 50;
	public static final int SEE_ALL_LIST_ACTIVITY           = 1000;
	public static final int PRODUCT_LIST_ACTIVITY           = 1010;
	public static final int ADVANCED_ROUTE_DETAILS          = 2000;
	public static final int MAP_OPTIONS_ACTIVITY            = 1020;
	public static final int PRODUCT_DETAILS_ACTIVITY        = 1020; 
	public static final int GOOGLE = 1;
	public static final int BING = 5;
	public static final int REQUEST_BASEMAP_DOWNLOAD        = 11010;
	public static final int NAV_MODULE_PURCHASED			= 11040;
	public static final int NAV_PLUS_MAP_UPDATE             = 11030;
	public static final int REQUEST_FIRST_NPLUS_MAP_UPDATE  = 11020;
	public static final int DEFAULT_REQUEST_CODE            =    -1;
	
	private boolean isFirstStart;
	/**
	 * Delay in milliseconds, 1 * 1000 = 1000, used to debounce "update_show" broadcasts.
	 */
	private final long DELAYTIME =  1 * 1000;
	private String mLatestRegionPurchased = "";
	private boolean startup = false;	
	private boolean alreadServingStartup = false;
	
	public static final String MULTIDIALOG_TAG = "MultiDialog";
	public static final String MYINFO_RESTART_ACTION = "it.brinotor.myinfo.MYINFO_RESTART_ACTION";
	public static final String WIND_ACTION = "it.brinotor.myinfo.WIND_ACTION";
	public static final String PLAYBACK_ACTION = "it.brinotor.track.PLAYBACK_ACTION";
	public static final String SIGHT_ACTION = "it.brinotor.myinfo.SIGTH_ACTION";
	public static final String PIN_ACTION = "it.brinotor.myinfo.PIN_ACTION";
	public static final String INITIAL_START_KEY = "initialStart";	
	private static final String EDITING_ROUTE = "editing_route";	
	public static final String PROMPT_SHOW_KEY = "didShowProductRenewPrompt";
	public static final String PROMPT_UPDATE_KEY = "shouldUpdateProductRenewPrompt";
	public static final String ATTENTION_SHOW_KEY = "shouldShowAttention";
	public static final String DOWNLOAD_ACTIVE = "SETTINGS_DOWNLOAD_ACTIVE";
	public static final String OVERLAY_GOOGLE_MAPS = "GoogleMapsMainActivity";
	public static final String OVERLAY_NONE = "MainActivity";
	protected static final int MODE_NONE = 0;
	protected static final int MODE_SIGHT = 1;
	protected static final int MODE_TIDE = 2;
	protected static final int MODE_PLAYPACK = 3;
	
	private static boolean gpsAlertShown = false;
	/**
	 * Volatile because the static listener may be read and written from different threads.
	 */
	private static volatile TileManagerWifiLockListener wifiLockListener = null;
	private static int inforouteBoxHeight = -1;
	
	public static final String navLogoFB = "http://cdn.example:8080/icons/LogoAnd.png";
	private static Uri picture = null;	

	private WindBarController mBarController;
    private WindViewController winds;

	private ConnectionNotifier connectionNotifier;	
	boolean enableForecast = false;
	private boolean sightEnabled = false;

	private Timer timer;
	private TrackItem mActiveTrackItem;
	private Track mTrack;	

	private SkiTrack skiTrack;
	private SimpleXYSeries speedSeries;
	private SimpleXYSeries altitudeSeries;
	private TrackService mTrackService;	
	private boolean tideAndCurrentEnabled = false;
	private boolean isExiting = false;
	private Intent mIntentTrackService;	
	private boolean windEnabled = false;
	private boolean mDontReloadExtents = false;
		
	private String locationName = null;
	
	private static final String NAVIGATING = "NAVIGATING";
	private static final String NAVIGATING_OFFSET = "NAVIGATING_OFFSET";
	private static final String NAVIGATING_OFFSET_X = "NAVIGATING_OFFSET_X";
	private Intent mUdsManager;

	private Dialog mSpeedDialog;
	private Dialog mElevationDialog;
	private Dialog mRunsDialog;
	private Dialog mTimeDialog;
	private Dialog mVerticalDialog;
	private Dialog mDistanceDialog;

	private boolean MYINFO_SIGHT = false;
	private static boolean isPreview = false;

	private TextView routeDistance;

	Route activeR;
	private Runnable bannerRunnable;
	private ChartSelectorHandler chartSelectorHandler;
	private AccountRequests mAccountRequests;
	private RouteManager mRouter;
	private int mSavedLastX;
	private int mSavedLastY;
	private View mTapOverlay;
	private ActionSheet mTrackDialog;
	private Timer mUgcRefreshTimer;
	private Intent routeResultIntent;
	private int trackID;
	private Runnable updateSample;
	
	/**
	 * Static nested class holding only a WeakReference, so a registered receiver does not keep
	 * this CommonBase or its Activity reachable. Once the instance has been collected, broadcasts
	 * are dropped silently.
	 */
	private static class UpdateReceiver extends BroadcastReceiver {
		private WeakReference<CommonBase> commonBaseRef;
		
		public UpdateReceiver(CommonBase commonBase) {
            commonBaseRef = new WeakReference<CommonBase>(commonBase);
        }
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;			
			CommonBase instance;
			if(intent == null)
				return;
			action = intent.getAction();
			instance = commonBaseRef.get();
			if(instance == null)
				return;
			// Only the "update_data" action refreshes the ski panels, and its case is ignored.
			if(action.equalsIgnoreCase("update_data"))
				instance.updateGeneralInfos(intent);
		}
	}
	
	/**
	 * Pushes one ski statistics broadcast into the upper and lower summary panels and the six
	 * detail dialogs. Every missing extra falls back to 0, so a partial intent shows zeros rather
	 * than keeping the old values.
	 */
	void updateGeneralInfos(Intent intent) {
		int runNum = intent.getIntExtra("runs", 0);
		int liftNum = intent.getIntExtra("KEY_LIFTS", 0);
		Utils.setSKIRuns(mActivity.findViewById(R.id.completeski_uppper), runNum);		

		SettingsData settings = SettingsData.getInstance(mActivity);
		double maxSpeed = intent.getDoubleExtra("KEY_MAX_SPEED_RUN", 0);
		Utils.setSKIMaxSpeed(mActivity.findViewById(R.id.completeski_uppper), maxSpeed, settings.distanceUnits);

		int elevation = intent.getIntExtra("altitude", 0);
		Utils.setSKIAltitude(mActivity.findViewById(R.id.completeski_uppper), elevation, settings.distanceUnits);

		double skiTime = intent.getLongExtra("ski_time", 0);
		Utils.setSKITime(mActivity.findViewById(R.id.completeski_lower), (long) skiTime);

		double skiDistance = intent.getDoubleExtra("ski_distance", 0);
		Utils.setSKIDistance(mActivity.findViewById(R.id.completeski_lower), skiDistance, settings.distanceUnits);

		double skiSteps = intent.getIntExtra("ski_down_step", 0);
		Utils.setSKIVerticalValues(mActivity.findViewById(R.id.completeski_lower), (int) skiSteps, settings.distanceUnits);
		
		Utils.updateSkiTrackSpeedDialog(mSpeedDialog, maxSpeed, settings.distanceUnits, intent.getDoubleExtra("KEY_AVG_RUN", 0), intent.getDoubleExtra("KEY_MAX_SPEED_LAST_RUN", 0));
		Utils.updateSkiTrackRunsDialog(mRunsDialog, runNum, liftNum);
		Utils.updateSkiTrackElevationDialog(mElevationDialog, elevation, settings.distanceUnits, intent.getDoubleExtra("KEY_MAX_ELEVATION", 0), intent.getDoubleExtra("KEY_MIN_ELEVATION", 0));
		Utils.updateSkiTrackTimeDialog(mTimeDialog, (long) skiTime, intent.getLongExtra("KEY_LIFT_TIME", 0));
		Utils.updateSkiTrackVerticalDialog(mVerticalDialog, (int) skiSteps, settings.distanceUnits, intent.getIntExtra("KEY_LIFT_VERTICAL", 0), intent.getIntExtra("KEY_TOTAL_VERTICAL", 0));
		Utils.updateSkiTrackDistanceDialog(mDistanceDialog, skiDistance, settings.distanceUnits, intent.getDoubleExtra("KEY_LIFT_DISTANCE", 0), intent.getDoubleExtra("KEY_TOTAL_DISTANC", 0));
	}
	
    public static boolean isGpsAlertShown() {
		return gpsAlertShown;
	}
	public NMainView getMainView() {
		return mNMainView;
	}
	public AccountRequests getAccountRequest() {
		return mAccountRequests;
	}
	public View getTapOverlay() {
		return mTapOverlay;
	}
	public NMapView getMapView() {
		return mapview;
	}
	public Activity getMainActivity() {
		return mActivity;
	}
	public Route getActiveRoute() {
		return activeR;
	}
	public void setActiveRoute(Route r) {
		activeR = r;
	}
	
	/**
	 * The activity must implement MainActivityInterface, or an IllegalArgumentException is thrown
	 * before any field is set. The Handler created here binds to the calling thread's Looper, so
	 * construct this on a thread that has one.
	 */
	public CommonBase(Activity activity) {
		if(!(activity instanceof MainActivityInterface))
			throw new IllegalArgumentException("Doesn't implement MainActivityInterface");
		mActivity = activity;
		mHandler = new Handler();
		mUgcListner = new UgcNetManagerListener(mHandler);
		setUploadUgcDataCallback(new UploadUgcData(getMainActivity(), mHandler));
		mode = Mode.NORMAL_MODE;
		// The receiver only holds this instance weakly, so creating it here does not tie the
		// instance's lifetime to it.
		mReceiver = new UpdateReceiver(this);
	}

	boolean repeted = false;
	private boolean isInitialStartup = false;
	int errorIndex = -1, offset, t, r, l, b;
	private LinearLayout myInfoL, routeEditConsoleContainer, routeEditAdditionalControls;
	EditText searchBox;
	private View routeButton;
	public CheckBox locationButton;
	private View trackButton;
	private Handler delayedHandler;
	private CheckBox attentionButton, distanceButton;
	private PopupWindow attentionWindow;
	
	int doubleChecked;
	
	/**
	 * The anonymous Handler holds a reference to this CommonBase, so queued messages keep it
	 * reachable until they are handled.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler drawingThreadHandler = new Handler() {
	  	 @Override
	       public void handleMessage(Message msg)
		   {
	         switch(msg.what)
	         {	 
	             // A "what" value of 0 clears the multi-touch offset. When a blinker exists, it
	             // also replays a neutral gesture at the view centre: zero translation, scale 1
	             // and an identity matrix.
	             case 0:
	           	 	mNMainView.resetMultiTouchOffset();
	           	 	if (overlayView.blinker != null)
	           	 		overlayView.multiTouchEvent(0,0,1,overlayView.getWidth()/2,overlayView.getHeight()/2, new Matrix());
	                 break;
	             // A "what" value of 1 expects msg.obj to be a Point and recentres the map on it.
	             case 1:
	           	 	Point p = (Point)msg.obj;
	           	 	mNMainView.setCenter(p,false);
	                 break;
	         }
		   }
	};
	private boolean playbackMode = false;
	
	public static final int MAXHEIGHT = 840;
	public static final int MAXWIDTH = 840;
	public static final int INSTALLTILEMODE = 15;
	public static final int UNINSTALLTILEMODE = 16;

	private boolean shouldShowAttention = false;

	protected static MapInfos extents;

	private NavTileManager tilesService;

	private boolean trackIsRecoding;

	private UpdateManager updateManager;
	
	private int mapSide, maxSide;
	LocalBroadcastManager mBroadcastManager;
	/**
	 * Acts only on "disable_location_button" while the location button is checked. The compass is
	 * unregistered before the button is unchecked.
	 */
	final BroadcastReceiver disableLocationButtonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "localReceiver: BroadcastReceiver");
			if(intent==null)
				return;
			String action = intent.getAction();
			if (action == null)
				return;
			if (action.equals("disable_location_button") && locationButton.isChecked()) {
				if (mNMainView.isCompass())
					mNMainView.unregisterCompass();
				locationButton.setChecked(false);
				// A failure to turn off auto-centre is only printed, so the button still ends up
				// unchecked.
				try {
					NLocationManager.getInstance().setAutoCenter(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Actions other than the two product actions are ignored.
	 */
	private final BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent==null)
                    return;
            String action = intent.getAction();
            if (action == null)
                    return;
            if (action.equals("show_product_details")) 
                    showSpecificProduct(intent);
            else if (action.equals("show_products"))
                    showProductList();
        }
	};
	
	/**
	 * With ATTENTION_SHOW_KEY present, the attention prompt is only flagged for later. Without it,
	 * the check runs immediately.
	 */
	private final BroadcastReceiver attentionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent==null)
				return;
			String action = intent.getAction();
			if (action == null)
				return;
			if (action.equals("handle_attention")) {
				if (intent.hasExtra(ATTENTION_SHOW_KEY)) // if YES, it means we have been notified about prompting attention message
					shouldShowAttention = true;
				else checkAttention();
            }
		}
	};
	
	/**
	 * "update_show" is debounced. Each broadcast cancels any pending update and reschedules
	 * handleUpdate DELAYTIME (1000 ms) later, so a burst of broadcasts gives a single update one
	 * second after the last one.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The broadcast is ignored until the chart selector, main view and extents all exist.
			if (action!=null && action.equals("update_show") && chartSelectorHandler != null && mNMainView != null && extents != null) { 
				// Replacing a pending update also drops the attention flag and stops the attention
				// button's animation.
				if (delayedHandler != null && delayedShowAction != null) {
					delayedHandler.removeCallbacks(delayedShowAction);
					delayedHandler = null;
					delayedShowAction = null;
					shouldShowAttention = false;
				    if (attentionButton != null && attentionButton.getVisibility() == View.VISIBLE)
						attentionButton.clearAnimation();
				}
				delayedHandler = new Handler();
				delayedShowAction = new Runnable() {
					@Override
					public void run() {
						handleUpdate();
					}
				};
				delayedHandler.postDelayed(delayedShowAction, DELAYTIME);
			}	
			// Records the trial counter using the current time for both time arguments, then opens
			// a new route for editing.
			if (action!=null && action.equals("start_enm_trial")) {
				BackedupCountersManager.getInstance().backupTrialCounter(2, System.currentTimeMillis(),
                                                                                     System.currentTimeMillis(), true, 0, InAppProductsManager.getNavModuleStoreID());
				createAndEditNewRoute();
			}
		}
	};
	
	private final BroadcastReceiver giftReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent==null)
				return;
			String action = intent.getAction();
			if (action == null)
				return;
			// The chart selector handler is created if needed before the manual update check,
			// which is centred on the current extents.
			if (action.equals("gift_ok")) {
				initChartSelectorHandlerIfNeeded();
				chartSelectorHandler.initiateManualCheckForUpdates(mNMainView, new Point(extents.getCenterX(), extents.getCenterY()));
			} else if (action.equals("gift_exit")) {
			}
		}		
	};
	
	private boolean touchedAtLeast = false;
	
	/**
	 * Recentres the map and the track pin on the stored point, but only after touchedAtLeast has
	 * been set. setPoint must have been called before that happens.
	 */
	private class CenterTrackRunnable implements Runnable {
		private Point p;
		
		public void setPoint(Point po) {
			p = po;
		}

		@Override
		public void run() {
			if(touchedAtLeast){
				// Passes a copy of the point to setCenter, while the pin view receives the stored
				// instance itself.
				mNMainView.setCenter(new Point(p.x,p.y), false, false, true);
				overlayView.getTrackPinView().setPoint(p);
			}
		}		
	}
	
	private CenterTrackRunnable centerfortrack = new CenterTrackRunnable();

	private UgcNetManagerListener mUgcListner;
	private boolean mIsBasemapDownloading = false;
	private int mProgress = 0;
	private int mDownloadedBytes = 0;
	private int mTotBytes = 0;
	Intent downloadService = null;
	NavNetworkLoggerSendThread mTideAndCurrentThread = null;
	public final String ROUTE_BUTTON_ENABLE = "route_button_enable";
	boolean nofixalreadyshown = false;
	Rect tmpRect = new Rect();
	private boolean isDownloadBasemapErrorPresent = false;
	private UpdateReceiver mReceiver;
	
	private UploadUgcData uploadUgcDataCallback;

	/**
	 * Logs only the analytics event, each time it runs.
	 */
	Runnable flurryRunnable = new Runnable() { public void run() { FlurryAgent.logEvent("148. Route - route not available");}};
	
	private static final int rangeZero = 10;

	private boolean disableMapRefresh = false, doNotSaveMapInfo = false;
	public static final String MAP_OVERLAY_NAME = "MAP_OVERLAY";
 	
	/**
	 * Saves the field's current text as the track name on any editor action. Returning true marks
	 * the action as consumed, so the default IME handling does not run. trackNameET must be
	 * assigned before the field can fire this listener.
	 */
	private TextView.OnEditorActionListener al = new TextView.OnEditorActionListener() {
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			saveTrackName(trackNameET.getText().toString(),trackNameET, null);
		    FlurryAgent.logEvent("66. Playback - Track name edited");
	        return true;
	    }
	};
	 
	private EditText trackNameET;

	private Runnable delayedShowAction = null;
	
	private ConnectionBroadcastReceiver mConnBroadcastReceiver;

	public TrackItem getActiveTrack() {
		return mActiveTrackItem;
	}
	public void setActiveTrack(TrackItem t) {
		mActiveTrackItem = t;
}	
}
