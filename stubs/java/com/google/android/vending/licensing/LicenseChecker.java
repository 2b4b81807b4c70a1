package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * STAND-IN for the licence library (not available). There is no licence server to ask, so every
 * check is refused: the callback gets dontAllow(NOT_LICENSED) (561), posted to the main looper as
 * a real answer would arrive. A NavLicenseCheckerCallback is first told to show its popup. No key, setting or policy changes the answer.
 */
public class LicenseChecker {

	private static final String TAG = LicenseChecker.class.getSimpleName();

	private final Handler handler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		if (callback instanceof NavLicenseCheckerCallback)
			((NavLicenseCheckerCallback) callback).showLicensingPopUp();
		Log.i(TAG, "Checking licence");
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	/** Drops the answers of checks still pending. */
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
