package it.brinotor;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.weather.WindBarController;
import it.brinotor.weather.WindControllerInterface;
import it.brinotor.weather.WindViewController;
import it.brinotor.widgets.ActionWidgetFactory;
import it.brinotor.widgets.RouteButton;
import it.brinotor.widgets.TrackButton;
import it.brinotor.widgets.handset.ActionSheet;

import java.io.File;
import java.util.Calendar;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navtrack.Track;

/**
 * Controller shared by the main map screen. It drives the sight and wind panels, the route and
 * track buttons and the track sheet, and acts as the listener for clicks, dialogs, route states,
 * the track service, plot samples, basemap downloads and tokens.
 */
public class CommonBase implements DialogInterface.OnClickListener,
		View.OnClickListener, RouteManager.RouteStatesListener, ServiceConnection, XYPlotHCS.SampleChangedListener,
		NavBasemapsDownloader.onDownloadBasemapListener, GetTokenInterface {
	public static final int BING = 5;
	public static final int TERRAIN = 6;

	protected static MapInfos extents;

	private View trackButton;
	
	private static final String TAG = CommonBase.class.getSimpleName();
	
	protected NMainView mNMainView;
	protected Activity mActivity;

	protected NOverlayView overlayView;
	
	private SkiTrack skiTrack;
	private WindViewController winds;
	private WindBarController mBarController;
	private Handler mHandler;
	private Track mTrack;
	private TrackService mTrackService;

	public CheckBox locationButton;
	public SettingsData settingsData;
	private ActionSheet mTrackDialog;
	private String locationName;
	private TrackItem mActiveTrackItem;
	private View routeButton;
	Route activeR;
	private boolean sightEnabled;
	private LinearLayout myInfoL;
	private boolean windEnabled;
	int r;
	private int trackID;
	private boolean trackIsRecoding;

	EditText searchBox;
	
	private void showSight() {
		overlayView.enableMyInfoSight();
				
		final RelativeLayout ll = (RelativeLayout) mActivity
				.findViewById(R.id.mainarea);
		toggleButtons(ll, View.GONE, 1);
		Log.i(TAG,"show sigth: " + extents.getEast());
		final boolean showLogo = settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN
				|| settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING;
		final int logoVisibility = showLogo ? View.VISIBLE : View.INVISIBLE;
		// -1 means no logo image. TERRAIN uses the OSM logo and every other logo overlay uses the
		// Bing logo.
		int logoImageResource = -1;
		if (showLogo) {
		if (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN){
				logoImageResource = R.drawable.osmlogo;
			}else{
				logoImageResource = R.drawable.binglogo;
			}
		}
			// The container is inflated and added to the main area only once. Later calls reuse
			// myInfoL, so it must already be set whenever sightEnabled is true.
			if (!sightEnabled) {
				
				// Portrait is forced only on handsets. Tablets keep their current orientation.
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
			
			// This runs on every call, so the search and confirm listeners are rebound on the
			// existing container each time.
			searchBox = (EditText)myInfoL.findViewById(R.id.myInfoSearch);
			searchBox.setOnClickListener(this);
									
			searchBox.setOnKeyListener(new View.OnKeyListener() {
		        public boolean onKey(View v, int keyCode, KeyEvent event) {
		            // Only ACTION_DOWN is handled, so one Enter press searches once. Returning
		            // true consumes the key so the EditText does not also handle it.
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
					MyInfoDescriptor descriptor = saveCurrentLocation();
					Intent intent = new Intent(mActivity,
							MyInfoEditActivity.class);
					intent.putExtra("descriptor",
							descriptor);
					intent.putExtra("location", -2);
					mActivity.startActivityForResult(intent,
							30);			
					// The portrait lock stays for 500 ms after the editor is launched, then the
					// orientation is freed.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						}
					}, 500);
				}
			});
	}
	
	private MyInfoDescriptor saveCurrentLocation() {
		// Midpoint taken as west plus half the width. For example, west 1000 and east 3000 give
		// 1000 + 2000 / 2 = 2000. Integer division drops the half unit when the width is odd.
		final int centerX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
		int centerY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
		// The saved point is not the plain centre. Its Y is the vertical midpoint shifted by
		// calcMoveToOffsetY(1.5f).
		centerY += calcMoveToOffsetY(1.5f);
		return MyInfoDescriptor.createInfoDescriptor(centerX, centerY, locationName, mActivity);
	}

	protected void toggleButtons(RelativeLayout mainarea, int visibleOrGone,
			int param) {
		// Modes 0 and 1 fall through to the shared tail below. Mode 3 hides its views and returns
		// early. Any other value skips straight to the tail.
		switch (param) {
		case 0:
			Utils.setViewVisibility(mainarea, R.id.zoomup, visibleOrGone);
			Utils.setViewVisibility(mainarea, R.id.zoomdown, visibleOrGone);
			break;
		case 1:
			Utils.setViewVisibility(mainarea, R.id.zoomup, visibleOrGone);
			Utils.setViewVisibility(mainarea, R.id.zoomdown, visibleOrGone);
			// Search and camera are hidden both through the activity and inside mainarea, whatever
			// visibleOrGone is.
			Utils.setViewVisibility(mActivity, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.camera, View.GONE);
			Utils.setViewVisibility(mainarea, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mainarea, R.id.camera, View.GONE);
			Utils.setViewVisibility(mainarea, R.id.chart_selector_button, View.GONE);
			break;
		case 3:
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
		// The logo follows the map overlay, not visibleOrGone.
		Utils.setViewVisibility(mainarea, R.id.googleLogo, showLogo ? View.VISIBLE : View.INVISIBLE);
		Utils.setViewVisibility(mainarea, R.id.distanceButton, visibleOrGone);
		// The scale layout is always made invisible here, whatever visibleOrGone is.
		Utils.setViewVisibility(mainarea, R.id.scaleLayout, View.INVISIBLE);

	}

	private boolean checkForActiveRoute() {
		if (activeR != null) {
			// The route is reloaded by its database id. A null result means the stored route is
			// gone, so editing, the overlay and navigation are all torn down.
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
				// The route still exists, so only its name is refreshed from the stored copy.
				activeR.setName(temp.getName());
			}
		}

		// True only while a route is still active after the check.
		return activeR != null ? true : false;

	}

	public void disableForecast() {
		// Hides the balloon, stops the wind view and keeps it from reactivating, then detaches it
		// from the overlay.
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

	public void enableOSM(int id) {
		boolean enabled = this.mNMainView.isOSMEnalbed(id);
		Log.i(TAG,"enabled: " + enabled);
		// The OSM view for this id is enabled only if it is not already on.
		if (!enabled) {
			this.mNMainView.enableOSMView(id);
		}
	}

	private void showWind(Bundle data) {
		
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Runs only when a wind controller exists and the wind panel is not already open. A second
		// call does nothing.
		if (winds != null && !windEnabled) {

			// Center the map on the wind location
			mNMainView.setCenter(809.0);
			// A missing "x" or "y" key reads as 0 from the Bundle.
			int x = data.getInt("x");
			int y = data.getInt("y");
			mNMainView.setCenter(new Point(x, y), false);
			String nameOfLocation = data.getString("name");
			// A missing name is shown as an empty label.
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
			toggleButtons(ll, View.GONE, 1);
			
			ll.addView(myInfoL);
			overlayView.setSightScaleText(scaleSightsLine);
			ProgressBar progress = (ProgressBar)myInfoL.findViewById(R.id.MyWindContainerprogressBar);
			SeekBar seekbar = (SeekBar)myInfoL.findViewById(R.id.MyWindContainerSeekBar);
			// The progress bar and the seek bar both run from 0 to 24 and start at 0.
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

	private void removeSelectionFromRoute() {
		// In route-manager state 5 the route keeps running and only the button state is reset. Any
		// other state stops the route.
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

	private void manageTrackSki() {
		// Nothing happens unless recording is under way or GPS is on. If recording is under way,
		// the GPS check and its alert are skipped.
		if (trackIsRecoding || isGpsActive()) {
			final TrackButton _trackButton = (TrackButton) this.trackButton;
			overlayView.setVisibileRouteBaloon(false);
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

	private void manageTrack() {
		Log.i(TAG,"manageTrack()");
			
		ActionWidgetFactory awf = new ActionWidgetFactory(mActivity);
		final ActionSheet.BaseAction newTrack = awf.createAction(0, mActivity.getString(R.string.new_track));
		final ActionSheet.BaseAction saveTrack = awf.createAction(1, mActivity.getString(R.string.save_track));
		final ActionSheet.BaseAction continueTrack = awf.createAction(2, mActivity.getString(R.string.continue_track));
		final ActionSheet.BaseAction deleteTrack = awf.createAction(3, mActivity.getString(R.string.del_track));
		
		// Any sheet still on screen is dismissed first, so at most one track sheet is shown.
		if (mTrackDialog != null && mTrackDialog.isShowing()){
			mTrackDialog.dismiss();
		}
		
		mTrackDialog = null;
		if (skiTrack != null && mActiveTrackItem != null) {			
			// A track with more than one point that has no database row yet (dbId < 0), or is
			// being edited, can only be saved or deleted.
			if (mActiveTrackItem.getPointCount() > 1 && (mActiveTrackItem.dbId < 0 || mActiveTrackItem.editing)) {
				mTrackDialog = awf.createActionSheet(new ActionSheet.BaseAction[]{saveTrack,deleteTrack},ActionSheet.ActionSheetAlign.CENTER);
				
			} else if (mActiveTrackItem.getPointCount() > 0 && mActiveTrackItem.dbId > 0) {	
				if (!isGpsActive()){
					return;
				}
				
				mTrackDialog = awf.createActionSheet(new ActionSheet.BaseAction[]{newTrack,continueTrack,deleteTrack},ActionSheet.ActionSheetAlign.CENTER);
				
			} else {
				// The result is ignored, but when GPS is off this still resets the button and
				// shows the GPS alert.
				isGpsActive();
				setTrackButton(false);
				mTrackService.deleteSkiTrack();
				mNMainView.setTrack(null);
				overlayView.setTrack(null);
				final File f = new File(mActiveTrackItem.getTrack().getFilename());
				if (f.exists()) {
					f.delete();
				}
				mActiveTrackItem = null;
				mTrack = null;
				trackID = -1;
				
			}
		} else {		
			// With no active track, only "new track" is offered, and only when GPS is on.
			if (!isGpsActive()){
				return;
			}
			
			mTrackDialog = awf.createActionSheet(new ActionSheet.BaseAction[]{newTrack},ActionSheet.ActionSheetAlign.CENTER);
			
		}
		
		// mTrackDialog was created
		if (mTrackDialog != null) {
			
			mTrackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling resets the track button only if the overlay is not recording a
					// track.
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
						// Any leftover track file at this path is deleted before the service
						// starts a new track.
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
						// The service's current track item is preferred. The last known item is
						// used only when the service has none.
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
						// mActiveTrackItem must be non-null here to build the upload path.
						final String trackPath = ApplicationCommonPaths.APPLICATION_PATH + "/" + mActiveTrackItem.getTrack().getFilename();
						mTrackService.addTrackToUpload(trackPath);
						FlurryAgent.logEvent("Home Screen - Stop&Save Track button pressed");
					} else if (action.getId() == deleteTrack.getId()) {
						mTrackService.deleteSkiTrack();
						if (mActiveTrackItem != null) {
							mActiveTrackItem.removeFromDb(mActivity);
						}
						mNMainView.setTrack(null);
						overlayView.setTrack(null);
						mActiveTrackItem = null;
						mTrack = null;
						setTrackButton(0);
						// The track id goes back to -1, meaning no track.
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
	 * Returns true only when the location manager reports GPS enabled. Otherwise it resets the
	 * track button and shows an alert. Any exception is printed and yields false.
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

}
