package it.brinotor.track;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.target.TargetCostants;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Records the running track: once a second it takes the app location manager's newest fix and
 * appends it to the track file. The running track's id is kept in the preferences, so a service
 * created again (next start, or after the process was killed) carries on recording it.
 * Each new point is broadcast locally as "update_data" with the track totals.
 * Saved tracks queued for upload go to POST BASE_URL/uds/track/<file name> while online.
 */
public class TrackService extends Service implements ConnectionBroadcastReceiver.ConnectionNotifier {

	private static final String TAG = TrackService.class.getSimpleName();
	private static final String PREFS = TAG, RUNNING = "RUNNING_TRACK_ID", QUEUE = "UPLOAD_QUEUE";
	private static final long POLL_MS = 1000;
	private static final int TIMEOUT_MS = 10000;

	public class TrackServiceBinder extends Binder {
		public TrackService getService() {
			return TrackService.this;
		}
	}

	private final IBinder mBinder = new TrackServiceBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final LinkedHashSet<String> mUploadQueue = new LinkedHashSet<String>();
	private final Intent mInfo = new Intent("update_data");
	private SharedPreferences mPrefs;
	private ExecutorService mUploader;
	private SkiTrack mSkiTrack;
	private Location mLastFix;
	private boolean mNewSegment;

	private final Runnable mPoll = new Runnable() {
		@Override
		public void run() {
			recordFix();
			mHandler.postDelayed(this, POLL_MS);
		}
	};

	private final Runnable mUpload = new Runnable() {
		@Override
		public void run() {
			uploadTracks();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		mUploadQueue.addAll(mPrefs.getStringSet(QUEUE, new HashSet<String>()));
		mUploader = Executors.newSingleThreadExecutor();
		ConnectionBroadcastReceiver.addNotifier(this);
		requestUpload();
		int running = mPrefs.getInt(RUNNING, -1);
		if (running > 0)
			continueTrack(running);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		requestUpload();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** With no track running the service is not needed once unbound. */
	@Override
	public boolean onUnbind(Intent intent) {
		if (mSkiTrack == null)
			stopSelf();
		return false;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mPoll);
		ConnectionBroadcastReceiver.removeNotifier(this);
		mUploader.shutdownNow();
		saveTrackQueue();
		super.onDestroy();
	}

	/** The running track, null when none is recorded. */
	public SkiTrack getSkiTrack() {
		return mSkiTrack;
	}

	/** Starts a new temporary track in appPath/<uuid>.dat, named after the first free "Track n". */
	public void startNewSkiTrack() throws Track.TrackCreateException {
		String uuid = GeoItems.generateUUID();
		String file = ApplicationCommonPaths.appPath + "/" + uuid + ".dat";
		new Track(file);
		TrackItem item = new TrackItem(0, 0, -1, "{\"trackData\":" + JSONObject.quote(file) + "}");
		item.setUuid(uuid);
		item.setName(Utils.getFirstNameForKind(GeoItems.Types.TRACK, this));
		item.temp = true;
		item.commitOnDb(this);
		record(item);
	}

	/** Records the stored track again, from a new segment; null if there is no such track. */
	public SkiTrack continueTrack(int dbId) {
		Cursor c = getContentResolver().query(Uri.parse("content://" + GeoItems.AUTHORITY), null,
				GeoItems.GeoItem._ID + "=? AND " + GeoItems.GeoItem.TYPE + "=?",
				new String[] { String.valueOf(dbId), String.valueOf(GeoItems.Types.TRACK) }, null);
		TrackItem item = null;
		try {
			if (c.moveToFirst())
				item = Utils.buildTrackFromCursor(c, null);
		} finally {
			c.close();
		}
		if (item == null) {
			mPrefs.edit().remove(RUNNING).commit();
			return null;
		}
		return record(item);
	}

	private SkiTrack record(TrackItem item) {
		mSkiTrack = new SkiTrack(item, mInfo, null, true);
		mNewSegment = true;
		mLastFix = null;
		mPrefs.edit().putInt(RUNNING, item.dbId).commit();
		mHandler.removeCallbacks(mPoll);
		mHandler.post(mPoll);
		return mSkiTrack;
	}

	private void recordFix() {
		NLocationManager lm;
		try {
			lm = NLocationManager.getInstance();
		} catch (IllegalStateException e) {
			return;
		}
		Location l = lm.getLastGpsLocation();
		if (l == null || l == mLastFix)
			return;
		mLastFix = l;
		Point p = lm.getLastGpsPoint();
		TrackItem item = mSkiTrack.getTrack();
		item.getTrack().addPoint(new TrackPoint(p.x, p.y, (int) l.getAltitude(), (int) (l.getTime() / 1000)), mNewSegment);
		mNewSegment = false;
		if (item.getPointCount() == 1) {
			item.setXY(p.x, p.y);
			item.commitOnDb(this);
		}
		// The same fix again: the map redraws and shows the new point.
		lm.forceGpsLocationChanged();
		mInfo.putExtra("altitude", (int) l.getAltitude());
		sendUpdatedNotif();
	}

	/** Paused: a track is running but the GPS is off, so no fix comes. */
	public boolean getPauseStatus() {
		if (mSkiTrack == null)
			return false;
		try {
			return !NLocationManager.getInstance().isEnabled();
		} catch (IllegalStateException e) {
			return true;
		}
	}

	/** Broadcasts the running track's totals ("update_data"). */
	public void sendUpdatedNotif() {
		if (mSkiTrack == null)
			return;
		mSkiTrack.buildDataSourceAtRuntime();
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(mInfo));
	}

	private void stop() {
		mHandler.removeCallbacks(mPoll);
		mPrefs.edit().remove(RUNNING).commit();
	}

	/** Stops recording and keeps the track (no longer temporary). */
	public void saveSkiTrack() {
		if (mSkiTrack == null)
			return;
		stop();
		mSkiTrack.finallySave(this, false, false);
		mSkiTrack = null;
	}

	/** Stops recording and deletes the track, its file included. */
	public void deleteSkiTrack() {
		if (mSkiTrack == null)
			return;
		stop();
		mSkiTrack.delete(this);
		mSkiTrack = null;
	}

	/** Queues a track file for upload and starts the upload; the queue is kept by saveTrackQueue(). */
	public void addTrackToUpload(String path) {
		synchronized (mUploadQueue) {
			mUploadQueue.add(path);
		}
		requestUpload();
	}

	public void saveTrackQueue() {
		synchronized (mUploadQueue) {
			mPrefs.edit().putStringSet(QUEUE, new HashSet<String>(mUploadQueue)).commit();
		}
	}

	@Override
	public void onConnectionActive(int reason) {
		requestUpload();
	}

	@Override
	public void onConnectionGone() {
		saveTrackQueue();
	}

	private void requestUpload() {
		if (!mUploader.isShutdown())
			mUploader.execute(mUpload);
	}

	/** Sends each queued file while online; a file the server has stored leaves the queue, the others wait. */
	private void uploadTracks() {
		if (!ConnectionBroadcastReceiver.isConnectionEnabled(this))
			return;
		ArrayList<String> queued;
		synchronized (mUploadQueue) {
			queued = new ArrayList<String>(mUploadQueue);
		}
		for (String path : queued) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(TargetCostants.BASE_URL + "/uds/track/" + new File(path).getName()).openConnection();
				c.setConnectTimeout(TIMEOUT_MS);
				c.setReadTimeout(TIMEOUT_MS);
				c.setDoOutput(true);
				c.setRequestMethod("POST");
				c.setRequestProperty("Content-Type", "application/octet-stream");
				try (OutputStream out = c.getOutputStream()) {
					Files.copy(new File(path).toPath(), out);
				}
				if (c.getResponseCode() == HttpURLConnection.HTTP_OK)
					synchronized (mUploadQueue) {
						mUploadQueue.remove(path);
					}
				c.disconnect();
			} catch (Exception e) {
				Log.e(TAG, "upload of " + path + " failed: " + e);
			}
		}
		saveTrackQueue();
	}
}
