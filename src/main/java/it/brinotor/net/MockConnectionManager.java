package it.brinotor.net;

/** The connection manager of BrinotorApplication.initForTest: always connected. */
public class MockConnectionManager implements IConnectionManager {

	@Override
	public boolean isActiveNetworkConnected() {
		return true;
	}
}
