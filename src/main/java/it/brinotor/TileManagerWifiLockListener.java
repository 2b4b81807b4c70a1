package it.brinotor;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import galberio.navnetwork.NavTileManagerListener;

/**
 * Keeps Wi-Fi awake while the tile manager downloads: the lock is taken on the first status or
 * progress report of a download and released when the manager reports the end of its work
 * (the status codes and install result that return it to idle, or a stopping error).
 */
public class TileManagerWifiLockListener implements NavTileManagerListener {
	private static final String TAG = TileManagerWifiLockListener.class.getSimpleName();
	private final WifiManager.WifiLock mLock;

	public TileManagerWifiLockListener(Activity activity) {
		WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mLock = wm == null ? null : wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		if (mLock != null)
			mLock.setReferenceCounted(false);
	}

	private synchronized void hold(boolean on) {
		if (mLock == null || mLock.isHeld() == on)
			return;
		if (on)
			mLock.acquire();
		else
			mLock.release();
		Log.i(TAG, "Wi-Fi lock " + (on ? "acquired" : "released"));
	}

	@Override
	public void onUpdatesInfoReceived(long updatesNum, long numBytes) {
		// An update check only reports sizes; a download reports its own status afterwards.
		if (updatesNum == 0)
			hold(false);
	}

	@Override
	public void onStatusUpdate(int requestID, int statusCode) {
		// The same codes that return NavTileManager to IDLE end the download.
		switch (statusCode) {
		case 2: case 3: case 5: case 7: case 8:
			hold(false);
			break;
		default:
			hold(true);
			break;
		}
	}

	@Override
	public void onProgressUpdate(int requestID, long downloadedBytes, long totalBytes) {
		hold(downloadedBytes < totalBytes);
	}

	@Override
	public void onInstallTilesUpdate(long installedTilesCount, int inStatus) {
		// 1 is DM_FINISHED: every tile is installed.
		if (inStatus == 1)
			hold(false);
	}

	@Override
	public void onErrorUpdate(int requestID, int[] errorCodes) {
		for (int code : errorCodes)
			if (code == 17 || code == 18)
				hold(false);
	}
}
