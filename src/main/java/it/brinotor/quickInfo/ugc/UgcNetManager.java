package it.brinotor.quickInfo.ugc;

import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.UgcNetManagerListener;
import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.UploadUgcData;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.map.MapInfos;
import it.brinotor.target.TargetCostants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The user-generated changes (UGC) to the chart objects. The user's edits (add, move, delete,
 * undelete, spam report) wait in ugcRoot/pending.json until the server has taken them; the UGC
 * objects of the map area as the server last sent them, with the waiting edits applied, are kept
 * in ugcRoot/ugc.json (an object of url to {url, x, y, data, status}), where the chart engine
 * reads them. The network work runs in order on the UGC thread.
 */
public class UgcNetManager {

	private static final String TAG = UgcNetManager.class.getSimpleName();
	private static final int TIMEOUT_MS = 7000;
	/** Url scheme of the objects users add; other urls are the chart's own objects. */
	private static final String NEW_URL_PREFIX = "ugc://";
	private static UgcNetManager instance;

	private final File mPendingFile = new File(ApplicationCommonPaths.ugcRoot, "pending.json");
	private final File mCacheFile = new File(ApplicationCommonPaths.ugcRoot, "ugc.json");
	private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
	private Thread mThread;
	private volatile boolean mForceDiscardUpdate;
	private volatile UploadUgcData mUploadCallback;
	private int[] mRefreshArea;
	private UgcNetManagerListener mRefreshListener;

	private final Runnable mRefreshTask = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	private final Runnable mUploadTask = new Runnable() {
		@Override
		public void run() {
			upload();
		}
	};

	public static synchronized UgcNetManager getInstance() {
		if (instance == null)
			instance = new UgcNetManager();
		return instance;
	}

	public synchronized void startUGCThread() {
		if (mThread != null)
			return;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!Thread.currentThread().isInterrupted())
						mQueue.take().run();
				} catch (InterruptedException e) {
					Log.d(TAG, "UGC thread stopped");
				}
			}
		}, TAG);
		mThread.start();
	}

	public synchronized void stopUgcThread() {
		if (mThread != null)
			mThread.interrupt();
		mThread = null;
	}

	/** Set, it drops the UGC data of a sync already under way, so it cannot undo an edit in progress; the next sync clears it. */
	public void setForceDiscardUpdate(boolean discard) {
		mForceDiscardUpdate = discard;
	}

	/** Drops a queued upload and its callback. The edits stay pending for a later upload. */
	public void clearUploadRequest() {
		mQueue.remove(mUploadTask);
		mUploadCallback = null;
	}

	/** Asks the server for the UGC objects of the map area; the listener hears when they are stored. */
	public void refreshUGCData(MapInfos extents, UgcNetManagerListener listener) {
		synchronized (this) {
			mRefreshArea = new int[] { extents.getWest(), extents.getSouth(), extents.getEast(), extents.getNorth() };
			mRefreshListener = listener;
		}
		enqueue(mRefreshTask);
	}

	/** Adds the object url at (x, y) with data, or replaces the data of an object already there. */
	public void addUgcObject(int x, int y, String url, String data, UploadUgcData callback) {
		edit("add", x, y, url == null || url.isEmpty() ? NEW_URL_PREFIX + UUID.randomUUID() : url, data, callback);
	}

	public void moveObjectTo(int x, int y, String url, String data, UploadUgcData callback) {
		edit("move", x, y, url, data, callback);
	}

	public void deleteUgcObject(int x, int y, String url, UploadUgcData callback) {
		edit("delete", x, y, url, null, callback);
	}

	public void undeleteUgcObject(int x, int y, String url, UploadUgcData callback) {
		edit("undelete", x, y, url, null, callback);
	}

	public void reportSpam(String url, UploadUgcData callback) {
		edit("spam", 0, 0, url, null, callback);
	}

	/** Sends the pending edits to the server on the UGC thread. */
	public void uploadAllData(UploadUgcData callback) {
		mUploadCallback = callback;
		synchronized (this) {
			if (readArray(mPendingFile).length() == 0)
				return;
		}
		enqueue(mUploadTask);
	}

	private void enqueue(Runnable task) {
		if (!mQueue.contains(task))
			mQueue.add(task);
	}

	private void edit(String op, int x, int y, String url, String data, UploadUgcData callback) {
		synchronized (this) {
			try {
				JSONObject e = new JSONObject().put("op", op).put("url", url).put("x", x).put("y", y).put("data", data == null ? "" : data);
				JSONArray pending = readArray(mPendingFile);
				pending.put(e);
				write(mPendingFile, pending.toString());
				JSONObject cache = readObject(mCacheFile);
				apply(cache, e);
				write(mCacheFile, cache.toString());
			} catch (JSONException ex) {
				Log.e(TAG, "Cannot record the " + op + " of " + url, ex);
				return;
			}
		}
		uploadAllData(callback);
	}

	/** Applies an edit to the stored objects as the server will: the status tells what the user changed. */
	private static void apply(JSONObject cache, JSONObject e) throws JSONException {
		String op = e.getString("op"), url = e.getString("url");
		JSONObject o = cache.optJSONObject(url);
		if (op.equals("spam"))
			return;
		if (o == null) {
			o = new JSONObject().put("url", url).put("x", e.getInt("x")).put("y", e.getInt("y")).put("data", "").put("status", "");
			cache.put(url, o);
		}
		String status = o.getString("status");
		switch (op) {
		case "add":
			o.put("data", e.getString("data")).put("x", e.getInt("x")).put("y", e.getInt("y"));
			o.put("status", status.equals("added") || status.isEmpty() && url.startsWith(NEW_URL_PREFIX) ? "added" : "modified");
			break;
		case "move":
			o.put("x", e.getInt("x")).put("y", e.getInt("y")).put("status", status.equals("added") ? "added" : "moved");
			break;
		case "delete":
			o.put("previous", status).put("status", "deleted");
			break;
		case "undelete":
			o.put("status", o.optString("previous", ""));
			break;
		}
	}

	private void refresh() {
		final int[] a;
		final UgcNetManagerListener listener;
		synchronized (this) {
			a = mRefreshArea;
			listener = mRefreshListener;
			mForceDiscardUpdate = false;
		}
		String token = GetToken.GETTOKENINSTANCE.getToken();
		if (token == null || a == null)
			return;
		try {
			String[] reply = new String[1];
			int code = request("GET", "/ugc/sync", reply, "token", token, "west", String.valueOf(a[0]), "south", String.valueOf(a[1]), "east",
					String.valueOf(a[2]), "north", String.valueOf(a[3]));
			if (code != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "UGC sync refused: HTTP " + code);
				return;
			}
			JSONArray objects = new JSONObject(reply[0]).getJSONArray("objects");
			synchronized (this) {
				if (mForceDiscardUpdate)
					return;
				JSONObject cache = new JSONObject();
				for (int i = 0; i < objects.length(); i++)
					cache.put(objects.getJSONObject(i).getString("url"), objects.getJSONObject(i));
				JSONArray pending = readArray(mPendingFile);
				for (int i = 0; i < pending.length(); i++)
					apply(cache, pending.getJSONObject(i));
				write(mCacheFile, cache.toString());
			}
			if (listener != null)
				listener.onUgcDataRefreshed();
		} catch (IOException | JSONException e) {
			Log.e(TAG, "UGC sync failed: " + e);
		}
	}

	/**
	 * Sends the pending edits in order. Without a logged-in user, or when the server refuses the
	 * user's token, the callback asks for a login and the edits wait; a refused app token is renewed
	 * and the edits wait too. An edit the server refuses for another reason is dropped.
	 */
	private void upload() {
		UploadUgcData callback = mUploadCallback;
		String token = GetToken.GETTOKENINSTANCE.getToken();
		if (token == null)
			return;
		if (!AccountRequests.isUserRegistered()) {
			if (callback != null)
				callback.loginRequired();
			return;
		}
		int sent = 0;
		while (!Thread.currentThread().isInterrupted()) {
			JSONObject e;
			synchronized (this) {
				e = readArray(mPendingFile).optJSONObject(0);
			}
			if (e == null)
				break;
			int code;
			try {
				code = request("POST", "/ugc/edit", new String[1], "token", token, "user_token", AccountConstants.getUserToken(), "op",
						e.optString("op"), "url", e.optString("url"), "x", String.valueOf(e.optInt("x")), "y", String.valueOf(e.optInt("y")),
						"data", e.optString("data"));
			} catch (IOException ex) {
				Log.e(TAG, "UGC upload failed: " + ex);
				break;
			}
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
				GetToken.GETTOKENINSTANCE.refreshToken();
				break;
			}
			if (code == HttpURLConnection.HTTP_FORBIDDEN) {
				if (callback != null)
					callback.loginRequired();
				break;
			}
			if (code / 100 == 2)
				sent++;
			else
				Log.e(TAG, "UGC " + e.optString("op") + " of " + e.optString("url") + " refused: HTTP " + code);
			synchronized (this) {
				JSONArray pending = readArray(mPendingFile);
				pending.remove(0);
				write(mPendingFile, pending.toString());
			}
		}
		if (sent > 0 && callback != null)
			callback.uploaded(sent);
	}

	/** Sends the form fields to BASE_URL + path (in the query for GET); the reply's body goes in reply[0]. */
	private static int request(String method, String path, String[] reply, String... fields) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
		boolean get = method.equals("GET");
		HttpURLConnection c = (HttpURLConnection) new URL(TargetCostants.BASE_URL + path + (get ? "?" + form : "")).openConnection();
		try {
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			if (!get) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = c.getResponseCode();
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			reply[0] = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return code;
		} finally {
			c.disconnect();
		}
	}

	private static JSONArray readArray(File f) {
		try {
			return f.exists() ? new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
		} catch (IOException | JSONException e) {
			Log.e(TAG, "Cannot read " + f, e);
			return new JSONArray();
		}
	}

	private static JSONObject readObject(File f) {
		try {
			return f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
		} catch (IOException | JSONException e) {
			Log.e(TAG, "Cannot read " + f, e);
			return new JSONObject();
		}
	}

	private static void write(File f, String s) {
		try {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.e(TAG, "Cannot write " + f, e);
		}
	}
}
