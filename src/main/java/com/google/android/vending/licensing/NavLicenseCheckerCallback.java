package com.google.android.vending.licensing;

/** The app's licence callback: a LicenseCheckerCallback that is also told when the check starts, to show its "checking" popup. */
public interface NavLicenseCheckerCallback extends LicenseCheckerCallback {
	void showLicensingPopUp();
}
