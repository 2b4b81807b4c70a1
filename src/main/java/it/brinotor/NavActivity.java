package it.brinotor;

import com.evvetro.core.internal.CoreActivity;

/** Base of the app's screens: each one applies the user's screen-saver setting when it comes to the front. */
public abstract class NavActivity extends CoreActivity {

	@Override
	protected void onResume() {
		super.onResume();
		BrinotorApplication.setRightScreenSaverStatus();
	}
}
