package it.brinotor.uds;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.account.AccountConstants;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.GeoItems.GeoItem;
import it.brinotor.common.GeoItems.Types;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.WayPoint;
import it.brinotor.target.TargetCostants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User data sync (UDS): keeps the user's markers, routes and tracks on the server. GeoItems sends
 * a notice for each local change (action 1 insert, 2 update, 3 delete); the notices wait in a queue
 * (saved in a cache file while offline or stopped) and go to POST BASE_URL/uds/sync, whose answer
 * carries the markers and routes changed elsewhere since the last sync, applied here as UDS changes.
 * Runs while started; pulls every few minutes while the map screen is set.
 */
public class UdsManager extends Service implements ConnectionBroadcastReceiver.ConnectionNotifier {

	private static final String TAG = UdsManager.class.getSimpleName();
	private static final String CACHE_FILE = "uds_cache.json";
	private static final String LAST_SYNC_KEY = "UDS_LAST_SYNC";
	private static final int TIMEOUT_MS = 10000;
	private static final long PULL_PERIOD_MIN = 5;
	private static final Uri URI = Uri.parse("content://" + GeoItems.AUTHORITY);

	private static volatile UdsManager instance;
	/** The map screen (a MainActivityInterface) while it is shown; periodic pulls run only then. */
	private static volatile Object mainActivity;
	/** Server clock minus ours, in seconds. */
	private static volatile int timeOffset;

	/** The latest notice of each object not sent yet, by uuid. */
	private final LinkedHashMap<String, JSONObject> pending = new LinkedHashMap<String, JSONObject>();
	private ScheduledExecutorService executor;
	private volatile boolean syncing;

	private final Runnable syncTask = new Runnable() {
		@Override
		public void run() {
			sync();
		}
	};

	/** The running service, null when it is not started. */
	public static UdsManager getInstance() {
		return instance;
	}

	public static void setMainActivity(Object activity) {
		mainActivity = activity;
	}

	public static void unsetMainActivity() {
		mainActivity = null;
	}

	/** The UDS kind of an item (its GeoItems type), -1 for items not synced (temporary, waypoints, photos...). */
	public static short checkObjType(GeoItems item) {
		if (item instanceof GeoIcon)
			return Types.MARKER;
		if (item instanceof Route)
			return ((Route) item).temp ? -1 : (short) Types.ROUTE;
		if (item instanceof TrackItem)
			return ((TrackItem) item).temp ? -1 : (short) Types.TRACK;
		return -1;
	}

	/** Seconds since the epoch on the server's clock (as far as the last sync told it). */
	public static int getUdsSystemTime() {
		return (int) (System.currentTimeMillis() / 1000) + timeOffset;
	}

	/** 0 nothing to send, 1 notices waiting, 2 syncing. */
	public int getUdsState() {
		synchronized (pending) {
			return syncing ? 2 : pending.isEmpty() ? 0 : 1;
		}
	}

	/** Queues a change of the object with this uuid and starts a sync. */
	public void syncObject(String uuid, short objType, short action, int time) {
		try {
			JSONObject n = new JSONObject().put("uuid", uuid).put("type", objType).put("action", action).put("time", time);
			synchronized (pending) {
				pending.remove(uuid);
				pending.put(uuid, n);
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad notice", e);
		}
		requestSync();
	}

	/** Writes the waiting notices to the cache file (deleted when none wait). */
	public void saveCache() {
		File f = new File(getFilesDir(), CACHE_FILE);
		JSONArray a = new JSONArray();
		synchronized (pending) {
			for (JSONObject n : pending.values())
				a.put(n);
		}
		if (a.length() == 0) {
			f.delete();
			return;
		}
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(a.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, "cannot save the cache", e);
		}
	}

	private void loadCache() {
		File f = new File(getFilesDir(), CACHE_FILE);
		if (!f.exists())
			return;
		try {
			JSONArray a = new JSONArray(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
			synchronized (pending) {
				for (int i = 0; i < a.length(); i++)
					pending.put(a.getJSONObject(i).getString("uuid"), a.getJSONObject(i));
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot read the cache", e);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		loadCache();
		executor = Executors.newSingleThreadScheduledExecutor();
		executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if (mainActivity != null)
					sync();
			}
		}, PULL_PERIOD_MIN, PULL_PERIOD_MIN, TimeUnit.MINUTES);
		ConnectionBroadcastReceiver.addNotifier(this);
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		requestSync();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		ConnectionBroadcastReceiver.removeNotifier(this);
		executor.shutdownNow();
		saveCache();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onConnectionActive(int reason) {
		requestSync();
	}

	@Override
	public void onConnectionGone() {
		saveCache();
	}

	private void requestSync() {
		if (!executor.isShutdown())
			executor.execute(syncTask);
	}

	/** One exchange with the server; on failure the notices stay queued. */
	private void sync() {
		if (!ConnectionBroadcastReceiver.isConnectionEnabled(this))
			return;
		List<JSONObject> sent = new ArrayList<JSONObject>();
		synchronized (pending) {
			sent.addAll(pending.values());
			syncing = true;
		}
		try {
			JSONArray changes = new JSONArray();
			for (JSONObject n : sent) {
				JSONObject c = new JSONObject(n.toString());
				if (c.getInt("action") != 3) {
					JSONObject item = readItem(c.getString("uuid"));
					if (item != null)
						c.put("item", item);
				}
				changes.put(c);
			}
			int since = getSharedPreferences("BRINOTOR_SETTINGS_Boating", MODE_PRIVATE).getInt(LAST_SYNC_KEY, 0);
			// "since" is the server's change counter at the last sync.
			JSONObject req = new JSONObject().put("device", ApplicationCommonCostants.getDeviceId())
					.put("user", AccountConstants.getUsername()).put("since", since).put("changes", changes);
			JSONObject res = post(TargetCostants.BASE_URL + "/uds/sync", req);
			timeOffset = res.getInt("time") - (int) (System.currentTimeMillis() / 1000);
			synchronized (pending) {
				for (JSONObject n : sent)
					if (pending.get(n.getString("uuid")) == n)
						pending.remove(n.getString("uuid"));
			}
			JSONArray remote = res.optJSONArray("changes");
			for (int i = 0; remote != null && i < remote.length(); i++)
				apply(remote.getJSONObject(i));
			getSharedPreferences("BRINOTOR_SETTINGS_Boating", MODE_PRIVATE).edit().putInt(LAST_SYNC_KEY, res.getInt("seq")).commit();
			saveCache();
		} catch (Exception e) {
			Log.e(TAG, "sync failed: " + e);
			saveCache();
		} finally {
			syncing = false;
		}
	}

	private static JSONObject post(String url, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(TIMEOUT_MS);
		c.setReadTimeout(TIMEOUT_MS);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		try {
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + c.getResponseCode());
			return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		} finally {
			c.disconnect();
		}
	}

	private static final String[] COLUMNS = { GeoItem._ID, GeoItem.NAME, GeoItem.X, GeoItem.Y, GeoItem.ICON_NAME,
			GeoItem.EXTENDED_INFOS, GeoItem.TYPE, GeoItem.SUB_TYPE };

	/** The stored row with this uuid as JSON (a route with its "waypoints"), null if there is none. */
	private JSONObject readItem(String uuid) throws JSONException {
		Cursor c = getContentResolver().query(URI, COLUMNS, GeoItem.UUID + "=?", new String[] { uuid }, null);
		if (c == null)
			return null;
		try {
			if (!c.moveToFirst())
				return null;
			JSONObject o = new JSONObject();
			for (int i = 1; i < COLUMNS.length; i++)
				o.put(COLUMNS[i], c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getInt(i) : c.getString(i));
			int type = c.getInt(6);
			if (type == Types.ROUTE) {
				Route r = Route.loadRoute(c.getInt(0), this);
				JSONArray wps = new JSONArray();
				for (WayPoint wp : r.getPoints())
					wps.put(new JSONObject().put(GeoItem.NAME, wp.getName()).put(GeoItem.X, wp.getX()).put(GeoItem.Y, wp.getY()));
				o.put("waypoints", wps);
			}
			return o;
		} finally {
			c.close();
		}
	}

	/** The local _id of the row with this uuid, -1 if there is none. */
	private int localId(String uuid) {
		Cursor c = getContentResolver().query(URI, new String[] { GeoItem._ID }, GeoItem.UUID + "=?", new String[] { uuid }, null);
		if (c == null)
			return -1;
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	/**
	 * Applies a change made elsewhere. Tracks are not taken: their points stay on the device that
	 * recorded them.
	 */
	private void apply(JSONObject change) throws JSONException {
		int type = change.getInt("type");
		String uuid = change.getString("uuid");
		int id = localId(uuid);
		if (change.getInt("action") == 3) {
			if (id > 0)
				new GeoItems(0, 0, id).removeFromDb(this, true);
			return;
		}
		JSONObject item = change.optJSONObject("item");
		if (item == null || (type != Types.MARKER && type != Types.ROUTE))
			return;
		GeoItems g;
		if (type == Types.MARKER) {
			g = new GeoIcon(item.getInt(GeoItem.X), item.getInt(GeoItem.Y), id, item.optString(GeoItem.ICON_NAME));
		} else {
			Route r = new Route(id);
			r.temp = false;
			JSONArray wps = item.optJSONArray("waypoints");
			for (int i = 0; wps != null && i < wps.length(); i++) {
				JSONObject w = wps.getJSONObject(i);
				WayPoint wp = new WayPoint(new Point(w.getInt(GeoItem.X), w.getInt(GeoItem.Y)), i + 1);
				wp.setName(w.optString(GeoItem.NAME, null));
				r.getPoints().add(wp);
			}
			g = r;
		}
		g.setName(item.optString(GeoItem.NAME, null));
		g.setUuid(uuid);
		g.setModDate(change.getInt("time"));
		g.setExtras(item.optString(GeoItem.EXTENDED_INFOS, ""));
		g.commitOnDb(this, true);
	}
}
