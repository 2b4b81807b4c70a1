package com.google.android.vending.licensing;

/** STAND-IN for the licence library (not available): the licence server's answers, as the library codes them. */
public interface Policy {
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;

	/** Records an answer of the licence server. */
	void processServerResponse(int response);
}
