package com.google.android.vending.licensing;

import android.content.Context;

/**
 * STAND-IN for the licence library (not available): the policy SplashActivity hands to
 * LicenseChecker. It keeps nothing and grants nothing: LicenseChecker always refuses.
 */
public class ServerManagedPolicy implements Policy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
