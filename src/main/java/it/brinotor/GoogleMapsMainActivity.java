package it.brinotor;

import android.content.Intent;

import it.brinotor.map.GoogleMapsMainView;
import it.brinotor.map.NMainView;

/**
 * The map screen used when the saved overlay is GOOGLE: the same screen, hosting
 * GoogleMapsMainView.
 */
public class GoogleMapsMainActivity extends MainActivity {
	/** True while the intent being shown is a MyInfo one (sight, tide/current pin or wind). */
	public boolean isMyInfo;

	@Override
	protected void onNewIntent(Intent intent) {
		// CommonBase sets the flag again when the new intent carries a MyInfo action.
		isMyInfo = false;
		super.onNewIntent(intent);
	}

	@Override
	public Class<? extends NMainView> getMainViewCls() {
		return GoogleMapsMainView.class;
	}
}
