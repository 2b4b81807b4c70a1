package com.evvetro.core.utilities;

import android.util.Log;

import com.evvetro.core.internal.CoreActivity;

/** Debug log of the core library, at the level of the application's debug configuration. */
public class Dbg {

	private static final String TAG = Dbg.class.getSimpleName();

	public static class Config {
		public static final Config DEBUG = new Config(Log.DEBUG);

		private final int logPriority;

		private Config(int logPriority) {
			this.logPriority = logPriority;
		}
	}

	public static void activityStart(CoreActivity activity) {
		Log.println(activity.getApp().getDebugConfig().logPriority, TAG, "Starting " + activity.getClass().getSimpleName());
	}
}
