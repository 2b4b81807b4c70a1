package it.brinotor.hd;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.view.Window;

/**
 * An activity group shown as a translucent panel on tablets and full screen on phones.
 */
@SuppressWarnings("deprecation")
public class TranslucentActivityGroup extends ActivityGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new TranslucentContentManager(this, true);
	}

	/** To be called before onCreate: the screen has its own title bar. */
	public void setNoTitleFeature() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
