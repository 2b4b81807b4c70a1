package com.evvetro.core.internal;

import android.app.Application;
import android.os.Bundle;

import com.evvetro.core.dialogs.ProgressDialog;
import com.evvetro.core.network.NetworkManager;
import com.evvetro.core.utilities.Dbg;

/**
 * Base application of the core library: it knows the activity in the foreground and provides the
 * server address, the debug configuration, the network manager and the progress dialogs.
 */
public abstract class CoreApplication extends Application {

	private CoreActivity currentActivity;

	/** Called by CoreActivity.onResume. */
	public void onResume(CoreActivity activity) {
		currentActivity = activity;
	}

	/** Called by CoreActivity.onPause. */
	public void onPause(CoreActivity activity) {
		if (currentActivity == activity)
			currentActivity = null;
	}

	/** The activity in the foreground, or null when none is resumed. */
	public CoreActivity getCurrentActivity() {
		return currentActivity;
	}

	/** Base URL the network requests' paths are appended to. */
	public abstract String getServerBasePath();

	public abstract Dbg.Config getDebugConfig();

	public abstract NetworkManager getNetworkManager();

	/** The progress dialog of an activity, restored from the state it saved (null on a first launch). */
	public abstract ProgressDialog newProgressDialog(CoreActivity activity, Bundle savedState);
}
