package it.brinotor.hd;

import android.app.ActivityGroup;
import android.os.Bundle;

/**
 * An activity group shown as a translucent panel on tablets and full screen on phones.
 */
@SuppressWarnings("deprecation")
public class TranslucentActivityGroup extends ActivityGroup implements TranslucentContentManager.Screen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new TranslucentContentManager(this, true);
	}
}
