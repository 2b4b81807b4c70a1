/*
 * Alert dialog that picks the speed units from a radio group built by
 * NavigationDataBaseDialog.choices, with the saved distanceUnits checked. OK writes the checked
 * choice back to the settings, saves them and tells the listener that the navigation data settings
 * changed. Cancel only closes the dialog.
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
import it.brinotor.settings.SettingsData;

/**
 * The speed units (km/h, knots, mph: the distance units of the settings); the parent dialog hides
 * meanwhile.
 */
public class SpeedCogSettingsDialog extends AlertDialog {

	public SpeedCogSettingsDialog(final RouteNavigationData data, final Context context,
			final NavigationDataDialogsListener listener, Dialog parent) {
		super(context);
		setTitle(R.string.rt_speed_units);
		final SettingsData settings = SettingsData.getInstance(context);
		final RadioGroup choices = NavigationDataBaseDialog.choices(context, settings.distanceUnits,
				R.string.rt_kmh, R.string.rt_knots, R.string.rt_mph);
		setView(choices);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				// The checked button's id is stored as-is as the units value.
				settings.distanceUnits = choices.getCheckedRadioButtonId();
				// The value is saved before the listener is told, so any refresh it triggers runs
				// after the new units are stored.
				settings.doSave();
				listener.onNavigationDataSettingsChanged(data);
			}
		});
		// A null listener makes Cancel just dismiss the dialog, leaving the settings untouched.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
		NavigationDataBaseDialog.hideWhileShown(this, parent);
	}
}
