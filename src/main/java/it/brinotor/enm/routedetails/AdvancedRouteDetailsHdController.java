/*
 * Drives a collapsible route-details side panel inside a host activity. It finds the container and
 * map area in the activity's layout, attaches a RouteDetailsView to an expandable box, and expands
 * or collapses that box from a tab button, on orientation changes and when a route is set. After
 * each such change it recomputes the left margin of mainarea, so the map shifts by the panel width
 * in landscape and not otherwise. It also serves as the RouteDetailsContainer the view calls back
 * into: it forwards resources, intents and settings to the activity, saves and shares the route,
 * and stores a start-from-GPS flag.
 */
package it.brinotor.enm.routedetails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.enm.OnEasyViewChangeListener;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;
import it.brinotor.quickInfo.ShareActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

public class AdvancedRouteDetailsHdController implements 
		RouteDetailsController,
		RouteDetailsContainer,
		View.OnClickListener,
		NOverlayView.OnChangedTargetWPListener {

	private RelativeLayout mainarea;
	private LinearLayout routeDetailsContainer;
	private RouteDetailsView routeDetails;

	private ImageButton linguettaButton;

	private LinearLayout expandableBox;
	/**
	 * Becomes true only once routeDetails is added to expandableBox. It prevents a second addView,
	 * and hideUI acts only after it is set.
	 */
	private boolean isUIAttachedFlag = false;
	/**
	 * Width recorded at the box's first global layout, used as the margin while getWidth still
	 * returns 0.
	 */
	private int expandableBoxWidth = 0;
	private Activity activity;
	private Route route;
	private OnEasyViewChangeListener onEasyChangeListener;
	
	public AdvancedRouteDetailsHdController(Activity activity, OnEasyViewChangeListener onEasyChangeListener, Route route) {
		this.activity = activity;
		this.route = route;
		this.onEasyChangeListener = onEasyChangeListener;
		// Runs findViewById on the activity, so the activity's content view must already be set.
		initControls();
	}
	
	public void setRoute(Route route) {
		this.route = route;
		// The view is updated even for a null route. Only a non-null route expands the panel; null
		// leaves its state unchanged.
		routeDetails.setRoute(route);
		if (route != null) expandPanel();
	}
	
	public void initControls() {
		// If routeDetailsContainer is missing from the layout, every call repeats the lookups and
		// creates a new RouteDetailsView.
		if (routeDetailsContainer == null) {
			routeDetailsContainer = (LinearLayout) activity.findViewById(R.id.routeDetailsContainer);
			// Created even when the container is absent, so setRoute, setActiveLeg and
			// updateRouteDetailsFooter still have a view to call.
			routeDetails = new RouteDetailsView(this, route);
			
			if (routeDetailsContainer != null) {
				linguettaButton = (ImageButton) routeDetailsContainer.findViewById(R.id.linguettaButtonRouteDetails);
				linguettaButton.setOnClickListener(this);
				linguettaButton.setVisibility(View.VISIBLE);
			}
			
			mainarea = (RelativeLayout) activity.findViewById(R.id.mainarea);
		}
	}

	public void showUI() {
		if (routeDetailsContainer != null) {
			routeDetailsContainer.setVisibility(View.VISIBLE);
			linguettaButton.setVisibility(View.VISIBLE);
			updateMapOffset();
		}	
	}
	
	public void hideUI() {
		if (routeDetailsContainer != null && isUIAttachedFlag) {
			routeDetailsContainer.setVisibility(View.GONE);
			linguettaButton.setVisibility(View.GONE);
			updateMapOffset();
		}
	}

	public void startUI() {
		// Order matters: expandableBox is found only in addUIToContainer, so expandPanel does
		// nothing before it.
		if (!isUIAttachedFlag) addUIToContainer();
		this.showUI();
		this.expandPanel();
	}

	public void addUIToContainer() {
		if (!isUIAttachedFlag) {
			ViewGroup.LayoutParams routeDetailsParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
			
			// If either part is missing the flag stays false, so a later startUI or
			// addUIToContainer retries the attach.
			if (routeDetailsContainer != null && routeDetails != null) {
				expandableBox = (LinearLayout) routeDetailsContainer
						.findViewById(R.id.routeDetailsExpandableBox);

				expandableBox.addView(routeDetails, routeDetailsParams);
				expandableBox.setVisibility(ViewGroup.VISIBLE);

				// The box has width 0 until laid out. This one-shot listener records the width
				// after the first layout, removes itself using the API 16 method name or the older
				// deprecated one, and then reapplies the margin.
				expandableBox.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {

							@SuppressLint("NewApi")
							@Override
							@SuppressWarnings("deprecation")
							public void onGlobalLayout() {
								expandableBoxWidth = expandableBox.getWidth();
								if (Build.VERSION.SDK_INT >= 16) {
									expandableBox.getViewTreeObserver()
											.removeOnGlobalLayoutListener(this);
								} else {
									expandableBox.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
								}
								updateMapOffset();
							}
						});

				isUIAttachedFlag = true;
			}
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linguettaButtonRouteDetails:
			this.togglePanel();
			break;
		default:
			break;
		}
	}

	private void togglePanel() {
		// Only VISIBLE and GONE toggle; INVISIBLE falls through and nothing changes.
		switch (expandableBox.getVisibility()) {
		case android.view.View.VISIBLE:
			this.collapsePanel();
		break;
		case android.view.View.GONE:
			this.expandPanel();
		break;
		default:
		break;
		}
	}
	
	private void collapsePanel() {
		if (expandableBox != null) {
			expandableBox.setVisibility(ViewGroup.GONE);
			if (linguettaButton != null) {
				linguettaButton.setBackgroundResource(R.drawable.route_navigation_console_right_button);
			}
			updateMapOffset();
		}
	}

	private void expandPanel() {
		if (expandableBox != null) {
			expandableBox.setVisibility(ViewGroup.VISIBLE);
			if (linguettaButton != null) {
				linguettaButton.setBackgroundResource(R.drawable.route_navigation_console_left_button);
			}
			updateMapOffset();
		}
	}
	
	public void setActiveLeg(int activeLeg) {
		routeDetails.setActiveLeg(activeLeg);
	}
	
	public NMainView getMainView() {
		// Assumes the listener passed to the constructor is an NMainView; the cast throws
		// otherwise.
		return (NMainView)this.onEasyChangeListener;
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

	public void share() {
		// Sharing starts only if handleNameChange saved the route. It sends "dbId" and
		// "ActivityId" 0 with request code 0.
		if (handleNameChange()) {
			
			Bundle qiBundle = new Bundle();
			Intent launchIntent = getNewIntent(ShareActivity.class);
			qiBundle.putInt("dbId", route.dbId);
			qiBundle.putInt("ActivityId", 0);
			launchIntent.putExtras(qiBundle);
			startActivityForResult(launchIntent,0);
		}
	}
	
	/**
	 * An empty name shows an error and returns false. An unchanged name commits and returns true,
	 * ignoring the commit's result. A new name clears temp and commits; if that commit fails, the
	 * old name is restored and the already-exists error is shown.
	 */
	private boolean handleNameChange() { // return true if route has been saved
		boolean commitOnDb = false;
		String oldName = route.getName();
		String newName = routeDetails.getRouteName();
		if (newName.length() == 0) {
			Utils.buildErrorForMessage(getContext(),
					getResourceString(R.string.error),
					getResourceString(R.string.alert_insert_name)).show();
		} else {
			if (newName.equals(route.getName())) {
				route.commitOnDb(getContext());
				commitOnDb = true;
			} else {
				route.setName(newName);
				route.temp = false;						
				boolean renamed = route.commitOnDb(getContext());
				if (!renamed) {
					route.setName(oldName);
					Utils.buildErrorForMessage(getContext(),
							getResourceString(R.string.error),
							getResourceString(R.string.alert_route_already_exist)).show();
				} else {
					commitOnDb = true;
				}
			}
		}
		return commitOnDb;
	}

	public void setStartFromGpsStatus(boolean isChecked) {
		// Writes synchronously with commit to the same file and key that getStartFromGpsStatus
		// reads, where the default is false.
		activity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0).edit()
			    .putBoolean("START_FROM_GPS", isChecked).commit();
	}

	public boolean getStartFromGpsStatus() {
		return activity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0)
				.getBoolean("START_FROM_GPS", false);
	}

	public void configurationChanged(Configuration newConfig) {
		handleOrientationChange(newConfig.orientation);
	}
	
	private void handleOrientationChange(int orientation) {
		// Portrait always collapses the panel and landscape always expands it, overriding any
		// manual toggle.
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			this.collapsePanel();
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			this.expandPanel();
			break;
		default: break;
		}
	}
	
	private void updateMapOffset() {
		if (mainarea != null && expandableBox != null) {
			this.setMapMargin(getMarginValue());
		}
	}

	private int getMarginValue() {
		int orientation = activity.getResources().getConfiguration().orientation;
		// Non-zero only in landscape with both the box and the container visible. For example, a
		// box measured at 320 px gives a left margin of 320; in portrait the margin is 0.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && expandableBox.getVisibility() == View.VISIBLE && routeDetailsContainer.getVisibility() == View.VISIBLE) {
			if (expandableBox.getWidth() == 0) {
				return this.expandableBoxWidth;
			} else {
				return expandableBox.getWidth();
			}
		} else {
			return 0;
		}
	}

	private void setMapMargin(int marginSize) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mainarea.getLayoutParams();
		// Only the left margin changes; top, right and bottom keep their current values.
		params.setMargins(marginSize, params.topMargin, params.rightMargin, params.bottomMargin);
		mainarea.setLayoutParams(params);
	}
	
	/**
	 * Empty, so the activity is not closed through this controller.
	 */
	public void finish() { }

	public SettingsData getSettings() {
		return SettingsData.getInstance(activity);
	}
	
	public String getResourceString(int id) {
		return activity.getString(id);
	}
	
	public Intent getNewIntent(Class<?> cls) {
		return new Intent(activity, cls);
	}

	public LayoutInflater getLayoutInflater() {
		return activity.getLayoutInflater();
	}
	
	public DisplayMetrics getDisplayMetrics() {
		return activity.getResources().getDisplayMetrics();
	}

	public Context getContext() {
		return activity;
	}
	
	public void finishWithResult(int result) { }

	/**
	 * Fixed -1; setActiveLeg only forwards to the view and stores nothing here.
	 */
	public int getActiveLeg() { return -1; }

	public boolean isNoOp() { return false; }

	public void setEasyView(boolean isChecked) {
     	onEasyChangeListener.onEasyViewChange(isChecked);
	}

	public void updateRouteDetailsFooter() {
		routeDetails.updateFooterInfo();
	}
	
	public void onChangedTargetWP(int newTargetWp) {
		// Target-waypoint changes are applied only on HD tablets. The new waypoint index becomes
		// the active leg before the route info is redrawn.
		if (Utils.isHDonTablet(activity)) {
			routeDetails.setActiveLeg(newTargetWp);
			routeDetails.updateRouteInfo();
		}
	}
}
