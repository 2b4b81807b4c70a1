/*
 * Asks whether to navigate to the next waypoint (radio id 1) or to the end of the route (id 2),
 * with toTheEnd deciding which starts checked. OK writes the choice into the data and notifies the
 * listener; cancel only closes. The parent dialog is hidden while this one shows and shown again
 * when it is dismissed.
 */
package it.brinotor.enm.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.RadioGroup;

import it.brinotor.enm.NavigationDataDialogsListener;
import it.brinotor.map.RouteNavigationData;
import it.brinotor.resources.R;

/**
 * Navigate to the next waypoint or to the end of the route; the parent dialog hides meanwhile.
 */
public class GPSToPointSettingsDialog extends AlertDialog {

	public GPSToPointSettingsDialog(boolean toTheEnd, final RouteNavigationData data, Context context,
			final NavigationDataDialogsListener listener, Dialog parent) {
		super(context);
		setTitle(R.string.rt_gps_to_point_settings);
		final RadioGroup choices = NavigationDataBaseDialog.choices(context, toTheEnd ? 2 : 1,
				R.string.rt_next_waypoint, R.string.rt_end_of_route);
		setView(choices);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				// Id 2 is the end-of-route button, because choices numbers the buttons from 1 in
				// label order.
				data.setToTheEnd(choices.getCheckedRadioButtonId() == 2);
				listener.onNavigationDataSettingsChanged(data);
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
		// This replaces any show or dismiss listener set on this dialog before.
		NavigationDataBaseDialog.hideWhileShown(this, parent);
	}
}
