/*
 * Shows a square map image rendered by a native navigation manager, and lets pan, pinch, rotate
 * and animated zoom gestures move that image until the next render arrives. Gesture methods
 * rewrite the shared extents (west, east, north, south and metersPerPixel) and call loadMap, which
 * raises the redraw and force flags and notifies a monitor. A background DrawingThread wakes on
 * that monitor, or every 200 ms, passes the extents to the native manager and renders two passes
 * into a shared byte buffer. For each pass it posts a DrawerRunnable to the handler, which copies
 * the buffer into the screen bitmap under NavManager.drawSemaphore, overlays the previous image at
 * the pending pan offset, and invalidates the view. startDrawingThread needs the native manager to
 * be initialized first; destroyDrawingThread stops the thread and joins it.
 */
package it.brinotor.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.TrackItem;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.nativelib.NavManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.weather.WindViewController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TimeZone;

import galberio.navtrack.Track;

/**
 * The byte buffer, both screen bitmaps and the wait monitor are static, so every instance shares
 * them; the first instance built fixes the bitmap size.
 */
@SuppressLint("NewApi")
public class NMapView extends View {
	private static final String TAG = NMapView.class.getSimpleName();

	/**
	 * Target of native rendering; it is rewound and copied only while NavManager.drawSemaphore is
	 * held.
	 */
	private static ByteBuffer mMapImageByteBuffer;

	/**
	 * The drawing thread waits on this lock and signal() notifies it; because it is static, a
	 * signal from any instance wakes the waiting thread.
	 */
	private static final Object mMonitor = new Object();
	/**
	 * Incremented once per rendering pass by the drawing thread.
	 */
	public static int drawingCycle = 0;
	
	/**
	 * Latest rendered image; the drawable shown by onDraw wraps it.
	 */
	private static Bitmap mBitmapScreen;
	/**
	 * Copy of the previous image, drawn at the pending pan offset over the next pass so the map
	 * does not jump while it renders.
	 */
	private static Bitmap mOldBitmapScreen;
	/**
	 * extents is the live map window edited by gestures and read by the drawing thread; tmpExtents
	 * is the snapshot taken by zoomAtPoint before it moves the window.
	 */
	private MapInfos extents, tmpExtents;
	/**
	 * left, top, right and bottom are the centred drawable bounds; tmpSide remembers maxSide so
	 * checkAndRedraw can tell when the side changed.
	 */
	private int width, height, left, right, top, bottom, tmpSide;
	DrawingThread mDt;
	private boolean transparent;
	private Rect actualRect = new Rect();
	public boolean isTouching=false;
	private Thread mDrawingThread = null;
	public float zoomScale = 1.0f, prevZoomScale = 1.0f, zoomScaleCopy = 1.0f, prevZoomScaleCopy = 1.0f;;
	private ScaleAnimation animUp = null;
	/**
	 * Set by loadMap and cleared by the drawing thread when a cycle begins.
	 */
	private boolean mNeedRedraw = true;	
	private BitmapDrawable mDrawableBitmapScreen;
	/**
	 * True from a zoom-in animation until the next image is posted; it makes updateBound use
	 * zoomScale.
	 */
	private boolean isStretched = false;
	private boolean zoomDown = false;
	/**
	 * West and north of the last finished second pass; the first pass is skipped when both are
	 * unchanged.
	 */
	private int lastW = 0, lastN = 0;
	private boolean mIschartSelectorChangedFlag = false;
	/**
	 * Values are 1 while a pinch scale differs from 1, and 2 otherwise; a change from 1 to 2 marks
	 * the end of a pinch.
	 */
	private int mOldAction = 2, mNewAction = 2;
	/**
	 * Set once the DRAWING_TC pass has been shown; it lets setMultiTouchValues accept a new scale
	 * at the end of a pinch.
	 */
	private boolean mIsDrawingCycleCompleted = false;
	/**
	 * Makes the first pass render even when the window is unchanged; cleared when a DRAWING_TC
	 * image is shown.
	 */
	private boolean mForceDrawing = false;
	public volatile boolean stopDrawThread;
	public volatile boolean force = false;
	Paint px = new Paint();

	WindViewController winds = null;
	boolean isPinching = false;
	private Paint coveragePaint;
	
	public void setForceDrawing(boolean forceDrawing) {
		this.mForceDrawing = forceDrawing;
	}
	
	/**
	 * The flag forces the next first pass to render, and the drawing thread clears it when it
	 * does.
	 */
	public void setChartSelectorChanged(boolean changed) {
		this.mIschartSelectorChangedFlag = changed;
	}

	private boolean initialized;

	/**
	 * Takes the native map buffer and allocates both bitmaps only if no earlier instance did.
	 * minMPP defaults to 0.74, the lower bound zoomAtPoint enforces.
	 */
	public NMapView(Context context, MapInfos ext, boolean transparent) {
		super(context);

		// On the first instance the bitmaps do not exist yet, so clearBitmaps does nothing and
		// only the transparency flag and a wake-up signal take effect.
		autoTransparentSet();
		minMPP = 0.74;
		
		//init map image buffer
		mMapImageByteBuffer = BrinotorApplication.getAppConfig().getNavManager().getMapBuffer();
		
		if (mBitmapScreen==null)
			mBitmapScreen = Bitmap.createBitmap(ext.mapSize, ext.mapSize, Bitmap.Config.ARGB_8888);
		
		if (mOldBitmapScreen==null)
			mOldBitmapScreen = Bitmap.createBitmap(ext.mapSize, ext.mapSize, Bitmap.Config.ARGB_8888);
		
		mDrawableBitmapScreen = new BitmapDrawable(getResources(), mBitmapScreen);
		
		coveragePaint = new Paint();
		// Grey with alpha 100 of 255.
		coveragePaint.setColor(Color.argb(100, 110, 110, 110));
		
		extents = ext;
		initialized = true;
		tmpSide = ext.maxSide;
		nm = BrinotorApplication.getAppConfig().getNavManager();
		px.setARGB(0xFF, 0xF4, 0x00, 0x00);
		px.setStrokeWidth(3);
	}	
	
	public NavManager nm;
	/**
	 * The map is transparent only when an overlay other than NONE is selected and the chart is not
	 * in S57 mode. Both bitmaps are erased so no image drawn with the old setting stays on screen,
	 * and then a render is requested.
	 */
	public void autoTransparentSet() {
		clearBitmaps();
		
		SettingsData set = SettingsData.getInstance(getContext());

		final boolean s57mode = set.selectedMap.isS57Mode();
		if (set.mapOverlayV2 != MapOptionsWorker.MapOverlay.NONE && !s57mode) {
			transparent = true;
		} else {
			transparent = false;
		}
		clearBitmaps();
		refreshMap();
	}

	public void setTransparent(boolean bool)
	{
		setTransparent(bool, true);
	}
	
	/**
	 * The flag is read by the drawing thread on each native render; with refresh false it applies
	 * only at the next request.
	 */
	public void setTransparent(boolean bool, boolean refresh)
	{
		transparent = bool;
		if (refresh)
			refreshMap();
	}

	/**
	 * Refresh the current map based on the current zoom parameters.
	 */
	public void refreshMap() {
		loadMap();
	}

	/**
	 * The flags are set before the notify so the thread sees them once woken; if the notify comes
	 * while the thread is busy, its 200 ms timed wait still finds mNeedRedraw set.
	 */
	private void loadMap() {
		needRedraw(true);
		setForceDrawing(true);
		signal();
	}

	/**
	 * Returns without action until the native manager is initialized. It reuses an existing
	 * runnable and thread and starts the thread only when it is not alive. The handler h runs the
	 * posted DrawerRunnables and receives a message with what set to 0 after each new image.
	 */
	public void startDrawingThread(Handler h) {
		Log.i(TAG, "startDrawingThread");
		if (!BrinotorApplication.getAppConfig().getNavManager().isInitialized()) {
			Log.e(TAG, "startDrawingThread - application not yet initialized");
			return;
		}
		
		if (mDt == null) {
			mDt = new DrawingThread(h);
		}
		if (mDrawingThread == null) {
			mDrawingThread = new Thread(mDt, "dt");
		}
		if (mDrawingThread != null && !mDrawingThread.isAlive()) {
			stopDrawThread = false;
			mDrawingThread.start();
		}
	}
	/**
	 * Sets the stop flag before waking the thread, so it exits at once instead of finishing its
	 * 200 ms wait; NavManager.stopDrawing lets a native render in progress return early. After the
	 * join both references are cleared, so the next start builds a new runnable and thread.
	 */
	public void destroyDrawingThread() {
		Log.i(TAG, "destroyDrawingThread");
		stopDrawThread = true;
		if(mDrawingThread != null) {
			NavManager.stopDrawing();
			signal();
			try {
				mDrawingThread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "Exception in join:" + e.toString(), e);
			}
		}
		mDrawingThread = null;
		mDt = null;
	}

	public boolean getTouched() {
		return isTouching;
	}
	public void setTouched(boolean setting) {
		isTouching = setting;

	}

	private void needRedraw(boolean flag) {
		mNeedRedraw = flag;
	}

	public void signal() {
		synchronized (mMonitor) {
			mMonitor.notify();
		}
	}
	
	volatile LinkedList<ArticleInfo> mArticles;
	/**
	 * The cast succeeds only for a LinkedList; any other Queue throws ClassCastException.
	 */
	public void setArticleList(Queue<ArticleInfo> articles) {
		mArticles = (LinkedList<ArticleInfo>) articles;
	}

	/**
	 * Centers the map drawable inside the new layout.
	 *
	 * @param changed	whether or not the new viewlayout is different
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Centres a maxSide square in the view, e.g. width 1080 and maxSide 1024 give left 28 and
		// right 1052. Resetting tmpSide keeps checkAndRedraw from treating the layout as a side
		// change.
		width = r - l;
		height = b - t;

		left = (width - extents.maxSide) / 2;
		top = (height - extents.maxSide) / 2;
		right = ((width - extents.maxSide) / 2) + extents.maxSide;
		bottom = ((height - extents.maxSide) / 2) + extents.maxSide;

		mDrawableBitmapScreen.setBounds(left, top, right, bottom);
		tmpSide = extents.maxSide;
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Bitmap pixels per screen pixel, e.g. mapSize 2048 and maxSide 1024 give 2.0.
	 */
	public double getScaleFactor() {
		return (double) extents.mapSize / (double) extents.maxSide;
	}
	
	public double getMetersPerPixel() {
		return extents.metersPerPixel;
	}

	/**
	 * The listener is told only when the value really changes, and before callers rewrite the
	 * edges.
	 */
	private void setMetersPerPixel(double d) {
		double old = getMetersPerPixel();
		if (old != d) {
			extents.metersPerPixel = d;
			onZoomChanged();
		}
	}
	
	public interface OnZoomChange {
		public void onZoomChange(double mpp);
	}
	
	private OnZoomChange onZoomChangeListener;
	
	public void setOnZoomChangeListener(OnZoomChange listener) {
		onZoomChangeListener = listener;
	}
	
	private void onZoomChanged() {
		if (onZoomChangeListener != null)
			onZoomChangeListener.onZoomChange(getMetersPerPixel());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		if (initialized) {
			mDrawableBitmapScreen.draw(canvas);
			setVisibility(View.VISIBLE);
		}
	}

	/**
	 * eastNorthN holds the horizontal centre (east minus half the old width) and eastNorthE the
	 * vertical centre; the edges are rebuilt around them with the new width, then each is moved by
	 * one metersPerPixel. Example: east 10000, oldMPP 2, mapSize 1000, new mpp 1 gives centre 9000
	 * and half-width 500, so west 8499 and east 9499.
	 */
	private void calculateExtents(double oldMPP) {
		int eastNorthN = extents.getEast() - (int) ((oldMPP * (extents.mapSize)) / 2);
		int eastNorthE = extents.getNorth() - (int) ((oldMPP * (extents.mapSize)) / 2);
		int end = (int) ((extents.mapSize * extents.metersPerPixel) / 2);

		// aggiorno le estensioni rimuovendo l'offset introdotto
		// dalla nuova risoluzione
		extents.setWest((eastNorthN - end) - (int) extents.metersPerPixel);
		extents.setEast((eastNorthN + end) - (int) extents.metersPerPixel);
		extents.setNorth((eastNorthE + end) + (int) extents.metersPerPixel);
		extents.setSouth((eastNorthE - end) + (int) extents.metersPerPixel);
	}

	public void increaseZoomScale() {
		prevZoomScale = zoomScale;
		zoomScale *= 2;
	}

	public float getZoomScale() {
		return zoomScale;
	}
	
	public float getPrevZoomScale() {
		return prevZoomScale;
	}

	/**
	 * Turns the drawable's drag away from its centred place into map units, shifts west and south
	 * by it, and rebuilds east and north from the full width mapSize times metersPerPixel. A
	 * stretched image uses zoomScale and a zoomDown image uses its inverse. Example with offX 0:
	 * drawable left 40 px from centre, mpp 2, scale factor 2 and scale 1 move west by 160.
	 */
	public void updateBound() {
		float scale = 1.0f;
		if (isStretched)
			scale = zoomScale;
		else if (zoomDown)
			scale = 1.0f / zoomScale;
		
		int l = mDrawableBitmapScreen.getBounds().left - offX;
		int t = mDrawableBitmapScreen.getBounds().top + offY;

		final double scaleFactor = (double) extents.mapSize / (double) extents.maxSide;
		double end = (extents.metersPerPixel * scale) * scaleFactor;

		extents.setWest((int) (extents.getWest() - (((l - ((getWidth() - extents.maxSide) / 2)) * end))));
		extents.setSouth((int) (extents.getSouth() + ((t - ((getHeight() - extents.maxSide) / 2)) * end)));
			
		extents.setEast((int) (extents.getWest() + (extents.mapSize * extents.metersPerPixel)));
		extents.setNorth((int) (extents.getSouth() + (extents.mapSize * extents.metersPerPixel)));
	
		//Coordinate warping to avoid wrong center
		final int xMercCenter = extents.getEast() + ((extents.getWest() - extents.getEast()) / 2);
		// When the centre passes either limit the window is shifted by twice the limit, so it
		// reappears on the other side, e.g. a centre of 20100000 becomes -19976600.
		if (xMercCenter > 20038300L) {
			extents.setEast ((int)(extents.getEast() - 20038300L * 2));
			extents.setWest ((int)(extents.getWest() - 20038300L * 2));
		} else if (xMercCenter < -20038300L) {
			extents.setEast ((int)(extents.getEast() + 20038300L * 2));
			extents.setWest ((int)(extents.getWest() + 20038300L * 2));
		}
	
	}

	/**
	 * A render is requested when forced, or when the drawable no longer sits centred, as it does
	 * after scroll. If maxSide changed the window is recentred by calculateExtents at the same
	 * resolution; otherwise updateBound applies the drag. Returns true only when the extents were
	 * changed and a render was requested.
	 */
	public boolean checkAndRedraw(boolean force) {
		boolean needDrawing = false;
		boolean updateRect = false;
		Rect bounds = mDrawableBitmapScreen.getBounds();
				
		if (force || bounds.left != (getWidth() - extents.maxSide) / 2 || bounds.top != (getHeight() - extents.maxSide) / 2) {
			if (tmpSide != extents.maxSide) {
				calculateExtents(extents.metersPerPixel);
				tmpSide = extents.maxSide;
			}else
				updateBound();
			updateRect = true;
			needDrawing = true;
		} 


		if (needDrawing) {
			loadMap();
		}
		return updateRect;
	}

	/**
	 * Records the current bounds as the starting point for scroll, and the drag from the centred
	 * place. Each offset is updated only when nonzero, so a zero move keeps the earlier value.
	 * offY is positive when dragged upward.
	 */
	public void saveBounds() {

			actualRect = mDrawableBitmapScreen.copyBounds();
			if ((actualRect.left - left) != 0)
				offX = actualRect.left - left;
			if ((actualRect.top - top) != 0)
				offY = top - actualRect.top;

	}
	/**
	 * Returns 40 screen pixels expressed in map units
	 * @return radius in map units
	 */
	public int getScaledRadius() {
			
		return (int) (((float)((extents.getEast() - extents.getWest())) / (float)extents.maxSide) * 40);
		
	}
	private int offX,offY;
	/**
	 * Gesture distances are divided by the displayed scale so a stretched image follows the
	 * finger, e.g. zoomScale 2 turns 100 px into 50. Only the drawable moves; the extents change
	 * later through checkAndRedraw. actualRect is updated so successive calls add up.
	 */
	public void scroll(float distanceX, float distanceY) {
		
		float diff = zoomDown ? 1f/zoomScale : zoomScale;
		int top = actualRect.top - (int) (distanceY / diff);
		int left = actualRect.left - (int) (distanceX / diff);
			
		BitmapDrawable bd = mDrawableBitmapScreen;
		bd.setBounds(left, top, extents.maxSide + left, extents.maxSide + top);
		actualRect = bd.copyBounds();
		invalidate();
	}

	public void setMultiTouchValuesWithOsm(double xdelta, double ydelta, float newScale, float focusX, float focusY, int osmTileSize, float rotateAngle) {
		setMultiTouchValues(xdelta, ydelta, newScale, focusX, focusY, rotateAngle);
	}
	
	private float[] mTranslationOffsetArray = new float[2];
	/**
	 * Returns the gesture translation with its vertical part corrected so that, at newScale, the
	 * window stays between south -8450000 and north 15433199. The overrun is divided by the new
	 * units per pixel; if both limits are passed, the north correction is the one kept. The
	 * returned array is overwritten on each call.
	 */
	public float[] getRealScroll(double xdelta, double ydelta,float newScale){
		double scaleFactor = (double) extents.mapSize / (double) extents.maxSide;
		double end = extents.metersPerPixel / newScale;
		int eastNorthN = extents.getNorth() - (int) (extents.metersPerPixel * (extents.maxSide * scaleFactor) / 2);
		int end1 = (int) ((end * (extents.mapSize)) / 2);
		
		int north = eastNorthN + end1 + (int) (ydelta * scaleFactor * end);
		int south =eastNorthN - end1 + (int) (ydelta * scaleFactor * end);
		float fixY = 0;
		if(south < -8450000L) {
			fixY = (float)((-8450000L - south ) / end) ;
		}
		if(north > 15433199L) {
			fixY = (float)((15433199L - north) / end) ;
		}
		mTranslationOffsetArray[0] = (float)xdelta;
		mTranslationOffsetArray[1] = (float)ydelta + fixY;
		return mTranslationOffsetArray;
	}
	private float[] mRealTranslationOffsetArray = new float[2];
	private float mRealZoomScale = 1.0f;
	
	private Point tmpPoint = new Point();
	
	/**
	 * Handles each frame of a multi-touch gesture. The raw translation is stored for the drawing
	 * thread to shift the old image. The new resolution is metersPerPixel divided by newScale, and
	 * the window is rebuilt around the focus point so that point stays under the finger. It is
	 * then rotated about the old centre, wrapped at the horizontal limits, and a render is
	 * requested.
	 */
	public void setMultiTouchValues(final double xdelta, final double ydelta, final float newScale,final float focusX,final float focusY, final float rotateAngle) { 
		mRealTranslationOffsetArray[0] = (float)xdelta; 
		mRealTranslationOffsetArray[1] = (float)ydelta;

		mOldAction = mNewAction;
		if(newScale == 1.0f){
			mNewAction = 2; // 2: no scaling, used to detect the end of a scaling gesture (mOldAction == 1 && mNewAction == 2)
		}else{
			mNewAction = 1;
		}
		
		// On the frame that ends a pinch, the last pinch scale is kept for cropping unless a
		// drawing cycle has already finished since then.
		if(!(mOldAction == 1 && mNewAction == 2)
				|| mIsDrawingCycleCompleted){
			mRealZoomScale = newScale;
		}
		mIsDrawingCycleCompleted = false;
		
		int oldC_E =  extents.getWest()+ (extents.getEast() - extents.getWest()) / 2; 
		int oldC_N =  extents.getSouth()+ (extents.getNorth() - extents.getSouth()) / 2; 

		double scaleFactor = (double) extents.mapSize / (double) extents.maxSide;
		double end = extents.metersPerPixel / newScale;

		extents.fxyToMM(focusX, focusY, tmpPoint);
		int traCX = tmpPoint.x;
		int traCY = tmpPoint.y;

		// eastNorthN2 is the old horizontal centre and eastNorthE1 the old vertical centre;
		// maxSide times scaleFactor equals mapSize, so the half-width is mpp times mapSize over 2.
		int eastNorthN2 = extents.getWest() + (int) (extents.metersPerPixel * (extents.maxSide * scaleFactor) / 2);
		int eastNorthE1 = extents.getNorth() - (int) (extents.metersPerPixel * (extents.maxSide * scaleFactor) / 2);
		int end1 = (int) ((end * (extents.mapSize)) / 2);
		int xdu = (int)((xdelta*scaleFactor*end));
		int ydu= (int)((ydelta*scaleFactor*end));
		
		int eastTemp = (traCX - end1) - xdu;
		int westTemp = (traCX + end1) - xdu;
		int northTemp = (traCY + end1) + ydu;
		int southTemp = (traCY - end1) + ydu;
		// Moving each edge by the focus offset from the old centre divided by newScale keeps the
		// focus fixed on screen, e.g. old centre 0, focus 1000 and scale 2 give a new centre of
		// 500. eastTemp feeds west and westTemp feeds east.
		extents.setWest(eastTemp - (int)((traCX - eastNorthN2) / newScale));
		extents.setEast(westTemp - (int)((traCX - eastNorthN2) / newScale));
		extents.setNorth(northTemp - (int)((traCY - eastNorthE1) / newScale));
		extents.setSouth(southTemp - (int)((traCY - eastNorthE1) / newScale));

		setMetersPerPixel(end);

		int ris_E =  extents.getWest()+ (extents.getEast() - extents.getWest()) / 2; 
		int ris_N =  extents.getSouth()+ (extents.getNorth() - extents.getSouth()) / 2; 

		// Plane rotation of the new centre about the old one, e.g. 90 degrees turns an offset of
		// (100, 0) into (0, 100); the edges are then rebuilt around it, replacing the values set
		// above.
		if(rotateAngle != 0){
			// rotate the new center around the old one
			final float angle = (float) Math.toRadians(rotateAngle);
			final float centerE = ris_E, centerN = ris_N, pivotE = oldC_E, pivotN = oldC_N;
			ris_E = (int)(Math.cos(angle) * (centerE - pivotE) - Math.sin(angle) * (centerN - pivotN)  + pivotE);
			ris_N = (int)(Math.sin(angle) * (centerE - pivotE) + Math.cos(angle) * (centerN - pivotN)  + pivotN);

			extents.setWest(ris_E - (int) ((end * (extents.mapSize)) / 2));
			extents.setEast(ris_E + (int) ((end * (extents.mapSize)) / 2));
			extents.setNorth(ris_N + (int) ((end * (extents.mapSize)) / 2));
			extents.setSouth(ris_N - (int) ((end * (extents.mapSize)) / 2));	
		}

		Log.e("setMultiTouchValues", "extents.east " + extents.getEast() + " is limit: " + (extents.getEast() < -20038300L));
		//Coordinate warping to avoid wrong center
		if (ris_E < -20038300L) {
			Log.e("LIMITE EAST", "SUPERATOOOO " + extents.getEast());
			extents.setEast((int)(extents.getEast() + 20038300L * 2));
			extents.setWest((int)(extents.getWest() + 20038300L * 2));
		}
		if (ris_E > 20038300L) {
			Log.e("LIMITE EAST", "SUPERATOOOO " + extents.getEast());
			extents.setEast((int)(extents.getEast() - 20038300L * 2));
			extents.setWest((int)(extents.getWest() - 20038300L * 2));
		}

		refreshMap();
	}

	public void setWinds(WindViewController cw) {
		winds = cw;
	}
	
	/**
	 * Does nothing while an animation runs, or when halving would go below 0.395. Otherwise it
	 * halves metersPerPixel, raising any result of 1 or less to 0.79 (1.6 becomes 0.79), and
	 * rebuilds the edges around the old centre. A zero-length scale animation held after its end
	 * keeps the current image stretched until onAnimationEnd asks for a render. winds must be set
	 * beforehand, as the call is not null-checked.
	 */
	public void zoomUp() {
		if (isGoing())
			return;

		if (extents.metersPerPixel / 2 < 0.395)
			return;

		isZooming = true;
		
        increaseZoomScale();
    	final double oMPP = extents.metersPerPixel;

		setMetersPerPixel(extents.metersPerPixel / 2);

		if (extents.metersPerPixel <= 1) {
			setMetersPerPixel(0.79);
		}
		
		calculateExtents(oMPP);
		animUp = new ScaleAnimation(prevZoomScale, zoomScale, prevZoomScale, zoomScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animUp.setDuration(0);
		animUp.setFillAfter(true);
		startAnimation(animUp);
		
		winds.zoomUp();
		isStretched = true;
	}

	@Override
	public void startAnimation(Animation animation) {
		super.startAnimation(animation);
	}


	public boolean isGoing() {
		return getAnimation() != null && !getAnimation().hasEnded();
	}
	
	/**
	 * Builds, without starting, a 500 ms set that doubles the image about its centre and moves it
	 * by twice the tap offset, bringing the tapped point to the centre. Example: a tap at (700,
	 * 400) in a 1000 by 800 view gives offset (200, 0) and a translation of -400.
	 */
	protected AnimationSetCloneable getZoomAtPointAnimation(int x, int y) {
		final int mx = getWidth() / 2;
		final int my = getHeight() / 2;

		final int offX = x - mx;
		final int offY = y - my;

		final AnimationSetCloneable as = new AnimationSetCloneable(true);
		final TranslateAnimation tr = new TranslateAnimation(0, -offX * 2, 0, -offY * 2);
		final ScaleAnimation anim = new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		anim.setDuration(500);
		tr.setDuration(500);
		as.setDuration(500);

		as.addAnimation(anim);
		as.addAnimation(tr);
		
		return as;
	}
	
	/**
	 * Returns null while animating, or when halving would go below minMPP. Otherwise it moves the
	 * window so the tapped point becomes the centre (offset pixels times scale factor times mpp,
	 * e.g. 100 x 2 x 4 = 800 east), halves the resolution and rebuilds the edges. The animation
	 * stays applied after it ends, and a clone is returned so the caller can play the same motion
	 * elsewhere.
	 */
	public AnimationSet zoomAtPoint(int x, int y) {
		final int mx = getWidth() / 2;
		final int my = getHeight() / 2;

		final int offX = x - mx;
		final int offY = y - my;

		if (isGoing())
			return null;

		if (extents.metersPerPixel / 2 < minMPP)
			return null;
		
	    increaseZoomScale();
    	final double oMPP = extents.metersPerPixel;
		saveExtentsBeforeAnimation();
		extents.setWest((int) (extents.getWest() + (offX) * ((double) extents.mapSize / (double) extents.maxSide) * oMPP));
		extents.setEast((int) (extents.getEast() + (offX) * ((double) extents.mapSize / (double) extents.maxSide) * oMPP));
		extents.setNorth((int) (extents.getNorth() - (offY) * ((double) extents.mapSize / (double) extents.maxSide) * oMPP));
		extents.setSouth((int) (extents.getSouth() - (offY) * ((double) extents.mapSize / (double) extents.maxSide) * oMPP));
		
		setMetersPerPixel(extents.metersPerPixel / 2);
		calculateExtents(oMPP);

		final float from =prevZoomScale;
		final float to = zoomScale;

		final AnimationSetCloneable as = new AnimationSetCloneable(true);
		final TranslateAnimation tr = new TranslateAnimation(0, -offX * 2, 0, -offY * 2);
		final ScaleAnimation anim = new ScaleAnimation(from, to, from, to, 	Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		anim.setDuration(500);
		anim.setDuration(500);
		tr.setDuration(500);
		as.setDuration(500);

		as.addAnimation(anim);
		as.addAnimation(tr);
		as.setFillAfter(true);

		isStretched = true;	
		startAnimation(as);
		return as.clone();
	}

	/**
	 * Field-by-field copy, so the window before the zoom can still be read through getTmpExtents
	 * after extents change.
	 */
	protected void saveExtentsBeforeAnimation() {
		 tmpExtents = new MapInfos();
		 tmpExtents.setEast (extents.getEast());
		 tmpExtents.mapSize = extents.mapSize;
		 tmpExtents.maxSide = extents.maxSide;
		 tmpExtents.metersPerPixel = extents.metersPerPixel;
		 tmpExtents.setNorth(extents.getNorth());
		 tmpExtents.originX = extents.originX;
		 tmpExtents.originY = extents.originY;
		 tmpExtents.setSouth(extents.getSouth());
		 tmpExtents.setWest(extents.getWest());
		
	}

	public MapInfos getTmpExtents (){
		return tmpExtents;
	}
	
	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
		
	}

	private void activateUgc() {
		nm.syncActivateUgc(true);
	}

	/**
	 * After a zoom animation finishes, enables user content drawing in the native manager and
	 * requests a render at the new extents.
	 */
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		setVisibility(View.INVISIBLE);
		activateUgc();
		loadMap();
		setVisibility(View.VISIBLE);
	}

	/**
	 * Sets a window of mapSize times mpu centred on the point, e.g. mpu 2 and mapSize 1000 put
	 * each edge 1000 units away.
	 */
	public void setCenterAtZoomLevel(Point mercator, int mpu) {
		int coordX = mercator.x;
		int coordY = mercator.y;

		setMetersPerPixel(mpu);

		extents.setWest(coordX - (int)((extents.mapSize * extents.metersPerPixel) / 2));
		extents.setEast((int)((extents.mapSize * extents.metersPerPixel) / 2) + coordX);
		extents.setNorth((int)((extents.mapSize * extents.metersPerPixel) / 2) + coordY);
		extents.setSouth(coordY - (int)((extents.mapSize * extents.metersPerPixel) / 2));
		loadMap();
	}
	
	public void setCenterZoomed(Point mercator, double mpu) {
		int coordX = mercator.x;
		int coordY = mercator.y;

		setMetersPerPixel(mpu);

		extents.setWest(coordX - (int)((extents.mapSize * extents.metersPerPixel) / 2));
		extents.setEast((int)((extents.mapSize * extents.metersPerPixel) / 2) + coordX);
		extents.setNorth((int)((extents.mapSize * extents.metersPerPixel) / 2) + coordY);
		extents.setSouth(coordY - (int)((extents.mapSize * extents.metersPerPixel) / 2));
		loadMap();
	}

	/**
	 * Uses a resolution of 1.5.
	 */
	public void setCenterZoomed(Point mercator) {
		setCenterZoomed(mercator, 1.5);
	}
	
	/**
	 * Keeps the current resolution and only moves the centre.
	 */
	public void setCenterNotZoomed(Point mercator) {
		int coordX = mercator.x;
		int coordY = mercator.y;
		
		extents.setWest(coordX - (int)((extents.mapSize * extents.metersPerPixel) / 2));
		extents.setEast((int)((extents.mapSize * extents.metersPerPixel) / 2) + coordX);
		extents.setNorth((int)((extents.mapSize * extents.metersPerPixel) / 2) + coordY);
		extents.setSouth(coordY - (int)((extents.mapSize * extents.metersPerPixel) / 2));
		loadMap();
	}
	
	/**
	 * Keeps the current centre and only changes the resolution.
	 */
	public void setCenterZoomed(double mpu) {
		int coordX =  extents.getWest()+ (extents.getEast() - extents.getWest()) / 2; 
		int coordY =  extents.getSouth()+ (extents.getNorth() - extents.getSouth()) / 2; 

		setMetersPerPixel(mpu);

		extents.setWest(coordX - (int)((extents.mapSize * extents.metersPerPixel) / 2));
		extents.setEast((int)((extents.mapSize * extents.metersPerPixel) / 2) + coordX);
		extents.setNorth((int)((extents.mapSize * extents.metersPerPixel) / 2) + coordY);
		extents.setSouth(coordY - (int)((extents.mapSize * extents.metersPerPixel) / 2));
		loadMap();
	}
	
	public void clearScreen() {
		if(mBitmapScreen != null) {
			mBitmapScreen.eraseColor(Color.TRANSPARENT);
		}
	}
	
	/**
	 * Only mBitmapScreen is null-checked; the constructor creates both bitmaps together.
	 */
	public void clearBitmaps() {
		if(mBitmapScreen != null) {
			mBitmapScreen.eraseColor(Color.TRANSPARENT);
			mOldBitmapScreen.eraseColor(Color.TRANSPARENT);
		}
	}
	
	boolean isZooming;
	Track track;
	/**
	 * A null item leaves the previous track in place.
	 */
	public void setTrack(TrackItem trackItem) {	
		if (trackItem != null)
			track = trackItem.getTrack();
	}
	
	private double minMPP;

	public double getMinMPP() {
		return minMPP;
	}

	public void setMinMPP(double minMPP) {
		this.minMPP = minMPP;
	}
	
	/**
	 * Runs on its own thread: it waits for requests, renders through the native manager and posts
	 * results to drawHandler.
	 */
	private class DrawingThread implements Runnable {
		private final String TAG = DrawingThread.class.getSimpleName();
		private long TEN_MINUTES_MILLIS = 10 * 60 * 1000;
		/**
		 * Computed once, when the runnable is built, from the extents at that time: screen pixels
		 * per bitmap pixel, e.g. 1024 over 2048 is 0.5.
		 */
		private final float mMapStrechZoomScale = (float)extents.maxSide / (float)extents.mapSize; 
		/**
		 * mOffsetX and mOffsetY hold the pan accumulated since the old image was last placed, in
		 * screen pixels.
		 */
		float mOldOffsetX = 0, mOldOffsetY = 0, mOffsetX = 0, mOffsetY = 0;
		float mZoomScale = 1;
		private Calendar mCurrentDate;

		public DrawingThread(Handler h) {
			drawHandler = h;
			mCurrentDate = null;
		}

		/**
		 * Sends the current UTC date and time to the native manager on the first call (diff stays
		 * 0) and again once ten minutes have passed. The month is raised by one because Calendar
		 * months start at zero. now uses GMT, so both offsets are 0 and the hour is unchanged.
		 */
		private void setTideAndCurrentDate() {
			Calendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			long diff = 0;
			if (null != mCurrentDate) {
				long actual = now.getTimeInMillis();
				long old = mCurrentDate.getTimeInMillis();
				diff = actual - old;
			}
			if (diff >= TEN_MINUTES_MILLIS || 0 == diff) {
				mCurrentDate = new GregorianCalendar();
				int year = now.get(Calendar.YEAR);
				int month = now.get(Calendar.MONTH) + 1;
				int day = now.get(Calendar.DAY_OF_MONTH);

				int zoneOffsetHours = now.get(Calendar.ZONE_OFFSET) / (60 * 60 * 1000);
				int DSTOffsetHours = now.get(Calendar.DST_OFFSET) / (60 * 60 * 1000);

				int currentGMTOffset = zoneOffsetHours + DSTOffsetHours;

				// now is a GMT calendar, so both offsets are 0 and the date and hour are already
				// GMT.
				int hour = (now.get(Calendar.HOUR_OF_DAY) + 24 - currentGMTOffset) % 24;
				int minutes = now.get(Calendar.MINUTE);
				int seconds = now.get(Calendar.SECOND);
				int millis = now.get(Calendar.MILLISECOND);
				nm.setDateTime(year, month, day, hour, minutes, seconds, millis);
			}			
		}
		
		/**
		 * The DRAWING_TC pass first updates the date, then the native manager renders into the
		 * shared buffer using the current transparency.
		 */
		private void threadDrawMap2(DrawStatusType status) {
			if (Log.isLoggable(TAG, Log.VERBOSE))
				Log.v(TAG, "threadDrawMap2 : status=" + status + " @ " + NMapView.this.toString());
			
			if (status == DrawStatusType.DRAWING_TC) {
				setTideAndCurrentDate();
			}
				
			nm.newDrawMap2(mMapImageByteBuffer, status, transparent, true);
		}
	
		/**
		 * Values other than 0, 1 and 2 give "UNKOWN".
		 */
		String getStatusAsString(int drawingAreaAndLine) {
			String retVal = "UNKOWN";
			if (drawingAreaAndLine == 0)
				retVal = "DRAWING_AREA_AND_LINE";
			else if (drawingAreaAndLine == 1) 
				retVal = "DRAWING_POINTS";
			else if (drawingAreaAndLine == 2) 
				retVal = "DRAWING_TC";
			return retVal;
		}

		private void clearBitmap(Bitmap bitmap) {
			bitmap.eraseColor(Color.TRANSPARENT);
		}

		/**
		 * Runs on the handler's thread after a new image has been copied. A DRAWING_TC image is
		 * kept as the old image and marks the cycle complete. For other passes without a pending
		 * scale, the old image is drawn at the pan offset converted to bitmap pixels (50 px at 0.5
		 * becomes 100) and the result becomes the old image. With a pending scale, the old image
		 * is erased. The offset is reset in every case.
		 */
		private void croppingOldChartOnTheNewOne(DrawStatusType drawStatusType) {
			if (drawStatusType   == DrawStatusType.DRAWING_TC) {
				if (mZoomScale != 1) {
					mZoomScale = 1;
				} 
				
				mOldBitmapScreen = mBitmapScreen.copy(Bitmap.Config.ARGB_8888, true);
				
				mForceDrawing = false;	
				mIsDrawingCycleCompleted = true;
			} else if (drawStatusType == DrawStatusType.DRAWING_AREA_AND_LINE
					|| drawStatusType == DrawStatusType.DRAWING_POINTS){
				mIsDrawingCycleCompleted = false;
				Canvas canvas = new Canvas(mBitmapScreen);

				Paint paint = new Paint();
				final float offsetXTrans = mOffsetX / mMapStrechZoomScale;
				final float offsetYTrans = mOffsetY / mMapStrechZoomScale;
				if (mZoomScale == 1) {
					if (Log.isLoggable(TAG, Log.DEBUG))
						Log.d(TAG, "DrawingThreadTestLeo - Cropping : " + this.toString() + " @ " + NMapView.this.toString());
					canvas.drawBitmap(mOldBitmapScreen,	offsetXTrans, offsetYTrans, paint);
					mOldBitmapScreen = mBitmapScreen.copy(Bitmap.Config.ARGB_8888, true);
				} else {
					clearBitmap(mOldBitmapScreen);
				}
			}
			
			mOffsetX = mOffsetY = 0;			
		}
		
		// set new translation zoom scale, in case of multigesture zoom -> use new zoom scale for sub map area cropping
		// in case of multi translation -> full forwarding of data
		private void setOffsetAndScale() {
			final float currentTransX = mRealTranslationOffsetArray[0];
			final float currentTransY = mRealTranslationOffsetArray[1];
			
			mRealTranslationOffsetArray[0] = 0;
			mRealTranslationOffsetArray[1] = 0;
			
			mOldOffsetX = mOffsetX;
			mOldOffsetY = mOffsetY;
			mOffsetX =  mOldOffsetX + currentTransX;
			mOffsetY =  mOldOffsetY + currentTransY;
			mZoomScale = mRealZoomScale;
		}

		/**
		 * Built by the drawing thread for one pass and run by drawHandler; the status integer
		 * selects the crop behaviour.
		 */
		private class DrawerRunnable implements Runnable {
			private final String TAG = DrawerRunnable.class.getSimpleName();
			private int mDrawStatusTypeRunnable;
			
			public DrawerRunnable(int statusType, int west, int north) {
				mDrawStatusTypeRunnable = statusType;
			}

			@Override
			public void run() {
				// When the copy fails the screen keeps its previous image.
				if (!copyMapImageByteBuffer()) {
					Log.w(TAG, "Failed to copy bitmap, returning from DrawerRunnable.run() this time...");
				} else {
					croppingOldChartOnTheNewOne(DrawStatusType.convert(mDrawStatusTypeRunnable));
					mDrawableBitmapScreen = new BitmapDrawable(getResources(),
							mBitmapScreen);
					
					// All four bounds stay zero until onLayout has run, so the drawable is centred
					// from the current size instead.
					if (left == 0 && right == 0 && top == 0 && bottom == 0) {
						left = (getWidth() - extents.maxSide) / 2;
						top = (getHeight() - extents.maxSide) / 2;
						right = ((getWidth() - extents.maxSide) / 2) + extents.maxSide;
						bottom = ((getHeight() - extents.maxSide) / 2) + extents.maxSide;
					}
					
					BitmapDrawable bm =mDrawableBitmapScreen;
					bm.setBounds(left, top, right, bottom);
					if (Log.isLoggable(TAG, Log.VERBOSE))
						Log.v(TAG, "mDrawableBitmapScreen initialized : " + bm + " " + this.toString() + " @ " + NMapView.this.toString());
		
			
					// A finished animation is cleared so its held stretch stops applying to the
					// new image; one still running is left alone.
					if (getAnimation() == null || getAnimation().hasEnded()) { 
						NMapView.this.clearAnimation();
					} 
					
					// handleMessage is called directly, so the handler code runs synchronously
					// here, before the view is invalidated.
					Message msg = new Message();
					msg.what = 0;
					drawHandler.handleMessage(msg);
					if (Log.isLoggable(TAG, Log.VERBOSE))
						Log.v(TAG, "drawHandler message sent : " + drawHandler.toString() + " " + this.toString() + " @ " + NMapView.this.toString());
					
					isStretched = false;
					zoomDown = false;
			
					invalidate();
					setVisibility(View.VISIBLE);
				}
			}
			
			/**
			 * locks the navMgr drawSemaphore, copies the data contained in mMapImageByteBuffer to mBitmapScreen and releases the semaphore
			 * 
			 * @return true if the mBitmapScreen has been updated, false if a problem occurs while locking the drawSemaphore or copying
			 */
			private boolean copyMapImageByteBuffer() {
				boolean retVal = true;
				try {
					NavManager.drawSemaphore.acquire();
					if (Log.isLoggable(TAG, Log.VERBOSE))
						Log.v(TAG, "NavManager.drawSemaphore taken : " + this.toString() + " @ " + NMapView.this.toString());
					
					try {
						if (mMapImageByteBuffer != null) {
							mMapImageByteBuffer.rewind();
							mBitmapScreen.copyPixelsFromBuffer(mMapImageByteBuffer);
						}
					} catch (Exception e) {
						retVal = false;
						Log.e(TAG, "Exception while holding NavManager.drawSemaphore : " + e.toString(), e);
					}  finally {
						NavManager.drawSemaphore.release();
						if (Log.isLoggable(TAG, Log.VERBOSE))
							Log.v(TAG, "NavManager.drawSemaphore released : " + this.toString() + " @ " + NMapView.this.toString());
					}
				} catch (InterruptedException e) {
					Log.w(TAG, "Failed aquiring NavManager.drawSemaphore : " + e.toString(), e);
					return false;
				}
				return retVal;
			}

		}

		@Override
		public void run() {
			while (!stopDrawThread) {
				//Wait for signal
				synchronized (mMonitor) {
					try {
						mMonitor.wait(200);
					} catch (InterruptedException e) {
						break;
					}
				}

				if (stopDrawThread)
					break;
				
				// The flag is cleared before rendering, so a request made during this cycle sets
				// it again and leads to another cycle.
				if (mNeedRedraw) {
					mNeedRedraw = false;
					// Pass 1 renders DRAWING_POINTS and pass 2 DRAWING_TC; the offset and scale
					// are taken only at the start of pass 1.
					for (int y = 1; y < 3; y++) {
						if (y == 1) {
							setOffsetAndScale();
						}
						
						drawingCycle++;

						// The buffer position is reset while holding the semaphore, so it does not
						// move during a DrawerRunnable copy.
						try {
							NavManager.drawSemaphore.acquire();
						} catch (Exception e) { 
							Log.e(TAG, "Exception while acquiring drawing mutex: " + e.toString());
						} finally {
							if (mMapImageByteBuffer != null)
								mMapImageByteBuffer.position(0);
							NavManager.drawSemaphore.release();
						}

						int mW, mN;
						// The edges go to the native manager under the extents lock; mW and mN are
						// kept to detect a move during rendering.
						synchronized(extents) {
							mW = extents.getWest();
							mN = extents.getNorth();
							nm.selectMapArea(extents.getWest(), extents.getSouth(), extents.getEast(), extents.getNorth());
						}
						
						// The cycle stops before pass 1 when the window matches the last finished
						// pass 2 and nothing forces drawing; once pass 1 has run, pass 2 always
						// renders.
						if (y != 1 || lastW != mW || lastN != mN || mIschartSelectorChangedFlag || mForceDrawing) {
							mIschartSelectorChangedFlag = false;

							threadDrawMap2(DrawStatusType.convert(y));
							
							if (stopDrawThread) {
								Log.i(TAG, "drawMap has been interrupted");
								return;
							}

							// A touch or a window move during rendering makes this result stale: y
							// becomes 0, the continue raises it to 1 so pass 1 reruns, and pending
							// images are dropped.
							if (isTouching || mW != extents.getWest() || mN != extents.getNorth()) {
								// the map changed meanwhile: restart from the first drawing pass
								y = 0;
								mIsDrawingCycleCompleted = false;
								drawHandler.removeCallbacksAndMessages(null);
								continue;
							}

							if (force) {
								force = false;
							}

							// Removing earlier callbacks means only the newest pass image is
							// posted; lastW and lastN are stored only after pass 2.
							drawHandler.removeCallbacksAndMessages(null);
							drawer = new DrawerRunnable(y, mW, mN);
							drawHandler.post(drawer);
							if (y == 2) {
								lastW = mW;
								lastN = mN;
							}
						} else {
							break;
						}
					}
				}
			}			
		}
		
		/**
		 * Writes the bitmap as a PNG under appPath; exceptions are printed and not rethrown.
		 */
		private void saveImageUtilityFunction(Bitmap bitmap, String filename){
			File f = new File(ApplicationCommonPaths.appPath, filename);
			try {
				OutputStream fOutStream = new FileOutputStream(f);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutStream);
				fOutStream.flush();
				fOutStream.close();

			} catch (Exception e) {
				e.printStackTrace();
			}    	    
		}
	}
	/**
	 * Set from the DrawingThread constructor; DrawerRunnables post to it and call it.
	 */
	private Handler drawHandler;
	private Runnable drawer;
	
	public boolean isThreadGoing() {
		return (mDrawingThread != null && mDrawingThread.isAlive());
	}
	
	/**
	 * convert maps 0, 1 and 2 to the constants in declaration order, e.g. 2 gives DRAWING_TC; any
	 * other value gives null.
	 */
	public static enum DrawStatusType {
		DRAWING_AREA_AND_LINE, DRAWING_POINTS, DRAWING_TC;
		
		public static DrawStatusType convert(int value) {
			DrawStatusType ret = null;
			
			switch (value) {
				case 0:
					ret = DRAWING_AREA_AND_LINE;
					break;
				case 1:
					ret = DRAWING_POINTS;
					break;
				case 2:
					ret = DRAWING_TC;
					break;
			}
			
			return ret;
		}
	}

	/**
	 * This constructor always throws after zeroing the bounds, so the view cannot be inflated from
	 * a layout; it has to be built with the (Context, MapInfos, boolean) constructor.
	 */
	public NMapView(Context context, AttributeSet attrs) throws Exception {
		super(context, attrs);
		left = 0;
		right = 0;
		top = 0;
		bottom = 0;
		throw new Exception("Uninplemented");
	}
	
}
