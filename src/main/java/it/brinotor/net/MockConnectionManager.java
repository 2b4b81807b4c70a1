package it.brinotor.net;

/** Connection state set by tests (BrinotorApplication.initForTest); connected until told otherwise. */
public class MockConnectionManager implements IConnectionManager {

	private volatile boolean connected = true;

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	@Override
	public boolean isActiveNetworkConnected() {
		return connected;
	}
}
