package it.brinotor.mapoptions;

import it.brinotor.map.GoogleMapsMainView;
import it.brinotor.map.NMainView;

/**
 * The map options over the GOOGLE overlay: the same screen, hosting GoogleMapsMainView.
 */
public class GoogleMapsMapOptionsActivity extends MapOptionsActivity {

	@Override
	public Class<? extends NMainView> getMainViewCls() {
		return GoogleMapsMainView.class;
	}
}
