package com.google.android.vending.licensing;

/**
 * STAND-IN for the licence library (not available): the obfuscator handed to the policy. The
 * stand-in stores no licence data, so there is nothing to obfuscate.
 */
public class AESObfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
