package com.google.android.vending.licensing;

/** STAND-IN for the licence library (not available): the result callback of LicenseChecker.checkAccess. */
public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
