package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.SaveLoginInformation;
import it.brinotor.account.UploadUgcData;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.flurry.FlurryService;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.managers.UpdateManager;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.map.SavedData;
import it.brinotor.myinfo.MyInfosManager;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.uds.UdsManager;
import it.brinotor.weather.WindViewController;
import it.brinotor.widgets.RouteButton;
import it.brinotor.widgets.SegmentController;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;

/**
 * Holds the map screen's lifecycle, key and search handling for the Activity in mActivity, which
 * must be set before any of these methods run.
 */
public class CommonBase implements
		View.OnClickListener, DialogInterface.OnClickListener, RouteManager.RouteStatesListener, GetTokenInterface,
		ServiceConnection, NavBasemapsDownloader.onDownloadBasemapListener, XYPlotHCS.SampleChangedListener {
	protected static MapInfos extents;

	protected Activity mActivity;
	protected SharedPreferences mPreferences;
	private boolean startup;
	private static final String TAG = CommonBase.class.getSimpleName();
	private GetBanner mBanner;
	private ConnectionBroadcastReceiver mConnBroadcastReceiver;
	protected NMapView mapview;
	protected NOverlayView overlayView;
	int b;
	int offset;
	Route activeR;
	public CheckBox locationButton;
	LocalBroadcastManager mBroadcastManager;
	final BroadcastReceiver disableLocationButtonBroadcastReceiver;
	private final BroadcastReceiver dialogReceiver;
	private final BroadcastReceiver attentionReceiver;
	private NavTileManager tilesService;
	private final BroadcastReceiver updateReceiver;
	private AccountRequests mAccountRequests;
	private final BroadcastReceiver giftReceiver;
	private boolean playbackMode;
	private TrackService mTrackService;
	private boolean sightEnabled;
	private boolean tideAndCurrentEnabled;
	private boolean isExiting;
	private boolean windEnabled;
	private LinearLayout myInfoL;
	private boolean doNotSaveMapInfo;
	private boolean mDontReloadExtents;
	private boolean isInitialStartup;
	private TrackItem mActiveTrackItem;
	private Intent mUdsManager;
	protected NMainView mNMainView;
	private WindViewController winds;
	private int trackID;
	private Handler mHandler;
	private View routeButton;
	NavNetworkLoggerSendThread mTideAndCurrentThread;

	private Handler delayedHandler;
	private Runnable delayedShowAction;

	private UpdateManager updateManager;
	private Runnable bannerRunnable;
	private ConnectionNotifier connectionNotifier;

	private UploadUgcData uploadUgcDataCallback;
	
	private ChartSelectorHandler chartSelectorHandler;

	public boolean onSearchRequested() {
		// A route still being edited is written to the database before leaving for search, so the
		// edits survive if this activity is not resumed.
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
		// Midpoint of the visible extents, e.g. west 100 and east 300 give 100 + 200 / 2 = 200.
		// These values are always the map center, whatever the GPS state.
		mCenterX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2; // monitor's
																					// center
		mCenterY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;

		// A GPS point of (0, 0) counts as no fix. Without a usable fix the search centers on the
		// map, so centerX equals mCenterX.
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

		// The result comes back to the activity's onActivityResult with request code 2.
		mActivity.startActivityForResult(myIntent, 2);

		return true;
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		outState.putInt("east", extents.getEast());
		outState.putInt("south", extents.getSouth());
		outState.putInt("north", extents.getNorth());
		outState.putInt("west", extents.getWest());
		// trackID is an int but is stored with putLong, so readers must use getLong for this key.
		outState.putLong("trackID", trackID);
		outState.putBoolean("dontReloadExtents", this.mDontReloadExtents);
		// With no location manager or no fix, the NullPointerException or other exception is
		// swallowed and the last_pos keys are left out of the bundle.
		try {
			NLocationManager man = NLocationManager.getInstance();
			Point loc = man.getLastGpsPoint();
			outState.putInt("last_pos_y", loc.y);
			outState.putInt("last_pos_x", loc.x);
		} catch (Exception e) {
		}
	}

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
		// A non-empty route is marked as not temporary before its final commit, so it is kept as a
		// saved route.
		if (activeR != null && !activeR.isEmpty()) {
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

		// isExiting is set only by the OK button of the exit dialog. Only then are tile requests
		// aborted and the UDS and Flurry services stopped; any other destroy leaves them running.
		if (isExiting) {
			if (BrinotorApplication.getAppConfig().getNavManager().getTileManager() != null)
				BrinotorApplication.getAppConfig().getNavManager().getTileManager().abortAllRequests();

			try {
				mActivity.stopService(this.mUdsManager);
				FlurryService.stopServiceIfEnabled(appContext);
			} catch (Exception e) {
				Log.e(TAG, "onDestroy - Exception", e);
				e.printStackTrace();
			}
		}
		// Stored login data is read into AccountConstants first if it hasn't been read yet.
		// saveLoginInformation copies from AccountConstants, so skipping this would overwrite the
		// stored values with unset ones.
		if (SaveLoginInformation.exists()) {
			if (!SaveLoginInformation.hasBeenRead())
				readLoginInformation();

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

		final String prefName = "BRINOTOR_SETTINGS_Boating";
		SharedPreferences preferences = mActivity.getSharedPreferences(prefName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editore = preferences.edit();
		editore.remove("editing_route");
		editore.commit();

		if (mNMainView != null)
			mNMainView.disableAutozoom();

		if (mTideAndCurrentThread != null) {
			mTideAndCurrentThread.kill();
		}
	}

	/**
	 * Copies every AccountConstants account field into storage. readLoginInformation copies the
	 * same fields back, so the two field lists must stay in step.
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

	public void onPause() {
		// Drops a pending delayed show so it cannot run while the screen is paused.
		if (delayedHandler != null && delayedShowAction != null) {
			delayedHandler.removeCallbacks(delayedShowAction);
		}

		// Runs on the first pause after an initial startup only. The flag is cleared and
		// "initialStart" is persisted as false, so the update receiver is removed just once.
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

		// -1 means no saved route. A route id is recorded only when its dbId is positive.
		int activeId = -1;

		// The active track item's database id takes precedence over the trackID field.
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
			// Navigation state is persisted so route navigation can be restored. The X offset is
			// twice the location button width, e.g. 48 px gives 96.
			if (mNMainView.routeInConsole) {
				SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating",
						android.app.Activity.MODE_PRIVATE);
				android.content.SharedPreferences.Editor editore = mPreferences.edit();
				editore.putBoolean("NAVIGATING", true);
				editore.putInt("NAVIGATING_OFFSET", offset);
				editore.putInt("NAVIGATING_OFFSET_X", locationButton.getWidth() * 2);
				editore.commit();
				Log.e(TAG, "saving route in console " + mNMainView.routeInConsole);
			}
		}
		// Map state is not saved in playback mode or when doNotSaveMapInfo is set. Without pins
		// the four pin coordinates are stored as -1.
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
			SharedPreferences preferences = mPreferences;
			SharedPreferences.Editor edit = preferences.edit();

			// Evaluating instanceof GoogleMapsMainActivity throws NoClassDefFoundError when the
			// Google Maps classes are absent. The catch falls back to MainActivity and records
			// that in mNoGoogleClassFound.
			try {
				if (mActivity instanceof GoogleMapsMainActivity)
					edit.putString("MAP_OVERLAY", "GoogleMapsMainActivity");
				else
					edit.putString("MAP_OVERLAY", "MainActivity");
			} catch (NoClassDefFoundError err) {
				edit.putString("MAP_OVERLAY", "MainActivity");
				BrinotorApplication.mNoGoogleClassFound = true;
			}
			if (last != null) {
				// SharedPreferences has no double type, so the coordinates are narrowed to float.
				edit.putFloat("LAST_LATITUDE", (float) last.getLatitude());
				edit.putFloat("LAST_LONGITUDE", (float) last.getLongitude());
			}
			edit.commit();
			NLocationManager.getInstance().setMain(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The UDS cache is saved only when the UDS state is non-zero.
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

		try {
			// unbindService throws if this connection is not bound, so that case is logged and
			// ignored.
			this.mActivity.getApplicationContext().unbindService(this);
		} catch (Exception e) {
			Log.d(TAG, "Ignoring exception while unbinding service");
		}
		overlayView.hideBaloon();
	}

	/**
	 * HOME and BACK leave an active sight, tide/current or wind mode and reset all mode flags.
	 * With no such mode active they ask for exit confirmation. Other keys go to the activity's
	 * default handling. Returns true when the key is consumed here.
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
				if (tideAndCurrentEnabled || manager.getLocationSize() > 0) {
					mActivity.finish();
					// Pins are disabled 300 ms after finish() has been requested, on mHandler.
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
								// Set before finishing so onDestroy stops services and aborts tile
								// requests.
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
				// The dialog is never shown over an activity that is already finishing.
				if (!mActivity.isFinishing())
					exitDialog.show();
			}

		} else {
			ris = ((MainActivityInterface) mActivity).superOnKeyDown(keyCode, event);
		}
		return ris;
	}

	/**
	 * While the active track is being recorded, the user is warned and the activity finishes on
	 * OK, leaving GPS enabled. Otherwise GPS is disabled, and the finally block still finishes the
	 * activity if that fails.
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
	 * An active HCS route button goes straight to manageRoute. An unselected button starts a route
	 * with medium difficulty. A selected button shows the route balloon and the ski route panel.
	 * The track selection is cleared in both of the last two cases.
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
				overlayView.setVisibileRouteBaloon(true);
				removeSelectionFromTrack();
				_routebutton.setRouteState(2);
				mActivity.findViewById(R.id.skiroute_ll).setVisibility(LinearLayout.VISIBLE);
			}
		}

	}
}
