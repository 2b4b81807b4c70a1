package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * STAND-IN for the licence library (not available): keeps the last licence server answer and its
 * time, obfuscated, in its own preferences. Nothing here grants access: LicenseChecker never reads it.
 */
public class ServerManagedPolicy implements Policy {

	private static final String PREFS_FILE = "com.google.android.vending.licensing.ServerManagedPolicy";
	private static final String KEY_RESPONSE = "lastResponse";
	private static final String KEY_TIME = "lastResponseTime";

	private final SharedPreferences preferences;
	private final AESObfuscator obfuscator;

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
		this.preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		this.obfuscator = obfuscator;
	}

	@Override
	public void processServerResponse(int response) {
		preferences.edit().putString(KEY_RESPONSE, obfuscator.obfuscate(Integer.toString(response), KEY_RESPONSE))
				.putString(KEY_TIME, obfuscator.obfuscate(Long.toString(System.currentTimeMillis()), KEY_TIME)).apply();
	}
}
