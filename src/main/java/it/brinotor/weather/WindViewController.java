package it.brinotor.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.map.MapInfos;
import it.brinotor.target.TargetCostants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The wind overlay over the map: arrows on a screen grid showing the wind of the hour the
 * WindBarController has picked, from the wind model the server sends for an area around the map
 * extents, one hour a request.
 */
public class WindViewController extends View {

	private static final String TAG = WindViewController.class.getSimpleName();
	private static final int TIMEOUT_MS = 7000;
	private static final double MAX_MM = 20037508;
	/** Spacing of the arrows, in dp; length of an arrow for 10 m/s, in dp. */
	private static final float SPACING_DP = 56, LENGTH_DP = 36;

	private MapInfos mExtents;
	private WindBarController mBar;
	private boolean mEnabled, mReactivate;
	private Thread mDownload;
	/** The model: its area (west, south, east, north), grid size and u, v components of each hour loaded. */
	private volatile double[] mArea;
	private volatile int mCols, mRows;
	private volatile float[][] mU, mV;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mArrow = new Path();

	public WindViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.rgb(20, 40, 120));
		mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/** The map extents (kept, and read as the map moves). */
	public void setExtents(MapInfos extents) {
		mExtents = extents;
	}

	public void setWindBarController(WindBarController bar) {
		mBar = bar;
		bar.setWindView(this);
		invalidate();
	}

	/** Shows the wind, loading the model for the map area when it does not cover it. */
	public void enable() {
		mEnabled = true;
		mReactivate = true;
		invalidate();
	}

	public void disable() {
		mEnabled = false;
		stopModelDownload();
		invalidate();
	}

	/** Whether the overlay comes back on by itself when its window is shown again. */
	public void setReactivate(boolean reactivate) {
		mReactivate = reactivate;
	}

	/** Stops a model download; the part loaded is dropped. */
	public synchronized void stopModelDownload() {
		if (mDownload != null) {
			mDownload.interrupt();
			mArea = null;
		}
		mDownload = null;
	}

	/** The map has zoomed in: the arrows are drawn again for the new extents. */
	public void zoomUp() {
		invalidate();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility != View.VISIBLE && mEnabled) {
			disable();
		} else if (visibility == View.VISIBLE && !mEnabled && mReactivate) {
			enable();
		}
	}

	/** True when the loaded model's area holds the whole map area. */
	private boolean covers() {
		double[] a = mArea;
		return a != null && a[0] <= Math.max(-MAX_MM, mExtents.getWest()) && a[1] <= Math.max(-MAX_MM, mExtents.getSouth())
				&& a[2] >= Math.min(MAX_MM, mExtents.getEast()) && a[3] >= Math.min(MAX_MM, mExtents.getNorth());
	}

	/** Loads the model for the map area with half its size added on each side, hour by hour. */
	private synchronized void startModelDownload() {
		if (mDownload != null || mBar == null)
			return;
		final int w = mExtents.getEast() - mExtents.getWest(), h = mExtents.getNorth() - mExtents.getSouth();
		final double[] area = { Math.max(-MAX_MM, mExtents.getWest() - w / 2.0), Math.max(-MAX_MM, mExtents.getSouth() - h / 2.0),
				Math.min(MAX_MM, mExtents.getEast() + w / 2.0), Math.min(MAX_MM, mExtents.getNorth() + h / 2.0) };
		final int hours = mBar.getLastHour() + 1;
		final long start = mBar.getStartTime();
		mArea = null;
		mU = new float[hours][];
		mV = new float[hours][];
		mBar.startLoading();
		mDownload = new Thread(new Runnable() {
			@Override
			public void run() {
				download(area, hours, start);
			}
		}, TAG);
		mDownload.start();
	}

	private void download(double[] area, int hours, long start) {
		try {
			for (int hour = 0; hour < hours && !Thread.currentThread().isInterrupted(); hour++) {
				JSONObject m = fetch(area, hour, start);
				synchronized (this) {
					if (mDownload != Thread.currentThread())
						return;
					mCols = m.getInt("cols");
					mRows = m.getInt("rows");
					mU[hour] = floats(m.getJSONArray("u"));
					mV[hour] = floats(m.getJSONArray("v"));
					if (hour == 0)
						mArea = area;
				}
				final int loaded = hour + 1;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mBar.loadedHours(loaded);
						invalidate();
					}
				});
			}
		} catch (Exception e) {
			Log.e(TAG, "Wind model download failed: " + e);
			synchronized (this) {
				if (mDownload == Thread.currentThread())
					mArea = null;
			}
		}
		synchronized (this) {
			if (mDownload == Thread.currentThread())
				mDownload = null;
		}
	}

	private static JSONObject fetch(double[] a, int hour, long start) throws Exception {
		String token = GetToken.GETTOKENINSTANCE.getToken();
		if (token == null)
			throw new IOException("no token");
		HttpURLConnection c = (HttpURLConnection) new URL(TargetCostants.BASE_URL + "/wind?token=" + token + "&west=" + (long) a[0] + "&south=" + (long) a[1]
				+ "&east=" + (long) a[2] + "&north=" + (long) a[3] + "&hour=" + hour + "&start=" + start).openConnection();
		try {
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + c.getResponseCode());
			return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		} finally {
			c.disconnect();
		}
	}

	private static float[] floats(JSONArray a) throws Exception {
		float[] f = new float[a.length()];
		for (int i = 0; i < f.length; i++)
			f[i] = (float) a.getDouble(i);
		return f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mEnabled || mExtents == null || mExtents.getEast() <= mExtents.getWest())
			return;
		if (!covers() && mDownload == null) {
			startModelDownload();
			return;
		}
		double[] a = mArea;
		int hour = mBar == null ? 0 : mBar.getHour();
		float[][] us = mU, vs = mV;
		if (a == null || us == null || hour >= us.length || us[hour] == null)
			return;
		float density = getResources().getDisplayMetrics().density, step = SPACING_DP * density;
		double unitsPerPx = (double) (mExtents.getEast() - mExtents.getWest()) / mExtents.maxSide;
		float left = (getWidth() - mExtents.maxSide) / 2f, top = (getHeight() - mExtents.maxSide) / 2f;
		for (float y = step / 2; y < getHeight(); y += step)
			for (float x = step / 2; x < getWidth(); x += step) {
				double mx = mExtents.getWest() + (x - left) * unitsPerPx, my = mExtents.getNorth() - (y - top) * unitsPerPx;
				int col = (int) ((mx - a[0]) / (a[2] - a[0]) * mCols), row = (int) ((a[3] - my) / (a[3] - a[1]) * mRows);
				if (col < 0 || col >= mCols || row < 0 || row >= mRows)
					continue;
				float u = us[hour][row * mCols + col], v = vs[hour][row * mCols + col];
				drawArrow(canvas, x, y, u * LENGTH_DP * density / 10, -v * LENGTH_DP * density / 10);
			}
	}

	/** An arrow centred on (x, y) pointing along (dx, dy), in screen pixels. */
	private void drawArrow(Canvas c, float x, float y, float dx, float dy) {
		float len = (float) Math.hypot(dx, dy);
		if (len < 1)
			return;
		float hx = x + dx / 2, hy = y + dy / 2, ux = dx / len, uy = dy / len, head = Math.min(len / 3, 8 * getResources().getDisplayMetrics().density);
		mArrow.reset();
		mArrow.moveTo(x - dx / 2, y - dy / 2);
		mArrow.lineTo(hx, hy);
		mArrow.moveTo(hx - head * (ux - uy / 2), hy - head * (uy + ux / 2));
		mArrow.lineTo(hx, hy);
		mArrow.lineTo(hx - head * (ux + uy / 2), hy - head * (uy - ux / 2));
		c.drawPath(mArrow, mPaint);
	}
}
