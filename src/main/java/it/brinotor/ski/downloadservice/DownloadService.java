package it.brinotor.ski.downloadservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;
import galberio.navnetwork.NavTileManagerListener;
import it.brinotor.BrinotorApplication;

/**
 * Downloads the pending charts in the background (action DOWNLOADCHARTSACTION), when the tile
 * manager is idle: the basemaps of the regions the basemap downloader has collected and the newer
 * versions of the installed chart tiles, which the tile manager downloads and installs. The
 * service stops itself when the tile manager reports the end of its request.
 */
public class DownloadService extends Service {

	private static final String TAG = DownloadService.class.getSimpleName();
	public static final String ACTION_DOWNLOAD_CHARTS = "DOWNLOADCHARTSACTION";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private NavTileManager mTileManager;
	/** The running tile update request, -1 with none. */
	private int mRequestId = -1;

	/** Its callbacks come on the engine's threads; the end of the request is handled on the main thread. */
	private final NavTileManagerListener mListener = new NavTileManagerListener() {
		@Override
		public void onUpdatesInfoReceived(long updatesNum, long numBytes) {
			Log.i(TAG, updatesNum + " chart tiles to update, " + numBytes + " bytes");
		}

		@Override
		public void onStatusUpdate(int requestID, int statusCode) {
			// The codes that return NavTileManager to IDLE end the request.
			if (statusCode == 2 || statusCode == 3 || statusCode == 5 || statusCode == 7 || statusCode == 8)
				postFinished(requestID);
		}

		@Override
		public void onProgressUpdate(int requestID, long downloadedBytes, long totalBytes) {
			Log.d(TAG, "Request " + requestID + ": " + downloadedBytes + " of " + totalBytes + " bytes");
		}

		@Override
		public void onInstallTilesUpdate(long installedTilesCount, int inStatus) {
			Log.i(TAG, installedTilesCount + " chart tiles installed");
		}

		@Override
		public void onErrorUpdate(int requestID, int[] errorCodes) {
			for (int code : errorCodes)
				if (code == 17 || code == 18)
					postFinished(requestID);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A running download stops the service itself when it ends.
		if (mRequestId >= 0)
			return START_NOT_STICKY;
		NavTileManager tm = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		if (!ACTION_DOWNLOAD_CHARTS.equals(intent.getAction()) || tm == null || tm.getStatus() != NavTileManager.Status.IDLE) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		NavBasemapsDownloader basemaps = BrinotorApplication.getNavBasemapsDownloader();
		if (basemaps != null && basemaps.isConfigured())
			basemaps.RefreshDownloadedRegions();
		mTileManager = tm;
		tm.addListener(mListener);
		mRequestId = tm.update(true);
		Log.i(TAG, "Chart update request " + mRequestId);
		if (mRequestId < 0)
			finished(mRequestId);
		return START_NOT_STICKY;
	}

	private void postFinished(final int requestID) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				finished(requestID);
			}
		});
	}

	private void finished(int requestID) {
		if (requestID != mRequestId)
			return;
		mTileManager.removeListener(mListener);
		mRequestId = -1;
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (mTileManager != null)
			mTileManager.removeListener(mListener);
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
