package it.brinotor.enm;

import it.brinotor.map.RouteNavigationData;

/**
 * Told when the user confirms a settings dialog of the navigation data dialogs (GPS to point,
 * speed/COG); the data then reflects the new settings.
 */
public interface NavigationDataDialogsListener {
	void onNavigationDataSettingsChanged(RouteNavigationData data);
}
