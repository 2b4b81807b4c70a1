package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.infos.InfoActivity;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.myinfo.MyInfoSearch;
import it.brinotor.newsstand.NewsStandActivity;
import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsActivity;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.XYPlotHCS;
import galberio.navnetwork.NavBasemapsDownloader;

public class CommonBase implements DialogInterface.OnClickListener, View.OnClickListener,
		RouteManager.RouteStatesListener, ServiceConnection, XYPlotHCS.SampleChangedListener,
		NavBasemapsDownloader.onDownloadBasemapListener, GetTokenInterface {

	/**
	 * Results 15 and 16 switch the mode to install or uninstall.
	 */
	public static enum Mode {
		NORMAL_MODE, INSTALL_MODE, UNINSTALL_MODE
	}

	private static Uri picture;

	private Mode mode;

	protected static MapInfos extents;
	
	protected Activity mActivity;
	protected NMainView mNMainView;
	protected NMapView mapview;
	private boolean tideAndCurrentEnabled;
	protected SharedPreferences mPreferences;
	protected NOverlayView overlayView;
	private Intent routeResultIntent;
	private TrackItem mActiveTrackItem;
	Route activeR;
	private LinearLayout myInfoL;
	EditText searchBox;

	private boolean trackIsRecoding;

	private SkiTrack skiTrack;
    private static final String TAG = CommonBase.class.getSimpleName();
	private int mSavedLastX;
	private int mSavedLastY;
	private String mLatestRegionPurchased;
	private boolean shouldShowAttention;
	private boolean disableMapRefresh;

	private ChartSelectorHandler chartSelectorHandler;

	
	private boolean mDontReloadExtents;

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG,"requestCode "+requestCode+" resultCode "+resultCode);
		boolean routeJustCreated = false;
		routeResultIntent = null;

		if (mNMainView != null) {
			mNMainView.updateRoute();

			if (mNMainView.getOverlayView() != null) {
				mNMainView.getOverlayView().disableUGC();
			}
		}

		// For the editUgcObject, moveUgcObject_ and addUgcObject results (41–43) and the spam
		// report (16724), the forced-discard flag is left as it is. Every other result clears it.
		// The spam report then sets it to true before calling reportSpam.
		if (resultCode != 43 &&
				resultCode != 41 &&
				resultCode != 42 &&
				resultCode != 16724)
		{
			UgcNetManager.getInstance().setForceDiscardUpdate(false);
		}

		// This runs for every result while the main map is showing, before any request-specific
		// handling.
		if (isInMainMap()) {
			//release the basemap downloader mutex
			BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().release();
		}

		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case 1:
				mNMainView.getOverlayView().addNavItemToFav();
				break;

			case 3:
				moveTo(data);
				break;

			case 4:
				navTo(data);
				break;

			case 1225342:
				setTrack(data);
				break;
				
			case 21:
				routeResultIntent = data;
				break;

			case 41:
				editUgcObject(data);
				break;

			case 42:
				moveUgcObject_(data);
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
				// The library opens under request 30, so its result comes back through the search
				// branch.
				Intent i1 = new Intent(mActivity.getApplicationContext(), LibraryActivity.class);		
				mActivity.startActivityForResult(i1, 30);
				break;
			case 100:
					if(Utils.isNavigationModuleAvailable(mActivity) && (data != null)){
						int activeWaypointIndex = -1;
						Bundle extras = data.getExtras();
						if( extras != null ) {
							// A missing bundle or "activeLeg" key passes -1 to the overlay
							// unchanged.
							activeWaypointIndex = extras.getInt("activeLeg", -1);
						}
						overlayView.setCurrentWaypointIndex(activeWaypointIndex);
					}
				break;
			case 16724:
				Bundle extras = data.getExtras();
				String url = extras.getString("url");
				UgcNetManager ugcA = UgcNetManager.getInstance();
				ugcA.setForceDiscardUpdate(true);
				ugcA.reportSpam(url, getUploadUgcDataCallback());
				break;
			}

			break;

		case 9:
			switch (resultCode) {
			case 9:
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
			case 15:
				mode = Mode.INSTALL_MODE;
				break;
			case 16:
				mode = Mode.UNINSTALL_MODE;
				break;
			}
			break;

		case 3:
			switch (resultCode) {
			case 1:
				mNMainView.getOverlayView().addNavItemToFav();
				break;
			case 4:
				navTo(data);
				break;
				
			case 41:
				editUgcObject(data);
				break;
			case 42:
				moveUgcObject_(data);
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

		case 2:
			// Any result other than 0 (RESULT_CANCELED) clears the map screen before it is
			// dispatched.
			if(resultCode != 0){
				mapview.clearScreen();
			}
			switch (resultCode) {
			case 3:
				moveTo(data);
				break;

			case 4:
				navTo(data);
				break;

			case 5:
				checkNavigationModule();
				setRoute(requestCode, data);
				break;

			case 6:
				moveToLatLon(data);
				break;

			case 7:
				setTrack(data);
				break;
				
			case 41:
				editUgcObject(data);
				break;
			case 42:
				moveUgcObject_(data);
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
			case 102:
			case 3001:
				Intent i1 = new Intent(mActivity.getApplicationContext(), NewsStandActivity.class);
				i1.putExtra("newsstand_activity_request_code", 1);
				mActivity.startActivityForResult(i1, 30);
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
			case 5:
				setRoute(requestCode, data);
				break;
			}
			break;
		
		case 11:
			switch (resultCode) {
			case 3:
				routeResultIntent = data;
				break;
			}
			break;
		
		// photo taken with the camera
		case 8:
			switch (resultCode) {
			// A cancelled capture returns before the shared route and marker refresh at the end,
			// and keeps the pending picture Uri.
			case Activity.RESULT_CANCELED:
				return;
			default:
				GeoPhoto photo = Utils.processImage(data, mActivity, picture, mSavedLastX, mSavedLastY);
				// The Uri is dropped whether or not processing succeeded, so a later capture
				// cannot reuse it.
				picture = null;
				if (photo == null) {
					Utils.showCameraErrorAlert(mActivity);
				} else {
					int idPhoto = photo.dbId;
					// A photo is attached to the active track only while that track is being
					// edited, and it is written to the db at once.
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
		case 30:
			// The search container hidden by searchMarinas is shown again on every return from
			// request 30, whatever the result.
			if(myInfoL != null){
				View scl = myInfoL.findViewById(R.id.searchcontainer_l);
				if(scl != null){
					scl.setVisibility(View.VISIBLE);
				}
			}
			switch (resultCode) {
			case 3:
				mDontReloadExtents = true;
				moveTo(data);
				break;

			case 4:
				navTo(data);
				break;

			case 5:
				setRoute(requestCode, data);
				break;

			case 7:
				setTrack(data);
				break;
			// This returns early and skips the shared refresh. The parent is finished with 16382
			// only when its intent has dont_finish_on_add set to true. Without a parent, nothing
			// is finished.
			case 16382:
				Activity caller = mActivity.getParent();
				boolean mustBeFinishedOnAfterAdd = false;
				if(caller== null){
					caller = mActivity;
				}else{
					mustBeFinishedOnAfterAdd = caller.getIntent().getBooleanExtra("dont_finish_on_add", false);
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

		case 50:
			switch (resultCode) {
			case 3:
				mDontReloadExtents = true;
				moveTo(data);
				break;

			case 4:
				navTo(data);
				break;

			case 5:
				setRoute(requestCode, data);
				break;

			case 7:
				setTrack(data);
				break;
			case 15:
				mode = Mode.INSTALL_MODE;
				break;
			case 11030:
				updateAllMapsPlus();
				break;
			// This returns before the track check below. Inside an InfoActivity parent, nothing
			// finishes.
			case 16382:
				Activity caller = mActivity.getParent();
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
					// Clearing the item also resets the recording flag and the ski track, so none
					// of them point at a deleted track.
					mActiveTrackItem = null;
					trackIsRecoding = false;
					skiTrack = null;
				}
			}
			break;
		
		case 60:
			switch (resultCode) {
			case 100:
				FlurryAgent.logEvent("Home Screen - Stop&Delete button pressed");
				break;
			}
			break;
		case 2000:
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
							// The default of -1 means the extras or "activeLeg" were missing. In
							// that case the edit-mode waypoint is left unchanged.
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

		// This second dispatch looks only at resultCode, so these codes act whatever the request
		// was.
		switch (resultCode) {
		case 11000:
			Intent intent = new Intent(mActivity.getApplicationContext(), MapOptionsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			break;
		case 11010:
			shouldShowAttention = false;
			disableMapRefresh = true;
			basemapDownloadAction(data);
			break;
		case 11020:
			shouldShowAttention = false;
			disableMapRefresh = true;
			// The chart selector handler is created lazily, so it must exist before the sonar
			// button is touched.
			if(!mNMainView.firstNPlusMapDownload){
				initChartSelectorHandlerIfNeeded();
				chartSelectorHandler.setSonarButtonVisible();
			}
			showUpdateMapsDialog(data);
			break;
		case 11040:
			if(activeR!= null){
				if(overlayView != null){
					overlayView.removeActiveRoute();
					overlayView.hideRouteUndoButton();
				}
			}
			mNMainView.setRoute(null);
			createAndEditNewRoute();
			// This makes the code below skip checkForActiveRoute, so the new route being edited is
			// not replaced.
			routeJustCreated = true;
			break;
		}

		if (!routeJustCreated) {
			checkForActiveRoute();
		}
		if (mNMainView.getOverlayView() != null) {
			mNMainView.getOverlayView().refreshMarkers();
		}
		// editingRoute is static and shared. Clearing it when there is no active route keeps
		// enableEditing from being called with null.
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

	private void showUpdateMapsDialog(Intent data)
	{
		AlertDialog.Builder updateMapDialog = new AlertDialog.Builder(mActivity);
		updateMapDialog.setTitle(R.string.brinotor_plus_purchased);
		updateMapDialog.setMessage(R.string.update_all_your_maps);

		// Inside the anonymous listeners, "this" is the listener, so the outer instance is
		// captured here.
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

		// Only cancelling (back or tapping outside) leads to the login dialog. Both buttons
		// dismiss without it.
		updateMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				mNMainView.showLoginDialogNPlusFirstDownload();
			}
		});

		updateMapDialog.show();
	}

	/**
	 * The handler is ensured first, then install mode is set and the downloaded regions are
	 * refreshed before the tiles thread starts.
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
		String regionCode = data.getStringExtra("PRODUCT_STORE_ID");

		mLatestRegionPurchased = regionCode;
		Log.i(TAG,"CommonBase received download request for region " +regionCode);
		// The download API takes an array, so a single region is wrapped.
		String[] regionCodes = {regionCode};
		startBasemapDownload(regionCodes);
		SettingsActivity.resetUGCIfNeeded(mPreferences);
	}

	/**
	 * Only a non-negative "ID" extra loads a track. A missing bundle or -1 just logs.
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
	 * setTrackButton(0) runs before loading. A ClassCastException returns with the previous track
	 * still set and the views untouched. A NullPointerException clears the track and both views.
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
		// At startup the map is not recentred on the track.
		if (mActiveTrackItem != null && startUp == false) {
			mNMainView.setCenter(mActiveTrackItem.getPoint(), true);
		}
	}
	
	private void searchMarinas(boolean startSearch) {
		// The search container is hidden while MyInfoSearch is open. Request 30 shows it again on
		// return.
		View scl = myInfoL.findViewById(R.id.searchcontainer_l);
		if(scl != null){
			scl.setVisibility(View.GONE);
		}
		
		final Intent i = new Intent(mActivity, MyInfoSearch.class);
		// This is the midpoint of the extents, e.g. west 100 and east 301 give 100 + 201/2 = 200.
		// Integer division truncates.
		int centerX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
		int centerY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
		i.putExtra("centerX", centerX);
		i.putExtra("centerY", centerY);
		if (startSearch) {
			i.putExtra("startSearch", true);
			i.putExtra("key", searchBox.getText().toString());
		}
		mActivity.startActivityForResult(i, 30);
	}
	
	private void showTideAndCurrentPin(int type, int pos, int x, int y){

		// Portrait is locked before the pin is placed, and tideAndCurrentEnabled records that pin
		// selection is active.
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Toast.makeText(mActivity, R.string.selectpin, Toast.LENGTH_LONG).show();
		mapview.setCenterAtZoomLevel(new Point(x, y), 501);
		overlayView.setPosition(type, pos, x, y);
		overlayView.toggleBaloonInit(true);
		tideAndCurrentEnabled = true;
		RelativeLayout ll = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
		toggleButtons(ll, View.GONE, 2);
		overlayView.invalidate();
	}
	

}
