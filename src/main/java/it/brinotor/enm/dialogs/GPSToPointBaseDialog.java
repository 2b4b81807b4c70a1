/*
 * Shows how far there is to go from the GPS fix to a target. The constructor stores the to-the-end
 * choice in the data. updateValues, run by the base dialog's refresh while the dialog shows,
 * writes the target, distance, bearing and time to go. A negative distance, bearing or time is
 * shown as "--".
 */
package it.brinotor.enm.dialogs;

import android.content.Context;
import android.widget.TextView;

import java.util.Locale;

import it.brinotor.common.Utils;
import it.brinotor.enm.NavigationDataDialogsListener;
import it.brinotor.formatter.ShortDurationFormatter;
import it.brinotor.map.RouteNavigationData;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

/**
 * Navigate-to-point dialog: distance, bearing and time to go from the GPS fix to the target
 * waypoint, or to the end of the route.
 */
public abstract class GPSToPointBaseDialog extends NavigationDataBaseDialog<GPSToPointSettingsDialog> {

	public GPSToPointBaseDialog(boolean toTheEnd, RouteNavigationData data, Context context,
			NavigationDataDialogsListener listener) {
		super(data, context, listener);
		// Set before the first refresh, because updateValues reads isToTheEnd to choose the target
		// text.
		data.setToTheEnd(toTheEnd);
	}

	@Override
	void updateValues() {
		((TextView) view.findViewById(R.id.enmTarget)).setText(data.isToTheEnd() ? context.getString(R.string.rt_to_end)
				: context.getString(R.string.rt_to_waypoint, data.getTargetNumber()));
		int units = SettingsData.getInstance(context).distanceUnits;
		float d = data.getDistance();
		double b = data.getBearing();
		long t = data.getTimeToGo();
		TextView time = (TextView) view.findViewById(R.id.enmTimeValue);
		((TextView) view.findViewById(R.id.enmDistanceValue)).setText(d < 0 ? "--"
				: String.format(Locale.US, "%.2f %s", Utils.getDistance(units, d), Utils.getDistanceLabel(units, d)));
		((TextView) view.findViewById(R.id.enmBearingValue)).setText(b < 0 ? "--" : String.format(Locale.US, "%03.0f°", b));
		// The time's smaller text is drawn at 0.7 of the value's text size.
		time.setText(t < 0 ? "--" : new ShortDurationFormatter(true, true, time.getTextSize(), time.getTextSize() * 0.7f)
				.getFormattedShortTimeString(t));
	}
}
