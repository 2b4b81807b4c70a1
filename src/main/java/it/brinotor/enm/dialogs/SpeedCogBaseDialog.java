/*
 * Fills the speed and course fields of a navigation data dialog from the route data each time its
 * values are updated. Speed is converted to the saved distance units and shown with one decimal.
 * Course is shown as a zero-padded whole number of degrees, and a negative value of either shows
 * "--".
 */
package it.brinotor.enm.dialogs;

import android.content.Context;
import android.widget.TextView;

import java.util.Locale;

import it.brinotor.common.Utils;
import it.brinotor.enm.NavigationDataDialogsListener;
import it.brinotor.map.RouteNavigationData;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

/**
 * Speed and course over ground of the GPS fix, the speed in the user's units.
 */
public abstract class SpeedCogBaseDialog extends NavigationDataBaseDialog<SpeedCogSettingsDialog> {

	public SpeedCogBaseDialog(RouteNavigationData data, Context context, NavigationDataDialogsListener listener) {
		super(data, context, listener);
	}

	/**
	 * The units are read again on every call, so a choice saved in the settings dialog shows at
	 * the next update.
	 */
	@Override
	void updateValues() {
		int units = SettingsData.getInstance(context).distanceUnits;
		// A negative value means the value is not known. For example, a course of 7.4 formats with
		// "%03.0f°" as "007°", and Locale.US keeps the decimal point in the speed.
		float s = data.getSpeed(), c = data.getCourse();
		((TextView) view.findViewById(R.id.enmSpeedValue)).setText(s < 0 ? "--"
				: String.format(Locale.US, "%.1f %s", Utils.convertSpeedValue(s, units), Utils.getSpeedLabelNoSpace(units)));
		((TextView) view.findViewById(R.id.enmCogValue)).setText(c < 0 ? "--" : String.format(Locale.US, "%03.0f°", c));
	}
}
