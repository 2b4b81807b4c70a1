/*
 * Implements both route-details interfaces with behaviour that does nothing. Every void method has
 * an empty body, reference getters return null, getStartFromGpsStatus returns false, getActiveLeg
 * returns 0, and isNoOp reports true. The constructor discards its activity, listener and route,
 * so no state is held.
 */
package it.brinotor.enm.routedetails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;

import it.brinotor.common.Route;
import it.brinotor.enm.OnEasyViewChangeListener;
import it.brinotor.map.NMainView;
import it.brinotor.settings.SettingsData;

public final class AdvancedRouteDetailsHandsetController implements RouteDetailsController, RouteDetailsContainer {

	/**
	 * Arguments are accepted to match the HD controller's constructor but none are stored.
	 */
	public AdvancedRouteDetailsHandsetController(Activity activity,
			OnEasyViewChangeListener onEasyChangeListener, Route route) {
	}

	@Override
	public void startUI() {
	}

	@Override
	public void showUI() {
	}

	@Override
	public void hideUI() {
	}

	@Override
	public void setRoute(Route route) {
	}

	public NMainView getMainView() {
		return null;
	}

	@Override
	public void addUIToContainer() {
	}

	@Override
	public boolean isNoOp() {
		// True lets callers detect that this controller performs no UI work.
		return true;
	}

	@Override
	public void configurationChanged(Configuration newConfig) {
	}

	@Override
	public void updateRouteDetailsFooter() {
	}

	@Override
	public Context getContext() {
		// Null here, so a caller must check isNoOp before using a returned context.
		return null;
	}

	@Override
	public LayoutInflater getLayoutInflater() {
		return null;
	}

	@Override
	public DisplayMetrics getDisplayMetrics() {
		return null;
	}

	@Override
	public String getResourceString(int id) {
		return null;
	}

	@Override
	public boolean getStartFromGpsStatus() {
		// Always false, whatever start-from-GPS value is stored in preferences.
		return false;
	}

	@Override
	public void setStartFromGpsStatus(boolean isChecked) {
	}

	@Override
	public void setEasyView(boolean isChecked) {
	}

	@Override
	public Intent getNewIntent(Class<?> cls) {
		return null;
	}

	@Override
	public SettingsData getSettings() {
		return null;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
	}

	@Override
	public void finish() {
	}

	@Override
	public void finishWithResult(int resultCode) {
	}

	@Override
	public void share() {
	}

	@Override
	public int getActiveLeg() {
		// 0 here, whereas the HD controller reports -1.
		return 0;
	}

	public void setActiveLeg(int activeLeg) {
	}
}
