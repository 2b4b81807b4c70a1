package it.brinotor.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navinterface.NavTile;
import galberio.navnetwork.NavTileManager;
import galberio.navnetwork.NavTileManagerListener;
import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountRequests;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.enm.EditRouteController;
import it.brinotor.enm.OnEasyViewChangeListener;
import it.brinotor.enm.routedetails.AdvancedRouteDetailsHandsetController;
import it.brinotor.enm.routedetails.AdvancedRouteDetailsHdController;
import it.brinotor.enm.routedetails.RouteDetailsController;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.weather.WindBarController;
import it.brinotor.weather.WindViewController;

/**
 * The map area of the map screen. It hosts the chart (NMapView), the wind layer and the overlay,
 * turns pan, pinch and double-tap gestures into new extents for the chart, and keeps the old
 * chart image transformed to match the new extents until the engine has drawn them. It also
 * runs the map modes (normal, select an area to download or uninstall, download/install with
 * progress), the scale bar, the GPS location button and the compass.
 */
public class NMainView extends FrameLayout implements View.OnClickListener, OnEasyViewChangeListener {
	private static final String TAG = NMainView.class.getSimpleName();

	public enum MODE { NORMAL_MODE, SELECT_DOWNLOAD_AREA, SELECT_UNINSTALL_AREA, DOWNLOAD_INSTALL }

	/** Earth radius of the engine's spherical Mercator, and half the world's width in map units. */
	private static final double WORLD_HALF = 20037508.34;
	/** Metres per bitmap pixel the navigation autozoom shows. */
	private static final double AUTOZOOM_MPP = 8.0;
	/** Metres per bitmap pixel a zoomed centring shows. */
	private static final double DETAIL_MPP = 1.5;
	/** Share of the view side left outside the area selection frame, on each side. */
	private static final float FRAME_INSET = 0.12f;

	public boolean firstNPlusMapDownload = false;
	public EditRouteController mEditRouteController;
	public RouteDetailsController routeDetailsController;
	public boolean routeInConsole = false;
	/** The scale bar value, e.g. "0.5 NM". */
	public String scaleS = "";

	private Activity mOwner;
	private MapInfos mExtents;
	private NMapView mMapView;
	private NOverlayView mOverlay;
	private WindViewController mWinds;
	private WindBarController mWindBar;
	private SightOverlay mSight;
	private Route mRoute;
	private String[] mKeys;
	private View mScaleLine, mScaleText, mDistanceView, mBearingView;
	private TextView mRouteDistance;
	private LinearLayout mRouteLayout;
	private Button mUndoButton;
	private CompoundButton mLocationButton;
	private NavTileManager mTileManager, mS57Detector;

	private MODE mMode = MODE.NORMAL_MODE;
	private boolean mAutozoom, mPlayback;
	/** Screen offset (pixels) at which the navigation autozoom keeps the GPS fix. */
	private int mAutoX, mAutoY;
	private int mOsmCode = -1;
	private View mOsmLayer;
	private Thread mPinThread;

	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private final GestureDetector mGestures;
	private final ScaleGestureDetector mScaleGestures;
	/** Transform of the gesture in progress, and of committed changes the engine has not drawn yet. */
	private final Matrix mGesture = new Matrix(), mCommitted = new Matrix(), mVisual = new Matrix();
	private final float[] mValues = new float[9];
	/** The touch in progress belongs to a child, not to the map. */
	private boolean mIgnoreGesture, mGestureMoved;
	private final Point mTmp = new Point();

	private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG), mShadePaint = new Paint();
	private final Rect mFrame = new Rect();
	private LinearLayout mModeBar, mProgressBox;
	private Button mModeAction;
	private ProgressBar mProgress;
	private TextView mProgressText, mHint;

	private SensorManager mSensors;
	private float mAzimuth;
	private boolean mCompass;
	private final SensorEventListener mCompassListener = new SensorEventListener() {
		private final float[] r = new float[9], o = new float[3];

		@Override
		public void onSensorChanged(SensorEvent event) {
			SensorManager.getRotationMatrixFromVector(r, event.values);
			SensorManager.getOrientation(r, o);
			// A light low-pass on the heading keeps the map from shaking.
			float az = (float) Math.toDegrees(o[0]), d = ((az - mAzimuth + 540) % 360) - 180;
			mAzimuth = (mAzimuth + d * 0.2f + 360) % 360;
			setRotation(-mAzimuth);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			Log.d(TAG, "compass accuracy " + accuracy);
		}
	};

	private final NavTileManagerListener mTileListener = new NavTileManagerListener() {
		@Override
		public void onUpdatesInfoReceived(long updatesNum, long numBytes) {
			// Nothing to fetch and nothing running: a download/install mode ends at once.
			if (updatesNum == 0 && mTileManager != null && mTileManager.getStatus() == NavTileManager.Status.IDLE)
				postTilesFinished();
		}

		@Override
		public void onStatusUpdate(int requestID, int statusCode) {
			// The codes that return NavTileManager to IDLE end the download.
			if (statusCode == 2 || statusCode == 3 || statusCode == 5 || statusCode == 7 || statusCode == 8)
				postTilesFinished();
		}

		@Override
		public void onProgressUpdate(int requestID, final long downloadedBytes, final long totalBytes) {
			mUiHandler.post(new Runnable() {
				public void run() {
					if (mMode != MODE.DOWNLOAD_INSTALL)
						return;
					showNewProgressBar();
					setNewProgressBarValue(totalBytes > 0 ? (int) (downloadedBytes * 100 / totalBytes) : 0,
							(int) downloadedBytes, (int) totalBytes);
				}
			});
		}

		@Override
		public void onInstallTilesUpdate(long installedTilesCount, int inStatus) {
			// 1 is DM_FINISHED: the installed tiles are shown.
			if (inStatus == 1)
				postTilesFinished();
		}

		@Override
		public void onErrorUpdate(int requestID, final int[] errorCodes) {
			mUiHandler.post(new Runnable() {
				public void run() {
					if (mMode != MODE.DOWNLOAD_INSTALL)
						return;
					Toast.makeText(getContext(), R.string.alert_connection_err, Toast.LENGTH_LONG).show();
					for (int code : errorCodes)
						if (code == 17 || code == 18)
							postTilesFinished();
				}
			});
		}
	};

	public NMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof Activity)
			mOwner = (Activity) context;
		setWillNotDraw(false);
		final float density = getResources().getDisplayMetrics().density;
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(3 * density);
		mFramePaint.setColor(Color.rgb(255, 140, 0));
		mShadePaint.setColor(Color.argb(90, 0, 0, 0));
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				onUserMove();
				mGesture.postTranslate(-dx, -dy);
				applyVisual();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomAtPoint((int) e.getX(), (int) e.getY());
				return true;
			}

			/** A tap in normal mode lists what lies within 24 dp of it (QuickInfoActivity). */
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mMode != MODE.NORMAL_MODE || mOwner == null)
					return false;
				mExtents.fxyToMM(e.getX(), e.getY(), mTmp);
				mOwner.startActivityForResult(new Intent(mOwner, it.brinotor.quickInfo.QuickInfoActivity.class).putExtra("x", mTmp.x).putExtra("y", mTmp.y)
						.putExtra("radius", (int) (24 * getResources().getDisplayMetrics().density * mExtents.metersPerPixel)).putExtra("scale", scaleS), it.brinotor.CommonBase.QUICKINFO);
				return true;
			}
		});
		mScaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				onUserMove();
				mGesture.getValues(mValues);
				final float f = clampScale(mValues[Matrix.MSCALE_X], d.getScaleFactor());
				mGesture.postScale(f, f, d.getFocusX(), d.getFocusY());
				applyVisual();
				return true;
			}
		});
	}

	// ---- setup ----

	public void setOwner(Activity owner) {
		mOwner = owner;
	}

	/** Chart keys handed to the engine; each key is added once. */
	public void setKey(String[] keys) {
		final NavManager nm = BrinotorApplication.getAppConfig().getNavManager();
		for (String k : keys) {
			boolean known = false;
			for (int i = 0; mKeys != null && i < mKeys.length; i++)
				known |= k.equals(mKeys[i]);
			if (!known)
				nm.navAddChart(k);
		}
		mKeys = keys;
	}

	public void setExtents(MapInfos extents) {
		mExtents = extents;
	}

	public void setMapView(NMapView mapView) {
		mMapView = mapView;
		mMapView.setOnZoomChangeListener(new NMapView.OnZoomChange() {
			@Override
			public void onZoomChange(double mpp) {
				mUiHandler.post(new Runnable() {
					public void run() {
						updateScale();
					}
				});
			}
		});
	}

	public void setLayers(NOverlayView overlay, WindViewController winds, SightOverlay sight) {
		mOverlay = overlay;
		mWinds = winds;
		mSight = sight;
		if (mMapView != null)
			mMapView.setWinds(winds);
	}

	public NOverlayView getOverlayView() {
		return mOverlay;
	}

	public void setWindBarController(WindBarController bar) {
		mWindBar = bar;
	}

	public void setScaleLine(View v) {
		mScaleLine = v;
		updateScale();
	}

	/** The scale text view (written by the overlay); hidden with the map's controls during playback. */
	public void setScaleText(View v) {
		mScaleText = v;
	}

	/** Optional views showing the distance and bearing from the GPS fix to the map centre. */
	public void setDistance(View v) {
		mDistanceView = v;
	}

	public void setBearing(View v) {
		mBearingView = v;
	}

	public void setLocationButton(CheckBox b) {
		mLocationButton = b;
	}

	/** In sight mode the sight's own location button and scale view take over. */
	public void setSight(CompoundButton locationButton, View scaleText) {
		mLocationButton = locationButton;
		mScaleText = scaleText;
	}

	public void setRouteDistance(TextView v) {
		mRouteDistance = v;
	}

	public void setRouteLayout(LinearLayout l) {
		mRouteLayout = l;
	}

	public void setUndoButton(Button b) {
		mUndoButton = b;
		if (b != null)
			b.setOnClickListener(this);
	}

	// ---- routes and tracks ----

	/** Sets the route shown; the edit and details controllers are made here on the first call. */
	public void setRoute(Route route) {
		mRoute = route;
		if (mEditRouteController == null)
			mEditRouteController = new EditRouteController(mOwner, this, route);
		if (routeDetailsController == null)
			routeDetailsController = Utils.isHDonTablet(mOwner)
					? new AdvancedRouteDetailsHdController(mOwner, this, route)
					: new AdvancedRouteDetailsHandsetController(mOwner, this, route);
		updateRoute();
	}

	/** Shows the length of the route in the route console. */
	public void updateRoute() {
		if (mRouteDistance == null)
			return;
		final Route r = editedRoute();
		if (r == null) {
			mRouteDistance.setText("");
			return;
		}
		final int units = SettingsData.getInstance(getContext()).distanceUnits;
		final float d = Utils.getDistance(units, r.calculateTotalDistance());
		mRouteDistance.setText(String.format(Locale.US, "%.2f %s", d, Utils.getDistanceLabel(units, d)));
	}

	/** Turns the route around and stores the new order; navigation restarts from the new first leg. */
	public void reverseRoute() {
		if (mRoute == null)
			return;
		Collections.reverse(mRoute.getPoints());
		mRoute.commitPointsOnDb(getContext());
		if (mOverlay != null) {
			mOverlay.setActiveRoute(mRoute);
			if (routeInConsole)
				mOverlay.startRouteNavigation(mRoute, mOwner);
		}
		updateRoute();
	}

	public void setRouteInConsole(boolean inConsole) {
		routeInConsole = inConsole;
		if (mRouteLayout != null && inConsole)
			mRouteLayout.setVisibility(View.GONE);
		if (!inConsole)
			disableAutozoom();
	}

	public void setTrack(TrackItem track) {
		if (mMapView != null) {
			mMapView.setTrack(track);
			mMapView.refreshMap();
		}
	}

	private Route editedRoute() {
		final Route r = mEditRouteController != null ? mEditRouteController.getRoute() : null;
		return r != null ? r : mRoute;
	}

	@Override
	public void onEasyViewChange(boolean easyView) {
		BrinotorApplication.getAppConfig().getNavManager().setParameterValueForKey(easyView, "easyView");
		refreshMap();
	}

	// ---- drawing, gestures ----

	public void refreshMap() {
		if (mMapView != null)
			mMapView.refreshMap();
		if (mOverlay != null)
			mOverlay.invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mExtents != null) {
			mExtents.originX = (r - l - mExtents.maxSide) / 2;
			mExtents.originY = (b - t - mExtents.maxSide) / 2;
		}
		final int inset = (int) (Math.min(r - l, b - t) * FRAME_INSET);
		mFrame.set(inset, inset, r - l - inset, b - t - inset);
		updateScale();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mMode == MODE.SELECT_DOWNLOAD_AREA || mMode == MODE.SELECT_UNINSTALL_AREA) {
			final int w = getWidth(), h = getHeight();
			canvas.drawRect(0, 0, w, mFrame.top, mShadePaint);
			canvas.drawRect(0, mFrame.bottom, w, h, mShadePaint);
			canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mShadePaint);
			canvas.drawRect(mFrame.right, mFrame.top, w, mFrame.bottom, mShadePaint);
			canvas.drawRect(mFrame, mFramePaint);
		}
	}

	/**
	 * Map gestures: a touch that no child takes (a pin, the balloon, a mode bar button) pans,
	 * pinches or double-taps the chart. The chart view is marked as touched meanwhile, so the
	 * engine's images for stale extents are dropped.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mMapView == null || mExtents == null)
			return super.dispatchTouchEvent(ev);
		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mIgnoreGesture = super.dispatchTouchEvent(ev);
			mGestureMoved = false;
			if (!mIgnoreGesture) {
				mMapView.setTouched(true);
				mScaleGestures.onTouchEvent(ev);
				mGestures.onTouchEvent(ev);
			}
			return true;
		}
		super.dispatchTouchEvent(ev);
		if (!mIgnoreGesture) {
			mScaleGestures.onTouchEvent(ev);
			mGestures.onTouchEvent(ev);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mMapView.setTouched(false);
				commitGesture();
			}
		}
		return true;
	}

	/** The first move of a gesture stops following the GPS fix: the user has taken the map. */
	private void onUserMove() {
		if (mGestureMoved)
			return;
		mGestureMoved = true;
		if (mWindBar != null)
			mWindBar.hideSeekBar();
		if (mLocationButton != null && mLocationButton.isChecked())
			stopFollowingGps();
	}

	private void stopFollowingGps() {
		broadcast("disable_location_button");
		disableAutozoom();
	}

	/** Tells the map screen (its LocalBroadcastManager receivers) what the user did. */
	private void broadcast(String action) {
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(action));
	}

	/** Limits a pinch factor so the result stays between the chart's finest zoom and the whole world. */
	private float clampScale(float current, float f) {
		final double mpp = mExtents.metersPerPixel / (current * f);
		if (mpp < mMapView.getMinMPP())
			return (float) (mExtents.metersPerPixel / mMapView.getMinMPP() / current);
		if (mpp > maxMpp())
			return (float) (mExtents.metersPerPixel / maxMpp() / current);
		return f;
	}

	private double maxMpp() {
		return 2 * WORLD_HALF / mExtents.mapSize;
	}

	/** Shows the chart image through the committed and in-progress transforms, the overlay through the gesture's only. */
	private void applyVisual() {
		mVisual.set(mCommitted);
		mVisual.postConcat(mGesture);
		mVisual.getValues(mValues);
		mMapView.setPivotX(0);
		mMapView.setPivotY(0);
		mMapView.setScaleX(mValues[Matrix.MSCALE_X]);
		mMapView.setScaleY(mValues[Matrix.MSCALE_Y]);
		mMapView.setTranslationX(mValues[Matrix.MTRANS_X]);
		mMapView.setTranslationY(mValues[Matrix.MTRANS_Y]);
		if (mOverlay != null)
			mOverlay.multiTouchEvent(0, 0, 1, getWidth() / 2, getHeight() / 2, new Matrix(mGesture));
	}

	/**
	 * Hands the finished gesture to the chart as new extents. The gesture maps a point q of the
	 * old image to s*q + t; NMapView takes it as a scale s about the view centre c followed by a
	 * shift d = t - c*(1 - s).
	 */
	private void commitGesture() {
		if (mGesture.isIdentity())
			return;
		mGesture.getValues(mValues);
		final float s = mValues[Matrix.MSCALE_X], cx = mMapView.getWidth() / 2f, cy = mMapView.getHeight() / 2f;
		final double dx = mValues[Matrix.MTRANS_X] - cx * (1 - s), dy = mValues[Matrix.MTRANS_Y] - cy * (1 - s);
		mMapView.setMultiTouchValues(dx, dy, s, cx, cy, 0);
		mCommitted.postConcat(mGesture);
		mGesture.reset();
		applyVisual();
		if (mWindBar != null && mWindBar.isLoaded())
			mWindBar.showSeekBar();
		afterExtentsChanged();
		broadcast("update_show");
	}

	/** A new chart image for the current extents is on screen: the pending transforms are dropped. */
	public void resetMultiTouchOffset() {
		if (mMapView == null)
			return;
		mCommitted.reset();
		// NMapView's zoom animations scale from zoomScale: the next one starts from the new image.
		if (!mMapView.isGoing())
			mMapView.zoomScale = mMapView.prevZoomScale = 1f;
		applyVisual();
	}

	/** Ends any zoom animation at once and redraws the chart for the current extents. */
	public void endAnimation() {
		if (mMapView == null)
			return;
		mMapView.clearAnimation();
		mMapView.zoomScale = mMapView.prevZoomScale = 1f;
		mCommitted.reset();
		mGesture.reset();
		applyVisual();
		refreshMap();
	}

	private void zoomAtPoint(int x, int y) {
		if (mMapView.zoomAtPoint(x, y) != null) {
			afterExtentsChanged();
			broadcast("update_show");
		}
	}

	public void zoomUp() {
		if (mMapView == null)
			return;
		final double before = mExtents.metersPerPixel;
		mMapView.zoomUp();
		if (before != mExtents.metersPerPixel)
			afterExtentsChanged();
	}

	/** Halves the detail around the same centre, down to the whole world. */
	public void zoomDown() {
		if (mMapView == null)
			return;
		final double mpp = Math.min(mExtents.metersPerPixel * 2, maxMpp());
		if (mpp > mExtents.metersPerPixel)
			centerAt(new Point(mExtents.getCenterX(), mExtents.getCenterY()), mpp, true);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.zoomup)
			zoomUp();
		else if (id == R.id.zoomdown)
			zoomDown();
		else if (v == mUndoButton)
			undoLastWaypoint();
		else if (v == mModeAction)
			onModeAction();
		else if (id == R.id.nmv_mode_cancel)
			cancelMode();
	}

	private void undoLastWaypoint() {
		final Route r = editedRoute();
		if (r == null || r.getPoints().isEmpty())
			return;
		final Vector<WayPoint> points = r.getPoints();
		points.remove(points.size() - 1);
		if (mOverlay != null)
			mOverlay.invalidate();
		updateRoute();
	}

	// ---- centring and zoom ----

	/**
	 * Moves the chart to centre c at mpp metres per bitmap pixel. With animate, the old image is
	 * moved and scaled to where the new extents put it, until the engine draws them.
	 */
	private void centerAt(Point c, double mpp, boolean animate) {
		if (mMapView == null || mExtents == null)
			return;
		mpp = Math.max(mMapView.getMinMPP(), Math.min(mpp, maxMpp()));
		final double kOld = (double) (mExtents.getEast() - mExtents.getWest()) / mExtents.maxSide;
		final int oldX = mExtents.getCenterX(), oldY = mExtents.getCenterY();
		mMapView.setCenterZoomed(c, mpp);
		if (animate && getWidth() > 0) {
			final double kNew = (double) (mExtents.getEast() - mExtents.getWest()) / mExtents.maxSide;
			mCommitted.postScale((float) (kOld / kNew), (float) (kOld / kNew), getWidth() / 2f, getHeight() / 2f);
			mCommitted.postTranslate((float) ((oldX - mExtents.getCenterX()) / kNew),
					(float) (-(oldY - mExtents.getCenterY()) / kNew));
			applyVisual();
		}
		afterExtentsChanged();
	}

	/** Map units per screen pixel at the given metres per bitmap pixel. */
	private double unitsPerScreenPixel(double mpp) {
		return mpp * mExtents.mapSize / mExtents.maxSide;
	}

	/** Keeps the centre and shows mpp metres per bitmap pixel. */
	public void setCenter(double mpp) {
		if (mExtents != null)
			centerAt(new Point(mExtents.getCenterX(), mExtents.getCenterY()), mpp, true);
	}

	/** Centres on p, at the detail zoom when zoomed is set, else at the current zoom. */
	public void setCenter(Point p, boolean zoomed) {
		setCenter(p, zoomed, false, true);
	}

	public void setCenter(Point p, float mpp) {
		centerAt(p, mpp, true);
	}

	public void setCenter(Point p, boolean zoomed, boolean stopFollowingGps) {
		setCenter(p, zoomed, stopFollowingGps, true);
	}

	/**
	 * Centres on p. stopFollowingGps turns the GPS follow off first; without force the map only
	 * moves when p is near the edge of the view.
	 */
	public void setCenter(Point p, boolean zoomed, boolean stopFollowingGps, boolean force) {
		if (mExtents == null)
			return;
		if (stopFollowingGps && mLocationButton != null && mLocationButton.isChecked())
			stopFollowingGps();
		if (mAutozoom && !zoomed) {
			// While the navigation autozoom is on, a followed fix stays at its screen offset.
			final double k = unitsPerScreenPixel(mExtents.metersPerPixel);
			p = new Point((int) (p.x - mAutoX * k), (int) (p.y + mAutoY * k));
		}
		if (force || checkifShouldZoom(p))
			centerAt(p, zoomed ? DETAIL_MPP : mExtents.metersPerPixel, true);
	}

	/** Centres on p at the current zoom, without moving the old image. */
	public void setCenterNA(Point p) {
		if (mExtents != null)
			centerAt(p, mExtents.metersPerPixel, false);
	}

	/**
	 * Centres on info.p at info.zoom, with p shown yOffset pixels above the centre (room for a
	 * panel at the bottom).
	 */
	public void setCenterForAutozoom(AutoZoomInfo info, boolean animate, int yOffset) {
		if (mExtents == null || info == null || info.p == null)
			return;
		final double mpp = info.zoom > 0 ? info.zoom : mExtents.metersPerPixel;
		centerAt(new Point(info.p.x, (int) (info.p.y - yOffset * unitsPerScreenPixel(mpp))), mpp, animate);
	}

	/** Centres on info.p at the zoom that fits a xDistance by yDistance area in the view. */
	public void setCenterForAutozoom(AutoZoomInfo info, boolean animate, float xDistance, float yDistance) {
		if (mExtents == null || info == null || info.p == null)
			return;
		double mpp = info.zoom;
		if (getWidth() > 0 && (xDistance > 0 || yDistance > 0)) {
			final double perPixel = Math.max(xDistance / (getWidth() * (1 - 2 * FRAME_INSET)),
					yDistance / (getHeight() * (1 - 2 * FRAME_INSET)));
			mpp = perPixel * mExtents.maxSide / mExtents.mapSize;
		}
		centerAt(info.p, mpp > 0 ? mpp : mExtents.metersPerPixel, animate);
	}

	/** True when p lies outside the middle of the view, so the map should move to keep it in sight. */
	public boolean checkifShouldZoom(Point p) {
		if (mExtents == null)
			return false;
		final int w = mExtents.getEast() - mExtents.getWest(), h = mExtents.getNorth() - mExtents.getSouth();
		final double k = (double) w / mExtents.maxSide;
		final double halfW = Math.min(w / 2.0, getWidth() * k / 2) * 0.6, halfH = Math.min(h / 2.0, getHeight() * k / 2) * 0.6;
		return Math.abs(p.x - mExtents.getCenterX()) > halfW || Math.abs(p.y - mExtents.getCenterY()) > halfH;
	}

	/**
	 * Navigation autozoom: centres the GPS fix shifted by (x, y) screen pixels, at the navigation
	 * zoom when defaultZoom is set, and keeps later GPS centrings at that offset (until
	 * disableAutozoom) when keep is set.
	 */
	public void autozoom(int x, int y, boolean defaultZoom, boolean keep) {
		mAutozoom = keep;
		mAutoX = x;
		mAutoY = y;
		final Point gps = lastFix();
		if (gps == null || mExtents == null)
			return;
		final double mpp = defaultZoom ? AUTOZOOM_MPP : mExtents.metersPerPixel;
		final double k = unitsPerScreenPixel(mpp);
		centerAt(new Point((int) (gps.x - x * k), (int) (gps.y + y * k)), mpp, true);
	}

	public void disableAutozoom() {
		mAutozoom = false;
	}

	private Point lastFix() {
		try {
			final NLocationManager loc = NLocationManager.getInstance();
			final Point p = loc.getLastGpsPoint();
			return loc.isEnabled() && (p.x != 0 || p.y != 0) ? p : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Updates what depends on the extents: the scale bar, distance/bearing and autozoom. */
	private void afterExtentsChanged() {
		updateScale();
		final Point gps = lastFix();
		if (gps == null || mExtents == null)
			return;
		final int cx = mExtents.getCenterX(), cy = mExtents.getCenterY();
		final int units = SettingsData.getInstance(getContext()).distanceUnits;
		if (mDistanceView instanceof TextView) {
			final float d = Utils.getDistance(units, NavManager.syncGetDistance(gps.x, gps.y, cx, cy));
			((TextView) mDistanceView).setText(String.format(Locale.US, "%.2f %s", d, Utils.getDistanceLabel(units, d)));
		}
		if (mBearingView instanceof TextView)
			((TextView) mBearingView).setText(String.format(Locale.US, "%03.0f°", NavManager.syncGetBearing(gps.x, gps.y, cx, cy)));
	}

	/**
	 * Sizes the scale line to a round distance (1, 2 or 5 times a power of ten, in the user's
	 * unit) about a quarter of the view wide, using the true length of a pixel at the centre's
	 * latitude; the overlay writes the scale text from the line's width. scaleS keeps the value.
	 */
	private void updateScale() {
		if (mExtents == null || mExtents.maxSide == 0 || getWidth() == 0)
			return;
		final Location c = NavManager.mMtoLatLong(new Point(mExtents.getCenterX(), mExtents.getCenterY()));
		final double metresPerPixel = (double) (mExtents.getEast() - mExtents.getWest()) / mExtents.maxSide
				* Math.cos(Math.toRadians(c == null ? 0 : c.getLatitude()));
		final int units = SettingsData.getInstance(getContext()).distanceUnits;
		final double metresPerUnit = 1852.0 / Utils.getDistance(units, 1f);
		final double target = getWidth() / 4.0 * metresPerPixel / metresPerUnit;
		double nice = Math.pow(10, Math.floor(Math.log10(target)));
		if (nice * 5 <= target)
			nice *= 5;
		else if (nice * 2 <= target)
			nice *= 2;
		scaleS = String.format(Locale.US, "%s %s", nice >= 10 ? String.valueOf(Math.round(nice)) : String.valueOf((float) nice),
				Utils.getDistanceLabel(units, (float) nice));
		if (mScaleLine != null && mScaleLine.getLayoutParams() != null) {
			mScaleLine.getLayoutParams().width = (int) Math.round(nice * metresPerUnit / metresPerPixel);
			mScaleLine.requestLayout();
		}
	}

	// ---- location button and compass ----

	/** Unchecks the location button and turns the compass off. */
	public void resetLocationButton() {
		if (mLocationButton != null)
			mLocationButton.setChecked(false);
		unregisterCompass();
	}

	/** Heading-up: the map turns with the device's heading. */
	public void registerCompass() {
		if (mCompass)
			return;
		mSensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		final Sensor s = mSensors == null ? null : mSensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		mCompass = s != null && mSensors.registerListener(mCompassListener, s, SensorManager.SENSOR_DELAY_UI);
	}

	public void unregisterCompass() {
		if (mCompass)
			mSensors.unregisterListener(mCompassListener);
		mCompass = false;
		setRotation(0);
	}

	public boolean isCompass() {
		return mCompass;
	}

	// ---- overlays of other map services ----

	/**
	 * Shows the chart over a base layer for the overlay with the given code. No outside map
	 * service is used: the layer is a plain land colour under the transparent chart.
	 */
	public void enableOSMView(int code) {
		mOsmCode = code;
		if (mOsmLayer == null) {
			mOsmLayer = new View(getContext());
			mOsmLayer.setBackgroundColor(Color.rgb(0xEE, 0xE8, 0xD5));
			addView(mOsmLayer, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		if (mMapView != null)
			mMapView.setTransparent(true);
	}

	public void removeOSMView() {
		mOsmCode = -1;
		if (mOsmLayer != null) {
			removeView(mOsmLayer);
			mOsmLayer = null;
		}
		if (mMapView != null)
			mMapView.autoTransparentSet();
	}

	public boolean isOSMEnabled() {
		return mOsmCode != -1;
	}

	public boolean isOSMEnabled(int code) {
		return mOsmCode == code;
	}

	// ---- S57 coverage ----

	public void initS57Detector() {
		mS57Detector = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
	}

	/** True when official (S57) charts cover the map centre. */
	public boolean isInsideS57() {
		final NavTileManager tm = mS57Detector != null ? mS57Detector : mTileManager;
		if (tm == null || mExtents == null)
			return false;
		final int x = mExtents.getCenterX(), y = mExtents.getCenterY();
		return !tm.coverage(NavTile.TilesType.NV2, new NavGeoPoint(x - 1, y - 1), new NavGeoPoint(x + 1, y + 1)).isEmpty();
	}

	// ---- modes, tiles ----

	public MODE getCurrentMode() {
		return mMode;
	}

	public void setTileManager(NavTileManager tm) {
		if (mTileManager != null && mTileManager != tm)
			mTileManager.removeListener(mTileListener);
		mTileManager = tm;
		tm.addListener(mTileListener);
	}

	public void unsetTileManager() {
		if (mTileManager != null)
			mTileManager.removeListener(mTileListener);
		mTileManager = null;
	}

	public void setNormalMode() {
		mMode = MODE.NORMAL_MODE;
		hide(mModeBar);
		hide(mHint);
		removeNewProgressBar();
		invalidate();
	}

	/** The user frames the area to download; on a first start a hint explains it. */
	public void setSelectDownloadAreaMode(boolean firstStart) {
		mMode = MODE.SELECT_DOWNLOAD_AREA;
		showModeBar(R.string.nmv_download);
		if (firstStart || firstNPlusMapDownload)
			showHint(R.string.select_area);
		invalidate();
	}

	public void setSelectUninstallAreaMode() {
		mMode = MODE.SELECT_UNINSTALL_AREA;
		showModeBar(R.string.nmv_uninstall);
		invalidate();
	}

	public void setDownloadInstallMode() {
		mMode = MODE.DOWNLOAD_INSTALL;
		hide(mModeBar);
		hide(mHint);
		showNewProgressBar();
		invalidate();
	}

	/** Shows the download buttons again once a basemap download has finished. */
	public void showMapDownloadButtons() {
		if (mModeBar != null && (mMode == MODE.SELECT_DOWNLOAD_AREA || mMode == MODE.SELECT_UNINSTALL_AREA)) {
			mModeBar.setVisibility(View.VISIBLE);
			mModeBar.bringToFront();
		}
	}

	private void onModeAction() {
		final NavGeoPoint[] area = area(mFrame);
		if (mMode == MODE.SELECT_DOWNLOAD_AREA) {
			setDownloadInstallMode();
			requestTiles(area);
		} else if (mMode == MODE.SELECT_UNINSTALL_AREA && mTileManager != null) {
			final NavTileManager tm = mTileManager;
			new Thread("uninstallTiles") {
				public void run() {
					tm.uninstallTiles(NavTile.TilesType.BOTH, area[0], area[1]);
					postTilesFinished();
				}
			}.start();
			setNormalMode();
		}
	}

	private void cancelMode() {
		if (mMode == MODE.DOWNLOAD_INSTALL && mTileManager != null)
			mTileManager.abortAllRequests();
		firstNPlusMapDownload = false;
		setNormalMode();
	}

	/** The view rectangle r in map units: lower-left and upper-right corners. */
	private NavGeoPoint[] area(Rect r) {
		mExtents.fxyToMM(r.left, r.bottom, mTmp);
		final NavGeoPoint ll = new NavGeoPoint(mTmp.x, mTmp.y);
		mExtents.fxyToMM(r.right, r.top, mTmp);
		return new NavGeoPoint[] { ll, new NavGeoPoint(mTmp.x, mTmp.y) };
	}

	/** Downloads and installs the tiles of the framed area (the whole view outside area selection). */
	public void startGetTilesThread() {
		requestTiles(area(mMode == MODE.SELECT_DOWNLOAD_AREA ? mFrame : new Rect(0, 0, getWidth(), getHeight())));
	}

	/** The view's tile manager, or the app's while the paused map has unset it. */
	private NavTileManager tileManager() {
		return mTileManager != null ? mTileManager : BrinotorApplication.getAppConfig().getNavManager().getTileManager();
	}

	private void requestTiles(final NavGeoPoint[] area) {
		final NavTileManager tm = tileManager();
		if (tm == null) {
			setNormalMode();
			return;
		}
		new Thread("getTiles") {
			public void run() {
				// 12 means a download started; anything else leaves nothing to wait for.
				if (tm.requestAreaTiles(NavTile.TilesType.BOTH, area[0], area[1], true) != 12)
					postTilesFinished();
			}
		}.start();
	}

	/** Updates every installed tile. */
	public void startUpdateTilesThread() {
		final NavTileManager tm = tileManager();
		if (tm == null) {
			setNormalMode();
			return;
		}
		new Thread("updateTiles") {
			public void run() {
				if (tm.update(true) < 0)
					postTilesFinished();
			}
		}.start();
	}

	private void postTilesFinished() {
		mUiHandler.post(new Runnable() {
			public void run() {
				if (mMode == MODE.DOWNLOAD_INSTALL) {
					firstNPlusMapDownload = false;
					setNormalMode();
				}
				refreshMap();
			}
		});
	}

	/** After the Nav+ update dialog is left without a choice, unregistered users are asked to log in. */
	public void showLoginDialogNPlusFirstDownload() {
		firstNPlusMapDownload = false;
		if (!AccountRequests.isUserRegistered() && mOwner != null)
			new AccountRequests(mOwner, TAG).showBrinotorAccountDialogWithSize(getWidth() * 9 / 10, getHeight() * 8 / 10);
	}

	// ---- progress bar, hint, bars ----

	public void showNewProgressBar() {
		if (mProgressBox == null) {
			mProgressBox = new LinearLayout(getContext());
			mProgressBox.setOrientation(LinearLayout.VERTICAL);
			mProgressBox.setBackgroundColor(Color.argb(200, 0, 0, 0));
			final int pad = (int) (8 * getResources().getDisplayMetrics().density);
			mProgressBox.setPadding(pad, pad, pad, pad);
			mProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
			mProgress.setMax(100);
			mProgressText = new TextView(getContext());
			mProgressText.setTextColor(Color.WHITE);
			mProgressBox.addView(mProgress, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			mProgressBox.addView(mProgressText);
			final Button cancel = new Button(getContext());
			cancel.setId(R.id.nmv_mode_cancel);
			cancel.setText(R.string.cancel);
			cancel.setOnClickListener(this);
			mProgressBox.addView(cancel);
			addView(mProgressBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			mProgressText.setText(R.string.basemap_progress_bar_text);
		}
		mProgressBox.setVisibility(View.VISIBLE);
		mProgressBox.bringToFront();
	}

	/** Shows the progress bar unless the map is busy with an area selection's own buttons. */
	public void showNewProgressBarIfPossible() {
		if (mMode == MODE.NORMAL_MODE || mMode == MODE.DOWNLOAD_INSTALL) {
			showNewProgressBar();
		} else if (mModeBar != null) {
			mModeBar.setVisibility(View.GONE);
			showNewProgressBar();
		}
	}

	public void setNewProgressBarValue(int percent, int downloadedBytes, int totalBytes) {
		if (mProgressBox == null)
			return;
		mProgress.setProgress(percent);
		mProgressText.setText(String.format(Locale.US, "%d%% (%.1f / %.1f MB)", percent,
				downloadedBytes / 1048576f, totalBytes / 1048576f));
	}

	public void removeNewProgressBar() {
		hide(mProgressBox);
	}

	private void showModeBar(int actionText) {
		if (mModeBar == null) {
			mModeBar = new LinearLayout(getContext());
			mModeBar.setGravity(Gravity.CENTER);
			mModeAction = new Button(getContext());
			mModeAction.setOnClickListener(this);
			final Button cancel = new Button(getContext());
			cancel.setId(R.id.nmv_mode_cancel);
			cancel.setText(R.string.cancel);
			cancel.setOnClickListener(this);
			mModeBar.addView(mModeAction);
			mModeBar.addView(cancel);
			addView(mModeBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
		mModeAction.setText(actionText);
		hide(mProgressBox);
		mModeBar.setVisibility(View.VISIBLE);
		mModeBar.bringToFront();
	}

	private void showHint(int text) {
		if (mHint == null) {
			mHint = new TextView(getContext());
			mHint.setTextColor(Color.WHITE);
			mHint.setBackgroundColor(Color.argb(200, 0, 0, 0));
			mHint.setGravity(Gravity.CENTER);
			addView(mHint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
		mHint.setText(text);
		mHint.setVisibility(View.VISIBLE);
		mHint.bringToFront();
	}

	/** Takes the hints and invitations off the map, fading them out when animated. */
	public void removeInvitationsFromScreen(boolean animated) {
		if (mHint == null || mHint.getVisibility() != View.VISIBLE)
			return;
		if (animated)
			mHint.animate().alpha(0f).withEndAction(new Runnable() {
				public void run() {
					hide(mHint);
					mHint.setAlpha(1f);
				}
			});
		else
			hide(mHint);
	}

	private static void hide(View v) {
		if (v != null)
			v.setVisibility(View.GONE);
	}

	/** Playback hides the map's own controls: location button, scale, crosshair, mode bars. */
	public void disableMainUIComponents() {
		hide(mLocationButton);
		hide(mScaleLine);
		hide(mScaleText);
		hide(mSight);
		hide(mModeBar);
		hide(mHint);
	}

	/** During playback a pin thread redraws the overlay twice a second, so the track pin keeps up with the plots. */
	public void setIsPlayback(boolean playback) {
		mPlayback = playback;
		if (!playback) {
			stopSKIPinThread();
		} else if (mPinThread == null) {
			mPinThread = new Thread("skiPin") {
				public void run() {
					while (mPlayback && !isInterrupted()) {
						if (mOverlay != null)
							mOverlay.postInvalidate();
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
			mPinThread.start();
		}
	}

	public void stopSKIPinThread() {
		if (mPinThread != null) {
			mPinThread.interrupt();
			mPinThread = null;
		}
	}

	public void notifyConfigurationChanged(Configuration newConfig) {
		if (routeDetailsController != null)
			routeDetailsController.configurationChanged(newConfig);
		if (mOverlay != null)
			mOverlay.setViewsInPosition();
		requestLayout();
	}
}
