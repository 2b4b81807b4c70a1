/*
 * Adds footer buttons to the GPS-to-point base dialog. It supplies its own layout and opens a
 * settings child dialog from the settings button. Where Utils.isHDonTablet is false, the info
 * button launches a route details screen for currentRouteId. The button lookups read from the
 * inherited view, so they run only after super.initDialog.
 */
package it.brinotor.enm.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import it.brinotor.common.Utils;
import it.brinotor.enm.NavigationDataDialogsListener;
import it.brinotor.map.RouteNavigationData;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.quickInfo.RouteDetailsActivity;
import it.brinotor.resources.R;

public class GPSToPointDialog extends GPSToPointBaseDialog {

	private Button infoButton = null;
	private Button shareButton = null;
	private Button settingsButton = null;
	/**
	 * Kept so the settings child dialog receives the same RouteNavigationData this dialog was
	 * built with.
	 */
	private RouteNavigationData dataValues;
	
	public GPSToPointDialog(boolean toTheEnd, RouteNavigationData mDataValues, Context context, NavigationDataDialogsListener navigationDataDialogsListener) {
		super(toTheEnd, mDataValues, context, navigationDataDialogsListener);
		this.dataValues = mDataValues;
	}

	@Override
	int getLayoutId() {
		// The layout must contain enmInfoBtn and enmSettingsBtn, because initDialog dereferences
		// both without null checks.
		return R.layout.enm_gps_to_point_dialog;
	}

	@Override
	void initDialog() {
		super.initDialog();
		infoButton = (Button)view.findViewById(R.id.enmInfoBtn);
		shareButton = (Button)view.findViewById(R.id.enmShareBtn);
		settingsButton = (Button)view.findViewById(R.id.enmSettingsBtn);
		settingsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Stops a second settings dialog from stacking on one still showing. A dismissed
				// child is replaced by a fresh instance.
				if (childDialog == null || !childDialog.isShowing()) {
					// The child gets this dialog's own Dialog as its parent and the current
					// to-the-end flag from data.
					childDialog = new GPSToPointSettingsDialog(data.isToTheEnd(), dataValues, context, navDataDialogsListener, GPSToPointDialog.this.getDialog());
					childDialog.show();
				}
			}
		});
		
		// On HD tablets the info button is made INVISIBLE, which keeps its layout space, unlike
		// GONE, and gets no click handler.
		if (Utils.isHDonTablet(context)) {
			infoButton.setVisibility(View.INVISIBLE);
		} else {
			assignInfoButtonClickHandler();
		}
		
	}
	
	private void assignInfoButtonClickHandler() {
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent launchIntent;
				// If the navigation module is unavailable, the basic RouteDetailsActivity opens.
				// Otherwise AdvancedRouteDetails opens.
				boolean isFree = !Utils.isNavigationModuleAvailable(context);
				if (isFree) {
					launchIntent = new Intent(context, RouteDetailsActivity.class);
				} else {
					launchIntent = new Intent(context, AdvancedRouteDetails.class);
				}
				
				Bundle qiBundle = new Bundle();
				// The route is identified to the launched activity only by the "dbId" extra.
				qiBundle.putInt("dbId", currentRouteId);
				launchIntent.putExtras(qiBundle);
				context.startActivity(launchIntent);
			}
		});
	}
}
