package it.brinotor.hd;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * A screen shown as a translucent panel on tablets and full screen on phones.
 */
public class TranslucentActivity extends FragmentActivity implements TranslucentContentManager.Screen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new TranslucentContentManager(this, true);
	}
}
