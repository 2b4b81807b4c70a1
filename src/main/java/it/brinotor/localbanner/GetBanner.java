/*
 * Shows location-based banners. getBanner queues locations, and one worker thread from startThread
 * takes them in order and asks BASE_URL/banner for each, sending the token, position and language
 * with the stored cookies. A 200 reply's JSON text and link are shown on the UI thread as a bar at
 * the bottom of the activity content. quit stops the thread, drops pending requests and removes
 * the bar. Cookies saved earlier are sent only once restoreCookieStore has loaded them, since the
 * map starts empty.
 */
package it.brinotor.localbanner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.target.TargetCostants;

import org.json.JSONObject;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The local banner: on its thread it asks the server for the banner of a place and shows it at the
 * bottom of the screen; a tap opens its link and closes it. The server's cookies are kept in the
 * preferences BANNER_COOKIES, so it knows which banners this device has seen.
 */
public class GetBanner {

	private static final String TAG = GetBanner.class.getSimpleName();
	private static final String COOKIES = "BANNER_COOKIES";
	private static final int TIMEOUT_MS = 7000;

	/**
	 * Volatile because setContext may change it while the worker thread reads it.
	 */
	private volatile Activity mActivity;
	/**
	 * Concurrent because the worker thread writes it in saveCookies and reads it in fetch, while
	 * restoreCookieStore fills it from the caller's thread.
	 */
	private final Map<String, String> mCookies = new ConcurrentHashMap<String, String>();
	/**
	 * Unbounded, so offer never blocks the caller; the worker blocks in take until a location
	 * arrives.
	 */
	private final LinkedBlockingQueue<Location> mQueue = new LinkedBlockingQueue<Location>();
	/**
	 * Only read and changed inside the synchronized startThread and quit.
	 */
	private Thread mThread;
	/**
	 * Only touched on the UI thread, through show and hide.
	 */
	private View mBannerView;

	public GetBanner(Activity activity) {
		mActivity = activity;
	}

	public void setContext(Activity activity) {
		mActivity = activity;
	}

	/** Reads the saved cookies back. */
	public void restoreCookieStore() {
		// Values are turned back into strings; saveCookies stores every cookie value as a string.
		for (Map.Entry<String, ?> e : mActivity.getSharedPreferences(COOKIES, Activity.MODE_PRIVATE).getAll().entrySet())
			mCookies.put(e.getKey(), String.valueOf(e.getValue()));
	}

	public synchronized void startThread() {
		// A second call while a thread exists does nothing, so there is at most one worker.
		if (mThread != null)
			return;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupt while waiting in take throws InterruptedException, which ends
					// the loop.
					while (!Thread.currentThread().isInterrupted())
						fetch(mQueue.take());
				} catch (InterruptedException e) {
					Log.d(TAG, "banner thread stopped");
				}
			}
		}, TAG);
		mThread.start();
	}

	/** Stops the thread, drops the requests waiting and takes a banner shown away. */
	public synchronized void quit() {
		if (mThread != null)
			mThread.interrupt();
		// Clearing the field lets a later startThread start a new worker.
		mThread = null;
		mQueue.clear();
		// Captures the current activity so the UI work runs on the one set when quit was called.
		final Activity a = mActivity;
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hide();
			}
		});
	}

	/** Asks for the banner of location (nothing without one). */
	public void getBanner(Location location) {
		if (location != null)
			mQueue.offer(location);
	}

	private void fetch(Location l) {
		String token = GetToken.GETTOKENINSTANCE.getToken();
		// Without a token the location is dropped, not retried.
		if (token == null)
			return;
		try {
			// Locale.US keeps a decimal point in the coordinates; for example, a latitude of 45.07
			// is sent as "45.070000".
			HttpURLConnection c = (HttpURLConnection) new URL(String.format(Locale.US, "%s/banner?token=%s&lat=%.6f&lon=%.6f&lang=%s", TargetCostants.BASE_URL,
					token, l.getLatitude(), l.getLongitude(), Locale.getDefault().getLanguage())).openConnection();
			try {
				c.setConnectTimeout(TIMEOUT_MS);
				c.setReadTimeout(TIMEOUT_MS);
				StringBuilder cookie = new StringBuilder();
				for (Map.Entry<String, String> e : mCookies.entrySet())
					cookie.append(cookie.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
				if (cookie.length() > 0)
					c.setRequestProperty("Cookie", cookie.toString());
				int code = c.getResponseCode();
				// Cookies are saved before the status check, so they are kept from non-200 replies
				// too.
				saveCookies(c);
				if (code != HttpURLConnection.HTTP_OK)
					return;
				final JSONObject banner = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
				// Read once, so the finishing check and the banner use the same activity.
				final Activity a = mActivity;
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!a.isFinishing())
							show(a, banner.optString("text"), banner.optString("link"));
					}
				});
			} finally {
				c.disconnect();
			}
		} catch (Exception e) {
			// Any failure, whether network, JSON or a bad URL, is logged and that request dropped;
			// the thread goes on to the next location.
			Log.e(TAG, "Banner request failed: " + e);
		}
	}

	private void saveCookies(HttpURLConnection c) {
		SharedPreferences.Editor editor = mActivity.getSharedPreferences(COOKIES, Activity.MODE_PRIVATE).edit();
		// Header index 0 is the status line, whose key is null; the loop starts at 1 and stops at
		// the first null key.
		for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
			if (!"Set-Cookie".equalsIgnoreCase(c.getHeaderFieldKey(i)))
				continue;
			for (HttpCookie cookie : HttpCookie.parse(c.getHeaderField(i))) {
				mCookies.put(cookie.getName(), cookie.getValue());
				editor.putString(cookie.getName(), cookie.getValue());
			}
		}
		// commit writes synchronously, here on the worker thread.
		editor.commit();
	}

	private void show(final Activity a, String text, final String link) {
		// A new banner replaces any one already shown.
		hide();
		TextView v = new TextView(a);
		v.setText(text);
		v.setTextColor(Color.WHITE);
		v.setBackgroundColor(Color.argb(220, 20, 60, 110));
		v.setGravity(Gravity.CENTER);
		// 12 dp in pixels; for example, at density 2.0 this is 24 px.
		int pad = (int) (12 * a.getResources().getDisplayMetrics().density);
		v.setPadding(pad, pad, pad, pad);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hide();
				// optString gives "" for a missing link, so such a banner just closes on tap.
				if (link.isEmpty())
					return;
				try {
					a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "No browser for " + link);
				}
			}
		});
		((ViewGroup) a.findViewById(android.R.id.content)).addView(v,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		mBannerView = v;
	}

	private void hide() {
		// The parent check skips removal when the view is no longer attached.
		if (mBannerView != null && mBannerView.getParent() != null)
			((ViewGroup) mBannerView.getParent()).removeView(mBannerView);
		mBannerView = null;
	}
}
