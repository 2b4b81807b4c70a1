package it.brinotor.digitalSearch.route;

import java.util.Locale;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.settings.SettingsData;

/**
 * The routes archive with the navigation module: each route also shows its length.
 */
public class AdvancedRouteSearch extends RouteSearch {

	@Override
	protected String label(int id, String name) {
		int units = SettingsData.getInstance(this).distanceUnits;
		float d = Utils.getDistance(units, Route.loadRoute(id, this).calculateTotalDistance());
		return String.format(Locale.US, "%s   %.2f %s", name, d, Utils.getDistanceLabel(units, d));
	}
}
