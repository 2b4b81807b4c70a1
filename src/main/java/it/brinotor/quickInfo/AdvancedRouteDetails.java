package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.Route;
import it.brinotor.enm.routedetails.RouteDetailsContainer;
import it.brinotor.enm.routedetails.RouteDetailsView;
import it.brinotor.settings.SettingsData;

/**
 * Route details screen with the navigation module (handsets): a RouteDetailsView of the route
 * with id dbId. It returns 100 with routeId and activeLeg once a leg is picked or the name saved.
 */
public class AdvancedRouteDetails extends Activity implements RouteDetailsContainer {

	private Route route;
	private RouteDetailsView details;
	private int activeLeg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		activeLeg = extras.getInt("activeleg", -1);
		route = Route.loadRoute(extras.getInt("dbId"), this);
		details = new RouteDetailsView(this, route);
		setContentView(details);
	}

	/** The speed wheel (102) answers 103 or 104 when the cruising speed or consumption changed. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 102 && (resultCode == 103 || resultCode == 104)) {
			details.updateRouteInfo();
			details.updateFooterInfo();
		}
	}

	/** Picks the leg navigated; the map gets it when this screen closes. */
	public void setActiveLeg(int activeLeg) {
		this.activeLeg = activeLeg;
		setResult(100, new Intent().putExtra("routeId", route.dbId).putExtra("activeLeg", activeLeg));
	}

	public int getActiveLeg() {
		return activeLeg;
	}

	public Context getContext() {
		return this;
	}

	public DisplayMetrics getDisplayMetrics() {
		return getResources().getDisplayMetrics();
	}

	public String getResourceString(int id) {
		return getString(id);
	}

	public boolean getStartFromGpsStatus() {
		return getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0).getBoolean(RouteDetailsView.START_FROM_GPS, false);
	}

	public void setStartFromGpsStatus(boolean isChecked) {
		getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0).edit().putBoolean(RouteDetailsView.START_FROM_GPS, isChecked).commit();
	}

	/** The setting is saved by the view; the chart engine takes it at once. */
	public void setEasyView(boolean isChecked) {
		BrinotorApplication.getAppConfig().getNavManager().setParameterValueForKey(isChecked, "easyView");
	}

	public Intent getNewIntent(Class<?> cls) {
		return new Intent(this, cls);
	}

	public SettingsData getSettings() {
		return SettingsData.getInstance(this);
	}

	/** Closes with this result unless the view has already closed with its own. */
	public void finishWithResult(int resultCode) {
		if (!isFinishing()) {
			setResult(resultCode);
			finish();
		}
	}

	public void share() {
		startActivityForResult(getNewIntent(ShareActivity.class).putExtra("dbId", route.dbId).putExtra("ActivityId", 0), 0);
	}
}
