/*
 * Speed/COG variant of the navigation-data dialog, built on SpeedCogBaseDialog. initDialog first
 * lets the base class finish, then finds the info, share and settings buttons in the inherited
 * view and wires them. Settings opens a SpeedCogSettingsDialog parented to this dialog's Dialog.
 * On devices that are not HD tablets, info starts a route details activity for currentRouteId.
 */
package it.brinotor.enm.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import it.brinotor.common.Utils;
import it.brinotor.enm.NavigationDataDialogsListener;
import it.brinotor.map.RouteNavigationData;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.quickInfo.RouteDetailsActivity;
import it.brinotor.resources.R;

public class SpeedCogDialog extends SpeedCogBaseDialog {

	private Button infoButton = null;
	private Button shareButton = null;
	private Button settingsButton = null;
	/**
	 * Same RouteNavigationData passed to the base, stored again so the settings child can be given
	 * it.
	 */
	private RouteNavigationData dataValues;
	
	public SpeedCogDialog(RouteNavigationData mDataValues, Context context, NavigationDataDialogsListener navDataDialogsListener) {
		super(mDataValues, context, navDataDialogsListener);
		this.dataValues = mDataValues;
	}

	@Override
	protected int getLayoutId() {
		// initDialog expects enmSpeedcogInfoBtn, enmSpeedcogShareBtn and enmSpeedcogSettingsBtn in
		// this layout and calls methods on each without null checks.
		return R.layout.enm_speedcog_dialog;
	}

	@Override
	protected void initDialog() {
		super.initDialog();
		infoButton = (Button)view.findViewById(R.id.enmSpeedcogInfoBtn);
		shareButton = (Button)view.findViewById(R.id.enmSpeedcogShareBtn);
		settingsButton = (Button)view.findViewById(R.id.enmSpeedcogSettingsBtn);
		settingsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A new settings dialog is created only when none exists or the previous one is no
				// longer showing. This avoids duplicate settings windows.
				if (childDialog == null || !childDialog.isShowing()) {
					childDialog = new SpeedCogSettingsDialog(dataValues, context, navDataDialogsListener, SpeedCogDialog.this.getDialog());
					childDialog.show();
				}
			}
		});
		
		// HD tablets hide the info button but keep its space. Its listener is attached only on
		// other devices.
		if (Utils.isHDonTablet(context)) {
			infoButton.setVisibility(View.INVISIBLE);
		} else {
			assignInfoButtonClickHandler();
		}
		
		shareButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Toast.makeText(context, "TODO", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void assignInfoButtonClickHandler() {
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent launchIntent;
				// Chooses the activity by module availability: no navigation module gives
				// RouteDetailsActivity, otherwise AdvancedRouteDetails.
				boolean isFree = !Utils.isNavigationModuleAvailable(context);
				if (isFree) {
					launchIntent = new Intent(context, RouteDetailsActivity.class);
				} else {
					launchIntent = new Intent(context, AdvancedRouteDetails.class);
				}
				
				Bundle qiBundle = new Bundle();
				// currentRouteId is read at click time, not when the handler is attached, so the
				// latest route id is sent as "dbId".
				qiBundle.putInt("dbId", currentRouteId);
				launchIntent.putExtras(qiBundle);
				context.startActivity(launchIntent);
			}
		});
	}
}
