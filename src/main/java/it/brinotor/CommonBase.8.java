package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.route.AdvancedRouteSearch;
import it.brinotor.digitalSearch.route.RouteSearch;
import it.brinotor.enm.EditRouteController;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.quickInfo.RouteDetailsActivity;
import it.brinotor.resources.R;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.ui.dialogs.MultiDialog;
import it.brinotor.ui.dialogs.ProductDialog;
import it.brinotor.widgets.ActionWidgetFactory;
import it.brinotor.widgets.TrackButton;
import it.brinotor.widgets.handset.ActionSheet;
import it.brinotor.widgets.handset.ActionSheet.BaseAction;
import it.brinotor.widgets.handset.ActionSheet.OnActionClickListener;

import java.io.File;
import java.util.ArrayList;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navtrack.Track;

public class CommonBase implements DialogInterface.OnClickListener, View.OnClickListener, RouteManager.RouteStatesListener, ServiceConnection, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener, GetTokenInterface {
	
	Route activeR;
	private TrackItem mActiveTrackItem;
	LocalBroadcastManager mBroadcastManager;
	protected NMainView mNMainView;
	protected SharedPreferences mPreferences;
	private Track mTrack;
	private TrackService mTrackService;
	protected NOverlayView overlayView;
	private View routeButton;
	private SkiTrack skiTrack;
	private View trackButton;
	private final BroadcastReceiver updateReceiver;
	protected Activity mActivity;

	private void routeButtonDisabledAction() {
		ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);

		BackedupCountersManager bmManager = BackedupCountersManager.getInstance();
		boolean isENMTrialActive = bmManager.isTrialActiveForFeature(2);

        StringBuilder newRouteLabelBuilder = new StringBuilder(mActivity.getString(R.string.new_route));
        if(isENMTrialActive){
            // Remaining trial routes are the trial limit minus the backed-up counter for feature
            // 2. For example, a limit of 5 with 2 used shows the plural text for 3.
            int trialRoutesLeft = BackedupCountersManager.MAX_TRIAL_UNITS - bmManager.getBackedupTrialCounter(2).getmCounter();
            newRouteLabelBuilder.append(mActivity.getResources().getQuantityString(R.plurals.routes_remaining, trialRoutesLeft, trialRoutesLeft));
        }

        ArrayList<BaseAction> actions = new ArrayList<BaseAction>();
        BaseAction newRoute = factory.createAction(0, newRouteLabelBuilder.toString());
		actions.add(newRoute);	
			
		boolean isNavigationModuleAvailable = Utils.isNavigationModuleAvailable(mActivity);
		int routesNum = Utils.getItemCountOnDb(mActivity, 2);		
		// The archive is listed only if there is at least one stored route and either the module
		// or an active trial allows using it.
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
		// The free trial is offered only when the module is missing, the trial has never started
		// and at least one route is stored.
		if ((!Utils.isNavigationModuleAvailable(mActivity)) && !isENMTrialStarted && routesNum > 0){
			BaseAction enmTrial = factory.createAction(3, mActivity.getString(R.string.nav_module_free_trial));
			actions.add(enmTrial);	
		}
		
		// Sheet entries appear in the order they were added: new route, archive, edit, trial.
		ActionSheet actionSheet = factory.createActionSheet(actions.toArray(new BaseAction[actions.size()]), 
				ActionSheet.ActionSheetAlign.LEFT);	
		
		actionSheet.setActionListener(new OnActionClickListener() {
    		@Override
    		public void onClick(BaseAction action) {	
    			
    			// This flag was evaluated when the sheet was built, not at click time. When it is
    			// set, any choice first stops the running navigation and clears autozoom and the
    			// console route.
    			if (isNavigationModuleAvailable && overlayView != null) {
    				overlayView.stopRouteNavigation();
    				if(mNMainView != null){
    			    	mNMainView.disableAutozoom();
    			    	mNMainView.setRouteInConsole(false);
    			    }
	    		}
    			
	    		int id = action.getId();
	    		Intent enmTrialIntent;
	    		// These ids must match the ones given to createAction above: 0 new, 1 edit, 2
	    		// archive, 3 trial.
	    		switch (id) {
	    		
	    		case 0:	
	    			showEndNavModuleTrialNotificationIfNeeded();
	    			createAndEditNewRoute();
	    			// Persisting the flag makes isRouteButtonEnabled report true after the new
	    			// route is created.
	    			mPreferences.edit().putBoolean("route_button_enable", true).commit();
	    			break;
	    			
	    		case 1:
	    			goToEditRouteMode();
	    			break;
	    			
	    		case 2:
	    			openRoutesArchive();
	    			break;
	    			
	    		case 3:
	    			enmTrialIntent = new Intent();
	    			new IntentFilter();
	    			IntentFilter enmTrialFilter = new IntentFilter();
	    			enmTrialFilter.addAction("start_enm_trial");
	    			// Listens for the local "start_enm_trial" broadcast before the trial dialog
	    			// opens, so the reply from that dialog reaches updateReceiver.
	    			mBroadcastManager.registerReceiver(updateReceiver, enmTrialFilter);
	    			
                	enmTrialIntent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.ENM_TRIAL_START);
                	enmTrialIntent.putExtra("STORE_ID", InAppProductsManager.getNavModuleStoreID());
                	promptMultiDialog(enmTrialIntent, MultiDialog.DialogType.PRODUCT_RENEW_OR_PURCHASE);
	    			break;
	    		}
    		}
			});
	
		actionSheet.setBottomMargin(mActivity.findViewById(R.id.mainarea), mActivity.findViewById(R.id.lowerMenu));
		// The animation style must be set on the window before show() for it to apply.
		actionSheet.getWindow().getAttributes().windowAnimations = R.style.ActionSheet;
		actionSheet.show();
	}
	
	private void openRoutesArchive() {
		Intent i;
		if (Utils.isNavigationModuleAvailable(mActivity)) {
			i = new Intent(mActivity, AdvancedRouteSearch.class);
		} else {
			i = new Intent(mActivity, RouteSearch.class);
		}
		// Both archive screens use request code 2, so the result handler cannot tell them apart by
		// code.
		mActivity.startActivityForResult(i, 2);
	}

	/**
	 * Expects activeR to be non-null. With the module it hands editing to EditRouteController;
	 * without it, it only centers the map on the route.
	 */
	private void goToEditRouteMode() {
		FlurryAgent.logEvent("Home Screen - Edit Current Route Button pressed");
		// Starts a timed analytics event; the save and delete actions end it with endTimedEvent.
		FlurryAgent.logEvent("2 - Time spent in Route", true);
		mPreferences.edit().putBoolean("route_button_enable", true).commit();
		((Route)activeR).editing = true;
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
			((Route) activeR).editing = true;
			mNMainView.getOverlayView().enableEditing(activeR);
			mNMainView.mEditRouteController.setRouteButton(true);
		}
	}

	private void routeButtonEnabledAction() {
		ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);
				
		if (activeR == null) {
			mNMainView.mEditRouteController.setRouteButton(false);
		} else {
			BaseAction deleteRoute = factory.createRedAction(1, 
					mActivity.getString(R.string.del_route));
			// An empty route is discarded at once and no action sheet is shown; it is removed from
			// the database only if it was already stored (dbId > 0).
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
				// The default sheet (save = 2, delete = 1) is kept only without the navigation
				// module; with the module it is replaced by a sheet using ids 3 to 7, so save and
				// delete are not offered there.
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
				    		// activeR is checked again because it may have been cleared between
				    		// showing the sheet and the click.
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
			    				((Route)activeR).editing = false;
			    				((Route)activeR).temp = false;

			    				activeR.commitOnDb(mActivity.getApplicationContext());
			    			}
			    			mPreferences.edit().putBoolean("route_button_enable", false).commit();
			    			mNMainView.getOverlayView().disableEditing();		    			
			    			mNMainView.mEditRouteController.setRouteButton(false);
			    			break;
			    		case 3:
			    				// Stopping drops the remembered waypoint so a later edit does not
			    				// resume from it.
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
							// The details screen gets the route's database id and the leg
							// currently targeted, and returns under request code 2000.
							bundle.putInt("dbId", activeR.dbId);
							bundle.putInt("activeleg", overlayView.getTargetIndex());
							intent.putExtras(bundle);
							mActivity.startActivityForResult(intent, 2000);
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
		mPreferences.edit().putBoolean("route_button_enable", false).commit();
		mNMainView.mEditRouteController.setRouteButton(false);
		if(Utils.isNavigationModuleAvailable(mActivity) && overlayView != null) {
			overlayView.stopRouteNavigation();
			mNMainView.routeDetailsController.hideUI();
		}
		mNMainView.setRouteInConsole(false);
		// -1 means no leg is active.
		WayPointViewModuleNavigation.activeLegIndex = -1;
	}
	
	private void manageRoute() {

		// The button's selected state decides the sheet: selected means a route is in progress
		// (save, delete, navigation actions), otherwise creation and archive actions.
		if (routeButton.isSelected()){
			routeButtonEnabledAction();
		} else {
			routeButtonDisabledAction();
		}
	}
	
	public boolean isRouteButtonEnabled() {
		// Defaults to false when the flag has never been written.
		boolean ret = mPreferences.getBoolean("route_button_enable", false);
		return ret;
	}

	private void setTrackButton(boolean active) {
		if (active) {
			((TrackButton)(trackButton)).setTrackState(2);
		} else {
			((TrackButton)(trackButton)).setTrackState(0);
		}
	}

	private void setDistanceButton(boolean active) {
		if (active) {
			FlurryAgent.logEvent("Home Screen - distance button pressed");
		}
	}
	
	/**
	 * Branches are picked by comparing the clicked item's text with localized labels, so the list
	 * order does not matter, but each label must match its string resource exactly; if two labels
	 * were equal, the first branch would win.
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
			// A dbId of -1 marks a route that is not stored yet, so the later delete paths skip
			// removeFromDb, which runs only when dbId > 0.
			activeR = new Route(-1);
			activeR.setName(Utils.getFirstNameForKind(2, mActivity.getApplicationContext()));	
			mNMainView.getOverlayView().enableEditing(activeR);
		} else if (ad.getListView().getItemAtPosition(which).equals(mActivity.getString(R.string.save_route))) {
			FlurryAgent.endTimedEvent("2 - Time spent in Route");
			((Route) activeR).editing = false;
			((Route)activeR).temp = false;			
			activeR.commitOnDb(mActivity.getApplicationContext());
			mNMainView.getOverlayView().disableEditing();
			mNMainView.mEditRouteController.setRouteButton(false);
		} else if (ad.getListView().getItemAtPosition(which).equals(mActivity.getString(R.string.edit_route))) {
			FlurryAgent.logEvent("Home Screen - Edit Current Route Button pressed");
			FlurryAgent.logEvent("2 - Time spent in Route", true);
			((Route) activeR).editing = true;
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
			// The track button is reset on cancel only when no recording is running.
			if (!mNMainView.getOverlayView().isTracking()) setTrackButton(0);
        } else if (ad.getListView().getItemAtPosition(which).equals(newTrack)) {
        	// Any previous track file is deleted before a new track starts.
        	File oldR = new File(ApplicationCommonPaths.rootPath + "/Boating/navtrack.dat");
    	    if (oldR.exists())
    	    	oldR.delete();
    	    // If track creation fails, the stack trace is printed and the button and map keep
    	    // their previous state.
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
    		// Continues only when GPS is active and a previous track item is known; otherwise the
    		// click does nothing.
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
        	// The track item is captured before saving, so it stays available as the active track
        	// after the service saves it.
        	mActiveTrackItem = mTrackService.getSkiTrack().getTrack();       	
        	mTrackService.saveSkiTrack();  
        	setTrackButton(0);
        	FlurryAgent.logEvent("Home Screen - Stop&Save Track button pressed");
        } else if (ad.getListView().getItemAtPosition(which).equals(stopDelAction)) {  
        	// Deleting clears every reference to the track on the views and in this object, so
        	// nothing keeps drawing it.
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
}
