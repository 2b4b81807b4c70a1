/*
 * Drives the main map screen for a host activity, which creates this object and forwards its
 * lifecycle, key, touch, click and activity-result callbacks to it. onCreate restores the shared
 * static extents from SavedData, builds the map view stack in loadMap and registers local
 * broadcast receivers. onResume starts the drawing thread, the UGC refresh timer, the banner and
 * TrackService and reapplies map settings. onPause undoes most of that and saves the map state,
 * and onDestroy unregisters the receivers. Child activities report back through onActivityResult,
 * which dispatches on request code and then on result code to route, track, UGC, search and
 * purchase handlers.
 */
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
import android.app.AlertDialog;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.hcs.utils.ioperations.StreamUtils;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.map.GoogleMapsMainView;
import it.brinotor.map.SavedData;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.settings.FacebookManager;
import it.brinotor.ski.downloadservice.DownloadService;
import it.brinotor.track.SkiTrackActivity;
import it.brinotor.uds.UdsManager;
import it.brinotor.utils.StorageUtils;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import android.location.Location;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import it.brinotor.account.SaveLoginInformation;
import it.brinotor.flurry.FlurryService;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.settings.SettingsActivity;
import it.brinotor.target.TargetCostants;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import android.content.res.Resources;
import android.text.Html;
import it.brinotor.map.MapType;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.ui.dialogs.GiftUpdateDialog;
import it.brinotor.ui.dialogs.MultiDialog;
import it.brinotor.ui.dialogs.ProductDialog;
import it.brinotor.ui.dialogs.TrialNotificationDialog;
import java.util.TimerTask;
import android.content.pm.ActivityInfo;
import android.widget.Toast;
import it.brinotor.infos.InfoActivity;
import it.brinotor.myinfo.MyInfoSearch;
import it.brinotor.newsstand.NewsStandActivity;
import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.photoManagement.GeoPhoto;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.weather.WindControllerInterface;
import it.brinotor.widgets.ActionWidgetFactory;
import it.brinotor.widgets.RouteButton;
import it.brinotor.widgets.TrackButton;
import java.util.Calendar;
import it.brinotor.account.AccountConstants;
import it.brinotor.common.GeoItems;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.myinfo.MyInfosManager;
import it.brinotor.widgets.SegmentController;
import it.brinotor.digitalSearch.route.AdvancedRouteSearch;
import it.brinotor.digitalSearch.route.RouteSearch;
import it.brinotor.enm.EditRouteController;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.quickInfo.RouteDetailsActivity;
import it.brinotor.widgets.handset.ActionSheet.BaseAction;
import it.brinotor.widgets.handset.ActionSheet.OnActionClickListener;
import java.util.ArrayList;
import android.view.Display;
import it.brinotor.common.CommonShareData;
import it.brinotor.common.NavItem;
import it.brinotor.common.NavLatLon;
import it.brinotor.enm.routedetails.AdvancedRouteDetailsHdController;
import it.brinotor.flurry.FlurryStrings;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.map.AutoZoomInfo;
import it.brinotor.settings.MenuActivity;
import it.brinotor.tutorial.TutorialActivity;
import java.util.concurrent.Semaphore;
import org.json.JSONArray;
import org.json.JSONObject;
import galberio.NavGeoPoint;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RadioGroup;
import com.androidplot.Plot;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import galberio.navtrack.TrackPoint;
import galberio.navtrack.TrackSegment;
import android.content.SharedPreferences.Editor;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import it.brinotor.track.Cell;
import it.brinotor.track.MyDataPack;
import it.brinotor.track.MyNaviRunInfo;
import it.brinotor.track.RunKind;
import android.content.ComponentName;
import android.os.IBinder;
import android.media.ExifInterface;
import android.text.format.DateFormat;
import android.view.animation.TranslateAnimation;
import com.androidplot.xy.XYStepMode;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import it.brinotor.backup.BackedupCounter;
import it.brinotor.utils.MercatorPoint;
import java.io.IOException;
import java.text.DecimalFormat;
import galberio.navnetwork.NavRegionsFilter;

/**
 * One instance acts as click listener for buttons and list dialogs, route state listener for
 * RouteManager, ServiceConnection for TrackService, sample listener for the playback plots,
 * basemap download listener and token callback. That is why `this` is handed to so many
 * registration calls below.
 */
public class CommonBase implements DialogInterface.OnClickListener,  View.OnClickListener, RouteManager.RouteStatesListener, ServiceConnection, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener, GetTokenInterface {
	/**
	 * Host activity. The constructor rejects any activity that does not implement
	 * MainActivityInterface, so the casts to that interface later in the class cannot fail.
	 */
	protected Activity mActivity;
	protected NMainView mNMainView;	
	/**
	 * Created in the constructor, so it posts to the looper of the thread that built this object.
	 * It carries the delayed banner fetch, the login-result dialog, the route-calculation log
	 * event and the playback sample updates.
	 */
	private Handler mHandler;
	/**
	 * Pending tile mode. Results INSTALLTILEMODE and UNINSTALLTILEMODE set it in onActivityResult.
	 * initTileManager reads it on the next resume and resets it to NORMAL_MODE once a tile manager
	 * exists.
	 */
	public enum Mode { NORMAL_MODE, INSTALL_MODE, UNINSTALL_MODE }
	private Mode mode; 	
	private TitleBarHandler titleBarHandler;
	/**
	 * Created in loadMap. Its drawing thread starts in onResume with drawingThreadHandler and is
	 * destroyed in onPause.
	 */
	protected NMapView mapview = null;
	private GetBanner mBanner;
	/**
	 * Shared SettingsData singleton. onCreate overwrites windForecast from the launching intent
	 * before loadMap reads it.
	 */
	public SettingsData settingsData;
	protected SharedPreferences mPreferences;
	/**
	 * Created in loadMap and added to the main view after the map and wind layers. It holds the
	 * pins, balloons, route and track drawing.
	 */
	protected NOverlayView overlayView;
	/**
	 * Static so that setIconBitmap can hand an icon to whichever instance runs moveTo next. moveTo
	 * discards it once it has been recycled.
	 */
	private static Bitmap iconBitmap;
	private SightOverlay mSightOverlay;	
	
	private static final String TAG = CommonBase.class.getSimpleName();
	private static final String DEBUGTAG = "ScreenDebug";

	/**
	 * Request and result codes exchanged with child activities. Several appear as
	 * startActivityForResult request codes and are also compared as result codes in the nested
	 * switches of onActivityResult.
	 */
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
	/**
	 * Has the same value as TERRAIN. Only the SEARCH branch of onActivityResult compares results
	 * against it, where 6 means moving to a typed latitude/longitude.
	 */
	public static final int MOVETOLATLON = 6;
	public static final int MYINFO = 30;
	public static final int SKITRACK = 60;

	/**
	 * The 11000-range values are compared in the final switch of onActivityResult on the result
	 * code alone, whatever request code produced them.
	 */
	public static final int START_ADVANCED_MAP_OPTIONS = 11000;
	public static final int PURCHASE_NAVIGATION_MODULE_REQUEST = 40;	
	public static final int MENU_REQUEST = 50;
	public static final int SEE_ALL_LIST_ACTIVITY           = 1000;
	public static final int PRODUCT_LIST_ACTIVITY           = 1010;
	public static final int ADVANCED_ROUTE_DETAILS          = 2000;
	public static final int MAP_OPTIONS_ACTIVITY            = 1020;
	/**
	 * Same value as MAP_OPTIONS_ACTIVITY. showSpecificProduct passes the literal 1020 as its
	 * request code.
	 */
	public static final int PRODUCT_DETAILS_ACTIVITY        = 1020; 
	public static final int GOOGLE = 1;
	public static final int BING = 5;
	public static final int REQUEST_BASEMAP_DOWNLOAD        = 11010;
	public static final int NAV_MODULE_PURCHASED			= 11040;
	public static final int NAV_PLUS_MAP_UPDATE             = 11030;
	public static final int REQUEST_FIRST_NPLUS_MAP_UPDATE  = 11020;
	/**
	 * A negative request code makes startActivityForResult behave like startActivity, so no result
	 * comes back. showTutorial relies on that.
	 */
	public static final int DEFAULT_REQUEST_CODE            =    -1;
	
	/**
	 * Read from the FIRST_START preference on every resume. On the first launch it triggers the
	 * zoom-to-banner or chart-selector step, and the preference is then written false.
	 */
	private boolean isFirstStart;
	/**
	 * Debounce delay in milliseconds for the silent update check started by an update_show
	 * broadcast. A second broadcast within this second cancels and restarts the wait.
	 */
	private final long DELAYTIME =  1 * 1000;
	/**
	 * Region code of the last basemap purchase request. When the download ends cleanly, the map is
	 * recentred on this region and enters tile-install selection, then the value is cleared back
	 * to empty.
	 */
	private String mLatestRegionPurchased = "";
	/**
	 * True from onCreate until the end of the first onResume. It decides whether the banner is
	 * fetched after a minute or right away.
	 */
	private boolean startup = false;	
	/**
	 * Ensures the delayed banner fetch is posted once per instance, even if the first resume is
	 * interrupted and repeated.
	 */
	private boolean alreadServingStartup = false;
	
	/**
	 * Tag passed to MultiDialog.show in promptMultiDialog.
	 */
	public static final String MULTIDIALOG_TAG = "MultiDialog";
	public static final String MYINFO_RESTART_ACTION = "it.brinotor.myinfo.MYINFO_RESTART_ACTION";
	public static final String WIND_ACTION = "it.brinotor.myinfo.WIND_ACTION";
	public static final String PLAYBACK_ACTION = "it.brinotor.track.PLAYBACK_ACTION";
	/**
	 * handleIntent compares the action against a literal with the same text, so the two must stay
	 * in step.
	 */
	public static final String SIGHT_ACTION = "it.brinotor.myinfo.SIGTH_ACTION";
	public static final String PIN_ACTION = "it.brinotor.myinfo.PIN_ACTION";
	/**
	 * Preference key read in onCreate to set isInitialStartup; onPause writes it false after the
	 * first pause.
	 */
	public static final String INITIAL_START_KEY = "initialStart";	
	private static final String EDITING_ROUTE = "editing_route";	
	public static final String PROMPT_SHOW_KEY = "didShowProductRenewPrompt";
	public static final String PROMPT_UPDATE_KEY = "shouldUpdateProductRenewPrompt";
	public static final String ATTENTION_SHOW_KEY = "shouldShowAttention";
	public static final String DOWNLOAD_ACTIVE = "SETTINGS_DOWNLOAD_ACTIVE";
	public static final String OVERLAY_GOOGLE_MAPS = "GoogleMapsMainActivity";
	/**
	 * Values written under MAP_OVERLAY in onPause to record which kind of map activity was last
	 * shown.
	 */
	public static final String OVERLAY_NONE = "MainActivity";
	/**
	 * Screen modes understood by toggleButtons. MODE_PLAYBACK hides a fixed set of controls and
	 * skips the shared visibility step.
	 */
	protected static final int MODE_NONE = 0;
	protected static final int MODE_SIGHT = 1;
	protected static final int MODE_TIDE = 2;
	protected static final int MODE_PLAYBACK = 3;
	
	/**
	 * Static, so the GPS-disabled alert from onCreate appears at most once per process, across all
	 * instances.
	 */
	private static boolean gpsAlertShown = false;
	/**
	 * Shared by all instances and created on the first onCreate. initTileManager attaches it to
	 * the tile manager as a listener.
	 */
	private static volatile TileManagerWifiLockListener wifiLockListener = null;
	private static int inforouteBoxHeight = -1;
	
	public static final String navLogoFB = "http://cdn.example:8080/icons/LogoAnd.png";
	/**
	 * Uri returned by Utils.camera. It is kept until the PICTURE_RESULT arrives and is cleared
	 * after processing.
	 */
	private static Uri picture = null;	

	/**
	 * Created by showWind. onResume shows its seek bar again when its data is already loaded.
	 */
	private WindBarController mBarController;
    private WindViewController winds;

	/**
	 * Added to ConnectionBroadcastReceiver in onResume and removed in onPause, so connection
	 * callbacks only reach a resumed screen.
	 */
	private ConnectionNotifier connectionNotifier;	
	boolean enableForecast = false;
	/**
	 * True while the sight container from showSight is on screen. It keeps initTileManager from
	 * resetting to normal mode and makes BACK restore the sight overlay.
	 */
	private boolean sightEnabled = false;

	private Timer timer;
	/**
	 * Track drawn on the map. It comes from saved state, from TrackService after binding, from
	 * playback, or from user track actions, and is pushed to the main view, map view and overlay
	 * together.
	 */
	private TrackItem mActiveTrackItem;
	private Track mTrack;	

	/**
	 * Wrapper around the active track. Playback builds it locally with data sources, while
	 * recording takes it from TrackService.
	 */
	private SkiTrack skiTrack;
	/**
	 * The previous series is kept so the update methods can remove it from the plot before adding
	 * a fresh one.
	 */
	private SimpleXYSeries speedSeries;
	private SimpleXYSeries altitudeSeries;
	/**
	 * Null until onServiceConnected runs, so the track actions that dereference it need the
	 * service bound first.
	 */
	private TrackService mTrackService;	
	/**
	 * Set by showTideAndCurrentPin. While true, onResume neither starts TrackService nor
	 * initialises the tile manager.
	 */
	private boolean tideAndCurrentEnabled = false;
	/**
	 * Set by the confirmed exit dialog. onDestroy then aborts tile requests and stops services,
	 * and disableRouteNavigationConsole keeps the NAVIGATING preferences so navigation can resume.
	 */
	private boolean isExiting = false;
	private Intent mIntentTrackService;	
	private boolean windEnabled = false;
	/**
	 * Restored from the saved instance state and set when a result moves the map. onPause clears
	 * it after saving.
	 */
	private boolean mDontReloadExtents = false;
		
	/**
	 * Title of the last moveTo target while sight mode is active. saveCurrentLocation passes it
	 * into the new descriptor.
	 */
	private String locationName = null;
	
	private static final String NAVIGATING = "NAVIGATING";
	private static final String NAVIGATING_OFFSET = "NAVIGATING_OFFSET";
	private static final String NAVIGATING_OFFSET_X = "NAVIGATING_OFFSET_X";
	private Intent mUdsManagerIntent;

	/**
	 * Ski statistic dialogs. updateGeneralInfos refreshes their content, and the ski layout clicks
	 * in onClick show them.
	 */
	private Dialog mSpeedDialog;
	private Dialog mElevationDialog;
	private Dialog mRunsDialog;
	private Dialog mTimeDialog;
	private Dialog mVerticalDialog;
	private Dialog mDistanceDialog;

	/**
	 * Once sight mode has been shown, a returning connection no longer starts the download
	 * service.
	 */
	private boolean myInfoSightShown = false;
	private static boolean isPreview = false;

	private TextView routeDistance;

	/**
	 * Route shown or edited on the map. It is committed to the database on pause and destroy, and
	 * checkForActiveRoute drops it when it has vanished from the database.
	 */
	Route activeR;
	private Runnable bannerRunnable;
	/**
	 * Created lazily by initChartSelectorHandlerIfNeeded or startDownloadSelector. onPause cleans
	 * it up and sets it to null, so each resume recreates it.
	 */
	private ChartSelectorHandler chartSelectorHandler;
	private AccountRequests mAccountRequests;
	private RouteManager mRouter;
	/**
	 * Last GPS position from the saved instance state. It is passed to the ski track activity and
	 * to photo processing.
	 */
	private int mSavedLastX;
	private int mSavedLastY;
	/**
	 * Transparent view added above the main view in initMainView.
	 */
	private View mTapOverlay;
	/**
	 * Track action sheet. An open one is dismissed before manageTrack builds the next.
	 */
	private ActionSheet mTrackDialog;
	/**
	 * At most one timer exists at a time. activateUgc cancels the old one before scheduling a new
	 * one.
	 */
	private Timer mUgcRefreshTimer;
	/**
	 * Route result held from onActivityResult until onResume, where moveToRoute runs once the
	 * views are live; it is then cleared.
	 */
	private Intent routeResultIntent;
	/**
	 * Track id from SavedData. manageTrack sets it to -1 when discarding an empty track.
	 */
	private int trackID;
	/**
	 * Last posted sample runnable, so onSampleChanged can replace a pending update with the newest
	 * sample.
	 */
	private Runnable updateSample;
	
	/**
	 * Holds CommonBase through a weak reference, so the registration with the local broadcast
	 * manager does not keep the screen alive. Only the update_data action is forwarded to
	 * updateGeneralInfos.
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
			if(action.equalsIgnoreCase("update_data"))
				instance.updateGeneralInfos(intent);
		}
	}
	
	/**
	 * Copies the recording statistics carried as intent extras into the upper and lower ski
	 * summary panels and the six detail dialogs, converting distances with the current distance
	 * unit. Missing extras read as 0.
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

		// Read as a long, held as a double, and cast back to long for the panel and the time
		// dialog.
		double skiTime = intent.getLongExtra("ski_time", 0);
		Utils.setSKITime(mActivity.findViewById(R.id.completeski_lower), (long) skiTime);

		double skiDistance = intent.getDoubleExtra("ski_distance", 0);
		Utils.setSKIDistance(mActivity.findViewById(R.id.completeski_lower), skiDistance, settings.distanceUnits);

		// Read as an int step count, held as a double, and cast back to int wherever it is shown.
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
	/**
	 * Only replaces the field. The main view and overlay keep the route they were last given until
	 * setRoute is called on them.
	 */
	public void setActiveRoute(Route r) {
		activeR = r;
	}
	
	/**
	 * Fails fast with IllegalArgumentException when the activity lacks MainActivityInterface. It
	 * then builds the handler shared by the UGC listener and the upload callback, and the track
	 * update receiver, which is not registered here.
	 */
	public CommonBase(Activity activity) {
		if(!(activity instanceof MainActivityInterface))
			throw new IllegalArgumentException("Doesn't implement MainActivityInterface");
		mActivity = activity;
		mHandler = new Handler();
		mUgcListner = new UgcNetManagerListener(mHandler);
		setUploadUgcDataCallback(new UploadUgcData(getMainActivity(), mHandler));
		mode = Mode.NORMAL_MODE;
		mReceiver = new UpdateReceiver(this);
	}

	boolean repeted = false;
	private boolean isInitialStartup = false;
	/**
	 * offset is the height passed to setRouteConsoleLayout for the search/zoom groups while a
	 * route is in the console. onPause saves it as NAVIGATING_OFFSET.
	 */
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
	 * Receives messages from the map drawing thread, which gets this handler in onResume. Message
	 * 0 resets the multi-touch offset and, when a blinker exists, replays an identity transform
	 * centred on the overlay so it lays out again. Message 1 recentres the map on the Point in obj
	 * without animation.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler drawingThreadHandler = new Handler() {
	  	 @Override
	       public void handleMessage(Message msg)
		   {
	         switch(msg.what)
	         {	 
	             case 0:
	           	 	mNMainView.resetMultiTouchOffset();
	           	 	if (overlayView.blinker != null)
	           	 		overlayView.multiTouchEvent(0,0,1,overlayView.getWidth()/2,overlayView.getHeight()/2, new Matrix());
	                 break;
	             case 1:
	           	 	Point p = (Point)msg.obj;
	           	 	mNMainView.setCenter(p,false);
	                 break;
	         }
		   }
	};
	/**
	 * Set by manageSkiPlaybackInterface. It routes touches to the plots in dispatchTouchEvent and
	 * stops onPause from saving map state.
	 */
	private boolean playbackMode = false;
	
	public static final int MAXHEIGHT = 840;
	public static final int MAXWIDTH = 840;
	/**
	 * Result codes from settings and menu that set the pending tile Mode consumed by
	 * initTileManager.
	 */
	public static final int INSTALLTILEMODE = 15;
	public static final int UNINSTALLTILEMODE = 16;

	/**
	 * Starts equal to the initialStart preference. While true, checkAttention bounces the
	 * attention button and opens the water-level popup after one second; the popup, basemap
	 * results and update broadcasts clear it.
	 */
	private boolean shouldShowAttention = false;

	/**
	 * Static and shared by every instance. createOrLoadSavedData fills or replaces it, loadMap
	 * sets its size and scale, and all centre calculations read it.
	 */
	protected static MapInfos extents;

	/**
	 * Fetched from NavManager in initTileManager and set to null in onPause.
	 */
	private NavTileManager tilesService;

	private boolean trackIsRecording;

	/**
	 * Only exists during the initial startup session, where it checks for updates on each resume.
	 * The first onPause drops it.
	 */
	private UpdateManager updateManager;
	
	/**
	 * Bitmap and screen sizes from the app configuration. mapSide is the divisor for the zoom
	 * estimates of tracks and calculated routes.
	 */
	private int mapSide, maxSide;
	LocalBroadcastManager mBroadcastManager;
	/**
	 * Handles disable_location_button: when the location button is checked, it stops the compass,
	 * unchecks the button and turns GPS auto-centre off.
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
				try {
					NLocationManager.getInstance().setAutoCenter(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Opens the product details screen or the product list on request from other components
	 * through local broadcasts.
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
	 * With ATTENTION_SHOW_KEY present it only arms the prompt for the next checkAttention; without
	 * it, it re-evaluates the attention button at once.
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
	 * For update_show, it waits DELAYTIME before the silent update check and requires the chart
	 * selector, main view and extents to exist. For start_enm_trial, it stores a fresh trial
	 * counter for feature 2, starting now with zero units, and opens a new route for editing.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action!=null && action.equals("update_show") && chartSelectorHandler != null && mNMainView != null && extents != null) { 
				// Cancels a check still waiting and its attention state, so a burst of broadcasts
				// leads to one check one second after the last.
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
			if (action!=null && action.equals("start_enm_trial")) {
				BackedupCountersManager.getInstance().backupTrialCounter(2, System.currentTimeMillis(),
                                                                                     System.currentTimeMillis(), true, 0, InAppProductsManager.getNavModuleStoreID());
				createAndEditNewRoute();
			}
		}
	};
	
	/**
	 * On gift_ok it starts a manual chart update check centred on the current extents. gift_exit
	 * does nothing.
	 */
	private final BroadcastReceiver giftReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent==null)
				return;
			String action = intent.getAction();
			if (action == null)
				return;
			if (action.equals("gift_ok")) {
				initChartSelectorHandlerIfNeeded();
				chartSelectorHandler.initiateManualCheckForUpdates(mNMainView, new Point(extents.getCenterX(), extents.getCenterY()));
			} else if (action.equals("gift_exit")) {
			}
		}		
	};
	
	/**
	 * Set once the user touches a playback plot. CenterTrackRunnable only recentres after that, so
	 * loading the playback does not move the map.
	 */
	private boolean touchedAtLeast = false;
	
	/**
	 * Single reusable runnable, so updateMapAndTopBarForCurrentSample can remove the pending
	 * recentre and repost it with the newest point.
	 */
	private class CenterTrackRunnable implements Runnable {
		private Point p;
		
		public void setPoint(Point po) {
			p = po;
		}

		@Override
		public void run() {
			if(touchedAtLeast){
				mNMainView.setCenter(new Point(p.x,p.y), false, false, true);
				overlayView.getTrackPinView().setPoint(p);
			}
		}		
	}
	
	private CenterTrackRunnable centerfortrack = new CenterTrackRunnable();

	private UgcNetManagerListener mUgcListner;
	/**
	 * True between download status 6 and any ending status or error. onResume shows the progress
	 * bar while it holds, and the settings click reports downloads as active.
	 */
	private boolean mIsBasemapDownloading = false;
	private int mProgress = 0;
	private int mDownloadedBytes = 0;
	private int mTotBytes = 0;
	/**
	 * Started when a connection comes back, unless sight mode or playback is showing.
	 */
	Intent downloadService = null;
	/**
	 * Started once per instance in onCreate and killed in onDestroy.
	 */
	NavNetworkLoggerSendThread mTideAndCurrentThread = null;
	public final String ROUTE_BUTTON_ENABLE = "route_button_enable";
	/**
	 * Makes noFixDialog show at most once per instance.
	 */
	boolean nofixalreadyshown = false;
	/**
	 * Reused by dispatchTouchEvent, so no Rect is allocated on each touch.
	 */
	Rect tmpRect = new Rect();
	/**
	 * Set by the error callback. The next ending status then shows the connection alert instead of
	 * recentring, and clears the flag.
	 */
	private boolean isDownloadBasemapErrorPresent = false;
	private UpdateReceiver mReceiver;
	
	private UploadUgcData uploadUgcDataCallback;

	/**
	 * Posted 200 ms after a calculation error. onSecondSelectionError removes it and logs its own
	 * event instead.
	 */
	Runnable flurryRunnable = new Runnable() { public void run() { FlurryAgent.logEvent("148. Route - route not available");}};
	
	/**
	 * A GPS point whose x and y are both within 10 units of the origin counts as no fix in the
	 * location button handler.
	 */
	private static final int rangeZero = 10;

	/**
	 * disableMapRefresh is raised in onCreate and for basemap results and cleared on resume. When
	 * doNotSaveMapInfo is set, onPause skips writing SavedData.
	 */
	private boolean disableMapRefresh = false, doNotSaveMapInfo = false;
	public static final String MAP_OVERLAY_NAME = "MAP_OVERLAY";
 	
	/**
	 * Saves the playback title when the user confirms the track name editor, using the text field
	 * itself to hide the keyboard.
	 */
	private TextView.OnEditorActionListener trackNameEditorListener = new TextView.OnEditorActionListener() {
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			saveTrackName(trackNameET.getText().toString(),trackNameET, null);
		    FlurryAgent.logEvent("66. Playback - Track name edited");
	        return true;
	    }
	};
	 
	private EditText trackNameET;

	/**
	 * Shared between the update-check debounce and the delayed attention popup, which both use
	 * delayedHandler. onPause removes whichever is pending.
	 */
	private Runnable delayedShowAction = null;
	
	/**
	 * Registered on the application context in onCreate and unregistered in onDestroy.
	 */
	private ConnectionBroadcastReceiver mConnBroadcastReceiver;

	public TrackItem getActiveTrack() {
		return mActiveTrackItem;
	}
	public void setActiveTrack(TrackItem t) {
		mActiveTrackItem = t;
}

	/**
	 * Builds the main view when asked to, or when none exists yet. The activity's chosen class is
	 * built through its (Context, AttributeSet) constructor. If that fails it tries
	 * GoogleMapsMainView, falling back to a plain NMainView when that throws
	 * IllegalArgumentException or IllegalStateException. The finally block makes sure some view
	 * exists and fills the frame with it. The tap overlay is added afterwards, so it sits above
	 * the map.
	 */
	private void initMainView(Boolean setContent) {
		if (setContent || mNMainView == null) {
			FrameLayout mainframe = (FrameLayout) mActivity.findViewById(R.id.mainviewFrame);
			
		    Class<? extends NMainView> mainViewCls = ((MainActivityInterface)mActivity).getMainViewCls();
			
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
		    	if (mNMainView == null)
		    		mNMainView = new NMainView(mActivity, null);
		    	
		    	mainframe.addView(mNMainView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		    }
		    
			mTapOverlay = new View(mActivity, null);
		    mainframe.addView(mTapOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}
	
    /**
     * Order matters here. The layout must be set before initMainView finds mainviewFrame, the main
     * view must exist before NLocationManager.init receives it, and createOrLoadSavedData must
     * fill the static extents before loadMap derives the scale from them.
     */
    public void onCreate(Bundle savedInstanceState) 
    {
		Log.w(TAG, "onCreate(): " + this.toString()); 
		
		// Raised during creation and lowered by the first onResume.
		disableMapRefresh = true;
		
		Context appContext = mActivity.getApplicationContext();
		
		// Initialises the native navigation manager when the application has not done so yet.
		if (!BrinotorApplication.getAppConfig().getNavManager().isInitialized()) {
			Log.e(TAG,"onCreate - application not yet initialized");
			BrinotorApplication.getAppConfig().getNavManager().InitNav();
		}
		
		mActivity.getResources().getBoolean(R.bool.isTablet); 
		
		if (savedInstanceState != null)
			mDontReloadExtents = savedInstanceState.getBoolean("dontReloadExtents", false);
		else
			mDontReloadExtents = false;
		       
	 	// Default result for the caller if this activity finishes without setting another.
	 	mActivity.setResult(1);
	 	
	 	mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", Context.MODE_PRIVATE);
        if (ApplicationCommonCostants.getDeviceId() == null)
        	ApplicationCommonCostants.setDeviceId(appContext);
        startup = true;
        // Initial startup enables the update receiver and update manager and arms the attention
        // prompt.
        isInitialStartup = mPreferences.getBoolean("initialStart", false);
        shouldShowAttention = isInitialStartup;

        GetToken.GETTOKENINSTANCE.refreshToken(); 
          
		// Both coordinates are read only when last_pos_x was saved; last_pos_y is assumed to be
		// saved alongside it.
		if( savedInstanceState != null) {
			if (savedInstanceState.containsKey("last_pos_x") ) {
				mSavedLastX = savedInstanceState.getInt("last_pos_x");
				mSavedLastY = savedInstanceState.getInt("last_pos_y");
			}	
		}
		
        // Copy the KMZ icons from the raw resources to the icon folder
        if (StorageUtils.isExternalStorageMounted()) {
			// All five copies share one try, so a failure stops the remaining copies and is only
			// logged.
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
			// Without external storage, the dialog's OK finishes the activity. onCreate itself
			// carries on meanwhile.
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
		// windForecast comes only from the launching intent's WIND_OVERLAY extra and is false when
		// the intent has no extras. It is saved so the settings reflect it.
		Bundle bundle = mActivity.getIntent().getExtras();
		if (bundle != null)
			settingsData.windForecast = bundle.getBoolean("WIND_OVERLAY");
		else
			settingsData.windForecast = false;
		settingsData.doSave();
		
        // Used in onResume to start TrackService and bind it with this object as the connection.
        mIntentTrackService = new Intent(appContext, TrackService.class);
		mTrack = null;
		       
		mActivity.setContentView(((MainActivityInterface)mActivity).getLayoutID());
     
        // true forces a new main view even if a previous one is held.
        initMainView(true);
         
        mUgcListner.setMainView(mNMainView);
        
        NLocationManager.init(appContext, mNMainView);
        try {
        	// Only the first disabled-GPS result in the process raises the alert; exceptions from
        	// the location manager are printed.
        	if (!NLocationManager.getInstance().enableGPS() && !gpsAlertShown) {
        		Utils.showGpsDisabledAlert(mActivity);
        		gpsAlertShown = true;
        	}
        } catch (Exception e) {
			e.printStackTrace();
		}
      
		SavedData saved_data = createOrLoadSavedData();

		// Whether the extents came from saved data. Only a fresh install in the boating build gets
		// centred on the GPS fix below.
		boolean extentsLoadedFromPreferences = saved_data.stateReaded();

		mAccountRequests = new AccountRequests(mActivity, TAG);
		mAccountRequests.setResultListener(new AccountRequests.LoginResultListenerInterface() {
			
			@Override
			public void getLoginResult(int loginResult) {
				// A 403 login result shows the wrong-password dialog, posted through mHandler so
				// it runs on that handler's thread.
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
		
		// The upload callback needs the account requests to authenticate uploads. onDestroy
		// detaches them again.
		uploadUgcDataCallback.setAccountRequest(mAccountRequests);
		
		mBanner = new GetBanner(mActivity);
		
		loadMap();
		
        Log.w(TAG, "Create activity " + mActivity.toString());
      
        mConnBroadcastReceiver = new ConnectionBroadcastReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes go to ConnectionBroadcastReceiver, which notifies the registered
        // ConnectionNotifier.
        appContext.registerReceiver(mConnBroadcastReceiver, filter);

        mUdsManagerIntent = new Intent(appContext, UdsManager.class);
        
        connectionNotifier = new ConnectionNotifier(this);
        
        ApplicationCommonCostants.isConnectionAlive = BrinotorApplication.getConnectionManager().isActiveNetworkConnected();

        // Created once per process and reused by later instances.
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
		
		// Only the initial startup listens for update_show and keeps an UpdateManager. onPause
		// unregisters the receiver after the first pause.
		if (isInitialStartup) {
			updateManager = new UpdateManager(mActivity);
			IntentFilter updateFilter = new IntentFilter();
			updateFilter.addAction("update_show");
			mBroadcastManager.registerReceiver(updateReceiver, updateFilter);
			
			// Extents are recentred on GPS only when nothing was restored from SavedData.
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
		
		// Guard so the thread starts at most once per instance.
		if (mTideAndCurrentThread == null) {
			mTideAndCurrentThread = new NavNetworkLoggerSendThread();
			mTideAndCurrentThread.start();
		}
        NavBasemapsDownloader tmpBasemaDownloader = BrinotorApplication.getNavBasemapsDownloader();
        // Receives basemap progress and status callbacks. onDestroy removes the listener.
        if (tmpBasemaDownloader != null)
        	tmpBasemaDownloader.addListener(this);
    }
    
    /**
     * Recentres the static extents on the last GPS point while keeping the current span, with
     * offset = mapSize * metersPerPixel / 2. For example, mapSize 1024 and 100 m/px give offset
     * 51200, so west/east become x∓51200 and south/north y∓51200. Nothing changes when the
     * location manager is unavailable or disabled, when either coordinate is 0, or when size or
     * scale is not yet positive.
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
	 * Passes the saved last position to the ski track screen, shows the speed panel and hides the
	 * full summary.
	 */
	protected void startTrackActivity() {
		final Intent i = new Intent(mActivity, SkiTrackActivity.class);
		i.putExtra("mSavedLastX", mSavedLastX);
		i.putExtra("mSavedLastY", mSavedLastY);
		mActivity.startActivityForResult(i, SKITRACK);
		Utils.setViewVisibility(mActivity, R.id.speedforskitrack, View.VISIBLE);
		Utils.setViewVisibility(mActivity, R.id.completeskitrack, View.GONE);
	}
    
    /**
     * Request 1010 is PRODUCT_LIST_ACTIVITY.
     */
    private void showProductList() {
		final Intent intent = new Intent(BrinotorApplication.getAppContext(), ProductListActivity.class);
		mActivity.startActivityForResult(intent, 1010);
	}
    
    private void showSpecificProduct(Intent intent) {
		Bundle extras = intent.getExtras();
		// Both STORE_ID and TYPE must be present; otherwise the broadcast is ignored. All extras
		// are forwarded unchanged.
		if (extras != null && extras.containsKey("STORE_ID") && extras.containsKey("TYPE")) {
			Intent productIntent = new Intent(mActivity, ProductDetailsActivity.class);
			productIntent.putExtras(extras);
		    mActivity.startActivityForResult(productIntent, 1020);
		}		
	}
    
    /**
     * With saved state, it copies the saved bounds into the static extents, creating them if
     * needed, restores the track id and reloads the saved route when routeID > 0, marked as not
     * being edited. Without saved state it uses a square default window.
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
				try {
					// Any exception from the load or the editing flag is printed, and startup
					// continues.
					activeR = Route.loadRoute(saved_data.routeID, mActivity.getApplicationContext());
					activeR.editing = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        } else {
        	extents = new MapInfos();
        	// Default window: east - west = -5904000 - (-14096000) = 8192000 and north - south =
        	// 10096000 - 1904000 = 8192000, a square centred on (-10000000, 6000000).
        	extents.setWest(-14096000);
			extents.setNorth(10096000);
			extents.setEast(-5904000);
			extents.setSouth(1904000);
			trackID = 0;
        }
	   	
	   	return saved_data;
    }
	
	/**
	 * Only acts on non-HD-tablet devices while a route is in the navigation console. Landscape
	 * hides the console and portrait shows it, each followed by an autozoom when the navigation
	 * module and overlay exist. Portrait then reapplies the saved console offset to both
	 * search/zoom groups.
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

    /**
     * The plot invalidation is posted rather than run inline, so it runs after the current message
     * in the new configuration. Plots that are not in the layout are skipped.
     */
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	mNMainView.notifyConfigurationChanged(newConfig);
		
        if (!Utils.isHDonTablet(mActivity)) {        	
        	setConsoleOnRotation(newConfig.orientation);
        }
        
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

    /**
     * Must run before loadMap computes metersPerPixel, which divides by mapSide.
     */
    public void setMapSize() {
        mapSide = BrinotorApplication.getAppConfig().getBitmapSize();
        maxSide = BrinotorApplication.getAppConfig().getScreenSize();
    }

    /**
     * Shifts the footer right by the given margin while keeping it full width. requestLayout
     * applies the new parameters.
     */
    public void setLeftOffset(int lateral_offset) {
        ViewGroup footerL = (ViewGroup) mActivity.findViewById(R.id.footerLayout);
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)footerL.getLayoutParams();
        rllp.leftMargin = lateral_offset;
        rllp.width = ViewGroup.LayoutParams.MATCH_PARENT; 
        footerL.requestLayout();
    }

    private void loadMap() { 
        setMapSize();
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
        // Pushes the depth and overlay settings to the native layer before any map view is built.
        sendMapParameters();
        extents.mapSize = mapSide;
        extents.maxSide = maxSide;
		Log.i(TAG, "MAXSIDE "+maxSide);
		Log.i(TAG, "MAPSIDE "+mapSide);
		// Scale = width of the extents / bitmap side. For example, the default 8192000-unit window
		// on a 1024 bitmap gives 8000 m/px.
		extents.metersPerPixel = (extents.getEast()-extents.getWest()) / (double)extents.mapSize;
        
        // These three views are passed as null to the main view and overlay.
        View distance = null;
        View bearing = null;
        View hideDistance = null ;
        
        View scaleText = mActivity.findViewById(R.id.scaleText);
		View scaleLine = mActivity.findViewById(R.id.scaleLine);

        // false reuses the main view built by onCreate.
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
        // Children are added in order map, wind, overlay, so later layers draw over earlier ones.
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

        // The main view gets all three layers so it can move them together.
        mNMainView.setLayers(overlayView, winds, mSightOverlay);

        ImageButton zoomup = (ImageButton) mActivity.findViewById(R.id.zoomup);
		ImageButton zoomdown = (ImageButton) mActivity.findViewById(R.id.zoomdown);
		ImageButton camera = (ImageButton) mActivity.findViewById(R.id.camera);

		// Zoom buttons are handled by the main view itself; the other buttons go through
		// onClick(View) here.
		zoomup.setOnClickListener(mNMainView);
		zoomdown.setOnClickListener(mNMainView);
		camera.setOnClickListener(this);
		View settings = mActivity.findViewById(R.id.settingsButton);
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
		// Not every layout has an attention button.
		if (attentionButton != null) {
		    attentionButton.setOnClickListener(this);
		}

        setupOverlayAndLogo(sd);
        // With the wind forecast off, the wind layer is hidden and detached from the overlay.
        if (!sd.windForecast) {
             disableForecast();
             
         }
        checkNavigationModule();
        setConsoleOnRotation(mActivity.getResources().getConfiguration().orientation);

        // The saved track is restored without recentring, because startUp is true.
        if (trackID > 0) {
            setTrack(trackID, true);
        }
    }

    /**
     * Decides whether this activity counts as the main map view: the main or maps activity, but
     * not map options. If the maps classes are missing (NoClassDefFoundError), it checks
     * MainActivity alone and records the missing classes.
     */
    public void setupOverlayAndLogo(SettingsData sd) {
        boolean considerMainView = false;
        try {
            if ((mActivity instanceof MainActivity ||
                    mActivity instanceof GoogleMapsMainActivity) &&
                    !(mActivity instanceof MapOptionsActivity)){
                considerMainView = true;
            }
        } catch (Exception | NoClassDefFoundError e) {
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
        // The logo starts visible only in GoogleMapsMainActivity. The overlay branch below may
        // force it visible.
        int logoVisibility = isGogleMaps ? View.VISIBLE: View.INVISIBLE ;
        googleLogo.setVisibility(logoVisibility);

        // Bing/terrain overlays are enabled unless an S57 map is shown in the main view
        if ((sd.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING || sd.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN)
                && !(sd.selectedMap.isS57Mode() && considerMainView)) {
            // enableOSM only adds the overlay view when one with this code is not already enabled.
            int code = sd.mapOverlayV2.getOverlayCode();
            enableOSM(code);
            googleLogo.setVisibility(View.VISIBLE);
        } else {
            // Without a raster overlay, any overlay view is removed, and the logo is hidden unless
            // this is the maps activity.
            if (mNMainView.isOSMEnabled()) {
                Log.d(TAG, "disableOSM");
                disableOSM();
                if (!isGogleMaps)
                    googleLogo.setVisibility(View.INVISIBLE);
            }

            if (considerMainView) {
                Intent intent = null;
                try {
                    // An S57 map cannot be shown in the maps activity, so the main map activity is
                    // restarted with CLEAR_TOP. The zero transitions on both sides of finish/start
                    // hide the swap.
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

    /**
     * Restores the state saved by the last session when the navigation module is available and a
     * route is active. NAVIGATING brings back the navigation console, but only on the main map;
     * editing_route brings back edit mode, hiding the menu bar and centring on the route. Without
     * the module, it hides the extra edit controls and refetches them and the undo button. Both
     * paths hand the controls to the overlay.
     */
    private void checkNavigationModule() {
        SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", Context.MODE_PRIVATE);
        boolean isNavigationModuleAvailable = Utils.isNavigationModuleAvailable(mActivity);
        if (isNavigationModuleAvailable) {
            routeEditConsoleContainer = (LinearLayout)mActivity.findViewById(R.id.route_edit_console_container);
            boolean isNavigating = mPreferences.getBoolean("NAVIGATING", false);
            boolean editing = mPreferences.getBoolean("editing_route", false);
            Log.i(TAG," isNavigating "+isNavigating);
            if (activeR != null) {
                if (isNavigating && isInMainMap()) {
                    enableRouteNavigationConsole();
                } else if (editing) {
                    enableEditRouteMode();
                    disableRouteNavigationConsole();
                    mNMainView.routeDetailsController.hideUI();
                    activeR.editing = true;
                    hideMenuBar();
                    mNMainView.getOverlayView().enableEditing(activeR);
                    mNMainView.setCenter(activeR.getPoint(), true);
                }
            }
        } else {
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
        mActivity.startService(downloadService);
    }

	/**
	 * Resume sequence. It binds the drawing thread, services, UGC and location listeners, handles
	 * the intent, restarts TrackService, and on first start chooses between zooming and the chart
	 * selector. It then reapplies settings, restores pins, pending route results and edit mode,
	 * and finally shows product, gift and trial dialogs as needed.
	 */
	public void onResume(){
        Utils.setViewVisibility(mActivity,R.id.skiroute_fl, View.VISIBLE);

        // Set here and cleared in onPause, so location clicks only act while resumed.
        locationButton.setOnClickListener(this);
		
		// Timed events are only ended when this activity is not hosted inside a parent activity.
		if (mActivity.getParent() == null) {
			FlurryAgent.endTimedEvent("3 - Time spent in NewsStand");
			if (mActivity.getIntent().getAction() == null)
				FlurryAgent.endTimedEvent("1 - Time spent in Weather&Tides");
		}

        if (!InAppProductsManager.isConfigured() && ApplicationCommonCostants.isConnectionAlive) {
            Log.i(TAG, "onResume, calling products manager");
            // onGetTokenSucceed configures the products manager once a token arrives.
            GetToken.GETTOKENINSTANCE.refreshToken(this);
        }

        doNotSaveMapInfo = false;
        if(disableMapRefresh){
            disableMapRefresh = false;
        }

        // The drawing thread posts back through drawingThreadHandler; onPause destroys it and
        // clears the overlay handler.
        mapview.startDrawingThread(drawingThreadHandler);
        overlayView.setHandler(drawingThreadHandler);
        UdsManager.setMainActivity((MainActivityInterface) mActivity);
        mActivity.startService(mUdsManagerIntent);

        // Restarts UGC networking and retries pending uploads with the shared upload callback.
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
        // UGC defaults to on, except in the boating build with no purchased products, where it
        // defaults to off; a stored value always wins. For example, boating with nothing purchased
        // and nothing stored gives false. The value is written back so it exists from now on.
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
        	// Any language other than IT, FR, ES or DE is sent to the native layer as EN.
        	Locale current = Locale.getDefault();
        	Log.i("LANGUAGE ",""+current.getLanguage().toUpperCase(current));
            String lan=current.getLanguage().toUpperCase(current);
            if(!lan.equals("IT") && !lan.equals("FR") && !lan.equals("ES") && !lan.equals("DE"))
            	lan="EN";
            
            NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();
            navManager.syncSetLanguage(lan);
            // Native UGC is only active below 13 m/px; at coarser scales it is switched off
            // whatever the preference says.
            if (extents.metersPerPixel < 13.0) {
                navManager.syncActivateUgc(indexing_enabled);
            } else {
                navManager.syncActivateUgc(false);
            }

            NLocationManager.init(mActivity.getApplicationContext(), mNMainView);

            NLocationManager mLocationManager = NLocationManager.getInstance();
            NOverlayView overview = mNMainView.getOverlayView();
            // With GPS enabled, the location callback is forced so the buttons reflect the current
            // fix, and views are repositioned when showGpsIcon reports a change. Without GPS, the
            // location button and icon are reset, and the pins lose their connection and default
            // icons unless the distance view is shown.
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
        // Handles trial flags and sight, pin or wind actions carried by the current intent. The
        // intent is handled again on every resume.
        handleIntent(it);

        // The banner only runs on the main map.
        if (isInMainMap()) {
            mBanner.setContext(mActivity);
            mBanner.restoreCookieStore();
            mBanner.startThread();

        }
       
        String action = "";
        if (it != null && it.getAction() != null)
            action = it.getAction();

        mPreferences.getBoolean("FIRSTDOWNLOADSTARTED", false);
        boolean startTrackService = false;

        // TrackService is started and bound unless this is the sight action or the tide view.
        // Binding on the application context matches the unbind in onPause; onServiceConnected
        // follows.
        if (!action.equals("it.brinotor.myinfo.SIGTH_ACTION") && !tideAndCurrentEnabled)
            startTrackService = true;

        if (startTrackService) {
            mActivity.startService(mIntentTrackService);
            mActivity.getApplicationContext().bindService(mIntentTrackService, this, Context.BIND_AUTO_CREATE);
        }

        // On the first resume the banner is fetched after 60 000 ms through a weakly held
        // runnable; on later resumes it is fetched at once. A null location means the delayed run
        // fetches nothing.
        if (startup) {
                if (!alreadServingStartup) {
                    alreadServingStartup = true;
                    if (mBanner != null) {
                        mHandler.postDelayed(new BannerRunnable(mBanner, location), 60*1000);
                    }
                }
        } else {
            if (mBanner != null) {
                mBanner.getBanner(location);
            }
        }
        
        ConnectionBroadcastReceiver.addNotifier(connectionNotifier);
        // The cached connection flag is refreshed from the system on every resume.
        ApplicationCommonCostants.isConnectionAlive = ConnectionBroadcastReceiver.isConnectionEnabled(mActivity);

        if (!tideAndCurrentEnabled) {
            initTileManager();
        }

        // On the very first start the flag is cleared first. Outside the boating build, or outside
        // S57 coverage, it zooms for the banner; otherwise it opens the chart selector.
        isFirstStart = mPreferences.getBoolean("FIRST_START", true);
        if (isFirstStart) {
            mPreferences.edit().putBoolean("FIRST_START", false).commit();
            if (!ApplicationCommonCostants.isBoating() || !getMainView().isInsideS57()) {
                zoomToShowBannerIfNeeded();
            } else {
                startDownloadSelector(this);
            }
        }
        startup = false;

        if (mBarController != null && mBarController.isLoaded()) {
            mBarController.showSeekBar();
        }

        // Login data on disk is loaded into AccountConstants once per process; when no file
        // exists, a new record is written.
        if (SaveLoginInformation.exists()) {
            if (!SaveLoginInformation.hasBeenRead()) {
                readLoginInformation();
            }
        } else {
            new SaveLoginInformation().saveInfo();
        }

        try {
            // The overlay listens for location updates while resumed; onPause removes it.
            NLocationManager.getInstance().addListener(mNMainView.getOverlayView());
            NLocationManager.getInstance().forceGpsLocationChanged();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        Log.i(TAG, "Setup Sonar Charts");
        initChartSelectorHandlerIfNeeded();
        chartSelectorHandler.setupSonarChartsButton();
        // Map parameters are resent on each resume, so changes made in child screens reach the
        // native layer.
        sendMapParameters();
        if (mNMainView != null) {
            if (overlayView != null) {
                overlayView.setDistanceUnits(settingsData.distanceUnits);
            }
            mNMainView.refreshMap();
        }
        // Pins restored by the overlay get their distance balloon; otherwise the balloon is
        // hidden.
        if (mNMainView.getOverlayView().pinsEnabled()) {
        	mNMainView.getOverlayView().setDistanceForPins();
			setDistanceButton(true);
		} else {
			mNMainView.getOverlayView().hideBaloonDistance();
		}
        // A route chosen in a child screen is applied now that the views are live, then forgotten.
        if (routeResultIntent != null) {
            moveToRoute(routeResultIntent, true);
        }
        routeResultIntent = null;
        if (mIsBasemapDownloading) {
            mNMainView.showNewProgressBar();
        }

        // Renew prompts are only considered when at least one navigation product is purchased, and
        // never during the initial startup session, while finishing, or off the main map.
        if (!InAppProductsManager.getAllNavProductsPurchased().isEmpty()) {
            //here we want to check all products only if we have at least one nav product
            SettingsActivity.resetUGCIfNeeded(mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", Context.MODE_PRIVATE));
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
        // route_button_enable set while the route button is not selected means the last session
        // left a route in edit mode.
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
        // A route still in the editor gets its editing UI back after resume.
        if (mNMainView != null && mNMainView.mEditRouteController != null
                && mNMainView.mEditRouteController.isRouteInEditMode()) {
                mNMainView.mEditRouteController.startUI();
        }
    }

    /**
     * Both references are weak, so the delayed post does not keep the banner or the location
     * alive. When either has been collected, nothing is fetched.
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
	
	/**
	 * Shows the application's gift dialog if needed.
	 */
	private void showGiftDialogIfNeeded() {
		// The flag is written after the first check on the main map, whether or not a dialog was
		// shown, so the gift logic runs once per preference store.
		boolean giftPopupShown = mPreferences.getBoolean("gift_show_flag", false);
		if (!giftPopupShown && isInMainMap()){
			if(BrinotorApplication.isUpgradedApp()) {
				InAppProductsManager inAppProductManager = InAppProductsManager.getInstance();
				if (inAppProductManager != null) {
					boolean atLeastOneChartPurchased = inAppProductManager.isAtLeastOneProductPurchasedForType("chart");
					Intent intent = new Intent();
					Resources res = BrinotorApplication.getAppResources();
					if(!atLeastOneChartPurchased && ApplicationCommonCostants.isBoating()) {
						// Texts go in as button label, short message and long message, the order
						// promptMultiDialogForGoogleActivity reads them. The boating build with no
						// chart purchase gets an empty button label.
						promptMultiDialog(intent, MultiDialog.DialogType.APPLICATION_GIFT, "", 
								Html.fromHtml(res.getString(R.string.gift_dialog_short_message_never_purchased_chart)), 
								Html.fromHtml(res.getString(R.string.gift_dialog_message_never_purchased_chart)));
					}
					else {
						promptMultiDialog(intent, MultiDialog.DialogType.APPLICATION_GIFT, "OK", 
								Html.fromHtml(res.getString(R.string.gift_dialog_short_message_already_purchased_chart)), 
								Html.fromHtml(res.getString(R.string.gift_dialog_message_already_purchased_chart)));
					}
				}
			}

			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("gift_show_flag", true);
			editor.commit();
		}
	}

	/**
	 * Application method to show the "Nav+ trial end" alert.
	 */
	private void showEndNavPlusTrialNotificationIfNeeded() {
		BackedupCountersManager bcManager = BackedupCountersManager.getInstance();
		// The remaining days are refreshed first, so the trial state read below is current.
		bcManager.checkTrialRemainingDays(System.currentTimeMillis());
		// True once feature 1's trial has started and is no longer active.
		// NAV_PLUS_TRIAL_END_SHOWN keeps the prompt to one showing.
		boolean isNavPlusTrialRunning = bcManager.isTrialStartedForFeature(1) 
				&& !bcManager.isTrialActiveForFeature(1);
		if(isNavPlusTrialRunning)
		{
			boolean endNotification = mPreferences.getBoolean("NAV_PLUS_TRIAL_END_SHOWN", false);
			if (!endNotification){
				Intent intent = new Intent();
				intent.putExtra("TRIAL_NOTIFICATION_TYPE", TrialNotificationDialog.TrialNotificationType.NAV_PLUS_END);
				promptMultiDialog(intent, MultiDialog.DialogType.TRIAL_NOTIFICATION);
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("NAV_PLUS_TRIAL_END_SHOWN", true);
				editor.commit();
			}
		}
	}

	/**
	 * Application method to show the "Nav module trial end" alert.
	 */
	private void showEndNavModuleTrialNotificationIfNeeded() {
		BackedupCountersManager bcManager = BackedupCountersManager.getInstance();
		// True once feature 2's trial has started and is no longer active. ENM_TRIAL_END_SHOWN
		// keeps the prompt to one showing.
		boolean isNavModuleTrialRunning =  bcManager.isTrialStartedForFeature(2)
				&& !bcManager.isTrialActiveForFeature(2);
		if(isNavModuleTrialRunning)
		{
			boolean endNotification = mPreferences.getBoolean("ENM_TRIAL_END_SHOWN", false);
			if (!endNotification){
				Intent enmTrialIntent = new Intent();
				enmTrialIntent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.ENM_TRIAL_END);
				enmTrialIntent.putExtra("STORE_ID", InAppProductsManager.getNavModuleStoreID());
				enmTrialIntent.putExtra("TYPE", "UPGRADE");
				promptMultiDialog(enmTrialIntent, MultiDialog.DialogType.PRODUCT_RENEW_OR_PURCHASE);

				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("ENM_TRIAL_END_SHOWN", true);
				editor.commit();
			}
		}
	}

	/**
	 * Application method to zoom the map to show the banner, if needed.
	 */
	private void zoomToShowBannerIfNeeded() {
		// Above 4000 m/px the map zooms in one step; otherwise any running animation is ended.
		if (getMapView().getMetersPerPixel() > 4000.0) {
			getMainView().zoomUp();
		} else {
			getMainView().endAnimation();
		}
	}

	/**
	 * Runs on the UI thread. It enters download-area selection (which also re-evaluates the
	 * attention button), makes sure a chart selector handler exists, then broadcasts
	 * handle_chartselector with the GOV map resource id.
	 */
	private void startDownloadSelector(final CommonBase commonBase) {
		mActivity.runOnUiThread(
				new Runnable() {
					public void run() {
						setDownloadInstallTileMode(true);
						if (chartSelectorHandler == null)
							chartSelectorHandler = new ChartSelectorHandler(commonBase);
						Intent intent = new Intent("handle_chartselector");
						intent.putExtra("chartSelectorModeKey", MapType.GOV.getResourceId());
						broadcastResult(intent);
					}
				}
				);
	}
	
	private void broadcastResult(Intent intent) {
		// Before onCreate creates the manager, the broadcast is dropped.
		if (mBroadcastManager != null) {
			mBroadcastManager.sendBroadcast(intent);
		}
	}

	
	/**
	 * Application method to restore the distance pins after the overlay has changed.
	 */
	private void restoreDistanceAfterOverlayChanged(){
		// Pin positions and the balloon pin come from application-wide data, so they survive
		// switching between map activities.
		Point p1 = ((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mDistancePin1;
		Point p2 = ((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mDistancePin2;
		mNMainView.getOverlayView().togglePins(p1, p2, ((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mBalloonPin);
		setDistanceButton(mNMainView.getOverlayView().pinsEnabled());
		distanceButton.setChecked(true);
	}
	
	/**
	 * True only when the activity is none of map options, maps map options or nearby articles, and
	 * its camera button is visible. If the maps class is missing, that flag stays false, so the
	 * result is false. The single & means every check runs.
	 */
	private boolean isInMainMap(){
		boolean notInMapOtionFlag, notInGoogleMapOtionFlag, notInNearByFlag;
		
		notInMapOtionFlag = !(mActivity instanceof MapOptionsActivity);
		notInGoogleMapOtionFlag = false;
		
		try
		{
			notInGoogleMapOtionFlag = !(mActivity instanceof GoogleMapsMapOptionsActivity);
		}
		catch (NoClassDefFoundError e) {
			BrinotorApplication.mNoGoogleClassFound = true;
		}
		
		notInNearByFlag = !(mActivity instanceof NearbyArticlesMapActivity);
		
		return notInMapOtionFlag & notInGoogleMapOtionFlag & notInNearByFlag & ((ImageButton)mActivity.findViewById(R.id.camera)).getVisibility()==View.VISIBLE;
	}

	/**
	 * Application method to set up the tile manager and the map mode matching its status.
	 */
	private void initTileManager(){
		/*
		 *   The installation mode is handled asynchronously: the map mode is chosen
		 *   from the tile manager status and the pending mode (INSTALL_MODE or
		 *   UNINSTALL_MODE), then the mode is reset to NORMAL_MODE.
		 */
		tilesService = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		// DOWNLOADING or INSTALLING with a pending mode shows download mode. IDLE applies the
		// pending install or uninstall selection, or otherwise returns to normal mode unless
		// playback or sight is showing, and hides the sight buttons in wind mode. The listener and
		// tile manager are attached and the mode is reset only when a tile manager exists.
		if (tilesService != null) {
			switch(tilesService.getStatus()) {
			case DOWNLOADING:
			case INSTALLING:
				if(mode != Mode.NORMAL_MODE) {
					mNMainView.setDownloadInstallMode();
				}
				break;
			case IDLE:
				switch(mode) {
				case INSTALL_MODE:
					mNMainView.setSelectDownloadAreaMode(false);
					break;
				case UNINSTALL_MODE:
					mNMainView.setSelectUninstallAreaMode();
					break;
				default:
					if(!playbackMode && !sightEnabled) {
						// reset to normal mode
						mNMainView.setNormalMode();
					}
					if(windEnabled) {
						toggleButtons((RelativeLayout)mActivity.findViewById(R.id.mainarea), View.GONE, MODE_SIGHT);
					}
					break;
				}
				break;
			default:
				break;
			}
			tilesService.addListener(wifiLockListener);
			mNMainView.setTileManager(tilesService);
			mode = Mode.NORMAL_MODE;
		}
	}

	/**
	 * Looks through all navigation products for the first Nav+ one that has expired, is not in the
	 * purchased list, and has not been prompted. Its flag key is PROMPT_SHOW_KEY followed by the
	 * store id. The flag is written before showing, so each product is prompted at most once, and
	 * only one prompt is shown per check.
	 */
	private void checkExpiredProducts() {
		
		Vector<InAppBillingProduct> productsVector = InAppProductsManager.getInstance().getAllNavProductsVector();
		Vector<InAppBillingProduct> purchaseVector = InAppProductsManager.getAllNavProductsPurchased();
		Intent intentToReport = null;
		
		for (InAppBillingProduct currentProduct : productsVector)
		{
			if (!currentProduct.isNavPlus()){
				continue;
			}
			else if (currentProduct.ismExpired() && !purchaseVector.contains(currentProduct)){
				//show prompt
				String navigationProductID = currentProduct.getmStore_ID();
				String didShowProductRenewPromptKey = "didShowProductRenewPrompt" + navigationProductID;
				boolean didShowPromptRenewPrompt = mPreferences.getBoolean(didShowProductRenewPromptKey, false);
				
				if (didShowPromptRenewPrompt) {
					continue;
				}
				
				intentToReport = new Intent();
				intentToReport.putExtra("STORE_ID", navigationProductID);
				intentToReport.putExtra("TYPE", "npl");
				intentToReport.putExtra("DIALOG_TYPE", ProductDialog.DialogType.RENEW);

				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean(didShowProductRenewPromptKey, true);
				editor.commit();

				/**
				 * Do that to show only the first expired product prompt
				 * (if more than 1 product bound for this promo have expired).
				 */
				break;
			}
		}
		
		if (intentToReport != null) {
			promptMultiDialog(intentToReport, MultiDialog.DialogType.PRODUCT_RENEW_OR_PURCHASE);
		}
	}

	/**
	 * Application method to set up a multidialog with the specified parameters.
	 * Used for the in-app purchase renew prompts and for the "Gift" and
	 * "Trial" notifications. Falls back to a plain dialog on the Google map
	 * activity or when the multidialog can't be shown.
	 * @param intentToReport	the extras configuring the dialog.
	 * @param dialogType	the kind of dialog to show.
	 * @param textParameters	texts shown in the dialog.
	 */
	public void promptMultiDialog(Intent intentToReport, MultiDialog.DialogType dialogType, CharSequence... textParameters) {
		boolean isGoogleMainActivityInstance = false;
		try
		{
			isGoogleMainActivityInstance = (mActivity instanceof GoogleMapsMainActivity);
		}
		catch (NoClassDefFoundError e) {
			Log.e(TAG, "message = "+e.toString(),e );
			BrinotorApplication.mNoGoogleClassFound = true;
		}
		
		if(!isGoogleMainActivityInstance)
		{
			// If showing the multidialog throws IllegalStateException, the plain dialog variant is
			// used instead.
			MultiDialog newDialog = MultiDialog.newInstance(dialogType, intentToReport, textParameters);
			try{
				newDialog.show(mActivity, "MultiDialog");
			}
			catch(IllegalStateException e){
				promptMultiDialogForGoogleActivity(intentToReport, dialogType, textParameters);
			}
		}
		else
		{
			promptMultiDialogForGoogleActivity(intentToReport, dialogType, textParameters);
		}	
	}
	
	/**
	 * APPLICATION_GIFT reads exactly three texts; the other types take their settings from the
	 * intent. Any other type shows nothing.
	 */
	private void promptMultiDialogForGoogleActivity(Intent intentToReport, MultiDialog.DialogType dialogType, CharSequence... textParameters) {
		switch (dialogType) {
		case APPLICATION_GIFT:
			GiftUpdateDialog giftUpdateDialog = new GiftUpdateDialog(mActivity, textParameters[0], textParameters[1], textParameters[2]);
			giftUpdateDialog.show();
			break;
		case TRIAL_NOTIFICATION:
			TrialNotificationDialog trialNotDialog = new TrialNotificationDialog(mActivity);
			trialNotDialog.updateConfiguration(intentToReport);
			trialNotDialog.show();
			break;
		case PRODUCT_RENEW_OR_PURCHASE:
			ProductDialog productDialog = new ProductDialog(mActivity);
			productDialog.updateConfiguration(intentToReport);
			productDialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Application method to determine whether a tile download is in progress.
	 * @return  true if a tile download is in progress. 
	 */
	public boolean isTileManagerDownloading() {
		boolean ret = false;
		if (tilesService != null && tilesService.getStatus() == NavTileManager.Status.DOWNLOADING) 
			ret = true;
		return ret;
	}

	
	/**
	 * Synchronized so two toggles cannot interleave and leave two timers running. When on, the
	 * refresh runs at once and then every 300000 ms, which is five minutes, on the timer thread,
	 * and only at 13 m/px or finer.
	 */
	private synchronized void activateUgc(boolean ugc_on) {
		final UgcNetManager instance = UgcNetManager.getInstance();
		if (!ugc_on) {
			if (mUgcRefreshTimer != null) {
				mUgcRefreshTimer.cancel();
				mUgcRefreshTimer = null;
			}
		} 
		else {
			// avoid running two refresh timers at once
			if (mUgcRefreshTimer != null) {
				mUgcRefreshTimer.cancel();
			}
			mUgcRefreshTimer = new Timer();
			mUgcRefreshTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (extents.metersPerPixel <= 13.0)  {
						instance.refreshUGCData(extents, mUgcListner);
					}
				}
			}, 0l, 300000L);
		}
	}

	public void extActivateUGC(boolean ugc_on) {
		activateUgc(ugc_on);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG,"requestCode "+requestCode+" resultCode "+resultCode);
		// Set when result 11040 opens a new route, so the reload-by-id check at the end does not
		// run on that route.
		boolean routeJustCreated = false;
		// Only a ROUTETO or SEARCHFORROUTE result refills it. onResume consumes it.
		routeResultIntent = null;

		if (mNMainView != null) {
			// Every result refreshes the route and turns the UGC overlay off before dispatching.
			mNMainView.updateRoute();

			if (mNMainView.getOverlayView() != null) {
				mNMainView.getOverlayView().disableUGC();
			}
		}

		// For the editUgcObject, startUgcMove and addUgcObject results (41–43) and the spam
		// report (16724), the forced-discard flag is left as it is. Every other result clears it.
		// The spam report then sets it to true before calling reportSpam.
		if (resultCode != 43 &&
				resultCode != 41 &&
				resultCode != 42 &&
				resultCode != 16724)
		{
			UgcNetManager.getInstance().setForceDiscardUpdate(false);
		}

		if (isInMainMap()) {
			//release the basemap downloader mutex
			BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().release();
		}

		// First dispatch is on the request code, then on the result code within it. A second
		// switch further down handles purchase and download results by result code alone.
		switch (requestCode) {
		case QUICKINFO:
			switch (resultCode) {
			case 1:
				mNMainView.getOverlayView().addNavItemToFav();
				break;

			case MOVETO:
				moveTo(data);
				break;

			case NAVTO:
				navTo(data);
				break;

			// Track chosen from the quick-info screen.
			case 1225342:
				setTrack(data);
				break;
				
			case ROUTETO:
				routeResultIntent = data;
				break;

			case 41:
				editUgcObject(data);
				break;

			case 42:
				startUgcMove(data);
				break;

			case 43:
				addUgcObject(data);
				break;

			case 44:
				deleteUgcObject(data);
				break;

			case 45:
				undeleteUgcObject(data);
				break;
			// Results 12 and 13 open the library with request MYINFO, so its own results come back
			// through the MYINFO branch.
			case 12:
			case 13:
				Intent i1 = new Intent(mActivity.getApplicationContext(), LibraryActivity.class);		
				mActivity.startActivityForResult(i1, MYINFO);
				break;
			// The active leg from the extras becomes the current waypoint; a missing extra gives
			// -1.
			case 100:
					if(Utils.isNavigationModuleAvailable(mActivity) && (data != null)){
						int activeWaypointIndex = -1;
						Bundle extras = data.getExtras();
						if( extras != null ) {
							activeWaypointIndex = extras.getInt("activeLeg", -1);
						}
						overlayView.setCurrentWaypointIndex(activeWaypointIndex);
					}
				break;
			// Spam report: the extras are expected to carry url. Updates are force-discarded
			// before reportSpam.
			case 16724:
				Bundle extras = data.getExtras();
				String url = extras.getString("url");
				UgcNetManager ugcA = UgcNetManager.getInstance();
				ugcA.setForceDiscardUpdate(true);
				ugcA.reportSpam(url, getUploadUgcDataCallback());
				break;
			}

			break;

		// Request 9 is the settings screen. Settings are reapplied only without the navigation
		// module. Results 15 and 16 just record a pending tile mode for the next resume.
		case 9:
			switch (resultCode) {
			case SETTINGS_RESULT:
				if(!Utils.isNavigationModuleAvailable(mActivity)){
					SettingsData s = SettingsData.getInstance(mActivity);
					sendMapParameters();
					mNMainView.getOverlayView().setDistanceUnits(s.distanceUnits);
					if (!s.windForecast) {
						Log.i("COMMONBASE", "disable forecast");
						disableForecast();
	
					}
					mNMainView.refreshMap();
				}
				break;
			case INSTALLTILEMODE:
				mode = Mode.INSTALL_MODE;
				break;
			case UNINSTALLTILEMODE:
				mode = Mode.UNINSTALL_MODE;
				break;
			}
			break;

		case 3:
			switch (resultCode) {
			case 1:
				mNMainView.getOverlayView().addNavItemToFav();
				break;
			case NAVTO:
				navTo(data);
				break;
				
			case 41:
				editUgcObject(data);
				break;
			case 42:
				startUgcMove(data);
				break;
			case 44:
				deleteUgcObject(data);
				break;
			case 45:
				undeleteUgcObject(data);
				break;
			case 16724:
				Bundle b = data.getExtras();
				String url = b.getString("url");
				UgcNetManager ugcA = UgcNetManager.getInstance();
				ugcA.setForceDiscardUpdate(true);
				ugcA.reportSpam(url, getUploadUgcDataCallback());
				break;
			}
			break;

		// Any non-zero search result clears the map screen before the result is handled.
		case SEARCH:
			if(resultCode != 0){
				mapview.clearScreen();
			}
			switch (resultCode) {
			case MOVETO:
				moveTo(data);
				break;

			case NAVTO:
				navTo(data);
				break;

			case SETROUTE:
				// The navigation module state is reloaded before the chosen route is applied.
				checkNavigationModule();
				setRoute(requestCode, data);
				break;

			case MOVETOLATLON:
				moveToLatLon(data);
				break;

			case SETTRACK:
				setTrack(data);
				break;
				
			case 41:
				editUgcObject(data);
				break;
			case 42:
				startUgcMove(data);
				break;
			case 43:
				addUgcObject(data);
				break;
			case 44:
				deleteUgcObject(data);
				break;
			case 45:
				undeleteUgcObject(data);
				break;
			case 12:
			case 13:
			// These results open the news stand with request MYINFO.
			case 102:
			case 3001:
				Intent i1 = new Intent(mActivity.getApplicationContext(), NewsStandActivity.class);
				i1.putExtra("newsstand_activity_request_code", 1);
				mActivity.startActivityForResult(i1, MYINFO);
				break;
			case 16724:
				Bundle b = data.getExtras();
				String url = b.getString("url");
				UgcNetManager ugcA = UgcNetManager.getInstance();
				ugcA.setForceDiscardUpdate(true);
				ugcA.reportSpam(url, getUploadUgcDataCallback());
				break;
			}
			break;
		
		case 20:
			switch (resultCode) {
			case SETROUTE:
				// Request 20 is UDS. setRoute skips centring for this request code.
				setRoute(requestCode, data);
				break;
			}
			break;
		
		case 11:
			switch (resultCode) {
			case 3:
				// Request 11 is SEARCHFORROUTE. Its result is applied by moveToRoute on the next
				// resume.
				routeResultIntent = data;
				break;
			}
			break;
		
		// photo taken with the camera
		case PICTURE_RESULT:
			switch (resultCode) {
			// A cancelled capture returns before the shared refresh at the end.
			case Activity.RESULT_CANCELED:
				return;
			default:
				// Uses the Uri stored when the camera was launched and the saved last position.
				// The photo's id is attached to the active track only while that track is being
				// edited, and then committed.
				GeoPhoto photo = Utils.processImage(data, mActivity, picture, mSavedLastX, mSavedLastY);
				picture = null;
				if (photo == null) {
					Utils.showCameraErrorAlert(mActivity);
				} else {
					int idPhoto = photo.dbId;
					if (mActiveTrackItem != null
							&& mActiveTrackItem.editing)
					{
						mActiveTrackItem.addPhotoDbId(idPhoto);
						mActiveTrackItem.commitOnDb(mActivity);
					}
				}
				break;
			}
			break;
		// call back from search
		case MYINFO:
			// Restores the search container that searchMarinas hid before leaving.
			if(myInfoL != null){
				View scl = myInfoL.findViewById(R.id.searchcontainer_l);
				if(scl != null){
					scl.setVisibility(View.VISIBLE);
				}
			}
			switch (resultCode) {
			case MOVETO:
				// The map was moved on purpose, so saved extents are not reloaded over it.
				mDontReloadExtents = true;
				moveTo(data);
				break;

			case NAVTO:
				navTo(data);
				break;

			case SETROUTE:
				setRoute(requestCode, data);
				break;

			case SETTRACK:
				setTrack(data);
				break;
			// This returns early and skips the shared refresh. The parent is finished with 16382
			// unless its intent has dont_finish_on_add set to true. Without a parent, nothing
			// is finished.
			case 16382:
				Activity caller = mActivity.getParent();
				boolean mustBeFinishedOnAfterAdd = false;
				if(caller== null){
					caller = mActivity;
				}else{
					mustBeFinishedOnAfterAdd = !caller.getIntent().getBooleanExtra("dont_finish_on_add", false);
				}
				if(mustBeFinishedOnAfterAdd){
					caller.setResult(16382);
					caller.finish();
				}
				return;
			case 92321:
				mActivity.finish();
				break;
			}
			break;

		case MENU_REQUEST:
			switch (resultCode) {
			case MOVETO:
				mDontReloadExtents = true;
				moveTo(data);
				break;

			case NAVTO:
				navTo(data);
				break;

			case SETROUTE:
				setRoute(requestCode, data);
				break;

			case SETTRACK:
				setTrack(data);
				break;
			case INSTALLTILEMODE:
				mode = Mode.INSTALL_MODE;
				break;
			case NAV_PLUS_MAP_UPDATE:
				updateAllMapsPlus();
				break;
			case 16382:
				Activity caller = mActivity.getParent();
				// When hosted in InfoActivity nothing is done; otherwise this activity finishes
				// with 16382 for its caller.
				if (caller != null && caller instanceof InfoActivity) {
					return;
				}
				mActivity.setResult(16382);
				mActivity.finish();
				return;
			case 92321:
				mActivity.finish();
				break;
			}
			// drop the active track if it no longer exists in the db
			if (mActiveTrackItem != null) {
				int dbId = mActiveTrackItem.dbId;
				if (Utils.getTrackFromDBID(dbId, mActivity) == null) {
					mActiveTrackItem = null;
					trackIsRecording = false;
					skiTrack = null;
				}
			}
			break;
		
		case SKITRACK:
			switch (resultCode) {
			case 100:
				FlurryAgent.logEvent("Home Screen - Stop&Delete button pressed");
				break;
			}
			break;
		// For result 100 the chain runs on. This case sets the current waypoint, the 28852 case
		// then moves the waypoint in edit mode when the index is above -1, and the 5 case sets the
		// current waypoint again. For example, activeLeg 2 gives setCurrentWaypointIndex(2),
		// changeWPInEditMode(2), setCurrentWaypointIndex(2).
		case ADVANCED_ROUTE_DETAILS:
			switch (resultCode) {
				case 100:
					if(Utils.isNavigationModuleAvailable(mActivity) && (data != null)){
						int activeWaypointIndex = -1;
						Bundle extras = data.getExtras();
						if( extras != null ) {
							activeWaypointIndex = extras.getInt("activeLeg", -1);
						}
						overlayView.setCurrentWaypointIndex(activeWaypointIndex);
					}
					break;
			}
			// there is no break on purpose!
		case 28852:
			switch (resultCode) {
				case 100:
					// the index is passed in data intent
					if(Utils.isNavigationModuleAvailable(mActivity)){
						if( data != null ) {
							int activeWaypointIndex = -1;
							Bundle extras = data.getExtras();
							if( extras != null ) {
								activeWaypointIndex = extras.getInt("activeLeg", -1);
							}
							if( activeWaypointIndex > -1 ) {
								overlayView.changeWPInEditMode(activeWaypointIndex);
							}
						}
					}
					break;
			}
			// there is no break on purpose!
		case 102:
			switch (resultCode) {
				case 103:
				case 104:
					mNMainView.routeDetailsController
							.updateRouteDetailsFooter();
					break;
			}
			// there is no break on purpose!
		case 5:
			switch (resultCode) {
				case 100:
					if(Utils.isNavigationModuleAvailable(mActivity) && (data != null)){
						int activeWaypointIndex = -1;
						Bundle extras = data.getExtras();
						if( extras != null ) {
							activeWaypointIndex = extras.getInt("activeLeg", -1);
						}
						overlayView.setCurrentWaypointIndex(activeWaypointIndex);
					}
					break;
			}
			break;

		}

		// Matched on the result code alone, whatever screen returned it.
		switch (resultCode) {
		case 11000:
			Intent intent = new Intent(mActivity.getApplicationContext(), MapOptionsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			break;
		// Basemap purchase: the attention prompt is disarmed, map refresh is held, and the region
		// download starts.
		case 11010:
			shouldShowAttention = false;
			disableMapRefresh = true;
			basemapDownloadAction(data);
			break;
		case 11020:
			shouldShowAttention = false;
			disableMapRefresh = true;
			// The sonar button is shown unless a first Nav+ download is already marked, then the
			// update-maps dialog opens.
			if(!mNMainView.firstNPlusMapDownload){
				initChartSelectorHandlerIfNeeded();
				chartSelectorHandler.setSonarButtonVisible();
			}
			showUpdateMapsDialog(data);
			break;
		case 11040:
			// Navigation module purchased: any route on screen is dropped and a fresh route opens
			// in edit mode.
			if(activeR!= null){
				if(overlayView != null){
					overlayView.removeActiveRoute();
					overlayView.hideRouteUndoButton();
				}
			}
			mNMainView.setRoute(null);
			createAndEditNewRoute();
			routeJustCreated = true;
			break;
		}

		// Reloads the route by id to pick up its new name, or drops it if it was deleted in a
		// child screen.
		if (!routeJustCreated) {
			checkForActiveRoute();
		}
		if (mNMainView.getOverlayView() != null) {
			mNMainView.getOverlayView().refreshMarkers();
		}
		// The static editing flag is cleared when no route is left; otherwise editing is
		// re-enabled on the overlay for the active route.
		if(activeR == null){
			NOverlayView.editingRoute = false;
		}

		if (NOverlayView.editingRoute && mNMainView.getOverlayView() != null) {
			mNMainView.getOverlayView().enableEditing(activeR);
		}
	}

	private void initChartSelectorHandlerIfNeeded()
	{
		if (chartSelectorHandler == null) {
			chartSelectorHandler = new ChartSelectorHandler(this);
		}
	}

	/**
	 * Select area marks the first Nav+ download and opens the chart selector. Update all refreshes
	 * every downloaded region. Cancelling shows the login dialog for the first Nav+ download.
	 */
	private void showUpdateMapsDialog(Intent data)
	{
		AlertDialog.Builder updateMapDialog = new AlertDialog.Builder(mActivity);
		updateMapDialog.setTitle(R.string.brinotor_plus_purchased);
		updateMapDialog.setMessage(R.string.update_all_your_maps);

		final CommonBase base1 = this;
		updateMapDialog.setPositiveButton(R.string.select_area, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				FlurryAgent.logEvent("Nav+ Unlocked Alert Select Area");
				mNMainView.firstNPlusMapDownload = true;
				startDownloadSelector(base1);
				dialog.dismiss();
			}
		});

		updateMapDialog.setNeutralButton(R.string.update_all, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				FlurryAgent.logEvent("Nav+ Unlocked Alert Update All");
				updateAllMapsNavPlus();
				dialog.dismiss();
			}
		});

		updateMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				mNMainView.showLoginDialogNPlusFirstDownload();
			}
		});

		updateMapDialog.show();
	}

	/**
	 * Marks the first Nav+ download, switches to download mode, refreshes the downloaded regions
	 * and starts the tile update thread.
	 */
	private void updateAllMapsNavPlus()
	{
		initChartSelectorHandlerIfNeeded();
		mNMainView.firstNPlusMapDownload = true;
		overlayView.disableSingleAppView();
		mNMainView.setDownloadInstallMode();
		BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
		mNMainView.startUpdateTilesThread();

	}

	private void basemapDownloadAction(Intent data)
	{
		// The region is remembered so that, once the download ends, the map can recentre on it.
		String regionCode = data.getStringExtra("PRODUCT_STORE_ID");

		mLatestRegionPurchased = regionCode;
		Log.i(TAG,"CommonBase received download request for region " +regionCode);
		String[] regionCodes = {regionCode};
		startBasemapDownload(regionCodes);
		// SettingsActivity.resetUGCIfNeeded runs on the stored preferences after the download
		// starts.
		SettingsActivity.resetUGCIfNeeded(mPreferences);
	}

	/**
	 * Only a non-negative ID extra selects a track; anything else is logged and ignored.
	 */
	private void setTrack(Intent data) {
		if (data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				int dbId = extras.getInt("ID", -1);
				if (dbId >= 0) {
					setTrack(dbId, false);
					return;
				}
			}
		}
		//data don't contain information about track
		Log.e(TAG, "data doesn't contain information about track");
	}
	
	private void recoveryTrack() {
	}
	
	/**
	 * Resets the track button, then loads the item. A ClassCastException returns at once with the
	 * previous item still in the field. A NullPointerException clears it. A loaded item is shown
	 * read-only, wrapped in a SkiTrack without data sources, and the map centres on it unless this
	 * is the startup restore.
	 */
	private void setTrack(int dbId, Boolean startUp){
		setTrackButton(0);
		try {			
			mActiveTrackItem = (TrackItem)Utils.buildGenericItemFromId(mActivity, dbId);
		} catch (ClassCastException e) {
			recoveryTrack();
			e.printStackTrace();
			return;
		} catch (NullPointerException e) {
			e.printStackTrace();
			mActiveTrackItem = null;
		}
		if (mActiveTrackItem != null) {
			mActiveTrackItem.editing = false;
			skiTrack = new SkiTrack(mActiveTrackItem, null, null);
		} else {
			mActiveTrackItem = null;
			skiTrack = null;
		}
		mNMainView.setTrack(mActiveTrackItem);
		
		overlayView.setTrack(mActiveTrackItem);
		if (mActiveTrackItem != null && startUp == false) {
			mNMainView.setCenter(mActiveTrackItem.getPoint(), true);
		}
	}
	
	private void searchMarinas(boolean startSearch) {
		// The container is hidden here and shown again when the MYINFO result arrives.
		View scl = myInfoL.findViewById(R.id.searchcontainer_l);
		if(scl != null){
			scl.setVisibility(View.GONE);
		}
		
		final Intent i = new Intent(mActivity, MyInfoSearch.class);
		// Centre of the extents. For the default window, west -14096000 and east -5904000 give
		// centerX = -14096000 + 8192000/2 = -10000000.
		int centerX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
		int centerY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
		i.putExtra("centerX", centerX);
		i.putExtra("centerY", centerY);
		if (startSearch) {
			i.putExtra("startSearch", true);
			i.putExtra("key", searchBox.getText().toString());
		}
		mActivity.startActivityForResult(i, MYINFO);
	}
	
	/**
	 * Locks portrait, centres on the pin, places the tide or current marker with its balloon, and
	 * hides the regular buttons in MODE_TIDE.
	 */
	private void showTideAndCurrentPin(int type, int pos, int x, int y){

		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Toast.makeText(mActivity, R.string.selectpin, Toast.LENGTH_LONG).show();
		mapview.setCenterAtZoomLevel(new Point(x, y), 501);
		overlayView.setPosition(type, pos, x, y);
		overlayView.toggleBaloonInit(true);
		tideAndCurrentEnabled = true;
		RelativeLayout ll = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
		toggleButtons(ll, View.GONE, MODE_TIDE);
		overlayView.invalidate();
	}
	
	/**
	 * The first call inflates the sight container, wires its zoom, location and logo views, and
	 * disables the sight overlay; the sightEnabled flag keeps later calls from adding it twice.
	 * Every call rebinds the search box, search button and confirm button. Phones are locked to
	 * portrait while it shows.
	 */
	private void showSight() {
		overlayView.enableMyInfoSight();
				
		final RelativeLayout ll = (RelativeLayout) mActivity
				.findViewById(R.id.mainarea);
		toggleButtons(ll, View.GONE, MODE_SIGHT);
		Log.i(TAG,"show sigth: " + extents.getEast());
		final boolean showLogo = settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN
				|| settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING;
		final int logoVisibility = showLogo ? View.VISIBLE : View.INVISIBLE;
		int logoImageResource = -1;
		if (showLogo) {
		if (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN){
				logoImageResource = R.drawable.osmlogo;
			}else{
				logoImageResource = R.drawable.binglogo;
			}
		}
			if (!sightEnabled) {
				
				if(!mActivity.getResources().getBoolean(R.bool.isTablet))mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
					final LayoutInflater vi = (LayoutInflater) mActivity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					myInfoL = (LinearLayout) vi.inflate(R.layout.myinfocontainer,null).findViewById(R.id.stc);
					Utils.setViewOnClickListener(myInfoL, R.id.zoomdown, mNMainView);
					Utils.setViewOnClickListener(myInfoL, R.id.zoomup, mNMainView);
					Utils.setViewOnClickListener(myInfoL, R.id.locationButton, this);
					Utils.setViewVisibility(myInfoL, R.id.googleLogo, logoVisibility);
					if (logoImageResource != -1) {
						ImageView logo = (ImageView)myInfoL.findViewById(R.id.googleLogo);
						logo.setImageResource(logoImageResource);
					}
				View scaleSightsLine = myInfoL.findViewById(R.id.scaleText);
				mNMainView.setSight((CompoundButton)myInfoL.findViewById(R.id.locationButton), scaleSightsLine);
				overlayView.setSightScaleText(scaleSightsLine);
				ll.addView(myInfoL);
				sightEnabled = true;
				overlayView.disableSightOverlay();
			}
			
			searchBox = (EditText)myInfoL.findViewById(R.id.myInfoSearch);
			searchBox.setOnClickListener(this);
									
			searchBox.setOnKeyListener(new View.OnKeyListener() {
		        public boolean onKey(View v, int keyCode, KeyEvent event) {
		            // Enter or D-pad centre on key down runs the search with the typed text and
		            // hides the keyboard; other keys pass through.
		            if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
		                switch (keyCode)
		                {
		                    case KeyEvent.KEYCODE_DPAD_CENTER:
		                    case KeyEvent.KEYCODE_ENTER:
		                    	searchMarinas(true);
								InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
									Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		                    	
		                    return true;
		                    default:
		                        break;
		                }
		            }
		            return false;
		        }
		    });
			
			final Button searchMarinasButton = (Button)myInfoL.findViewById(R.id.myInfoSearchButton);
			searchMarinasButton.setOnClickListener(this);
			
			final Button confirmButton = (Button)myInfoL.findViewById(R.id.confirmButton);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Saves the centre as a descriptor and opens the editor. The orientation lock
					// is released 500 ms later.
					MyInfoDescriptor descriptor = saveCurrentLocation();
					Intent intent = new Intent(mActivity,
							MyInfoEditActivity.class);
					intent.putExtra("descriptor",
							descriptor);
					intent.putExtra("location", -2);
					mActivity.startActivityForResult(intent,
							MYINFO);			
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						}
					}, 500);
				}
			});
	}
	
	/**
	 * Centre of the extents, with y moved by calcMoveToOffsetY(1.5) so the point matches the
	 * visible crosshair rather than the raw centre.
	 */
	private MyInfoDescriptor saveCurrentLocation() {
		final int centerX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
		int centerY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
		centerY += calcMoveToOffsetY(1.5f);
		return MyInfoDescriptor.createInfoDescriptor(centerX, centerY, locationName, mActivity);
	}

	/**
	 * MODE_NONE and MODE_SIGHT set their controls and then fall into the shared step below, which
	 * applies visibleOrGone to search, camera, lower menu, settings and distance. In MODE_SIGHT,
	 * search and camera in mainarea therefore end with visibleOrGone. The logo follows the overlay
	 * type, and the scale layout is always made invisible. MODE_PLAYBACK hides its own set and
	 * returns.
	 */
	protected void toggleButtons(RelativeLayout mainarea, int visibleOrGone,
			int screenMode) {
		switch (screenMode) {
		case MODE_NONE:
			Utils.setViewVisibility(mainarea, R.id.zoomup, visibleOrGone);
			Utils.setViewVisibility(mainarea, R.id.zoomdown, visibleOrGone);
			break;
		case MODE_SIGHT:
			Utils.setViewVisibility(mainarea, R.id.zoomup, visibleOrGone);
			Utils.setViewVisibility(mainarea, R.id.zoomdown, visibleOrGone);
			Utils.setViewVisibility(mActivity, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.camera, View.GONE);
			Utils.setViewVisibility(mainarea, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mainarea, R.id.camera, View.GONE);
			Utils.setViewVisibility(mainarea, R.id.chart_selector_button, View.GONE);
			break;
		case MODE_PLAYBACK:
			Utils.setViewVisibility(mainarea, R.id.zoomup, View.GONE);
			Utils.setViewVisibility(mainarea, R.id.zoomdown, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.camera, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.lowerMenu, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.distanceButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.locationButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.scaleLayout, View.GONE);
			return;
		default:
			break;
		}
		Utils.setViewVisibility(mainarea, R.id.searchButton, visibleOrGone);
		Utils.setViewVisibility(mainarea, R.id.camera, visibleOrGone);
		Utils.setViewVisibility(mainarea, R.id.lowerMenu, visibleOrGone);
		Utils.setViewVisibility(mainarea, R.id.settingsButton, visibleOrGone);
		final boolean showLogo = settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN
				|| settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING;
		Utils.setViewVisibility(mainarea, R.id.googleLogo, showLogo ? View.VISIBLE : View.INVISIBLE);
		Utils.setViewVisibility(mainarea, R.id.distanceButton, visibleOrGone);
		Utils.setViewVisibility(mainarea, R.id.scaleLayout, View.INVISIBLE);

	}

	/**
	 * Reloads the active route by id. If it is gone, editing ends, the route is removed and
	 * navigation stops, and with the navigation module a trial unit is counted. Otherwise only the
	 * stored name is copied. Returns whether an active route remains.
	 */
	private boolean checkForActiveRoute() {
		if (activeR != null) {
			Route temp = Route.loadRoute(activeR.dbId, mActivity.getApplicationContext());

			if (temp == null) {
				if (NOverlayView.editingRoute) {
					NOverlayView.editingRoute = false;
					mNMainView.getOverlayView().disableEditing();
				}
				mNMainView.setRoute(null);
				mNMainView.getOverlayView().removeActiveRoute();
				activeR = null;
				stopRouteNavigation();
				
				if (Utils.isNavigationModuleAvailable(mActivity)){
			decreaseEnmTrial();
			}
			} else {
				activeR.setName(temp.getName());
			}
		}

		return activeR != null ? true : false;

	}

	/**
	 * Hides the balloon and the wind layer, stops it reactivating, and detaches it from the
	 * overlay.
	 */
	public void disableForecast() {
		this.overlayView.hideBaloon();
		this.winds.disable();
		this.winds.setReactivate(false);
		this.winds.setVisibility(View.GONE);
		this.overlayView.setWinds(null);
	}
	
	public void disableOSM() {
		Log.d("disableOSM", "disableOSM");
		this.mNMainView.removeOSMView();

	}

	/**
	 * Adds the overlay view only when the one with this id is not already enabled.
	 */
	public void enableOSM(int id) {
		boolean enabled = this.mNMainView.isOSMEnabled(id);
		Log.i(TAG,"enabled: " + enabled);
		if (!enabled) {
			this.mNMainView.enableOSMView(id);
		}
	}

	/**
	 * Runs only the first time while wind mode is off. It centres on the x/y from the bundle,
	 * inflates the wind container with place name and logo, and sets progress and seek bar to
	 * 0..24. The bar controller starts hidden and tied to the wind layer, overlay and main view.
	 * Portrait is locked on every call.
	 */
	private void showWind(Bundle data) {
		
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		if (winds != null && !windEnabled) {

			// Center the map on the wind location
			mNMainView.setCenter(809.0);
			int x = data.getInt("x");
			int y = data.getInt("y");
			mNMainView.setCenter(new Point(x, y), false);
			String nameOfLocation = data.getString("name");
			if (nameOfLocation == null)
				nameOfLocation = "";
			final String name = nameOfLocation;

			windEnabled = true;
			winds.enable();
			winds.setVisibility(View.VISIBLE);
			final boolean showLogo = settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN
					|| settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING;
			final int logoVisibility = showLogo ? View.VISIBLE
					: View.INVISIBLE;
			int logoImageResource = -1;
			if (showLogo) {
			if (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN){
					logoImageResource = R.drawable.osmlogo;
				}else{
					logoImageResource = R.drawable.binglogo;
				}
			}
			
			final LayoutInflater vi = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			myInfoL = (LinearLayout) vi.inflate(R.layout.mywindcontainer,null).findViewById(R.id.stc);
			Utils.setViewOnClickListener(myInfoL, R.id.zoomdown, mNMainView);
			Utils.setViewOnClickListener(myInfoL, R.id.zoomup, mNMainView);
			Utils.setViewOnClickListener(myInfoL, R.id.locationButton, this);
			Utils.setViewVisibility(myInfoL, R.id.googleLogo, logoVisibility);
			if (logoImageResource != -1) {
				ImageView logo = (ImageView)myInfoL.findViewById(R.id.googleLogo);
				logo.setImageResource(logoImageResource);
			}
			View scaleSightsLine = myInfoL.findViewById(R.id.scaleText);
			final RelativeLayout ll = (RelativeLayout) mActivity
					.findViewById(R.id.mainarea);
			toggleButtons(ll, View.GONE, MODE_SIGHT);
			
			ll.addView(myInfoL);
			overlayView.setSightScaleText(scaleSightsLine);
			ProgressBar progress = (ProgressBar)myInfoL.findViewById(R.id.MyWindContainerprogressBar);
			SeekBar seekbar = (SeekBar)myInfoL.findViewById(R.id.MyWindContainerSeekBar);
			progress.setProgress(0);
			progress.setMax(24);
			seekbar.setProgress(0);
			seekbar.setMax(24);
			TextView hourtext =(TextView)myInfoL.findViewById(R.id.MyWindContainerHour);
			TextView date=(TextView)myInfoL.findViewById(R.id.MyWindContainerDate);
			ImageButton play=(ImageButton)myInfoL.findViewById(R.id.MyWindContainerPlayButton);
			TextView place = ((TextView)myInfoL.findViewById(R.id.MyWindContainerPlaceName));
			place.setText(name);
			
			mBarController=new WindBarController(myInfoL, play, progress, seekbar, hourtext, date);
			
			// Play control should be hidden on start
			mBarController.hideSeekBar();
			
			mBarController.setTimeAndDate(Calendar.getInstance());
			mBarController.setWindViewListener(new WindControllerInterface() {
				@Override
				public void updateData() {
				}
				
				@Override
				public void dismissBaloon() {
					overlayView.hideBaloon();					
				}
			});
			winds.setWindBarController(mBarController);
			overlayView.setWinds(winds);
			mNMainView.setWindBarController(mBarController);
		} 
		return;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return true;
	}

	/**
	 * Stops the route unless the route manager reports state 5, in which case only the button
	 * switches to state 1. The ski route panel is hidden either way.
	 */
	private void removeSelectionFromRoute() {
		if (RouteManager.getInstance().getCurrentState() != 5) {
			RouteManager.getInstance().stopRoute(overlayView);
		} else {
			((RouteButton) this.routeButton).setRouteState(1);
		}
		Utils.setViewVisibility(mActivity, R.id.skiroute_ll, View.GONE);
	}
	
	private void removeSelectionFromTrack() {
		if (trackButton.isSelected()) {
			((TrackButton) this.trackButton).setTrackState(1);
		}
	}

	/**
	 * Acts only while recording or when GPS is on. An active-HCS button opens the track screen.
	 * Otherwise the button goes to state 2, any route selection is cleared and the track controls
	 * are shown; the track screen opens only when the button was not already selected.
	 */
	private void manageTrackSki() {
		if (trackIsRecording || isGpsActive()) {
			final TrackButton _trackButton = (TrackButton) this.trackButton;
			overlayView.setVisibleRouteBaloon(false);
			if (_trackButton.isActiveHCS()) {
				startTrackActivity();
			} else {
				if (_trackButton.isSelected()) {
					_trackButton.setTrackState(2);
					removeSelectionFromRoute();
					Utils.setViewVisibility(mActivity,
							R.id.skiroute_track_components,
							View.VISIBLE);
				} else {
					_trackButton.setTrackState(2);
					removeSelectionFromRoute();
					startTrackActivity();
					Utils.setViewVisibility(mActivity, R.id.skiroute_track_components, View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Picks the actions by track state. More than one point on an unsaved (dbId < 0) or editing
	 * track offers save and delete. At least one point on a saved track (dbId > 0) offers new,
	 * continue and delete, but only with GPS on. Any other existing track is discarded with its
	 * file. No track offers new, again only with GPS on.
	 */
	private void manageTrack() {
		Log.i(TAG,"manageTrack()");
			
		ActionWidgetFactory awf = new ActionWidgetFactory(mActivity);
		final ActionSheet.BaseAction newTrack = awf.createAction(0, mActivity.getString(R.string.new_track));
		final ActionSheet.BaseAction saveTrack = awf.createAction(1, mActivity.getString(R.string.save_track));
		final ActionSheet.BaseAction continueTrack = awf.createAction(2, mActivity.getString(R.string.continue_track));
		final ActionSheet.BaseAction deleteTrack = awf.createAction(3, mActivity.getString(R.string.del_track));
		
		if (mTrackDialog != null && mTrackDialog.isShowing()){
			mTrackDialog.dismiss();
		}
		
		mTrackDialog = null;
		if (skiTrack != null && mActiveTrackItem != null) {			
			if (mActiveTrackItem.getPointCount() > 1 && (mActiveTrackItem.dbId < 0 || mActiveTrackItem.editing)) {
				mTrackDialog = awf.createActionSheet(new ActionSheet.BaseAction[]{saveTrack,deleteTrack},ActionSheet.ActionSheetAlign.CENTER);
				
			} else if (mActiveTrackItem.getPointCount() > 0 && mActiveTrackItem.dbId > 0) {	
				if (!isGpsActive()){
					return;
				}
				
				mTrackDialog = awf.createActionSheet(new ActionSheet.BaseAction[]{newTrack,continueTrack,deleteTrack},ActionSheet.ActionSheetAlign.CENTER);
				
			} else {
				// Called for its side effect, which shows the GPS alert when GPS is off.
				isGpsActive();
				setTrackButton(false);
				mTrackService.deleteSkiTrack();
				mNMainView.setTrack(null);
				overlayView.setTrack(null);
				final File f = new File(mActiveTrackItem.getTrack().getFilename());
				if (f.exists()) {
					f.delete();
				}
				// Track id -1 marks that no track is restored on the next start.
				mActiveTrackItem = null;
				mTrack = null;
				trackID = -1;
				
			}
		} else {		
			if (!isGpsActive()){
				return;
			}
			
			mTrackDialog = awf.createActionSheet(new ActionSheet.BaseAction[]{newTrack},ActionSheet.ActionSheetAlign.CENTER);
			
		}
		
		// mTrackDialog was created
		if (mTrackDialog != null) {
			
			// Cancelling resets the button unless the overlay is still tracking.
			mTrackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (!mNMainView.getOverlayView().isTracking()){
						setTrackButton(false);
					}
				}
			});
			mTrackDialog.setBottomMargin(mActivity.findViewById(R.id.mainarea), mActivity.findViewById(R.id.lowerMenu));
			
			ActionSheet.OnActionClickListener trackListener = new ActionSheet.OnActionClickListener() {
				@Override
				public void onClick(ActionSheet.BaseAction action) {
					if (action.getId() == newTrack.getId()) {
						// A new track first removes the previous working file under
						// rootPath/Boating, then starts a fresh ski track in the service and shows
						// it.
						final File f = new File(
								ApplicationCommonPaths.rootPath
										+ "/Boating/navtrack.dat");
						if (f.exists()) f.delete();
						try {
							mTrackService.startNewSkiTrack();
							skiTrack = mTrackService.getSkiTrack();
							mActiveTrackItem = skiTrack.getTrack();
							((TrackButton) trackButton).setTrackState(2);
							mNMainView.setTrack(mActiveTrackItem);
							overlayView.setTrack(mActiveTrackItem);
						} catch (Track.TrackCreateException e) {
							e.printStackTrace();
						}
					} else if (action.getId() == continueTrack.getId()) {
						// Continue needs GPS and a current item. The service reopens the track by
						// id, and it becomes the editing track.
						if (isGpsActive() && mActiveTrackItem != null) {
							final int dbId = mActiveTrackItem.dbId;
							skiTrack = mTrackService.continueTrack(dbId);
							mActiveTrackItem = skiTrack.getTrack();
							mActiveTrackItem.editing = true;
							mNMainView.setTrack(mActiveTrackItem);
							overlayView.setTrack(mActiveTrackItem);
							setTrackButton(2);	
						}
					} else if (action.getId() == saveTrack.getId()) {
						// Prefers the service's current track and saves it there. The file is then
						// queued for upload.
						SkiTrack tmpSkiTrack = null;
						if (mTrackService != null) {
							tmpSkiTrack = mTrackService.getSkiTrack();
						}
						TrackItem tmpTrackItem = null;
						if (tmpSkiTrack != null) {
							tmpTrackItem = tmpSkiTrack.getTrack();
						}
						if (tmpTrackItem != null) {
							mActiveTrackItem = tmpTrackItem;
							mTrackService.saveSkiTrack();
						}
						setTrackButton(0);
						final String trackPath = mActiveTrackItem.getTrack().getFilename();
						mTrackService.addTrackToUpload(trackPath);
						FlurryAgent.logEvent("Home Screen - Stop&Save Track button pressed");
					} else if (action.getId() == deleteTrack.getId()) {
						// Deletes the service track and the database row, clears every view, and
						// setTrack(-1, false) leaves no item loaded.
						mTrackService.deleteSkiTrack();
						if (mActiveTrackItem != null) {
							mActiveTrackItem.removeFromDb(mActivity);
						}
						mNMainView.setTrack(null);
						overlayView.setTrack(null);
						mActiveTrackItem = null;
						mTrack = null;
						setTrackButton(0);
						setTrack(-1, Boolean.valueOf(false));
						FlurryAgent.logEvent("Home Screen - Stop&Delete button pressed");
					}
				}
			};

			mTrackDialog.setActionListener(trackListener);
			mTrackDialog.show();
		}
	}
	
	/**
	 * True only when the location manager reports GPS enabled. Otherwise it resets the track
	 * button and shows an alert. An exception while checking is printed and gives false.
	 */
	private boolean isGpsActive(){
		boolean result = false;
		
		try {
			if (NLocationManager.getInstance().isEnabled()){
				result = true;
			}else{
				setTrackButton(0);
				final AlertDialog ad = Utils.buildErrorForMessage(mActivity,
						mActivity.getString(R.string.status_gps),
						mActivity.getString(R.string.alert_gps_not_active));
				ad.setButton(DialogInterface.BUTTON_POSITIVE,
						mActivity.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								ad.dismiss();
							}
				});
				ad.show();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public boolean onSearchRequested() {
		// A route being edited is committed before leaving for search.
		if (activeR != null && activeR.editing) {
			activeR.editing = false;
			activeR.commitOnDb(mActivity.getApplicationContext());

		}
		Intent myIntent = new Intent(mActivity.getApplicationContext(), SearchActivityGroup.class);
		NLocationManager gpsManager = null;
		try {
			gpsManager = NLocationManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Point tmp = gpsManager.getLastGpsPoint();

		int mCenterX = 0;
		int mCenterY = 0;

		int centerX = 0;
		int centerY = 0;
		mCenterX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2; // monitor's
																					// center
		mCenterY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;

		// The search centre is the GPS fix when GPS is on and the fix is not (0,0); otherwise it
		// is the map centre. The map centre is always sent as mCenterX/mCenterY.
		if (gpsManager.isEnabled() && tmp != null && (tmp.x != 0 || tmp.y != 0)) {
			centerX = tmp.x;
			centerY = tmp.y;

		} else {
			// use last center
			centerX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
			centerY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
		}

		Bundle qiBundle = new Bundle();

		qiBundle.putInt("centerX", centerX);
		qiBundle.putInt("centerY", centerY);
		qiBundle.putInt("mCenterX", mCenterX);
		qiBundle.putInt("mCenterY", mCenterY);
		qiBundle.putString("scale", mNMainView.scaleS);

		myIntent.putExtras(qiBundle);

		mActivity.startActivityForResult(myIntent, SEARCH);

		return true;
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * Saves the bounds, the track id as a long, the reload flag and the last GPS position.
	 * onCreate reads back only the flag and the last position.
	 */
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		outState.putInt("east", extents.getEast());
		outState.putInt("south", extents.getSouth());
		outState.putInt("north", extents.getNorth());
		outState.putInt("west", extents.getWest());
		outState.putLong("trackID", trackID);
		outState.putBoolean("dontReloadExtents", this.mDontReloadExtents);
		try {
			NLocationManager man = NLocationManager.getInstance();
			Point loc = man.getLastGpsPoint();
			outState.putInt("last_pos_y", loc.y);
			outState.putInt("last_pos_x", loc.x);
		} catch (Exception e) {
		}
	}

	/**
	 * Teardown. With the navigation module, the route is cleared from the screen first. A
	 * non-empty route is saved as permanent, every receiver and listener is unregistered, and a
	 * confirmed exit also aborts tile requests and stops the UDS and Flurry services. Login data
	 * is written back, the account requests are destroyed, auto-centre and autozoom are turned
	 * off, and the logger thread is killed.
	 */
	public void onDestroy() {
		if (Utils.isNavigationModuleAvailable(mActivity)) {
			if (mNMainView != null) {
				removeRouteFromScreenAndDisableConsole();
				mPreferences.edit().remove("edit_button_pressed_during_navigation").commit();
			}
		}
		if (mActivity == null) {
			Log.e(TAG, "onDestroy invalid activity");
			return;
		}
		NOverlayView.editingRoute = false;

		if (mBanner != null) {
			mBanner.quit();
			mBanner = null;
		}
		if (activeR != null && !activeR.isEmpty()) {
			// Marked non-temporary, so later setRoute calls do not delete it.
			activeR.temp = false;
			activeR.commitOnDb(mActivity);
		}

		Context appContext = mActivity.getApplicationContext();

		if (mConnBroadcastReceiver != null) {
			appContext.unregisterReceiver(mConnBroadcastReceiver);
		}

		// Unregister broadcast receivers
		if (mBroadcastManager != null) {
			if (disableLocationButtonBroadcastReceiver != null)
				mBroadcastManager.unregisterReceiver(disableLocationButtonBroadcastReceiver);

			if (attentionReceiver != null)
				mBroadcastManager.unregisterReceiver(attentionReceiver);

			if (updateReceiver != null)
				mBroadcastManager.unregisterReceiver(updateReceiver);

			if (dialogReceiver != null)
				mBroadcastManager.unregisterReceiver(dialogReceiver);

			if (giftReceiver != null)
				mBroadcastManager.unregisterReceiver(giftReceiver);
		}
		NavBasemapsDownloader tmpBasemaDownloader = BrinotorApplication.getNavBasemapsDownloader();
		if (tmpBasemaDownloader != null)
			tmpBasemaDownloader.removeListener(this);

		if (isExiting) {
			if (BrinotorApplication.getAppConfig().getNavManager().getTileManager() != null)
				BrinotorApplication.getAppConfig().getNavManager().getTileManager().abortAllRequests();

			try {
				mActivity.stopService(this.mUdsManagerIntent);
				FlurryService.stopServiceIfEnabled(appContext);
			} catch (Exception e) {
				Log.e(TAG, "onDestroy - Exception", e);
				e.printStackTrace();
			}
		}
		if (SaveLoginInformation.exists()) {
			if (!SaveLoginInformation.hasBeenRead())
				readLoginInformation();

			// The login data is read first if needed, so the write below does not replace it with
			// values that were never loaded.
			saveLoginInformation();
		}

		// Remove pending activity
		if (mAccountRequests != null) {
			mAccountRequests.destroy();
			mAccountRequests = null;
		}

		// Prevent leakage
		if (uploadUgcDataCallback != null)
			uploadUgcDataCallback.setAccountRequest(null);

		try {
			try {
				NLocationManager loc = NLocationManager.getInstance();
				if (loc != null)
					loc.setAutoCenter(false);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}

		SharedPreferences preferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editore = preferences.edit();
		// editing_route is always cleared, so the next start does not reopen edit mode from a
		// previous session.
		editore.remove("editing_route");
		editore.commit();

		if (mNMainView != null)
			mNMainView.disableAutozoom();

		if (mTideAndCurrentThread != null) {
			mTideAndCurrentThread.kill();
		}
	}

	/**
	 * Copies the seven account fields from AccountConstants into a record and writes it;
	 * readLoginInformation does the reverse.
	 */
	public void saveLoginInformation() {
		SaveLoginInformation save = new SaveLoginInformation();
		save.setUsername(AccountConstants.getUsername());
		save.setPassword(AccountConstants.getPassword());
		save.setUserToken(AccountConstants.getUserToken());
		save.setTokenExpiresAt(AccountConstants.getTokenExpiresAt());
		save.setNickname(AccountConstants.getNickname());
		save.setUserId(AccountConstants.getId());
		save.setEmailConfirmed(AccountConstants.getEmailConfirmed());

		save.saveInfo();
	}

	public void readLoginInformation() {
		SaveLoginInformation save = new SaveLoginInformation();
		AccountConstants.setUsername(save.getUsername());
		AccountConstants.setPassword(save.getPassword());
		AccountConstants.setUserToken(save.getUserToken());
		AccountConstants.setTokenExpiresAt(save.getTokenExpiresAt());
		AccountConstants.setNickname(save.getNickname());
		AccountConstants.setId(save.getUserId());
		AccountConstants.setEmailConfirmed(save.getEmailConfirmed());
	}

	/**
	 * Reverses onResume and saves state. It cancels the delayed check, closes the initial-startup
	 * session, stops the drawing thread, UGC and banner, commits an editing route, and stores
	 * navigation flags and SavedData. It then records the overlay activity and last fix, saves the
	 * UDS cache, and detaches the tile manager, chart selector and TrackService binding.
	 */
	public void onPause() {
		if (delayedHandler != null && delayedShowAction != null) {
			delayedHandler.removeCallbacks(delayedShowAction);
		}

		// Only the first pause after an initial start unregisters the update receiver and writes
		// initialStart false, so later launches skip these steps.
		if (isInitialStartup) {
			isInitialStartup = false;
			mBroadcastManager.unregisterReceiver(updateReceiver);
			updateManager = null;
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("initialStart", false);
			editor.commit();
		}

		Utils.setViewVisibility(mActivity, R.id.skiroute_fl, View.GONE);
		Log.w(TAG, "onPause(): " + this.toString());

		locationButton.setOnClickListener(null);

		ConnectionBroadcastReceiver.removeNotifier(connectionNotifier);
		activateUgc(false);
		mapview.destroyDrawingThread();
		overlayView.setHandler(null);
		if (startup) {
			mHandler.removeCallbacks(bannerRunnable);
			startup = false;
		}
		if (mBanner != null) {
			mBanner.quit();
		}

		if (mAccountRequests != null)
			mAccountRequests.stopRequestsThread();

		UgcNetManager instance = UgcNetManager.getInstance();
		instance.setForceDiscardUpdate(true);
		instance.clearUploadRequest();
		instance.stopUgcThread();

		// -1 is saved when there is no usable route.
		int activeId = -1;

		int activeTrackId = trackID;
		if (mActiveTrackItem != null)
			activeTrackId = mActiveTrackItem.dbId;
		boolean editing1 = false;

		if (activeR != null && !activeR.isEmpty()) {
			if (activeR.editing) {
				activeR.commitOnDb(mActivity.getApplicationContext());

			}
		}
		if (activeR != null && activeR.dbId > 0) {
			activeId = activeR.dbId;
			if (mNMainView.routeInConsole) {
				SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating",
						android.app.Activity.MODE_PRIVATE);
				android.content.SharedPreferences.Editor editore = mPreferences.edit();
				editore.putBoolean("NAVIGATING", true);
				editore.putInt("NAVIGATING_OFFSET", offset);
				// Saved as twice the location button width; a 60 px button gives 120.
				editore.putInt("NAVIGATING_OFFSET_X", locationButton.getWidth() * 2);
				editore.commit();
				Log.e(TAG, "saving route in console " + mNMainView.routeInConsole);
			}
		}
		// Playback never overwrites the saved map state. Pins are saved with their coordinates
		// only while enabled.
		if (!playbackMode && mNMainView != null) {
			SavedData sd = null;
			NOverlayView overlay = mNMainView.getOverlayView();
			if (overlay != null && overlay.pinsEnabled()) {
				GeoItems p1 = overlay.pin1.item;
				GeoItems p2 = overlay.pin2.item;
				sd = new SavedData(extents, activeId, activeTrackId, editing1, true, p1.getX(), p1.getY(), p2.getX(),
						p2.getY(), "Boating");
			} else {
				sd = new SavedData(extents, activeId, activeTrackId, editing1, false, -1, -1, -1, -1, "Boating");
			}
			if (overlay != null)
				overlay.hideBaloon();
			if (!doNotSaveMapInfo)
				sd.doSave();
		}
		this.mDontReloadExtents = false;
		try {
			NLocationManager.getInstance().removeListener(mNMainView.getOverlayView());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Location last = NLocationManager.getInstance().getLastGpsLocation();
			SharedPreferences.Editor edit = mPreferences.edit();

			try {
				// GoogleMapsMainActivity is recorded by name, anything else as MainActivity, which
				// is also used when the maps classes cannot be loaded.
				if (mActivity instanceof GoogleMapsMainActivity)
					edit.putString("MAP_OVERLAY", "GoogleMapsMainActivity");
				else
					edit.putString("MAP_OVERLAY", "MainActivity");
			} catch (NoClassDefFoundError err) {
				edit.putString("MAP_OVERLAY", "MainActivity");
				BrinotorApplication.mNoGoogleClassFound = true;
			}
			// Latitude and longitude are narrowed to float for the preferences.
			if (last != null) {
				edit.putFloat("LAST_LATITUDE", (float) last.getLatitude());
				edit.putFloat("LAST_LONGITUDE", (float) last.getLongitude());
			}
			edit.commit();
			NLocationManager.getInstance().setMain(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The UDS cache is saved whenever its state is not 0.
			if (UdsManager.getInstance().getUdsState() != 0)
				UdsManager.getInstance().saveCache();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		UdsManager.unsetMainActivity();

		mNMainView.unsetTileManager();
		tilesService = null;
		
		if(chartSelectorHandler != null) {
			chartSelectorHandler.cleanUp();
			chartSelectorHandler = null;
		}

		if (mNMainView.routeInConsole) {
			HCSRelativeLayout searchGroup = (HCSRelativeLayout) mActivity.findViewById(R.id.search_zoom_in_group);
			searchGroup.setRouteConsoleLayout(offset);
			HCSRelativeLayout searchGroupdown = (HCSRelativeLayout) mActivity
					.findViewById(R.id.search_zoom_in_group_down);
			searchGroupdown.setRouteConsoleLayout(offset);
		}

		// Unbinding when not bound throws; that is logged and ignored.
		try {
			this.mActivity.getApplicationContext().unbindService(this);
		} catch (Exception e) {
			Log.d(TAG, "Ignoring exception while unbinding service");
		}
		overlayView.hideBaloon();
	}

	/**
	 * Only HOME and BACK are handled here; other keys go to the activity's own handler. In sight,
	 * tide or wind mode the key leaves that mode. Otherwise an exit confirmation appears. Returns
	 * true unless the activity's handler decided.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown");
		boolean ris = true;
		boolean disableMapItems = false;
		if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
			if (disableMapItems) {
				playbackMode = false;
				overlayView.unsetPlaybackMode();
				ris = ((MainActivityInterface) mActivity).superOnKeyDown(keyCode, event);
			} else if (sightEnabled || tideAndCurrentEnabled || windEnabled) {
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				mNMainView.stopSKIPinThread();
				MyInfosManager manager = new MyInfosManager(mActivity);
				// Tide mode, or any saved location, finishes the activity; the overlays are
				// switched off 300 ms later.
				if (tideAndCurrentEnabled || manager.getLocationSize() > 0) {
					mActivity.finish();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							overlayView.disableMyInfoSight();
							overlayView.disableTidePins();
						}
					}, 300);
				}

				if (windEnabled) {
					if (winds != null) {
						winds.stopModelDownload();
					}
					mActivity.finish();
				}

				if (sightEnabled) {
					CompoundButton b = (CompoundButton) myInfoL.findViewById(R.id.locationButton);
					if (b != null)
						b.setOnClickListener(null);
					overlayView.enableSightOverlay();
				}
				playbackMode = false;
				sightEnabled = false;
				tideAndCurrentEnabled = false;
				windEnabled = false;

			} else {// exit application has been pressed
				AlertDialog exitDialog = Utils.buildErrorForMessage(mActivity,
						mActivity.getString(R.string.alert_warning), mActivity.getString(R.string.alert_exit_app));
				exitDialog.setCancelable(false);
				exitDialog.setIcon(0);
				exitDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface exitDialog, int which) {
								// Confirming exit marks isExiting before the track check, so
								// onDestroy aborts downloads and disableRouteNavigationConsole
								// keeps the navigation flags.
								isExiting = true;
								exitDialog.dismiss();
								checkTrackOnExit();
                                SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editore = mPreferences.edit();
                                editore.remove("editing_route");
                                editore.commit();

								mTrackService.saveTrackQueue();
								BrinotorApplication.setScreenSaver(false);
							}
						});
				exitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface exitDialog, int which) {

								exitDialog.dismiss();

							}
						});
				if (!mActivity.isFinishing())
					exitDialog.show();
			}

		} else {
			ris = ((MainActivityInterface) mActivity).superOnKeyDown(keyCode, event);
		}
		return ris;
	}

	/**
	 * A track not being edited lets GPS turn off, and the finally block finishes the activity even
	 * if that fails. A track still being edited keeps GPS on, and the user is told before the
	 * activity finishes.
	 */
	private void checkTrackOnExit() {
		boolean editing = false;
		if (mActiveTrackItem != null)
			editing = mActiveTrackItem.editing;
		if (!editing) {
			try {
				try {
					NLocationManager.getInstance().disableGPS();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				mActivity.finish();
			}
		} else {
			AlertDialog dialog = Utils.buildErrorForMessage(mActivity,
					mActivity.getString(R.string.alert_gps_wll_active),
					mActivity.getString(R.string.alert_gps_active_rec_track));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mActivity.finish();
						}
					});
			dialog.show();
		}
	}

	/**
	 * An active-HCS button or an unselected one goes through manageRoute; an unselected one also
	 * resets the difficulty to medium. A selected one reopens the route balloon and panel. Every
	 * path clears the track selection.
	 */
	private void manageRouteSki() {
		RouteButton _routebutton = (RouteButton) routeButton;
		if (_routebutton.isActiveHCS()) {
			manageRoute();
		} else {
			if (!routeButton.isSelected()) {
				manageRoute();
				SegmentController difficultyController = (SegmentController) mActivity
						.findViewById(R.id.difficultyController);
				difficultyController.check(R.id.mediumDifficulty);
				removeSelectionFromTrack();
			} else {
				overlayView.setVisibleRouteBaloon(true);
				removeSelectionFromTrack();
				_routebutton.setRouteState(2);
				mActivity.findViewById(R.id.skiroute_ll).setVisibility(LinearLayout.VISIBLE);
			}
		}

	}

	/**
	 * Builds the sheet for the route button when it is off. New route always appears, and while
	 * the feature 2 trial is active its label adds the routes left, MAX_TRIAL_UNITS minus the used
	 * counter. The archive needs the module or an active trial plus saved routes; edit needs a
	 * surviving active route; the free-trial offer needs no module, no trial started yet, and
	 * saved routes.
	 */
	private void routeButtonDisabledAction() {
		ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);

		BackedupCountersManager bmManager = BackedupCountersManager.getInstance();
		boolean isENMTrialActive = bmManager.isTrialActiveForFeature(2);

        StringBuilder newRouteLabelBuilder = new StringBuilder(mActivity.getString(R.string.new_route));
        if(isENMTrialActive){
            int trialRoutesLeft = BackedupCountersManager.MAX_TRIAL_UNITS - bmManager.getBackedupTrialCounter(2).getmCounter();
            newRouteLabelBuilder.append(mActivity.getResources().getQuantityString(R.plurals.routes_remaining, trialRoutesLeft, trialRoutesLeft));
        }

        ArrayList<BaseAction> actions = new ArrayList<BaseAction>();
        BaseAction newRoute = factory.createAction(0, newRouteLabelBuilder.toString());
		actions.add(newRoute);	
			
		boolean isNavigationModuleAvailable = Utils.isNavigationModuleAvailable(mActivity);
		int routesNum = Utils.getItemCountOnDb(mActivity, 2);		
		if ((isNavigationModuleAvailable || isENMTrialActive) && routesNum > 0)  {
			BaseAction routesArchive = factory.createAction(2, 
					mActivity.getString(R.string.routesarchive));
			actions.add(routesArchive);	
		} 
		
		// Add edit route button only if activeRoute is not null
		if (checkForActiveRoute()) {
			BaseAction edit = factory.createAction(1, 
					mActivity.getString(R.string.edit_route));
			actions.add(edit);
		} 
		
		boolean isENMTrialStarted = bmManager.isTrialStartedForFeature(2);
		if ((!Utils.isNavigationModuleAvailable(mActivity)) && !isENMTrialStarted && routesNum > 0){
			BaseAction enmTrial = factory.createAction(3, mActivity.getString(R.string.nav_module_free_trial));
			actions.add(enmTrial);	
		}
		
		ActionSheet actionSheet = factory.createActionSheet(actions.toArray(new BaseAction[actions.size()]), 
				ActionSheet.ActionSheetAlign.LEFT);	
		
		actionSheet.setActionListener(new OnActionClickListener() {
    		@Override
    		public void onClick(BaseAction action) {	
    			
    			// The module check captured when the sheet was built decides whether navigation is
    			// stopped before any choice.
    			if (isNavigationModuleAvailable && overlayView != null) {
    				overlayView.stopRouteNavigation();
    				if(mNMainView != null){
    			    	mNMainView.disableAutozoom();
    			    	mNMainView.setRouteInConsole(false);
    			    }
	    		}
    			
	    		int id = action.getId();
	    		Intent enmTrialIntent;
	    		switch (id) {
	    		
	    		case 0:	
	    			showEndNavModuleTrialNotificationIfNeeded();
	    			createAndEditNewRoute();
	    			mPreferences.edit().putBoolean("route_button_enable", true).commit();
	    			break;
	    			
	    		case 1:
	    			goToEditRouteMode();
	    			break;
	    			
	    		case 2:
	    			openRoutesArchive();
	    			break;
	    			
	    		// Listens for start_enm_trial from the trial dialog; updateReceiver then starts
	    		// the trial counter and a new route.
	    		case 3:
	    			enmTrialIntent = new Intent();
	    			new IntentFilter();
	    			IntentFilter enmTrialFilter = new IntentFilter();
	    			enmTrialFilter.addAction("start_enm_trial");
	    			mBroadcastManager.registerReceiver(updateReceiver, enmTrialFilter);
	    			
                	enmTrialIntent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.ENM_TRIAL_START);
                	enmTrialIntent.putExtra("STORE_ID", InAppProductsManager.getNavModuleStoreID());
                	promptMultiDialog(enmTrialIntent, MultiDialog.DialogType.PRODUCT_RENEW_OR_PURCHASE);
	    			break;
	    		}
    		}
			});
	
		actionSheet.setBottomMargin(mActivity.findViewById(R.id.mainarea), mActivity.findViewById(R.id.lowerMenu));
		actionSheet.getWindow().getAttributes().windowAnimations = R.style.ActionSheet;
		actionSheet.show();
	}
	
	/**
	 * The advanced archive is used when the navigation module is available.
	 */
	private void openRoutesArchive() {
		Intent i;
		if (Utils.isNavigationModuleAvailable(mActivity)) {
			i = new Intent(mActivity, AdvancedRouteSearch.class);
		} else {
			i = new Intent(mActivity, RouteSearch.class);
		}
		mActivity.startActivityForResult(i, SEARCH);
	}

	/**
	 * Marks the route button enabled and the route as editing. With the module, it creates or
	 * updates the editor controller and starts its edit UI; without it, it only centres on the
	 * route.
	 */
	private void goToEditRouteMode() {
		FlurryAgent.logEvent("Home Screen - Edit Current Route Button pressed");
		FlurryAgent.logEvent("2 - Time spent in Route", true);
		mPreferences.edit().putBoolean("route_button_enable", true).commit();
		activeR.editing = true;
		mNMainView.getOverlayView().enableEditing(activeR);
		mNMainView.mEditRouteController.setRouteButton(true);
		if (Utils.isNavigationModuleAvailable(mActivity)) {
			if (mNMainView.mEditRouteController == null) {
				mNMainView.mEditRouteController = new EditRouteController(mActivity, mNMainView, activeR.dbId);
			} else {
				mNMainView.mEditRouteController.setCurrentRoute(activeR);
			}				
			mNMainView.mEditRouteController.startUI();
			mNMainView.mEditRouteController.startEditMode();
		} else {
			mNMainView.setCenter(activeR.getPoint(), true);
		}

	}
	
	/**
	 * Put BRINOTOR in edit route  mode if an active route
	 * exists when the activity is resumed.
	 */
	private void enableEditRouteModeAfterResume()
	{
		if(activeR != null){
			activeR.editing = true;
			mNMainView.getOverlayView().enableEditing(activeR);
			mNMainView.mEditRouteController.setRouteButton(true);
		}
	}

	/**
	 * Builds the sheet for the route button when it is on. With no route, only the button is
	 * reset. An empty route is discarded, and deleted from the database when saved. Otherwise it
	 * offers save and delete, replaced with the module by stop, reverse, edit, details (not on HD
	 * tablets) and archive.
	 */
	private void routeButtonEnabledAction() {
		ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);
				
		if (activeR == null) {
			mNMainView.mEditRouteController.setRouteButton(false);
		} else {
			BaseAction deleteRoute = factory.createRedAction(1, 
					mActivity.getString(R.string.del_route));
			if (activeR.isEmpty()) {
				mNMainView.mEditRouteController.setRouteButton(false);
				mNMainView.getOverlayView().removeActiveRoute();
				mNMainView.getOverlayView().disableEditing();
				if (activeR.dbId > 0)
					activeR.removeFromDb(mActivity);
				activeR = null;
			} else {

				BaseAction saveRoute = factory.createAction(2, 
						mActivity.getString(R.string.save_route));
				ActionSheet actionSheet = factory.createActionSheet(
						new BaseAction[] { saveRoute, deleteRoute }, 
						ActionSheet.ActionSheetAlign.LEFT);
				// Navigation module available: navigation actions

				if (Utils.isNavigationModuleAvailable(mActivity)) {
					BaseAction stop = factory.createRedAction(3, mActivity.getString(R.string.stop));
					BaseAction reverse = factory.createAction(4, mActivity.getString(R.string.reverse));
					BaseAction edit = factory.createAction(5, mActivity.getString(R.string.edit));
					BaseAction routesArchive = factory.createAction(6, mActivity.getString(R.string.routesarchive));

					BaseAction[] actions;
					
					// The <Details> action is shown except on HD tablets
					if(!Utils.isHDonTablet(mActivity)){
						BaseAction details = factory.createAction(7, mActivity.getString(R.string.details));
						actions = new BaseAction[] {stop, reverse, edit, details, routesArchive};
					} else {
						actions = new BaseAction[] {stop, reverse, edit,  routesArchive};
					}
					
					actionSheet = factory.createActionSheet(actions, 
							ActionSheet.ActionSheetAlign.LEFT);
				} 
				
				
				actionSheet.setActionListener(new OnActionClickListener() {
		    		@Override
		    		public void onClick(BaseAction action) {	
			    		int id = action.getId();
			    		switch (id) {
			    		case 1:
			    			FlurryAgent.endTimedEvent("2 - Time spent in Route");
				    		mNMainView.getOverlayView().removeActiveRoute();
				    		mNMainView.getOverlayView().disableEditing();
				    		if (activeR != null && activeR.dbId > 0)
				    			activeR.removeFromDb(mActivity);
				    		activeR = null;
				    		// Disable Edit Button 
				    		mPreferences.edit().putBoolean("route_button_enable", false).commit();
							mNMainView.mEditRouteController.setRouteButton(false);
							// autoZoom disabling etc (useful only when NM is available)
							if(Utils.isNavigationModuleAvailable(mActivity) && overlayView != null) {
								overlayView.stopRouteNavigation();
								if (mNMainView != null){
							    	mNMainView.disableAutozoom();
							    	mNMainView.setRouteInConsole(false);
							    }
							}
			    			break;	    			
			    		case 2:
			    			FlurryAgent.endTimedEvent("2 - Time spent in Route");
			    			if (activeR != null) {
			    				activeR.editing = false;
			    				activeR.temp = false;

			    				activeR.commitOnDb(mActivity.getApplicationContext());
			    			}
			    			mPreferences.edit().putBoolean("route_button_enable", false).commit();
			    			mNMainView.getOverlayView().disableEditing();		    			
			    			mNMainView.mEditRouteController.setRouteButton(false);
			    			break;
			    		case 3:
			    				// Stop drops the remembered waypoint, ends navigation, removes the
			    				// route and counts a trial unit.
			    				mPreferences.edit().remove("current_wp").commit();
			    				stopRouteNavigation();
			    				overlayView.removeActiveRoute();
			    				activeR = null;
			    				decreaseEnmTrial();   		       		
			    			break;
			    		case 4:
			    			mNMainView.reverseRoute();
			    			break;
			    		case 5:
			    			// remember the target waypoint, stop navigation and edit the route
			    			int currentWpIndex = mNMainView.getOverlayView().getTargetIndex();
			    			mPreferences.edit().putInt("current_wp", currentWpIndex).commit();
			    			mPreferences.edit().putBoolean("edit_button_pressed_during_navigation", true).commit();
			    			stopRouteNavigation();
			    			goToEditRouteMode(); 
			    			break;
			    		case 6:
			    			openRoutesArchive();
			    			break;
			    			
			    		case 7:
							boolean isNavigationModuleAvailable = Utils.isNavigationModuleAvailable(mActivity);
							Intent intent = new Intent(mActivity,
								isNavigationModuleAvailable ? AdvancedRouteDetails.class : RouteDetailsActivity.class);
							
							Bundle bundle = new Bundle();
							// Route id and current target leg go to the details screen; its result
							// returns under ADVANCED_ROUTE_DETAILS.
							bundle.putInt("dbId", activeR.dbId);
							bundle.putInt("activeleg", overlayView.getTargetIndex());
							intent.putExtras(bundle);
							mActivity.startActivityForResult(intent, ADVANCED_ROUTE_DETAILS);
							break;
			    		}
		    		}
				});
		
			actionSheet.setBottomMargin(mActivity.findViewById(R.id.mainarea), mActivity.findViewById(R.id.lowerMenu));
			actionSheet.getWindow().getAttributes().windowAnimations = R.style.ActionSheet;
			actionSheet.show();
		}
	}
	}
	
	/**
	 * Stops route navigation and resets the route button state.
	 */
	private void stopRouteNavigation() {
		// Clears the route button preference and state, stops overlay navigation and hides details
		// when the module is present, takes the route out of the console and resets the static
		// active leg to -1.
		mPreferences.edit().putBoolean("route_button_enable", false).commit();
		mNMainView.mEditRouteController.setRouteButton(false);
		if(Utils.isNavigationModuleAvailable(mActivity) && overlayView != null) {
			overlayView.stopRouteNavigation();
			mNMainView.routeDetailsController.hideUI();
		}
		mNMainView.setRouteInConsole(false);
		WayPointViewModuleNavigation.activeLegIndex = -1;
	}
	
	private void manageRoute() {

		// The button's selected state decides between the enabled and disabled sheets.
		if (routeButton.isSelected()){
			routeButtonEnabledAction();
		} else {
			routeButtonDisabledAction();
		}
	}
	
	public boolean isRouteButtonEnabled() {
		return mPreferences.getBoolean("route_button_enable", false);
	}

	/**
	 * true maps to track state 2 and false to 0.
	 */
	private void setTrackButton(boolean active) {
		if (active) {
			((TrackButton)(trackButton)).setTrackState(2);
		} else {
			((TrackButton)(trackButton)).setTrackState(0);
		}
	}

	/**
	 * Only logs when the distance tool is turned on.
	 */
	private void setDistanceButton(boolean active) {
		if (active) {
			FlurryAgent.logEvent("Home Screen - distance button pressed");
		}
	}
	
	/**
	 * Handles list-style AlertDialogs by comparing the tapped item's text with localised labels,
	 * so each label must be unique. The branches mirror the route and track sheet actions.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		AlertDialog ad = (AlertDialog)dialog;
		String newTrack = mActivity.getString(R.string.new_track);
    	String continueTrack = mActivity.getString(R.string.continue_track);
    	String stopSaveAction = mActivity.getString(R.string.save_track);
    	String stopDelAction = mActivity.getString(R.string.del_track);
    	String cancel = mActivity.getString(R.string.cancel);
    	
    	if (ad.getListView().getItemAtPosition(which).equals(mActivity.getString(R.string.new_route))) {
			FlurryAgent.logEvent("Home Screen - New Route Button pressed");
			FlurryAgent.logEvent("2 - Time spent in Route", true);
			activeR = new Route(-1);
			activeR.setName(Utils.getFirstNameForKind(2, mActivity.getApplicationContext()));	
			mNMainView.getOverlayView().enableEditing(activeR);
		} else if (ad.getListView().getItemAtPosition(which).equals(mActivity.getString(R.string.save_route))) {
			FlurryAgent.endTimedEvent("2 - Time spent in Route");
			activeR.editing = false;
			activeR.temp = false;			
			activeR.commitOnDb(mActivity.getApplicationContext());
			mNMainView.getOverlayView().disableEditing();
			mNMainView.mEditRouteController.setRouteButton(false);
		} else if (ad.getListView().getItemAtPosition(which).equals(mActivity.getString(R.string.edit_route))) {
			FlurryAgent.logEvent("Home Screen - Edit Current Route Button pressed");
			FlurryAgent.logEvent("2 - Time spent in Route", true);
			activeR.editing = true;
			mNMainView.getOverlayView().enableEditing(activeR);
			mNMainView.setCenter(activeR.getPoint(), true);
		} else if (ad.getListView().getItemAtPosition(which).equals(mActivity.getString(R.string.del_route))) {
			FlurryAgent.endTimedEvent("2 - Time spent in Route");
				mNMainView.getOverlayView().removeActiveRoute();
				mNMainView.getOverlayView().disableEditing();
				if (activeR.dbId > 0)
					activeR.removeFromDb(mActivity);
				activeR = null;
				mNMainView.mEditRouteController.setRouteButton(false);
		} else if (ad.getListView().getItemAtPosition(which).equals(cancel)) {
			if (!mNMainView.getOverlayView().isTracking()) setTrackButton(0);
        } else if (ad.getListView().getItemAtPosition(which).equals(newTrack)) {
        	File oldTrackFile = new File(ApplicationCommonPaths.rootPath + "/Boating/navtrack.dat");
    	    if (oldTrackFile.exists())
    	    	oldTrackFile.delete();
    	    try {
    	    	mTrackService.startNewSkiTrack();
    	    	skiTrack = mTrackService.getSkiTrack();
    	    	((TrackButton)trackButton).setTrackState(2);
    			mNMainView.setTrack(skiTrack.getTrack());
    	    	overlayView.setTrack(skiTrack.getTrack());
    		} catch (Track.TrackCreateException e) {
    			e.printStackTrace();
    		}
        } else if (ad.getListView().getItemAtPosition(which).equals(continueTrack)) {    	    		
    		if (isGpsActive() && mActiveTrackItem != null) {
    			int dbId = mActiveTrackItem.dbId;
    			skiTrack = mTrackService.continueTrack(dbId);   	    
    			mActiveTrackItem = skiTrack.getTrack();
    			mActiveTrackItem.editing = true;
    			mNMainView.setTrack(skiTrack.getTrack());
            	overlayView.setTrack(skiTrack.getTrack());
            	setTrackButton(2);    			            	
    		}    		
        } else if (ad.getListView().getItemAtPosition(which).equals(stopSaveAction)) {
        	mActiveTrackItem = mTrackService.getSkiTrack().getTrack();       	
        	mTrackService.saveSkiTrack();  
        	setTrackButton(0);
        	FlurryAgent.logEvent("Home Screen - Stop&Save Track button pressed");
        } else if (ad.getListView().getItemAtPosition(which).equals(stopDelAction)) {  
        	mTrackService.deleteSkiTrack();
        	mNMainView.setTrack(null);
        	overlayView.setTrack(null);  
        	mActiveTrackItem = null;
        	mTrack = null;
        	setTrackButton(0);
			FlurryAgent.logEvent("Home Screen - Stop&Delete button pressed");
        }
	}
	
	/**
	 * Sets the track button state.
	 */
	private void setTrackButton(int value) {

		((TrackButton) (trackButton)).setTrackState(value);
	}

    /**
     * Before any button is handled, with the module present, a route left on screen with no editor
     * route and no console is removed. The switch then dispatches on the view id.
     */
    @Override
    public void onClick(View v) {
        BrinotorApplication navApp = (BrinotorApplication) BrinotorApplication.getApplication();
        CommonShareData.DistanceDataForRestore distanceData = navApp.mShareData.mDistanceData;
        if (Utils.isNavigationModuleAvailable(mActivity)) {
            if (mNMainView != null && mNMainView.mEditRouteController != null) {
                if (mNMainView.mEditRouteController.getRoute() == null && !mNMainView.routeInConsole) {
                    removeRouteFromScreenAndDisableConsole();
                }
            }
        }

        switch (v.getId()) {
            case R.id.routeButton:
                FlurryAgent.logEvent("Home Screen - route button pressed");
                if (mSightOverlay.getVisibility() == View.VISIBLE) {
                    FlurryAgent.logEvent(FlurryStrings.FLURRY_ROUTE_AND_CROSSHAIR_TOGETHER);
                }
                manageRoute();
                break;
            case R.id.settingsButton:
                // Pin positions are stored before leaving, so the next map activity can restore
                // them.
                distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
                distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
                if (locationButton.isChecked()) {
                    if (mNMainView.isCompass()) {
                        mNMainView.unregisterCompass();
                    }
                    locationButton.setChecked(false);
                    try {
                        NLocationManager.getInstance().setAutoCenter(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                FlurryAgent.logEvent("4 - Home Screen - menu button pressed");
                Intent i = new Intent(mActivity.getApplicationContext(), MenuActivity.class);
                boolean enableSA = overlayView.isSingleAppEnabled();
                if (tilesService != null) {
                    // The menu is told downloads are active when single-app view is on, tiles are
                    // downloading, or a basemap is downloading. With no tile manager, the
                    // single-app flag alone decides.
                    if ((enableSA || tilesService.getStatus() == NavTileManager.Status.DOWNLOADING || mIsBasemapDownloading)) {
                        enableSA = true;
                    } else {
                        enableSA = false;
                    }
                }
                i.putExtra("SETTINGS_DOWNLOAD_ACTIVE", enableSA);
                i.putExtra("centerX", extents.getCenterX());
                i.putExtra("centerY", extents.getCenterY());
                i.putExtra("s57available", mNMainView.isInsideS57());

                String textScale = overlayView.getScaleTextValue();
                i.putExtra("scaleText", textScale);

                mActivity.startActivityForResult(i, MENU_REQUEST);
                mActivity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
                break;
            case R.id.trackButton:
                FlurryAgent.logEvent("Home Screen - track button pressed");
                try {
                    NLocationManager loc = NLocationManager.getInstance();
                    // Track recording needs GPS on and a fix other than (0,0); otherwise an alert
                    // replaces the action.
                    if (!loc.isEnabled()) {
                        Utils.showGpsDisabledAlert(getMainActivity());
                        break;
                    }
                    if (loc.getLastGpsPoint().equals(0, 0)) {
                        Utils.showGpsNoSignalAlert(getMainActivity());
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                manageTrack();
                break;
            case R.id.searchButton:
                distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
                distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
                // Without any purchase, the tutorial opens instead of search.
                if (!InAppProductsManager.getInstance().hasPurchasedProduct()) {
                    showTutorial();
                    break;
                }
                boolean lognormal = true;
                try {
                    RouteButton _routebutton = (RouteButton) routeButton;
                    if (_routebutton.isActiveHCS()) {
                        lognormal = false;
                        FlurryAgent.logEvent("Route - Search button pressed");
                    }
                } catch (ClassCastException e) {
                }

                if (lognormal)
                    FlurryAgent.logEvent("Home Screen - search button pressed");

                NavBasemapsDownloader baseMapLoader = BrinotorApplication.getNavBasemapsDownloader();
                // Search only opens while the basemap downloader is idle. The downloader mutex is
                // held while the search screen is started and released in finally.
                if (!baseMapLoader.isModuleBusy()) {
                    Semaphore downloaderMutex = baseMapLoader.getNavBasemapDownloaderMutex();
                    try {
                        downloaderMutex.acquire();
                        onSearchRequested();
                    } catch (Exception e) {
                    } finally {
                        downloaderMutex.release();
                    }
                } else {
                    Toast.makeText(BrinotorApplication.getAppContext(), R.string.basemap_progress_bar_text, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.camera:
                distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
                distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
                FlurryAgent.logEvent("Home Screen - camera button pressed");
                try {
                    NLocationManager loc = NLocationManager.getInstance();
                    if (!loc.isEnabled()) {
                        Utils.showGpsDisabledAlert(getMainActivity());
                        break;
                    }
                    if (loc.getLastGpsPoint().equals(0, 0)) {
                        Utils.showGpsNoSignalAlert(getMainActivity());
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                camera();
                break;
            case R.id.locationButton:
                try {
                    NLocationManager loc = NLocationManager.getInstance();
                    Point o = new Point(0, 0);
                    // GPS on but within rangeZero of the origin on both axes counts as no fix; for
                    // example (5, -3) shows the no-signal alert.
                    if (loc.isEnabled() && Math.abs(loc.getLastGpsPoint().x - o.x) < rangeZero
                            && Math.abs(loc.getLastGpsPoint().y - o.y) < rangeZero) {
                        Utils.showGpsNoSignalAlert(mActivity);
                        locationButton.setChecked(false);
                    } else {
                        // When launched without an action, outside single-app view, and with
                        // auto-centre already on, the tap toggles the compass and registering it
                        // turns autozoom off.
                        loc.enableGPS();
                        if (mActivity.getIntent().getAction() == null && !overlayView.isSingleAppEnabled()
                                && loc.isAutoCenter()) {

                            if ((!mNMainView.isCompass())) {
                                mNMainView.registerCompass();
                                mNMainView.disableAutozoom();
                            } else {
                                mNMainView.unregisterCompass();
                            }
                        }

                        if (loc.isEnabled()) {
                            // While navigating without compass, the tap autozooms; otherwise it
                            // centres on the fix moved up by the crosshair offset at the current
                            // scale. In wind mode the wind view is rebuilt at the fix.
                            if (mNMainView.routeInConsole && !mNMainView.isCompass()) {
                                mNMainView.autozoom(0, 0, false, true);
                            } else {
                                Point px = loc.getLastGpsPoint();
                                px.y -= calcMoveToOffsetY((float) extents.metersPerPixel);
                                mNMainView.setCenter(px, false);
                                if (windEnabled) {
                                    Point p = loc.getLastGpsPoint();
                                    Bundle b = new Bundle();
                                    b.putInt("x", p.x);
                                    b.putInt("y", p.y);
                                    if (timer != null)
                                        timer.cancel();
                                    showWind(b);
                                }
                            }
                            locationButton.setChecked(true);
                            loc.setAutoCenter(true);
                        } else {
                            locationButton.setChecked(false);
                            loc.setAutoCenter(false);
                            Utils.showGpsDisabledAlert(getMainActivity());
                        }
                    }
                    if (!mNMainView.isCompass())
                        FlurryAgent.logEvent("Home Screen - gps button pressed");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.distanceButton:
                mNMainView.getOverlayView().togglePins();
                setDistanceButton(mNMainView.getOverlayView().pinsEnabled());
                distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
                distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
                distanceData.storeDistanceButtonState(mNMainView.getOverlayView().pinsEnabled());
                break;
            case R.id.attentionButton:
                handleAttentionButton();
                break;
            case R.id.myInfoSearch:
                searchMarinas(false);
                break;
            case R.id.myInfoSearchButton:
                searchMarinas(true);
                break;

            case R.id.ski_time_layout:
                mTimeDialog.show();
                break;
            case R.id.ski_vertical_layout:
                mVerticalDialog.show();
                break;
            case R.id.ski_distance_layout:
                mDistanceDialog.show();
                break;
            case R.id.max_speed_layout:
                mSpeedDialog.show();
                break;
            case R.id.runs_layout:
                mRunsDialog.show();
                break;
            case R.id.elevation_layout:
                mElevationDialog.show();
                break;
        }
    }

    /**
     * Display size is passed to the tutorial. Request -1 means no result comes back.
     */
    private void showTutorial() {
        Display mDisplay = getMainActivity().getWindowManager().getDefaultDisplay();
        int width = mDisplay.getWidth();
        int height = mDisplay.getHeight();
        Intent intent = new Intent(getMainActivity(), TutorialActivity.class);
        intent.putExtra("WIDTH", width);
        intent.putExtra("HEIGHT", height);
        getMainActivity().startActivityForResult(intent, DEFAULT_REQUEST_CODE);
    }

    private void camera() {
        picture = Utils.camera(mActivity);
    }

    /**
     * Ensures the route manager targets this overlay and listener, and selects the route button.
     * It then takes start and end from the result's JSON and autozooms so the box fits a third of
     * the view. Finally it starts the route manager when idle, and turns auto-centre off.
     */
    private void moveToRoute(Intent data, boolean autozoom) {
        RouteManager.getInstance().setOverlay(mNMainView.getOverlayView());
        RouteManager.getInstance().setListener(this);
        RouteButton _routebutton = (RouteButton) routeButton;
        if (!_routebutton.isSelected()) {
            manageRoute();
        }

        Bundle bundle = data.getExtras();
        String json = bundle.getString("pointsJson");

        int startPointX = -1;
        int startPointY = -1;
        int endPointX = -1;
        int endPointY = -1;

        try {
            JSONObject pointsJSON = new JSONObject(json);
            JSONArray segmentsArray = pointsJSON.optJSONArray("segments");
            // segments array can be empty....
            if (segmentsArray.length() == 0) {
                startPointX = pointsJSON.getInt("lowerLeftX");
                startPointY = pointsJSON.getInt("lowerLeftY");
                endPointX = pointsJSON.getInt("upperLeftX");
                endPointY = pointsJSON.getInt("upperLeftY");
            } else {
                // Otherwise it uses the first point of the first segment and the last point of the
                // last segment; an empty last segment falls back to its index 0.
                JSONArray firstSegment = segmentsArray.getJSONArray(0);

                int lastSegmentIndex = segmentsArray.length() - 1;
                JSONArray lastSegment = null;
                if (lastSegmentIndex >= 0)
                    lastSegment = segmentsArray.getJSONArray(lastSegmentIndex);

                JSONObject firstPoint = firstSegment.getJSONObject(0);
                JSONObject lastPoint = null;
                if (lastSegment != null) {
                    int index = lastSegment.length() - 1;
                    if (index < 0)
                        index = 0;
                    lastPoint = lastSegment.getJSONObject(index);
                }

                startPointX = firstPoint.getInt("X");
                startPointY = firstPoint.getInt("Y");
                endPointX = startPointX;
                endPointY = startPointY;
                if (lastPoint != null) {
                    endPointX = lastPoint.getInt("X");
                    endPointY = lastPoint.getInt("Y");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        int maxX = Math.max(startPointX, endPointX);
        int minX = Math.min(startPointX, endPointX);

        int maxY = Math.max(startPointY, endPointY);
        int minY = Math.min(startPointY, endPointY);

        int centerX = minX + (maxX - minX) / 2;
        int centerY = minY + (maxY - minY) / 2;

        AutoZoomInfo info = new AutoZoomInfo();
        info.p = new Point(centerX, centerY);

        float yDistance = (float) (maxY - minY);
        float xDistance = (float) (maxX - minX);
        // zoom = max(dx / (width/3), dy / (height/3)), with integer division for the thirds. For
        // example, start (1000,2000), end (4000,2600), view 900x600: 3000/300 = 10 and 600/200 =
        // 3, so zoom = 10.
        float mpuPoint1 = xDistance / (mNMainView.getWidth() / 3);
        float mpuPoint2 = yDistance / (mNMainView.getHeight() / 3);
        float mpuFinal = (mpuPoint1 > mpuPoint2) ? (mpuPoint1) : (mpuPoint2);
        info.zoom = mpuFinal;
        if (autozoom) {
            mNMainView.setCenterForAutozoom(info, true, xDistance, yDistance);
        }
        overlayView.showRoutePointsBaloon(startPointX, startPointY, endPointX, endPointY);

        if (RouteManager.getInstance().getCurrentState() == 0) {
            RouteManager.getInstance().startRoute(overlayView);
        }

        // When pointsJson is absent, the parse above is caught and the box keeps -1 values. The
        // single X/Y point, shifted for the crosshair, then goes to the route manager, and the map
        // centres on it unless it was the second point.
        if (json == null) {
            int x = data.getExtras().getInt("X");
            int y = data.getExtras().getInt("Y") - calcMoveToOffsetY(1.5F);
            boolean isNext2P = RouteManager.getInstance().isNextSecondPoint();
            RouteManager.getInstance().setNextPoint(new NavGeoPoint(x, y), overlayView);
            if (!isNext2P) {
                mNMainView.setCenter(new Point(x, y), true);
            }
        }


        try {
            NLocationManager loc = NLocationManager.getInstance();
            loc.setAutoCenter(false);
        } catch (Exception e) {
            Log.e(TAG, "Can't get the location manager");
        }
    }

    /**
     * Clears the screen and places a balloon at the result. A url makes a NavItem carrying the
     * shared icon; otherwise only the database id is set. Y is shifted by the crosshair offset at
     * radius 1.5. The position is shown as latitude/longitude text, and auto-centre is turned off.
     */
    private void moveTo(Intent data) {
        // A recycled bitmap cannot be drawn, so it is dropped.
        if (iconBitmap != null && iconBitmap.isRecycled())
            iconBitmap = null;

        mapview.clearScreen();

        String url = null;
        String cate = null;
        int catId = -1;
        Bundle bundle = data.getExtras();
        try {
            url = bundle.getString("url");
            cate = bundle.getString("cat");
            catId = bundle.getInt("catId");
            data.getExtras().getString("pointsJson");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int x = bundle.getInt("X");
        int y = bundle.getInt("Y") - calcMoveToOffsetY(1.5F);
        int iconid = bundle.getInt("iconid", -1);
        String title = bundle.getString("name");
        // In sight mode the title becomes the search hint and the name for a later save.
        if (searchBox != null && sightEnabled) {
            locationName = title;
            searchBox.setHint(title);
        }

        Vector<String> latl = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(x, y)));
        String latLong = latl.elementAt(0) + " " + latl.elementAt(1);
        NavItem item = null;
        if (url != null) {
            item = new NavItem(x, y, -1, title, cate, catId, url, iconid);
            mNMainView.getOverlayView().balloonItem = item;
            item.setIcon(iconBitmap);
        } else {
            mNMainView.getOverlayView().itemId = bundle.getInt("dbId");
        }
        mNMainView.getOverlayView().setNavItem(item);
        mNMainView.setCenter(new Point(x, y), true, true);

        int baloonType = 0;
        // Category 264 selects balloon type 7.
        if (catId == 264) {
            baloonType = 7;
        }
        if (iconBitmap != null) {
            mNMainView.getOverlayView().setBaloon(x, y, iconBitmap, title, latLong, baloonType, "",
                    null);
        } else {
            mNMainView.getOverlayView().setBaloon(x, y, iconid, title, latLong, baloonType, "", null);
        }

        try {
            NLocationManager loc = NLocationManager.getInstance();
            loc.setAutoCenter(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Recycles the previous bitmap when a different one arrives and suggests a collection; passing
     * the same bitmap keeps it.
     */
    public static void setIconBitmap(Bitmap icon) {
        if (iconBitmap != null && icon != iconBitmap) {
            iconBitmap.recycle();
            iconBitmap = null;
            System.gc();
        }
        iconBitmap = icon;
    }

    /**
     * Places the distance pins from the GPS fix to the target, centres on the target and checks
     * the distance button when pins are on. Any failure is printed.
     */
    private void navTo(Intent data) {
        if (data != null) {
            try {
                mNMainView.getOverlayView().movePins(
                                NLocationManager.getInstance().getLastGpsPoint().x,
                                NLocationManager.getInstance().getLastGpsPoint().y,
                        data.getExtras().getInt("X"),
                        data.getExtras().getInt("Y"));
                mNMainView.setCenter(new Point(data.getExtras().getInt("X"), data.getExtras().getInt("Y")), true);
                if (overlayView != null && overlayView.pinsEnabled() && distanceButton != null) {
                    distanceButton.setChecked(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the route by ID, first deleting the previous route from the database if it was a saved
     * temporary one. The route is shown without editing. With the module, navigation starts;
     * without it, the map centres on the route except for request 20.
     */
    private void setRoute(int requestCode, Intent data) {
        int routeID = data.getExtras().getInt("ID");
        Route r = Route.loadRoute(routeID, mActivity.getApplicationContext());
        if (activeR != null && activeR.dbId > 0 && activeR.temp) {
            activeR.removeFromDb(this.mActivity);
        }
        activeR = r;
        activeR.editing = false;
        mNMainView.setRoute(r);
        if (Utils.isHDonTablet(mActivity)) {
            mNMainView.getOverlayView().addChangeWPListener((NOverlayView.OnChangedTargetWPListener) mNMainView.routeDetailsController);
        }
        mNMainView.getOverlayView().setActiveRoute(r);
        mNMainView.getOverlayView().disableEditing();

        boolean newNavigationModule = Utils.isNavigationModuleAvailable(mActivity);
        if (newNavigationModule) {
            mNMainView.mEditRouteController.setRouteButton(true);
            mNMainView.routeDetailsController.setRoute(activeR);
            enableNavigationMode();
        } else {
            if (requestCode != 20) {
                mNMainView.setCenter(r.getPoint(), true);
            }
        }
    }

    private void enableNavigationMode() {

        enableRouteNavigationConsole();
        enableRouteDetails();
    }

    private void enableRouteDetails() {
        // The waypoint saved when editing started; 1 when none is stored.
        int currentWP = mPreferences.getInt("current_wp", 1);
        if (Utils.isHDonTablet(mActivity)) {
            ((AdvancedRouteDetailsHdController) mNMainView.routeDetailsController).setActiveLeg(currentWP);
        }
        mNMainView.getOverlayView().setCurrentWaypointIndex(currentWP);
        mNMainView.routeDetailsController.startUI();
    }

    /**
     * Parses the location string, converts latitude/longitude to map coordinates through
     * NavManager, centres there and shows a balloon.
     */
    private void moveToLatLon(Intent data) {
        NavLatLon latlon = NavLatLon.fromString((data.getStringExtra("location")));
        double lat = latlon.latitudeAsDouble();
        double lon = latlon.longitudeAsDouble();
        Point toMov = new Point();
        Location l = new Location("");
        l.setLatitude(lat);
        l.setLongitude(lon);
        NavManager.latLongToMm(l, toMov);
        mNMainView.setCenter(toMov, true);
        mNMainView.getOverlayView().setBaloon(toMov.x, toMov.y, latlon);
    }

    /**
     * Any compass is stopped before download selection begins.
     */
    private void setDownloadInstallTileMode(final boolean firstStart) {
        if (mNMainView.isCompass()) {
            mNMainView.unregisterCompass();
        }
        mNMainView.setSelectDownloadAreaMode(firstStart);
        checkAttention();
    }

    /**
     * Handles the UGC move panel. Cancel drops the move. Apply sends the new position for the url
     * stored in the button tag and blinks green three times. GPS moves the viewfinder to the fix,
     * or alerts when the fix is missing or at (0,0).
     */
    public void moveUgcObject(final View v) {
        Log.i(TAG, "moveUgcObject " + v.getId());
        switch (v.getId()) {
            case R.id.cancel:
                overlayView.toggleUGCComponents(0, 0, "", "");
                mapview.refreshMap();

                UgcNetManager instance = UgcNetManager.getInstance();
                instance.setForceDiscardUpdate(false);
                break;
            case R.id.apply:
                Point movePoint = overlayView.applyUgcMove();
                String url = (String) v.getTag();
                instance = UgcNetManager.getInstance();
                instance.setForceDiscardUpdate(false);
                instance.moveObjectTo(movePoint.x, movePoint.y, url, "",
                        getUploadUgcDataCallback());
                if (overlayView.blinker != null) {
                    overlayView.blinker.setXY(movePoint.x, movePoint.y);
                    overlayView.blinker.start(3, BlinkingView.BlinkColor.GREEN);
                }

                overlayView.toggleUGCComponents(0, 0, "", "");
                mapview.refreshMap();
                break;
            case R.id.gps:
                Location l = getLocation();
                if (l != null && ((l.getLatitude() != 0.0) || (l.getLongitude() != 0.0))) {
                    Point tmpPoint = NavManager.latLongToMm(l);
                    overlayView.moveViewFinderOnGps(tmpPoint.x, tmpPoint.y);
                    mNMainView.setCenter(tmpPoint, false);
                } else {
                    Utils.showGpsNoSignalAlert(mActivity);
                }
        }
    }

    private Location getLocation() {
        Location l = null;
        try {
            l = NLocationManager.getInstance().getLastGpsLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return l;
    }
    
    /**
     * Deletes the object at the given position. A red blink is shown only when requested; missing
     * coordinates read as -1.
     */
    private void deleteUgcObject(Intent intent_) {
		if (intent_ != null) {
			boolean blink = intent_.getBooleanExtra("blink", false);
			int blinkX = intent_.getIntExtra("blinkX", -1);
			int blinkY = intent_.getIntExtra("blinkY", -1);
			String url = intent_.getStringExtra("url");
			UgcNetManager ugcnet = UgcNetManager.getInstance();
			ugcnet.deleteUgcObject(blinkX, blinkY, url, getUploadUgcDataCallback());
			if (blink && overlayView.blinker != null) {
				overlayView.blinker.setXY(blinkX, blinkY);
				overlayView.blinker.start(3, BlinkingView.BlinkColor.RED);
			}
			mNMainView.getOverlayView().hideBaloon();
			mapview.refreshMap();
		}		
	}
	
	/**
	 * Sends the undelete with updates force-discarded and blinks green.
	 */
	private void undeleteUgcObject(Intent intent_) {
		if (intent_ != null) {
			int blinkX = intent_.getIntExtra("blinkX", -1);
			int blinkY = intent_.getIntExtra("blinkY", -1);
			String url = intent_.getStringExtra("url");
			UgcNetManager ugcnet = UgcNetManager.getInstance();
			ugcnet.setForceDiscardUpdate(true);
			ugcnet.undeleteUgcObject(blinkX, blinkY, url, getUploadUgcDataCallback());
			if (overlayView.blinker != null) {
				overlayView.blinker.setXY(blinkX, blinkY);
				overlayView.blinker.start(3, BlinkingView.BlinkColor.GREEN);
			}
			mNMainView.getOverlayView().hideBaloon();
		}		
	}	
	
	/**
	 * Stores the url on the apply button for moveUgcObject, discards incoming updates while
	 * moving, and shows the move components centred on the object with auto-centre off.
	 */
	private void startUgcMove(Intent intent_) {
		if (intent_ != null) {
			Bundle b = intent_.getExtras();
			int x = b.getInt("CoordX");
			int y = b.getInt("CoordY");
			String url = b.getString("url");
			String title = b.getString("title");
			Button apply = (Button) mActivity.findViewById(R.id.apply);
			apply.setTag(url);
			UgcNetManager ugcnet = UgcNetManager.getInstance();
			ugcnet.setForceDiscardUpdate(true);
			mNMainView.getOverlayView().toggleUGCComponents(x, y, url, title);
			mNMainView.setCenterNA(new Point(x, y));
			try {
				NLocationManager.getInstance().setAutoCenter(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Add and edit both send through addUgcObject; add blinks green and edit blinks blue.
	 */
	private void addUgcObject(Intent intent_) {
		if (intent_ != null) {
			UgcNetManager ugcnet = UgcNetManager.getInstance();
			ugcnet.setForceDiscardUpdate(true);
			int x  	  = intent_.getIntExtra("x", -1);
			int y  	  = intent_.getIntExtra("y", -1);
			String url = intent_.getStringExtra("url");
			String data = intent_.getStringExtra("data");
			ugcnet.addUgcObject(x, y, url, data, getUploadUgcDataCallback());
			ugcBlinker(intent_, BlinkingView.BlinkColor.GREEN);
		}		
	}
	
	private void editUgcObject(Intent intent_) {
		if (intent_ != null) {
			UgcNetManager ugcnet = UgcNetManager.getInstance();
			ugcnet.setForceDiscardUpdate(true);
			int x  	  = intent_.getIntExtra("x", -1);
			int y  	  = intent_.getIntExtra("y", -1);
			String url = intent_.getStringExtra("url");
			String data = intent_.getStringExtra("data");
			ugcnet.addUgcObject(x, y, url, data, getUploadUgcDataCallback());
			ugcBlinker(intent_, BlinkingView.BlinkColor.BLUE);
		}		
	}
	
	/**
	 * Only blinks when both x and y were supplied (not -1) and a blinker exists.
	 */
	private void ugcBlinker(Intent intent_, BlinkingView.BlinkColor blinkColor) {
		int x  	  = intent_.getIntExtra("x", -1);
		int y  	  = intent_.getIntExtra("y", -1);
		if (x != -1 && y != -1 && overlayView.blinker != null) {
			overlayView.blinker.setXY(x, y);
			overlayView.blinker
					.start(3, blinkColor);
		}		
	}

	public void onNewIntent(Intent intent) {
		handleIntent(intent);
	}
	
	/**
	 * Enters playback: the main controls are hidden, a top bar with zoom buttons and a
	 * speed/altitude switch is added, the track is loaded by id, and the heavy loading runs on
	 * PlaybackTrackLoader.
	 */
	private void manageSkiPlaybackInterface(int trackId) {
    	playbackMode = true;
    	mNMainView.setIsPlayback(true);
    	FlurryAgent.logEvent("62. Playback - Time spent using playback", true);
		RelativeLayout ll = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
    	toggleButtons(ll,View.GONE, MODE_PLAYBACK);  	
    	View view = LayoutInflater.from(mActivity).inflate(R.layout.playbacktoplabel, null);
    	view.findViewById(R.id.zoomdown).setOnClickListener(mNMainView);
    	view.findViewById(R.id.zoomup).setOnClickListener(mNMainView);
    	view.setVisibility(View.INVISIBLE);
    	ll.addView(view);
    	RadioGroup g = (RadioGroup) view.findViewById(R.id.radiogroup);
    	g.setOnCheckedChangeListener( new android.widget.RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio_speed) {
					mActivity.findViewById(R.id.speedPlot).setVisibility(View.VISIBLE);
					mActivity.findViewById(R.id.altitudePlot).setVisibility(View.GONE);					
					FlurryAgent.logEvent("Playback - Speed button pressed");				
				} else {
					mActivity.findViewById(R.id.speedPlot).setVisibility(View.GONE);
					mActivity.findViewById(R.id.altitudePlot).setVisibility(View.VISIBLE);					
					FlurryAgent.logEvent(" Playback - Altitude button pressed");				
				}
			}
    	}
    	);
    	g.check(R.id.radio_altitude);
    	RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	mActiveTrackItem = (TrackItem) Utils.buildGenericItemFromId(mActivity, trackId);
    	view.setVisibility(View.VISIBLE);
        new PlaybackTrackLoader().start();
	}
	

	/**
	 * Bounding box of every track point, centred, with zoom = 4 * the larger span / mapSide. For
	 * example, spans 2000 by 1000 with mapSide 1024 give 4 * 2000 / 1024 = 7.8125.
	 */
	private AutoZoomInfo findAutoZoomForTrack(Track t) {
		int minx = Integer.MAX_VALUE;
    	int miny = Integer.MAX_VALUE;
    	int maxx = Integer.MIN_VALUE;
    	int maxy = Integer.MIN_VALUE;
        Vector<TrackSegment> segs = new Vector<TrackSegment>();
    	t.retrieveTrack(segs);
    	for (int i = 0 ; i < segs.size(); i++) {
    		TrackSegment seg = segs.elementAt(i);
    		List<TrackPoint> points = seg.getPointsInsideSegment();
    		for (int j = 0; j < points.size(); j++) {
    			TrackPoint p = points.get(j);
    			if (minx > p.getX()) minx = p.getX();
    			if (maxx < p.getX()) maxx = p.getX();
    			if (miny > p.getY()) miny = p.getY();
    			if (maxy < p.getY()) maxy = p.getY();
    		}
    	}
    	float mpp = 4f*Math.max(Math.abs(minx-maxx), Math.abs(miny-maxy))/mapSide;
    	AutoZoomInfo azi = new AutoZoomInfo();
    	azi.p = new Point((maxx-minx)/2+minx, (maxy-miny)/2+miny);
    	azi.zoom = mpp;
		return azi;
	}

	
	
	/**
	 * Finds the highest speed sample and converts it to the display unit. Plots are updated only
	 * when speed and altitude samples both exist; adjustPlots first fixes both axes from the track
	 * start to the last time sample. Each plot uses its own time array.
	 */
	private void updatePlotInfos(Intent intent, boolean adjustPlots, SettingsData settings, XYPlotHCS speedPlot, XYPlotHCS altitudePlot, long startTrackTime) {

		
		double minAltitude = intent.getDoubleExtra("KEY_MIN_ELEVATION", 0);
		double maxAltitude = intent.getDoubleExtra("KEY_MAX_ELEVATION", 0);

		Number[] timeSpeedSamplesNumber = (Number[]) intent.getSerializableExtra("time_samples");		
		Number[] speedSamplesNumber = (Number[]) intent.getSerializableExtra("speed_samples");
		double maxSpeed = 0;
		if (null != speedSamplesNumber) {
			for (int i = 0; i < speedSamplesNumber.length; i++) {
				if (speedSamplesNumber[i].doubleValue() > maxSpeed) {
					maxSpeed = speedSamplesNumber[i].doubleValue();
				}
			}
			double pdMaxSpeed = Utils.convertSpeedValue((float) maxSpeed,  settings.distanceUnits);

			Number[] timeSamplesNumber = (Number[]) intent.getSerializableExtra("altitude_time_samples");		
			Number[] altitudeSamplesNumber = (Number[]) intent.getSerializableExtra("altitude_samples");		

			if (null != altitudeSamplesNumber) {
				if (adjustPlots) {
					speedPlot.setDomainBoundaries(startTrackTime, timeSpeedSamplesNumber[timeSpeedSamplesNumber.length - 1], BoundaryMode.FIXED);
					altitudePlot.setDomainBoundaries(startTrackTime, timeSamplesNumber[timeSamplesNumber.length - 1], BoundaryMode.FIXED);
					altitudePlot.setRangeBoundaries(minAltitude, maxAltitude, BoundaryMode.FIXED);
					speedPlot.setRangeBoundaries(0.0, pdMaxSpeed, BoundaryMode.FIXED);
				}
				updateSpeedPlot(timeSpeedSamplesNumber[timeSpeedSamplesNumber.length - 1].longValue(), pdMaxSpeed, startTrackTime, speedPlot, timeSpeedSamplesNumber, speedSamplesNumber);
				updateAltitudePlot(timeSamplesNumber[timeSamplesNumber.length - 1].longValue(), minAltitude, maxAltitude, startTrackTime, altitudePlot, timeSamplesNumber, altitudeSamplesNumber);
			}
		}
	}
	
	private void updateAltitudePlot(long time, double minAltitude, double maxAltitude, long startTrackTime, XYPlotHCS altitudePlot, Number[] times, Number[] vals) {
		// Widen the domain once the track is longer than three minutes
		if (time > startTrackTime + 180000L) {
			altitudePlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
		}

		// Range bounds are converted to the display unit before the previous series is removed and
		// a new one added.
		altitudePlot.setRangeBoundaries(Utils.convertAltitudeValue(minAltitude, settingsData.distanceUnits), Utils.convertAltitudeValue(maxAltitude, settingsData.distanceUnits), BoundaryMode.FIXED);
		if (altitudeSeries != null) {
			altitudePlot.removeSeries(altitudeSeries);
		}
		refreshAltitudePlot(times, vals, settingsData, altitudePlot);
	}
	/**
	 * Converts every altitude to the display unit and builds a blue series with a 4 dp line and a
	 * gradient fill over 200 dp. Samples are registered on the plot with index 0; the speed plot
	 * uses 1.
	 */
	private void refreshAltitudePlot(Number[] timeSamplesNumber, Number[] altitudeSamplesNumber, SettingsData settings, XYPlotHCS altitudePlot) {
		if ((timeSamplesNumber != null) && (altitudeSamplesNumber != null)) {
			Number[] tmp = new Number[altitudeSamplesNumber.length];
			for (int i = 0; i < altitudeSamplesNumber.length; i++) {
				double altitude = altitudeSamplesNumber[i].doubleValue();
				tmp[i] = Utils.convertAltitudeValue(altitude, settings.distanceUnits);
			}
			altitudeSeries = new SimpleXYSeries(Arrays.asList(timeSamplesNumber), Arrays.asList(tmp), "");
			LineAndPointFormatter formatter = new LineAndPointFormatter(Color.rgb(2, 115, 225), Color.TRANSPARENT, Color.rgb(2, 115, 225), null);
			Paint alt = new Paint();
			alt.setAlpha(220);
	        float scale = mActivity.getResources().getDisplayMetrics().density;
			alt.setShader(new LinearGradient(0, 0, 0, 200*scale, Color.rgb(2, 115, 225), Color.TRANSPARENT, Shader.TileMode.MIRROR));
			Paint linePaint = new Paint();
			linePaint.setColor(Color.rgb(2, 115, 225));
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setAntiAlias(true);
			linePaint.setStrokeJoin(Paint.Join.ROUND);
			linePaint.setStrokeWidth(4*scale);
			formatter.setLinePaint(linePaint); 
			formatter.setFillPaint(alt);	    	
			altitudePlot.setCurrentSamples(tmp, timeSamplesNumber, 0);
			altitudePlot.addSeries(altitudeSeries, formatter);	
			altitudePlot.redraw();
		}
	}
	
	private void updateSpeedPlot(long time, double currentMaxSpeed, long startTrackTime, XYPlotHCS speedPlot, Number[] times, Number[] vals) {
		// Widen the domain once the track is longer than three minutes
		if (time > startTrackTime + 180000L) {
			speedPlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
		}
		
		// The range is only fixed when a non-zero maximum is known.
		if (currentMaxSpeed != 0) {
			speedPlot.setRangeBoundaries(0.0, currentMaxSpeed, BoundaryMode.FIXED);
		}
		if (speedSeries != null) {
			speedPlot.removeSeries(speedSeries);
		}
		
		refreshSpeedPlot(times, vals, settingsData, speedPlot);
	}
	
	/**
	 * Same as the altitude refresh but red, with speeds converted to the display unit.
	 */
	private void refreshSpeedPlot(Number[] timeSpeedSamplesNumber, Number [] speedSamplesNumber, SettingsData settings, XYPlotHCS speedPlot) {
		if ((null != speedSamplesNumber) && (timeSpeedSamplesNumber != null)) {

			Number[] tmp = new Number[speedSamplesNumber.length];
			for (int i = 0; i < speedSamplesNumber.length; i++) {
				double speed = speedSamplesNumber[i].doubleValue();
				tmp[i] = Utils.convertSpeedValue(speed,  settings.distanceUnits);
			}

			speedSeries = new SimpleXYSeries(Arrays.asList(timeSpeedSamplesNumber), Arrays.asList(tmp), "");
			LineAndPointFormatter formatter = new LineAndPointFormatter(Color.rgb(200, 6, 9), Color.TRANSPARENT, Color.rgb(200, 6, 9), null);
			Paint alt = new Paint();
			alt.setAlpha(220);
	        float scale = mActivity.getResources().getDisplayMetrics().density;
			alt.setShader(new LinearGradient(0, 0, 0, 200*scale, Color.rgb(200, 6, 9), Color.TRANSPARENT, Shader.TileMode.MIRROR));
			Paint linePaint = new Paint();
			linePaint.setColor(Color.rgb(200, 6, 9));
			linePaint.setAntiAlias(true);
			linePaint.setStrokeJoin(Paint.Join.ROUND);
			linePaint.setStyle(Paint.Style.STROKE);			
			linePaint.setStrokeWidth(4 * scale);
			formatter.setLinePaint(linePaint); formatter.setFillPaint(alt);
			speedPlot.setCurrentSamples(tmp, timeSpeedSamplesNumber, 1);
			speedPlot.addSeries(speedSeries, formatter);	
			speedPlot.redraw();
		}
	}
	
	/**
	 * Styles the plot with dashed white grids, a rounded border and no legend. Domain labels read
	 * the sample time in milliseconds as HH:mm in the default time zone, or are empty when the
	 * start time is negative.
	 */
	private void setupPlot(XYPlot mySimpleXYPlot, final long startTrackTime) {
        float scale = mActivity.getResources().getDisplayMetrics().density;
		mySimpleXYPlot.setBackgroundColor(Color.TRANSPARENT);
		// Setting colors
		mySimpleXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
		mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.WHITE);
	    mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1,1}, 1));
		mySimpleXYPlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
		Paint rangeOriginLinePaint = new Paint();
		rangeOriginLinePaint.setColor(Color.WHITE);
		rangeOriginLinePaint.setStyle(Paint.Style.STROKE);
	    rangeOriginLinePaint.setPathEffect(new DashPathEffect(new float[]{1,1}, 1));
		mySimpleXYPlot.getGraphWidget().setRangeGridLinePaint(rangeOriginLinePaint);
		mySimpleXYPlot.getGraphWidget().setDomainGridLinePaint(rangeOriginLinePaint);
		mySimpleXYPlot.getGraphWidget().getRangeGridLinePaint().setColor(Color.WHITE);
		mySimpleXYPlot.getLegendWidget().setVisible(false);
		mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.ROUNDED, 10f*scale, 10f*scale);
    	mySimpleXYPlot.getBorderPaint().setStrokeWidth(2*scale);
    	mySimpleXYPlot.getBorderPaint().setAntiAlias(false);
    	mySimpleXYPlot.getBorderPaint().setColor(Color.rgb(15,15, 15));
		Paint alt = new Paint();
		alt.setColor(Color.BLACK);
		Paint linePaint = new Paint();
		linePaint.setColor(Color.rgb(200, 6, 9));
		linePaint.setStrokeJoin(Paint.Join.ROUND);			
		linePaint.setStrokeWidth(4 * scale);

		LineAndPointFormatter formatter = new LineAndPointFormatter(Color.WHITE, Color.WHITE, Color.rgb(200, 6, 9), null);
		formatter.setFillPaint(alt);
		formatter.setLinePaint(linePaint);
		
       mySimpleXYPlot.getGraphWidget().setPaddingRight(2);
		
		// Domain labels show the sample time as hours and minutes
		mySimpleXYPlot.setDomainValueFormat(new Format() {
			private static final long serialVersionUID = 1L;
			private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
    		@Override
			public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
    			if (startTrackTime < 0)
    				return new StringBuffer();

    			Calendar c = Calendar.getInstance();
    			c.setTimeInMillis(((Number) object).longValue());
				return dateFormat.format(c.getTime(), buffer, field);
			}
			@Override
			public Object parseObject(String string, ParsePosition position) {
				return null;
			}
		});
		mySimpleXYPlot.setMarkupEnabled(false);
	}	

	/**
	 * Silent update check around the current map centre.
	 */
	private void handleUpdate() {
		Point ref =new Point();
		ref.x = extents.getCenterX();
		ref.y = extents.getCenterY();
		chartSelectorHandler.initiateSilentUpdateCheck(ref);	
	}	
	
	/**
	 * Toggles the water-level popup. A second tap closes it. Otherwise it opens at bottom right
	 * above the button, showing the uppercased message, the level and the short depth unit, and
	 * disarms the pending prompt.
	 */
	private void handleAttentionButton() {
    	attentionButton.setChecked(false);
    	if(attentionWindow != null){
    		attentionWindow.dismiss();
    		attentionWindow = null;
    	}
    	else if(!mActivity.isFinishing()){
    		
			RelativeLayout main = (RelativeLayout)mActivity.findViewById(R.id.mainarea);
    		View contentView = LayoutInflater.from(mActivity).inflate(R.layout.popup_attention_layout, null, false);
    		TextView contentText = (TextView)contentView.findViewById(R.id.popup_attention_text);

    		attentionWindow = new PopupWindow(contentView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, false);
    		attentionWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Right);
    		
    		attentionWindow.setOutsideTouchable(true);
    		
    		attentionWindow.setBackgroundDrawable(new BitmapDrawable());
    		View.OnTouchListener touchListener = new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
				    // Touches outside the button close the popup on ACTION_OUTSIDE or ACTION_DOWN.
				    // Every touch is consumed.
				    final int x = (int) event.getRawX();
				    final int y = (int) event.getRawY();
				    final Rect rect = new Rect();
				    attentionButton.getGlobalVisibleRect(rect);
				    if (!rect.contains(x, y)) {
				        // Touches outside the button close the popup
				    	if(event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_DOWN){
				    		attentionWindow.dismiss();
				    		attentionWindow = null;
				    	}
				    }
				    return true;
				}
			};
    		attentionWindow.setTouchInterceptor(touchListener);
    		
    		SettingsData settingsData = SettingsData.getInstance(mActivity);
			int depth = settingsData.waterLevel;
			int unitValue = settingsData.depthUnits;
			String depthUnits = SettingsData.getShortDepthUnits(unitValue);
			
			CharSequence attentionMessage = mActivity.getText(R.string.water_level_attention);
			String attMsg = attentionMessage.toString().toUpperCase(Locale.getDefault());
			contentText.setText(attMsg+" "+depth+" "+depthUnits);

    		int offset = calculateOffsetFromBottomForAttentionPopup();
    		attentionWindow.showAtLocation(main, Gravity.BOTTOM | Gravity.RIGHT, 0, offset);
    		
    		shouldShowAttention = false;
    	}
    }
	/**
	 * Distance from the bottom of the visible frame to the button's top; for example, bottom 1920
	 * and button top 1700 give 220 px.
	 */
	private int calculateOffsetFromBottomForAttentionPopup() {

		final Rect rc = new Rect();
		attentionButton.getWindowVisibleDisplayFrame(rc);

		final int[] xy = new int[2];
		attentionButton.getLocationInWindow(xy);

		return rc.bottom - xy[1];
	}
	/**
	 * Only acts in normal or download-install mode, and does nothing while the button is
	 * INVISIBLE. A positive water level shows the button. In download mode it waits for an armed
	 * prompt; otherwise, with no popup, an armed prompt bounces the button and opens the popup
	 * after one second, and an open popup is repositioned. A level of 0 or less hides the button
	 * and closes the popup.
	 */
	private void checkAttention() {
		final SettingsData settings = SettingsData.getInstance(mActivity);
		final float waterLevel = settings.waterLevel;
		
		final NMainView.MODE currentMode = mNMainView.getCurrentMode();
		
		if ((currentMode == NMainView.MODE.NORMAL_MODE) || (currentMode == NMainView.MODE.DOWNLOAD_INSTALL)) {
			
			if (attentionButton == null || attentionButton.getVisibility() == View.INVISIBLE) return;
			
			if (waterLevel > 0.0) {
				attentionButton.setVisibility(View.VISIBLE);
				
				if (currentMode == NMainView.MODE.DOWNLOAD_INSTALL && !shouldShowAttention)
					return;
				
				if (attentionWindow == null) {
					if (shouldShowAttention) {
						delayedHandler = new Handler();
						
						delayedShowAction = new Runnable() {
							@Override
							public void run() {
								handleAttentionButton();
							}
						};
						
						final Animation bounce = AnimationUtils.loadAnimation(mActivity, R.anim.attention_bounce);
						
						final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

							@Override
							public void onAnimationEnd(Animation animation) {
								attentionButton.clearAnimation();
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
							
						};
						bounce.setAnimationListener(animationListener);
						
						attentionButton.startAnimation(bounce);
						
						delayedHandler.postDelayed(delayedShowAction, 1000);
					}
				} else if (attentionWindow != null) {
					updateAttention();
				}
			} else if (waterLevel <= 0.0) {
				attentionButton.setVisibility(View.GONE);
				if (attentionWindow != null)
					handleAttentionButton();
			}
		} else {
			attentionButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Reopens the popup at the offset recomputed from the button's current position.
	 */
	private void updateAttention() {
		attentionWindow.dismiss();
		final RelativeLayout main = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
 
		final int offset = calculateOffsetFromBottomForAttentionPopup();
		
		attentionWindow.showAtLocation(main, Gravity.BOTTOM|Gravity.RIGHT, 0, offset);
	}
	private void debugScreen() {
        final DisplayMetrics metrics = new DisplayMetrics();
        
        final WindowManager windowManager = mActivity.getWindowManager();
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        defaultDisplay.getMetrics(metrics);
        
        int dp = (int) mActivity.getResources().getDimension(R.dimen.buttonPopupArrowMargin);
        
        Log.i("ScreenDebug", metrics.toString() + " Margin value: " + dp + "dip");
    }
	/**
	 * The trial extras are removed once handled, because the same intent is handled again on each
	 * resume. Actions clear any route console first, then show the sight, tide pin or wind view.
	 */
	private void handleIntent(Intent intent) {
		
		final boolean enmTrial = intent.getBooleanExtra("ENM_TRIAL_STARTED", false);

		if (enmTrial) {
			createAndEditNewRoute();
			
			intent.removeExtra("ENM_TRIAL_STARTED");
		} else {
			final boolean moTrial = intent.getBooleanExtra("MO_TRIAL_STARTED", false);

			if (moTrial) {
				intent.removeExtra("MO_TRIAL_STARTED");

				final Intent intent2 = new Intent(
						mActivity.getApplicationContext(), 
						MapOptionsActivity.class);
				
				intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				mActivity.startActivity(intent2);
			} else {

				final String action = intent.getAction();

				if (action != null) {
					removeRouteFromScreenAndDisableConsole();
					
					if (action.equals("it.brinotor.myinfo.SIGTH_ACTION")) {
						showSight();
						
						myInfoSightShown = true;
						shouldShowAttention = false;
					} else if (action.equals("it.brinotor.myinfo.PIN_ACTION")) {
						mapview.clearScreen();
						
						final int type = intent.getExtras().getInt("type");
						final int pos = intent.getExtras().getInt("position");
						
						final int x = intent.getIntExtra("x", 0);
						final int y = intent.getIntExtra("y", 0);
						
						showTideAndCurrentPin(type, pos, x, y);
					} else if (action.equals("it.brinotor.myinfo.WIND_ACTION")) {
						showWind(intent.getBundleExtra("xy"));
					}
					
					if (mActivity instanceof GoogleMapsMainActivity) {
						((GoogleMapsMainActivity)mActivity).isMyInfo = true;
					}
				}
			}
		}
	}
	/**
	 * Only applies while both the search container and the sight bottom are visible. It returns
	 * half their height difference scaled by radius * mapSize / maxSide. For example, 300 and 100
	 * px give 100; with radius 1.5, mapSize 1024 and maxSide 2048 that is 100 * 0.75 = 75.
	 */
	private int calcMoveToOffsetY(float radius) {
		final View vt = mActivity.findViewById(R.id.searchcontainer_l);
		final View vb = mActivity.findViewById(R.id.sightBottom);
		
		int i;
		
		if (vt != null && vb != null && vt.getVisibility() == View.VISIBLE && vb.getVisibility() == View.VISIBLE) {
			float offset = (vb.getHeight() - vt.getHeight()) / 2.0f;
			
			float mapSize = extents.mapSize;			
			float maxSide = extents.maxSide;
			
			i = (int) (offset * (radius * mapSize / maxSide));
		} else {
			i = 0;
		}

		return i;
	}
	private void hideMenuBar() {
		final LinearLayout lowerLayout = (LinearLayout)mActivity.findViewById(R.id.lowerMenu);
		lowerLayout.setVisibility(View.GONE);
	}
	/**
	 * The lower menu stays hidden on the nearby and map-options layouts.
	 */
	private void showMenuBar() {
		int theLayoutId;
		
		if (mActivity instanceof MainActivityInterface) {
			theLayoutId = ((MainActivityInterface)mActivity).getLayoutID(); 
			
			if (theLayoutId == R.layout.nearby_mainscreen ||
			    theLayoutId == R.layout.map_options_layout ||
			    theLayoutId == R.layout.map_options_advanced_layout ||
			    theLayoutId == R.layout.map_options_hd_layout ||
			    theLayoutId == R.layout.map_options_hd_advanced_layout) {
				
				return;
			}
		}
		
		final LinearLayout lowerLayout = (LinearLayout)mActivity.findViewById(R.id.lowerMenu);
		lowerLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * Applies the console height to both search/zoom groups while a route is in the console, then
	 * enables the console and leaves edit mode.
	 */
	private void enableRouteNavigationConsole(int w, int h) {
		
		if (mNMainView.routeInConsole) {
		
			final HCSRelativeLayout searchGroup = (HCSRelativeLayout) mActivity.findViewById(R.id.search_zoom_in_group);
			searchGroup.setRouteConsoleLayout(h);

			final HCSRelativeLayout searchGroupdown = (HCSRelativeLayout) mActivity.findViewById(R.id.search_zoom_in_group_down);
			searchGroupdown.setRouteConsoleLayout(h);
		}
		mNMainView.mEditRouteController.setRouteButton(true);

		enableRouteNavigationConsole();

		overlayView.disableEditing();
	}
	/**
	 * Puts the active route in the console, starts overlay navigation and autozooms around the
	 * position.
	 */
	private void enableRouteNavigationConsole() {
		if (activeR != null) {
			mNMainView.setRouteInConsole(true);
			overlayView.setRouteInConsole(true);
			overlayView.disableEditing();
			overlayView.startRouteNavigation(activeR, mActivity);
			
			//apro mappa con zoom default e centrare sulla posizione
			mNMainView.autozoom(0, 0,true, true);
		}
	}

	/**
	 * Takes the route out of the console. The NAVIGATING preferences are removed unless the user
	 * is exiting, so navigation can resume on the next start.
	 */
	private void disableRouteNavigationConsole() {
		if (Utils.isNavigationModuleAvailable(mActivity)) {

			mNMainView.setRouteInConsole(false);
			overlayView.setRouteInConsole(false);

			if (!isExiting) {
				final SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", Context.MODE_PRIVATE);
				final Editor editor =  mPreferences.edit();
				editor.remove("NAVIGATING");
				editor.remove("NAVIGATING_OFFSET");
				editor.remove("NAVIGATING_OFFSET_X");
				editor.commit();
			}
		}
	}

	/**
	 * Shows the edit controls and records editing_route, which checkNavigationModule reads on the
	 * next start.
	 */
	private void enableEditRouteMode() {
		if (routeEditAdditionalControls != null)
			routeEditAdditionalControls.setVisibility(View.VISIBLE);
		if (routeEditConsoleContainer != null)
			routeEditConsoleContainer.setVisibility(View.VISIBLE);
		final SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", Context.MODE_PRIVATE);
		final Editor editore =  mPreferences.edit();
		editore.putBoolean("editing_route", true);
		editore.commit();
	}

	/**
	 * Hides the edit controls, resets the info box to its empty hint, and clears editing_route.
	 */
	private void disableEditRouteMode() {
		if (routeEditAdditionalControls != null)
			routeEditAdditionalControls.setVisibility(View.GONE);
		if (routeEditConsoleContainer != null) {
			routeEditConsoleContainer.findViewById(R.id.infoBox).setVisibility(View.GONE);
			routeEditConsoleContainer.findViewById(R.id.emptyRouteHint).setVisibility(View.VISIBLE);
			routeEditConsoleContainer.setVisibility(View.GONE);
		}
		final SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", Context.MODE_PRIVATE);
		final Editor editore =  mPreferences.edit();
		editore.remove("editing_route");
		editore.commit();
	}

	/**
	 * Shown once per instance and skipped while finishing; any failure to show is ignored.
	 */
	private void noFixDialog() {
		if (nofixalreadyshown) return;
		
		nofixalreadyshown = true;
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getString(R.string.poorgpstitle));
		builder.setMessage(mActivity.getString(R.string.poorgpsmessage));

		builder.setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		try {
			if (!mActivity.isFinishing()) builder.show();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Clears the route from screen and console, unchecks location and auto-centre, and shows the
	 * menu. The in-memory route's id becomes -1. SavedData gets routeID -1 unless the user is
	 * exiting while navigating, which keeps the route for the next start.
	 */
	private void removeRouteFromScreenAndDisableConsole() {

		FlurryAgent.endTimedEvent("2 - Time spent in Route");

		locationButton.setChecked(false);

		try {
			NLocationManager.getInstance().setAutoCenter(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		disableRouteNavigationConsole();

		mNMainView.routeDetailsController.hideUI();

		showMenuBar();

		if(activeR != null) {
			activeR.unselectAll();
			activeR.dbId = -1;
		}
		overlayView.removeActiveRoute();
		overlayView.hideRouteNavigationConsole();

		activeR = null;
		final boolean isInNavigationMode = mPreferences.getBoolean("NAVIGATING", false);
		if (!isExiting || !isInNavigationMode) {
			final SavedData savedData = new SavedData ("Boating");
			savedData.routeID = -1;
			savedData.doSave();
		}
	}

	/**
	 * Starts a new unsaved route (id -1) named with the first free route name. The editor
	 * controller is created or reused when the module is present, and the route is kept out of the
	 * console while editing.
	 */
	private void createAndEditNewRoute() {
		mNMainView.removeInvitationsFromScreen(false);

		overlayView.removeSpeedBannerFromScreen();
		
		mNMainView.mEditRouteController.setRouteButton( true );

		FlurryAgent.logEvent("Home Screen - New Route Button pressed");

		FlurryAgent.logEvent("2 - Time spent in Route", true);
		activeR = new Route(-1);
		activeR.setName(Utils.getFirstNameForKind(2, mActivity.getApplicationContext()));
		
		mNMainView.getOverlayView().enableEditing(activeR);
		mNMainView.getOverlayView().isStartPointFromGPSDeleted = false;
		

		// show route console in edit mode
		if (Utils.isNavigationModuleAvailable(mActivity)) {
			if (mNMainView.mEditRouteController == null) {
				mNMainView.mEditRouteController = new EditRouteController(mActivity, mNMainView, activeR);
			} else {
				mNMainView.mEditRouteController.setCurrentRoute(activeR);
			}
			mNMainView.mEditRouteController.startUI();
			mNMainView.mEditRouteController.startEditMode();
			mNMainView.setRouteInConsole(false);
		}
	}
	/**
	 * In playback, a touch inside either plot goes to both so their cursors stay together, and is
	 * consumed. Anything else returns false for the activity to handle.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (playbackMode) {
			final XYPlotHCS plot1 = (XYPlotHCS) mActivity.findViewById(R.id.altitudePlot);
			final XYPlotHCS plot2 = (XYPlotHCS) mActivity.findViewById(R.id.speedPlot);
			
			plot1.getGlobalVisibleRect(tmpRect);
			if (tmpRect.contains((int)ev.getX(), (int)ev.getY())) {
				plot1.touched(ev, mActivity.findViewById(R.id.radiogroup));
				plot2.touched(ev, mActivity.findViewById(R.id.radiogroup));
				
				touchedAtLeast = true;
				
				return true;
			} else {
				plot2.getGlobalVisibleRect(tmpRect);
				if (tmpRect.contains((int)ev.getX(), (int)ev.getY())) {
					plot1.touched(ev, mActivity.findViewById(R.id.radiogroup));
					plot2.touched(ev, mActivity.findViewById(R.id.radiogroup));
					
					touchedAtLeast = true;
					
					return true;
				}
			}
		}
		
		return false;
	}
	/**
	 * Walks runs and lifts in order to find the point shown for the sample time: the last point at
	 * or before the first point that is later. Run info comes from the cell holding that later
	 * point. For times 10, 20 and 30 with sample 25, the point is at 20 and the info comes from
	 * 30's cell. If no point is later, the last point is used and the top bar stays unchanged.
	 */
	private void updateMapAndTopBarForCurrentSample(long currentTime) {
		Log.e("SAMPLE", "CHANGED");
		final Vector<Vector<Cell>> cells = skiTrack.getDataSource();
		
		MyNaviRunInfo currentRunInfo = null;
		MyDataPack currentDataPack = null;
		TrackPoint point = null;
		int runnumber = 0;
		int liftnumber = 0;
		int numtoset = 0;
		
		TrackPoint lastCandidate = null;
		
		for (int i = 0; i < cells.size() && point == null; i++) {
			// Each cell's kind is taken from its first cell, and runs and lifts are counted
			// separately; run, lift, run gives run 1, lift 1, run 2.
			if (cells.elementAt(i).elementAt(0).info.runType == RunKind.UNKNOWN_UP || cells.elementAt(i).elementAt(0).info.runType == RunKind.CLIMB_TYPE) {
				liftnumber++;
				numtoset = liftnumber;
			} else {
				runnumber++;
				numtoset = runnumber;
			}
			
			final Vector<Cell> tmpCells = cells.elementAt(i);
			
			Log.e("EXAMINIG ", "CELL " + i);
			
			for (int j = 0; j < tmpCells.size() && point == null; j++) {
				final Cell c = tmpCells.elementAt(j);
				
				for (int k = 0; k < c.info.trackPoints.size() && point == null; k++) {
					final TrackPoint p_ = c.info.trackPoints.elementAt(k);
					
					if (p_.getTime() > currentTime) {
						Log.e("SAMPLE FOUND", "IN CELL " + i);
						point = lastCandidate;
						currentRunInfo = c.info;
						currentDataPack = c.pack;
					} else {
						lastCandidate = p_;
					}
				}
			}
		}
		
		if (point == null) {
			point = lastCandidate;
		}

		if (point != null) {
			final Point p = new Point(point.getX(), point.getY());
			
			final boolean zoom = mNMainView.checkifShouldZoom(p);
			
			
			// When the point needs a zoom, the pending recentre is replaced; otherwise the pin is
			// moved and the overlay relaid out without animation.
			if (zoom) {
				mHandler.removeCallbacks(centerfortrack);
			
				centerfortrack.setPoint(p);
				
				mHandler.post(centerfortrack);
			} else {
				mHandler.post(new Runnable() {
				
					@Override
					public void run() {
						Log.e("NOT ANIMATING", "NOT ANIMATING");
						
						overlayView.getTrackPinView().setPoint(p);
						
						overlayView.multiTouchEvent(0, 0, 1, 0, 0, new Matrix());
					}
				
				});
			}
		}
		
		if (currentRunInfo != null) {
			CharSequence liftOrRunName;
			
			// A missing name is filled in on the info itself with the generic lift or run label.
			if (currentRunInfo.runName == null) {
				if (currentRunInfo.runType == RunKind.CLIMB_TYPE || currentRunInfo.runType == RunKind.UNKNOWN_UP) {
					currentRunInfo.runName = mActivity.getString(R.string.lift);
				} else {
					currentRunInfo.runName = mActivity.getString(R.string.run);
				}
			}
			
			if (currentRunInfo.runType == RunKind.CLIMB_TYPE || currentRunInfo.runType == RunKind.UNKNOWN_UP) {
				liftOrRunName = mActivity.getString(R.string.lift);
			} else {
				liftOrRunName = mActivity.getString(R.string.run);
			}
			
			liftOrRunName = liftOrRunName + " " + numtoset;
			
			String runName = currentRunInfo.runName;
			
			final int difficulty = currentRunInfo.difficulty;
			
			
			int iconId;
			
			if (currentRunInfo.runType == RunKind.CLIMB_TYPE)
				iconId = R.drawable.lift_detail_icon;
			else if (currentRunInfo.runType == RunKind.UNKNOWN_UP)
				iconId = R.drawable.up_gray;
			else if (currentRunInfo.runType == RunKind.UNKNOWN_DOWN)
				iconId = R.drawable.down_gray;
			else
				iconId = Utils.getIconForDifficulty(difficulty);
				
			int arrowId;
			
			if (currentRunInfo.runType == RunKind.CLIMB_TYPE || currentRunInfo.runType == RunKind.UNKNOWN_UP) {
				arrowId = R.drawable.up_r_white;
			} else {
				arrowId = R.drawable.down_r_white;
			}
			
			int arrowId2;
			
			if (currentRunInfo.runType == RunKind.CLIMB_TYPE || currentRunInfo.runType == RunKind.UNKNOWN_UP) {
				arrowId2 = R.drawable.up_a_white;
			} else {
				arrowId2 = R.drawable.down_white;
			}
			
			final double distance = currentDataPack.distance;
			// Lifts show the height climbed and runs the height descended.
			double distance2;
			if (currentRunInfo.runType == RunKind.CLIMB_TYPE || currentRunInfo.runType == RunKind.UNKNOWN_UP)
				distance2 = currentDataPack.posHeightSum;
			else
				distance2 = currentDataPack.negHeightSum;
			

			final SpannableStringBuilder time = Utils.formatSKITime(mActivity, currentRunInfo.elapsedSecs, 15, 10);
			
			final TextView runOrLift = (TextView) mActivity.findViewById(R.id.liftOrRun);
			runOrLift.setText(liftOrRunName);
			
			final TextView title = (TextView) mActivity.findViewById(R.id.title);
			title.setText(runName);
			
			
			final TextView distanceTV = (TextView) mActivity.findViewById(R.id.distance);
			
			
			final float distance_ = Utils.convertDistance(settingsData.distanceUnits, (float) distance);
			
			final TextView distanceTV1 = (TextView) mActivity.findViewById(R.id.distance2);
			distanceTV.setText(String.valueOf(distance_).concat(Utils.getDistanceLabel(settingsData.distanceUnits, distance_)));
			distanceTV1.setText(String.valueOf((int)distance2).concat(Utils.getSKIDistanceLabel(settingsData.distanceUnits)));
			

			final ImageView iw = (ImageView) mActivity.findViewById(R.id.liftIcon);
			iw.setImageResource(iconId);
			
			final ImageView iw1 = (ImageView) mActivity.findViewById(R.id.arrow_pb);
			iw1.setImageResource(arrowId);
			
			final ImageView iw2 = (ImageView) mActivity.findViewById(R.id.arrow_pb2);
			iw2.setImageResource(arrowId2);
			
			final TextView timetv = (TextView) mActivity.findViewById(R.id.time);
			timetv.setText(time);
		}
	}
	/**
	 * Shows the tap-or-search hint and marks the route button on.
	 */
	@Override
	public void onRouteStart() {
		mActivity.findViewById(R.id.route_taporsearch_layout).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.GONE);
		mNMainView.mEditRouteController.setRouteButton(true);
	}
	@Override
	public void onRouteStop() {
		Utils.setViewVisibility(mActivity, R.id.route_taporsearch_layout, View.INVISIBLE);
		Utils.setViewVisibility(mActivity, R.id.skiroute_ll, View.GONE);
		mNMainView.mEditRouteController.setRouteButton(false);
	}

	/**
	 * Marks the route button selected, wires the difficulty switch to levels 0, 1 and 2, and
	 * offers the second point as another location or the GPS fix. A missing GPS, or a fix at
	 * (0,0), shows the disabled alert.
	 */
	@Override
	public void onFirstSelected() {
		if (!((it.brinotor.widgets.RouteButton) routeButton).isSelected()) {
			((it.brinotor.widgets.RouteButton) routeButton).setRouteState(2);
		}
		((SegmentController) mActivity.findViewById(R.id.difficultyController)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.easyDifficulty:
					FlurryAgent.logEvent(" Route - Easy button pressed");
					RouteManager.getInstance().setDifficultyLevel(0, overlayView);
					break;
				case R.id.mediumDifficulty:
					FlurryAgent.logEvent("Route - Medium button pressed");
					RouteManager.getInstance().setDifficultyLevel(1, overlayView);
					break;
				case R.id.hardDifficulty:
					FlurryAgent.logEvent("Route - Difficult button pressed");
					RouteManager.getInstance().setDifficultyLevel(2, overlayView);
					break;
				}
			}
		});
		Utils.setViewVisibility(mActivity, R.id.route_taporsearch_layout, View.INVISIBLE);
		Utils.setViewVisibility(mActivity, R.id.skiroute_ll, View.VISIBLE);
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		Utils.setViewOnClickListener(mActivity, R.id.otherLoc, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RouteManager.getInstance().setSecondPointSelectable(true);
				FlurryAgent.logEvent(" Route - Other Location button pressed");
				Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
			}
		});
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		Utils.setViewOnClickListener(mActivity, R.id.gpsLoc, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					NLocationManager loc = NLocationManager.getInstance();
					if (!loc.isEnabled())
						Utils.showGpsDisabledAlert(mActivity);
					else if (loc.getLastGpsPoint().equals(0, 0))
						Utils.showGpsDisabledAlert(mActivity);
					else {
						FlurryAgent.logEvent(" Route - Current Position button pressed");
						Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
						RouteManager.getInstance().setSecondPoint(new NavGeoPoint(loc.getLastGpsPoint().x, loc.getLastGpsPoint().y), overlayView);
					}
				} catch (Exception e) { Log.e(TAG, "Can't get the location manager"); }
			}
		});
	}

	/**
	 * The second-point choice reappears unless the route manager is in state 5, and the pending
	 * calculation log is cancelled in favour of this one.
	 */
	@Override
	public void onSecondSelectionError() {
		if (RouteManager.getInstance().getCurrentState() != 5)
			Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		mHandler.removeCallbacks(flurryRunnable);
		FlurryAgent.logEvent("149. Route - route not available");
	}

	/**
	 * Shows the error unless finishing, logs after 200 ms, and puts the difficulty switch back on
	 * the level currently in use.
	 */
	@Override
	public void onCalculationError() {
        if(!mActivity.isFinishing()) {
            final AlertDialog ad = Utils.buildErrorForMessage(mActivity, mActivity.getString(R.string.error), mActivity.getString(R.string.norouteavailable));
            ad.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ad.dismiss();
                }
            });
            ad.show();
        }
		mHandler.postDelayed(flurryRunnable, 200);
		int currentDifficulty = RouteManager.getInstance().getDifficultyLevel();
		switch (currentDifficulty) {
		case 0:
			((SegmentController) mActivity.findViewById(R.id.difficultyController)).check(R.id.easyDifficulty);
			break;
		case 1:
			((SegmentController) mActivity.findViewById(R.id.difficultyController)).check(R.id.mediumDifficulty);
			break;
		case 2:
			((SegmentController) mActivity.findViewById(R.id.difficultyController)).check(R.id.hardDifficulty);
			break;

		}
	}

	/**
	 * Bounding box of all points, centred, with zoom = 6 * the larger half-span / mapSide. For
	 * example, x 0..4000 and y 0..1000 give centre (2000,500), half-spans 2000 and 500, and 6 *
	 * 2000 / 1024 ≈ 11.7. The autozoom runs 300 ms later.
	 */
	@Override
	public void onRouteCalculated(Vector<Vector<NavGeoPoint>> points) {
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
		if (points != null) {
			int llx = Integer.MAX_VALUE, lly = Integer.MAX_VALUE, tprx = Integer.MIN_VALUE, tpry = Integer.MIN_VALUE;
			for (int i = 0; i < points.size(); i++) {
				for (int j = 0; j < points.elementAt(i).size(); j++) {
					NavGeoPoint p = points.elementAt(i).elementAt(j);
					int x = (int) p.getX(), y = (int) p.getY();
					if (x < llx)
						llx = x;
					if (x > tprx)
						tprx = x;
					if (y < lly)
						lly = y;
					if (y > tpry)
						tpry = y;
				}
			}
			int x = llx + (tprx - llx) / 2;
			int y = lly + (tpry - lly) / 2;
			int greatestXDiff = Math.abs(x - llx);
			int greatestYDiff = Math.abs(y - lly);
			float mpp = 6.0F * Math.max(greatestXDiff, greatestYDiff) / mapSide;
			final AutoZoomInfo azi = new AutoZoomInfo();
			azi.p = new Point(x, y);
			azi.zoom = mpp;
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mNMainView.setCenterForAutozoom(azi, true, 0);
				}
			}, 300);
			// The distance balloon sits on the middle point of the middle segment; 5 segments pick
			// index 2, and 8 points in it pick index 4.
			NavGeoPoint point = null;
			int psize = points.size();
			if (psize > 0) {
				int psizemezzi = psize / 2;
				int ppsize = points.elementAt(psizemezzi).size();
				if (ppsize > 0) {
					int ppsizemezzi = ppsize / 2;
					point = points.elementAt(psizemezzi).elementAt(ppsizemezzi);
				}
			}
			if (point != null) {
				Point src = new Point((int) point.getX(), (int) point.getY());
				overlayView.loadDistanceBetweenRoutePins(src, true);
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must come from TrackService's binder type.
		mTrackService = ((TrackService.TrackServiceBinder) service).getService();
		marineOnServiceConnected();
	}

	/**
	 * Ski variant: adopts the service track when one is recording and listens for its update
	 * broadcasts. Otherwise it reloads the saved track id, resetting it to -1 when loading fails,
	 * and restores the route panel.
	 */
	private void skiOnServiceConnected() {
		skiTrack = mTrackService.getSkiTrack();
		mActiveTrackItem = null;
		if (skiTrack != null) {
			if (((it.brinotor.widgets.RouteButton) routeButton).isActiveHCS()) {
				((TrackButton) trackButton).setTrackState(1);
			} else {
				((TrackButton) trackButton).setTrackState(2);
				Utils.setViewVisibility(mActivity, R.id.skiroute_track_components, View.VISIBLE);
			}
			trackIsRecording = true;
			mActiveTrackItem = skiTrack.getTrack();
			IntentFilter trackFilter = new IntentFilter();
			trackFilter.addAction("update_data"); // new data arrived from the
													// device
			trackFilter.addAction("update_plot"); // the plot has been reseted;
			mBroadcastManager.registerReceiver(mReceiver, trackFilter);
			if (mTrackService.getPauseStatus()) {
				mTrackService.sendUpdatedNotif();
			}
		} else {
			trackIsRecording = false;
			SavedData sd = new SavedData("Boating");
			trackID = sd.trackID;
			if (trackID > 0) {
				try {
					mActiveTrackItem = (TrackItem) Utils.buildGenericItemFromId(mActivity, trackID);
				} catch (Exception e) {
					trackID = -1;
					sd.trackID = -1;
					sd.doSave();
				}
			}

			removeSelectionFromTrack();
			((TrackButton) trackButton).setTrackState(0);
			if (((it.brinotor.widgets.RouteButton) routeButton).isSelected()) {
				((it.brinotor.widgets.RouteButton) routeButton).setRouteState(2);
				if (mActivity.findViewById(R.id.route_taporsearch_layout).getVisibility() != View.VISIBLE)
					mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.VISIBLE);
			}
		}
		int visibility = trackIsRecording ? View.VISIBLE : View.GONE;
		Utils.setViewVisibility(mElevationDialog, R.id.maxElevationLine, visibility);
		Utils.setViewVisibility(mElevationDialog, R.id.maxElevationInfo, visibility);
		TextView textView = (TextView) mElevationDialog.findViewById(R.id.ski_elevation_text);
		textView.setText(trackIsRecording ? R.string.elevation : R.string.max_elevation);
		mNMainView.setTrack(mActiveTrackItem);
		mapview.setTrack(mActiveTrackItem);
		overlayView.setTrack(mActiveTrackItem);
		if (mNMainView.getOverlayView().isTracking())
			setTrackButton(2);
	}

	/**
	 * Reconciles the local track with the service's track. Same id: the service track is adopted
	 * as recording. Different id: the service track is saved if it has more than one point, else
	 * deleted, and the local one is shown. No local track: the service's is adopted. No service
	 * track: the local one is shown, not recording.
	 */
	private void marineOnServiceConnected() {
		SkiTrack serviceTrack = mTrackService.getSkiTrack();
		if (serviceTrack != null) {
			if (skiTrack != null) {
				if (skiTrack.getTrack().dbId == serviceTrack.getTrack().dbId) {
					trackIsRecording = true;
					skiTrack = serviceTrack;
					mActiveTrackItem = skiTrack.getTrack();
				} else {
					if (serviceTrack.getTrack().getTrack().getPointCount() > 1) {
						mTrackService.saveSkiTrack();
					} else {
						mTrackService.deleteSkiTrack();
					}
					mActiveTrackItem = skiTrack.getTrack();
					trackIsRecording = false;
				}
			} else {
				trackIsRecording = true;
				skiTrack = serviceTrack;
				mActiveTrackItem = skiTrack.getTrack();
			}

		} else {
			trackIsRecording = false;
			mActiveTrackItem = skiTrack != null ? skiTrack.getTrack() : null;
		}
		mNMainView.setTrack(mActiveTrackItem);
		mapview.setTrack(mActiveTrackItem);
		overlayView.setTrack(mActiveTrackItem);
		if (trackIsRecording)
			setTrackButton(2);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mBroadcastManager.unregisterReceiver(mReceiver);
	}

	@Override
	public void onSampleChanged(long sample) {
		if(updateSample!=null)
			mHandler.removeCallbacks(updateSample);
		updateSample = new Runnable() {
			@Override
			public void run() {
				updateMapAndTopBarForCurrentSample(sample);
			}
		};
		mHandler.post(updateSample);
	}

	/**
	 * Empty names show an error and restore the field. An unchanged name is recommitted and saved
	 * in the service. A new name is committed only if no track of kind 3 already has it, otherwise
	 * it is reverted with an error. Success hides the keyboard and sets result 1225341 with the
	 * track id.
	 */
	protected void saveTrackName(String strName, View view, DialogInterface toDismiss) {
		String originalName = skiTrack.getTrack().getName();
		if (strName.length() == 0) {
			AlertDialog.Builder alertS = new AlertDialog.Builder(mActivity);
			alertS.setTitle(mActivity.getResources().getString(R.string.error));
			alertS.setMessage(mActivity.getResources().getString(R.string.alert_insert_name));
			alertS.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alertS.show();
			if (trackNameET != null)
				trackNameET.setText(skiTrack.getTrack().getName());
		} else if (strName.toString().equals(skiTrack.getTrack().getName())) {
			skiTrack.getTrack().setName(originalName);
			skiTrack.getTrack().commitOnDb(mActivity, false);
			if (mTrackService != null)
				mTrackService.saveSkiTrack(); // salvato nel
												// service
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

			Bundle b = new Bundle();
			b.putInt("markerId", trackID);
			Intent i = new Intent();
			i.putExtras(b);
			mActivity.setResult(1225341, i);
		} else {
			originalName = skiTrack.getTrack().getName();
			boolean alreadypresent = Utils.checkIfNameExists(mActivity, strName.toString(), 3);
			boolean done = false;
			if (!alreadypresent) {
				skiTrack.getTrack().setName(strName.toString());
				skiTrack.getTrack().temp = false;
				done = skiTrack.getTrack().commitOnDb(mActivity, false);
			}
			if (done) {
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				Bundle b = new Bundle();
				b.putInt("markerId", trackID);
				Intent i = new Intent();
				i.putExtras(b);
				mActivity.setResult(1225341, i);
			} else {
				skiTrack.getTrack().setName(originalName);
				AlertDialog.Builder alertS = new AlertDialog.Builder(mActivity);
				alertS.setTitle(mActivity.getResources().getString(R.string.error));
				alertS.setMessage(mActivity.getResources().getString(R.string.alert_track_already_exist));
				alertS.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				alertS.show();
			}

		}
	}

	/**
	 * Sends depth and overlay settings to the native layer. The safety depth comes from the
	 * settings, except in S57 mode, where the default is converted to the current unit. Without
	 * the map-options purchase or the feature 0 trial, or always in S57 mode, the advanced
	 * overlays are forced off: no fishing or seabed layers, level 0, strip 0..0, contours 255 and
	 * shallow limit 0.
	 */
	public void sendMapParameters() {
		SettingsData settings = SettingsData.getInstance(mActivity);
		NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();
		int depthUnits = settings.depthUnits;
		float safetyDepths;
		SettingsData defaults = SettingsData.buildDefault(mActivity);
		// A missing selected map is replaced by the default before isS57Mode is read.
		if (settings.selectedMap == null) {
			settings.selectedMap = defaults.selectedMap;
		}
		if (!settings.selectedMap.isS57Mode()) {
			safetyDepths = settings.safetyDepthsV2;
		} else {
			safetyDepths = SettingsData.doDepthConversion(defaults.safetyDepthsV2, defaults.depthUnits, depthUnits);
		}

		float shallowArea = settings.shallowArea;
		float depthContours = settings.depthContours;
		float waterLevel = settings.waterLevel;
		float[] fishingRange = new float[] { settings.fishingRangeLow, settings.fishingRangeHigh };
		boolean easyView = settings.easyView;
		boolean fishingMode = settings.fishingMode;
		boolean seabedAreas = settings.seabedAreas;
		boolean advancedOverLayAllowed = true;
		InAppProductsManager inAppProductsManager = InAppProductsManager.getInstance();
		boolean isAmoTrialActive = BackedupCountersManager.getInstance().isTrialActiveForFeature(0);
		if (inAppProductsManager != null &&
                ((!inAppProductsManager.isProductPurchased(InAppProductsManager.getMapOptionStoreID()) && !isAmoTrialActive) ||
                settings.selectedMap.isS57Mode())) {
			fishingMode = false;
			seabedAreas = false;
			waterLevel = 0;
			fishingRange = new float[] { 0, 0 };
			depthContours = 255;
			shallowArea = 0;
			advancedOverLayAllowed = false;
		}
		navManager.setParameterValueForKey(advancedOverLayAllowed, "advancedOverlayAllowed");
		Log.i(TAG, "sendMapParameters advancedOverLayAllowed: " + advancedOverLayAllowed);

		navManager.setParameterValueForKey(depthUnits, "depthUnit");
		navManager.setParameterValueForKey(safetyDepths, "safetyDepth");
		Log.i(TAG, "sendMapParameters safetyDepths:" + safetyDepths);
		navManager.setParameterValueForKey(shallowArea, "shallowDepthLimit");
		Log.i(TAG, "sendMapParameters shallowArea:" + shallowArea);
		navManager.setParameterValueForKey(depthContours, "contoursDepth");
		Log.i(TAG, "sendMapParameters depthContours:" + depthContours);
		navManager.setParameterValueForKey(waterLevel, "poolWaterLevel");
		Log.i(TAG, "sendMapParameters waterLevel:" + waterLevel);
		navManager.setParameterValueForKey(fishingRange, "depthStrip");
		Log.i(TAG, "sendMapParameters fishingRange: " + fishingRange[0] + " - " + fishingRange[1]);
		// EasyView status
		navManager.setParameterValueForKey(easyView, "easyView");
		Log.i(TAG, "sendMapParameters EasyView: " + settings.easyView);
		navManager.setParameterValueForKey(fishingMode, "fishingMode");
		Log.i(TAG, "sendMapParameters fishingMode: " + settings.fishingMode);
		navManager.setParameterValueForKey(seabedAreas, "colouredSeabedArea");
		Log.i(TAG, "sendMapParameters seabedAreas: " + settings.seabedAreas);
		// The attention button is only re-evaluated when the advanced overlays are allowed.
		if (advancedOverLayAllowed) {
			checkAttention();
		}
	}

	public static void setIsPreview(boolean preview) {
		isPreview = preview;
	}

	public static boolean isPreview() {
		return isPreview;
	}

	/**
	 * Filters the regions with value 3 and starts their download. The downloaded region list is
	 * refreshed unless a tile manager exists and is busy.
	 */
	void startBasemapDownload(String[] regionCodes) {
		BrinotorApplication.getNavRegionsFilter().addRegions(regionCodes, 3);
		mNMainView.endAnimation();
		BrinotorApplication.getNavBasemapsDownloader().DownloadBasemapsForRegions(regionCodes);
		NavTileManager tileManager = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		if (tileManager != null) {
			if (tileManager.getStatus() == NavTileManager.Status.IDLE) {
				BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
			}
		} else {
			BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
		}
	}

	@Override
	public void basemapsModuleDidReceiveProgressUpdateWithReqID(int reqID, final int downloadedBytes, final int totBytes) {
		// Percent = downloaded * 100 / total, computed in float so large byte counts do not
		// overflow an int; for example, 5000000 of 20000000 gives 25.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mNMainView.showNewProgressBarIfPossible();
				float db = downloadedBytes;
				float tb = totBytes;
				float cento = 100;
				//noinspection NumericOverflow
				float floatProgress = db * cento / tb;
				mProgress = (int) floatProgress;
				mDownloadedBytes = downloadedBytes;
				mTotBytes = totBytes;
				mNMainView.setNewProgressBarValue(mProgress, mDownloadedBytes, mTotBytes);
			}
		});
	}

	private void generalAlertConnectionFailed() {
        if(mActivity!=null && !mActivity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(mActivity.getString(R.string.basemap_downlaod_alert_title));
            builder.setMessage(mActivity.getString(R.string.basemap_downlaod_alert_text));
            builder.setNegativeButton(mActivity.getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Log.e(TAG, "generalAlertConnectionFailed - Invalid activity");
        }
	}
	
	UploadUgcData getUploadUgcDataCallback() {
		return uploadUgcDataCallback;
	}

	private void setUploadUgcDataCallback(UploadUgcData uploadUgcDataCallback) {
		this.uploadUgcDataCallback = uploadUgcDataCallback;
	}
	
	public void dismissChartSelectorPopup() {
		if (this.chartSelectorHandler != null) {
			this.chartSelectorHandler.dismissPopup();
		}
	}
	/**
	 * Adds one used unit to feature 2's trial counter while that trial is active, keeping its
	 * type, start, enabled flag and store id, with now as the backup time.
	 */
	private void decreaseEnmTrial() {
		BackedupCountersManager bmManager = BackedupCountersManager.getInstance();
		if (bmManager.isTrialActiveForFeature(2)) {
			BackedupCounter enmCounter = bmManager.getBackedupTrialCounter(2);
			bmManager.backupTrialCounter(enmCounter.getmTrialType(), System.currentTimeMillis(), enmCounter.getmStart(), enmCounter.ismEnabled(),enmCounter.getmCounter() + 1,enmCounter.getmProductStoreID());
		}
		
	}
	
	/**
	 * Status 6 shows the progress bar. Status 8 hides it in normal or select-area mode and
	 * restores the download buttons. Statuses 5 and 7 do the same and then either recentre on the
	 * purchased region and enter tile-install mode, or show the connection alert when an error was
	 * reported.
	 */
	@Override
	public void basemapsModuleDidReceiveStatusUpdateWithReqID(int reqID, int status) {
		if (status == 6) {
			mIsBasemapDownloading = true;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Showing basemap download progress bar");
					mNMainView.showNewProgressBar();
				}
			});
		} else if (status == 8) {
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ((mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE) || 
						(mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA))
						mNMainView.removeNewProgressBar();

					if (mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA)
						mNMainView.showMapDownloadButtons();
				}
			});
		} else if ((status == 7) || 
			(status == 5)) {
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ((mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE) || 
						(mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA))
						mNMainView.removeNewProgressBar();
					
					if (mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA)
						mNMainView.showMapDownloadButtons();
					
					
				
					if (isDownloadBasemapErrorPresent == false)
					{
						// The map only moves when the current centre lies outside the purchased
						// region, the view is in normal mode, and no UGC chart edit is active.
						if(mLatestRegionPurchased.compareTo("") != 0)
						{
							MercatorPoint currentPoint = new MercatorPoint(extents.getCenterX() ,extents.getCenterY());
							NavRegionsFilter tmpRegionFilter = BrinotorApplication.getNavRegionsFilter();
							if(tmpRegionFilter !=null && !tmpRegionFilter.doesRegionContainPoint(mLatestRegionPurchased, currentPoint)) {
								MercatorPoint point = BrinotorApplication.getNavRegionsFilter().getCenterForRegion(mLatestRegionPurchased);
								android.graphics.Point regionPoint = new android.graphics.Point(point.x, point.y);
								if (mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE && !overlayView.isInUgcChartEditMode())
									mNMainView.setCenter(regionPoint, (float) extents.metersPerPixel);			
							}
						}
						
						if (mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE && !overlayView.isInUgcChartEditMode() && mLatestRegionPurchased.compareTo("") != 0)		
							setDownloadInstallTileMode(false);
						
						mLatestRegionPurchased = "";	
					}
					else
					{
						isDownloadBasemapErrorPresent = false;
						generalAlertConnectionFailed();
					}
					
					
				}
			});
		}
	}
	
	@Override
	public void basemapsModuleDidReceiveErrorUpdateWithReqID(int reqID, int errorMask) {
		// Every error sets the flag, but only masks 5 and 7 also reset the progress UI here.
		isDownloadBasemapErrorPresent = true;
		if ((errorMask == 7) || 
				(errorMask == 5)){
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ((mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE) || 
						(mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA))
						mNMainView.removeNewProgressBar();
					if (mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA)
						mNMainView.showMapDownloadButtons();
				}
			});
			
		}		
	}
	
	@Override
	public void basemapInstalled() {
		// The map is redrawn on the UI thread once a basemap is installed.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mNMainView.refreshMap();
			}
		});
	}
	
	private class MyTranslateAnimation extends TranslateAnimation implements Cloneable {

		public MyTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		}

		@Override
		protected Animation clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	/**
	 * Loads the ExifInterface class in its static block. A failure is rethrown, so the first use
	 * of this wrapper fails with ExceptionInInitializerError; checkAvailable triggers that without
	 * creating an instance.
	 */
	public static class ExifInterfaceWrapper
	{
		private  ExifInterface mInstance;
		
		static {
			try {
				Class.forName("android.media.ExifInterface");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		public ExifInterfaceWrapper(String filename) throws IOException {
			mInstance = new ExifInterface(filename);
		}
		
		public int getAttributeInt(String tag, int defaultValue) {
			return mInstance.getAttributeInt(tag, defaultValue);
		}
		
		//Does nothing; calling it forces the static block to run, which throws if ExifInterface is unavailable
		public static void checkAvailable() {
		}
	}
	
	/**
	 * Starts the tile update thread, while updateAllMaps starts the get-tiles thread; both switch
	 * to download mode first.
	 */
	public void updateAllMapsPlus() {
		overlayView.disableSingleAppView();
		mNMainView.setDownloadInstallMode();
		mNMainView.startUpdateTilesThread();
	}
					
	public void updateAllMaps() {
		overlayView.disableSingleAppView();
		mNMainView.setDownloadInstallMode();
		mNMainView.startGetTilesThread();
	}
	
	public void selectDownloadArea() {
		mNMainView.setSelectDownloadAreaMode(false);
	}	

	/**
	 * Runs off the UI thread to read the track bounds, configure both plots and build the SkiTrack
	 * data source. It then posts the title bar with back button and name editor, plot styling, the
	 * track on every view, the plot data from plotInfo, and the autozoom to the UI thread.
	 */
	private class PlaybackTrackLoader extends Thread {
		public void run() {

			Intent globalInfo = new Intent();
			Intent plotInfo = new Intent();
			TrackPoint first = new TrackPoint(0,0,0,0);
			TrackPoint last = new TrackPoint(0,0,0,0);
		
			mActiveTrackItem.getTrack().getFirstAndLast(first, last);
			
			long startTrackTime = first.getTime();
			
			XYPlotHCS altitudePlot = (XYPlotHCS) mActivity.findViewById(R.id.altitudePlot);
			XYPlotHCS speedPlot = (XYPlotHCS) mActivity.findViewById(R.id.speedPlot);

			altitudePlot.setIsPlayback(true);
			speedPlot.setIsPlayback(true);
			
			speedPlot.setListener(CommonBase.this);
			altitudePlot.setListener(CommonBase.this);
			
			altitudePlot.setIsSpeed(false);
			
			speedPlot.setDomainLabel("");
			altitudePlot.setDomainLabel("");
			
			// Four domain subdivisions and three range subdivisions; the arrays only supply the
			// counts.
			Number hours[] = new Number[4];
			hours[0] = Integer.valueOf(0);
			hours[1] = Integer.valueOf(1);
			hours[2] = Integer.valueOf(2);
			hours[3] = Integer.valueOf(3);
			Number altitude[] = new Number[3];
			altitude[0] = Integer.valueOf(0);
			altitude[1] = Integer.valueOf(1);
			altitude[2] = Integer.valueOf(2);
			
			float scale =  mActivity.getResources().getDisplayMetrics().density;
				
			speedPlot.setGridPadding(0f, 5f*scale, 5f*scale, 0f);
			speedPlot.getGraphWidget().setMarginRight(22 * scale);
			speedPlot.setRangeStep(XYStepMode.SUBDIVIDE, altitude.length);
			speedPlot.setDomainStep(XYStepMode.SUBDIVIDE, hours.length);
			
			altitudePlot.getGraphWidget().setMarginRight(22 * scale);
			altitudePlot.setGridPadding(0f, 5f*scale, 5f*scale, 0f);
			altitudePlot.setRangeStep(XYStepMode.SUBDIVIDE, altitude.length);
			altitudePlot.setDomainStep(XYStepMode.SUBDIVIDE, hours.length);
			altitudePlot.setRangeValueFormat(new DecimalFormat("0"));			

			setupPlot(speedPlot, startTrackTime);
			
			SettingsData settings = SettingsData.getInstance(mActivity);
			int distanceUnit = settings.distanceUnits;
			
			String name = mActivity.getResources().getString(R.string.ski_speed);
			speedPlot.setRangeLabel(name.concat(" (" + Utils.getSpeedLabelNoSpace(distanceUnit) + ")"));

			name = mActivity.getResources().getString(R.string.altitude);
			altitudePlot.setRangeLabel(name.concat(" (").concat(Utils.getSKIDistanceLabel(distanceUnit)).concat(")"));

			// plotInfo and globalInfo are handed to the SkiTrack, and updatePlotInfos later reads
			// the samples from plotInfo.
			skiTrack = new SkiTrack(mActiveTrackItem, globalInfo, plotInfo);
			skiTrack.buildDataSourceAtRuntime();

			long startTTime = skiTrack.getTrackStartTime();
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					float scale =  mActivity.getResources().getDisplayMetrics().density;
					titleBarHandler = TitleBarHandler.createHandler(mActivity);
					if (titleBarHandler != null) {
						titleBarHandler.setBackButton(mActivity.getString(R.string.back), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mActivity.finish();
								FlurryAgent.logEvent("61. Playback - Back button pressed");	
							}
						});
						LayoutInflater li = mActivity.getLayoutInflater();
						View mview = li.inflate(R.layout.track_name, null);
						trackNameET = (EditText)mview.findViewById(R.id.TrackNameEditText);
						trackNameET.setText(mActiveTrackItem.getName());
						trackNameET.setSingleLine();
						trackNameET.setOnEditorActionListener(trackNameEditorListener);
						titleBarHandler.setTitle(mview);
						titleBarHandler.closeHandler();
					}

					XYPlotHCS altitudePlot = (XYPlotHCS) mActivity.findViewById(R.id.altitudePlot);
					XYPlotHCS speedPlot = (XYPlotHCS) mActivity.findViewById(R.id.speedPlot);

					speedPlot.getGraphWidget().setPaddingRight(2f);
					altitudePlot.getGraphWidget().setMarginRight(22 * scale);
					altitudePlot.setGridPadding(0f, 5f*scale, 5f*scale, 0f);
					altitudePlot.setRangeValueFormat(new DecimalFormat("0"));
					setupPlot(altitudePlot, startTrackTime);
					
					altitudePlot.setDomainLabel("");

					final boolean is24 = DateFormat.is24HourFormat(mActivity);
					SkiTrackActivity.setupPlot(speedPlot, mActivity, startTTime, is24);	
					SkiTrackActivity.setupPlot(altitudePlot, mActivity, startTTime, is24);

					mNMainView.disableMainUIComponents();
					mNMainView.setTrack(mActiveTrackItem);
					mapview.setTrack(mActiveTrackItem);
					overlayView.setTrack(mActiveTrackItem, true);
					
					altitudePlot.setShouldShowPunctualValue(true);
					speedPlot.setShouldShowPunctualValue(true);
					
					altitudePlot.setColor(Color.rgb(2, 115, 225));
					speedPlot.setColor(Color.rgb(200, 6, 9));
					
					updatePlotInfos(plotInfo, true, settingsData, speedPlot, altitudePlot, startTrackTime);
					AutoZoomInfo fazi = findAutoZoomForTrack(mActiveTrackItem.getTrack());
					mActivity.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
					altitudePlot.setVisibility(View.VISIBLE);
					mNMainView.setCenterForAutozoom(fazi,false,(int)mActivity.getResources().getDimension(R.dimen.track_playback_y_offset));
				}
			});
		}
	}
	
	/**
	 * Configures the products manager on the first token, with language (EN unless IT, FR, ES or
	 * DE), token, user token or an empty string, cache paths and old bundle regions, then requests
	 * the product list.
	 */
	@Override
	public void onGetTokenSucceed() {
		InAppProductsManager inAppProductManager = InAppProductsManager.getInstance();
		if (inAppProductManager != null) {
			if (!InAppProductsManager.isConfigured()) {
				String appVersion = BrinotorApplication.APP_VERSION;

	            Locale locale = Locale.getDefault();
	            String language = locale.getLanguage().toUpperCase(locale);
				if (!language.equals("IT") && !language.equals("FR") && !language.equals("ES") && !language.equals("DE")) language = "EN";
        
				Vector<String> oldBundleRegionsCodes = BrinotorApplication.getNavRegionsFilter().getRegionCodesForOldBundle();

				String token = GetToken.GETTOKENINSTANCE.getToken();

				String userToken = AccountConstants.getUserToken();
				if (userToken == null) userToken = "";
        
				inAppProductManager.Configure("Boating", appVersion, language, token, userToken, ApplicationCommonPaths.appPath+"/products_dwl/", ApplicationCommonPaths.appPath+"/products_cache/",TargetCostants.BASE_URL, 1, oldBundleRegionsCodes);
			}
			InAppProductsManager.getInstance().GetProducts(null, true, null);
		}
	}
	
	@Override
	public void onGetTokenError() {}	
	
	/**
	 * Holds CommonBase weakly, so the static receiver's notifier list does not keep the screen
	 * alive. Each reconnection sets the connection flag, runs a licence access check (the checker
	 * is built once per notifier), restarts UGC uploads, starts chart downloads outside sight mode
	 * and playback, and refreshes the token.
	 */
	private static class ConnectionNotifier implements ConnectionBroadcastReceiver.ConnectionNotifier {

		private LicenseChecker mChecker;
		private WeakReference<CommonBase> mWeakBase;

		public ConnectionNotifier(CommonBase commonBase) {
			mWeakBase = new WeakReference<CommonBase>(commonBase);
		}

		public void onConnectionActive(int reason) {

			Log.i(TAG, " connection alive.... ");
			ApplicationCommonCostants.isConnectionAlive = true;
			
			CommonBase base = mWeakBase.get();
			if (base != null) {

				if (mChecker == null) {
					mChecker = new LicenseChecker(base.mActivity.getApplicationContext(),
							new ServerManagedPolicy(base.mActivity.getApplicationContext(), new AESObfuscator(SplashActivity.SALT,
									base.mActivity.getApplicationContext().getPackageName(),
									"AAAandroid_idCCC")),
									"YOUR_LICENSE_PUBLIC_KEY");
				}

				mChecker.checkAccess(new LicenseCheckerCallback(){
					@Override
					public void allow(int reason) {}
					@Override
					public void dontAllow(int reason) {}
					@Override
					public void applicationError(int errorCode) {}
				});

				UgcNetManager ugcNetManager = UgcNetManager.getInstance();
				ugcNetManager.startUGCThread();
				ugcNetManager.uploadAllData(base.uploadUgcDataCallback);
				
				if (!base.myInfoSightShown && !base.playbackMode)
					base.startDownloadService();
				GetToken t = GetToken.GETTOKENINSTANCE;
				t.refreshToken(base);
			}
		}

		/**
		 * Only the shared connection flag changes when the connection drops.
		 */
		public void onConnectionGone() {

			Log.i(TAG, " oops.. no connection");
			ApplicationCommonCostants.isConnectionAlive = false;
		}
	}
}
