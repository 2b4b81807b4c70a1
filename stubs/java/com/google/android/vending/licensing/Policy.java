package com.google.android.vending.licensing;

/** STAND-IN for the licence library (not available): the policy handed to LicenseChecker, and its refusal code. */
public interface Policy {
	int NOT_LICENSED = 0x0231;
}
