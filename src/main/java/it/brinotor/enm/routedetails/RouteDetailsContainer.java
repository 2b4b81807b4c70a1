package it.brinotor.enm.routedetails;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;

import it.brinotor.settings.SettingsData;

/**
 * What a RouteDetailsView needs from the screen or panel holding it.
 */
public interface RouteDetailsContainer {
	Context getContext();

	LayoutInflater getLayoutInflater();

	DisplayMetrics getDisplayMetrics();

	String getResourceString(int id);

	/** Whether navigation starts from the GPS fix rather than from the first waypoint. */
	boolean getStartFromGpsStatus();

	void setStartFromGpsStatus(boolean isChecked);

	void setEasyView(boolean isChecked);

	Intent getNewIntent(Class<?> cls);

	SettingsData getSettings();

	void startActivityForResult(Intent intent, int requestCode);

	/** Closes the details with this result, where they are a screen of their own. */
	void finishWithResult(int resultCode);

	/** Shares the route. */
	void share();

	/** The leg navigated (the index of the waypoint it ends at), -1 for none. */
	int getActiveLeg();
}
