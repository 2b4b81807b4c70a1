package it.brinotor;

import android.os.Handler;

import it.brinotor.map.NMainView;

/**
 * Told by UgcNetManager when fresh UGC data for the map area has been stored; redraws the map on
 * the handler's thread so the engine shows it.
 */
public class UgcNetManagerListener {
	private final Handler mHandler;
	private volatile NMainView mMainView;

	public UgcNetManagerListener(Handler handler) {
		mHandler = handler;
	}

	public void setMainView(NMainView mainView) {
		mMainView = mainView;
	}

	/** Called by UgcNetManager, on any thread, after it refreshed the UGC data. */
	public void onUgcDataRefreshed() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final NMainView view = mMainView;
				if (view != null)
					view.refreshMap();
			}
		});
	}
}
