package it.brinotor.hd;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

/**
 * A screen shown as a translucent panel on tablets and full screen on phones.
 */
public class TranslucentActivity extends FragmentActivity {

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
