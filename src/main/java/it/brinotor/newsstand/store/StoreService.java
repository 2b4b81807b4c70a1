package it.brinotor.newsstand.store;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.target.TargetCostants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets the newsstand lists (articles, categories, magazines, search results) from the web server,
 * with the app token and the active languages. Lists are kept while the service runs (the store's
 * lifetime): starting it fetches the top articles, categories and magazines ahead.
 */
public class StoreService extends Service {

	private static final String TAG = StoreService.class.getSimpleName();
	private static final int TIMEOUT_MS = 10000;
	private static final Map<String, JSONArray> CACHE = new ConcurrentHashMap<String, JSONArray>();

	/** A newsstand language and whether the user reads it. */
	public static class LanguageSetting {
		private final String id;
		private final String name;
		private boolean active;

		public LanguageSetting(String id, String name, boolean active) {
			this.id = id;
			this.name = name;
			this.active = active;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}
	}

	/** Told on the main thread how a load ended. */
	public interface Listener {
		void onLoaded(JSONArray items);

		void onError(Exception e);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final Context c = getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String path : new String[] { "articles", "categories", "magazines" }) {
					try {
						fetch(c, path, "");
					} catch (Exception e) {
						Log.w(TAG, "prefetch of " + path + " failed: " + e);
					}
				}
			}
		}, TAG).start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		CACHE.clear();
		super.onDestroy();
	}

	/** Loads BASE_URL/newsstand/path with the query ("a=1&b=2", encoded) on a background thread. */
	public static void load(final Context c, final String path, final String query, final Listener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONArray items = fetch(c, path, query);
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onLoaded(items);
						}
					});
				} catch (final Exception e) {
					Log.e(TAG, "load of " + path + " failed: " + e);
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(e);
						}
					});
				}
			}
		}, TAG).start();
	}

	/** Blocking: the "items" of the reply, from the cache when this list was already fetched. */
	static JSONArray fetch(Context c, String path, String query) throws Exception {
		String langs = StoreUtils.activeLanguages(c);
		String key = path + "?lang=" + URLEncoder.encode(langs, "UTF-8") + (query.length() > 0 ? "&" + query : "");
		JSONArray items = CACHE.get(key);
		if (items == null) {
			items = new JSONObject(get(key, null)).getJSONArray("items");
			CACHE.put(key, items);
		}
		return items;
	}

	/** Blocking GET of BASE_URL/newsstand/pathAndQuery with the token; null: the app token, refreshed first if none is held. */
	static String get(String pathAndQuery, String token) throws Exception {
		if (token == null)
			token = GetToken.GETTOKENINSTANCE.getToken();
		if (token == null) {
			final CountDownLatch done = new CountDownLatch(1);
			GetToken.GETTOKENINSTANCE.refreshToken(new GetTokenInterface() {
				@Override
				public void onGetTokenSucceed() {
					done.countDown();
				}

				@Override
				public void onGetTokenError() {
					done.countDown();
				}
			});
			done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
			token = GetToken.GETTOKENINSTANCE.getToken();
			if (token == null)
				throw new IOException("no token");
		}
		URL url = new URL(TargetCostants.BASE_URL + "/newsstand/" + pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(token, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new HttpException(code, connection.getResponseMessage());
			return new String(connection.getInputStream().readAllBytes(), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** A reply other than 200. */
	static class HttpException extends IOException {
		final int code;

		HttpException(int code, String message) {
			super("HTTP " + code + " " + message);
			this.code = code;
		}
	}
}
