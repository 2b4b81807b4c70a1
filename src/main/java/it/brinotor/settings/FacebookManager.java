package it.brinotor.settings;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * The social sign-in session saved on the device (preferences FACEBOOK_SESSION: access_token and
 * its expiry, expires, in ms). Only this local part is kept: no outside service is contacted.
 */
public class FacebookManager {

	private static FacebookManager instance;

	public static synchronized FacebookManager get() {
		if (instance == null)
			instance = new FacebookManager();
		return instance;
	}

	/** Drops a saved session that has expired. */
	public void checkLogin(Activity activity) {
		SharedPreferences session = activity.getSharedPreferences("FACEBOOK_SESSION", Activity.MODE_PRIVATE);
		if (session.contains("access_token") && session.getLong("expires", 0) <= System.currentTimeMillis())
			session.edit().clear().commit();
	}
}
