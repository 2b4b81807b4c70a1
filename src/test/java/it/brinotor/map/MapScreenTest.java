/*
 * Robolectric tests of the map screen: the engine's chart drawn on open, the tide time sent in
 * GMT, pan, double tap and pinch, GPS following, saving and restoring the extents across pause,
 * and the back key. The static helpers (field, find, main, extents, box, fix, gpsOn, assertCentre)
 * are shared with MapOverlaysTest. touch() builds multi-finger events over a view and sends them
 * through the activity, keeping one down time for a whole gesture. Maps opened through openMap()
 * are listed so the @After method stops their drawing threads, and @Before clears the location
 * manager singleton before each test.
 */
package it.brinotor.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import galberio.navnetwork.NavBasemapsDownloader;

import it.brinotor.BrinotorApplication;
import it.brinotor.CommonBase;
import it.brinotor.MainActivity;
import it.brinotor.TestApp;
import it.brinotor.common.NLocationManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

/** The map screen: chart, gestures, GPS follow, pause/resume, exit. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MapScreenTest {

	static Object field(Class<?> c, Object o, String name) {
		// o is null for a static field; a reflection failure becomes an AssertionError, so callers
		// need not declare it.
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException x) {
			throw new AssertionError(x);
		}
	}

	static <T extends View> T find(View v, Class<T> cls) {
		// Depth first, v itself included; null when no view of that class is found.
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), cls);
			if (t != null)
				return t;
		}
		return null;
	}

	static NMainView main(Activity a) {
		return find(a.findViewById(R.id.mainviewFrame), NMainView.class);
	}

	static MapInfos extents(Activity a) {
		// The extents object the view itself holds, so the tests read it again after gestures to
		// see the changes.
		return (MapInfos) field(NMainView.class, main(a), "mExtents");
	}

	static int[] box(MapInfos e) {
		// West, south, east, north: the order in which the engine's sArea is compared.
		return new int[] { e.getWest(), e.getSouth(), e.getEast(), e.getNorth() };
	}

	/** Waits until the engine has been asked for the area the extents now hold. */
	static boolean engineAskedFor(MapInfos e) {
		// Polls for up to 5 s until the engine's static sArea equals the extents' box.
		return TestApp.waitFor(() -> Arrays.equals(box(e), (int[]) field(navnative.Engine.class, null, "sArea")), 5000);
	}

	/**
	 * Shared by every event of one gesture.
	 */
	private long downTime;

	/** A touch event on the screen over v, fingers at (x, y) pairs of v, t ms into the gesture. */
	void touch(Activity a, View v, int action, long t, float... xy) {
		// Only a down at t 0 starts a new gesture; the double tap's second down at t 150 keeps the
		// first down time, so its event time is 150 ms after the first.
		if (action == MotionEvent.ACTION_DOWN && t == 0)
			downTime = SystemClock.uptimeMillis();
		int[] o = new int[2];
		// The view's window offset is added, so the xy pairs are relative to v while the activity
		// receives window coordinates.
		v.getLocationInWindow(o);
		// One pointer per (x, y) pair, with ids 0, 1 and so on in pair order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = o[0] + xy[2 * i];
			pc[i].y = o[1] + xy[2 * i + 1];
		}
		// Pressure 1 and size 1 from the touchscreen source, dispatched through the activity so it
		// reaches the view the way a real touch does.
		a.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** A one-finger drag by (dx, dy) from the centre of v. */
	void drag(Activity a, View v, float dx, float dy) {
		// From the centre, four moves 20 ms apart each add a quarter of the offset, and the finger
		// lifts at 100 ms; a dx of 100 moves through +25, +50, +75 and +100.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		touch(a, v, MotionEvent.ACTION_DOWN, 0, x, y);
		for (int i = 1; i <= 4; i++)
			touch(a, v, MotionEvent.ACTION_MOVE, 20 * i, x + dx * i / 4, y + dy * i / 4);
		touch(a, v, MotionEvent.ACTION_UP, 100, x + dx, y + dy);
	}

	@Test
	public void opensAndShowsTheEnginesChart() throws Exception {
		Activity a = openMap().get();
		NMapView map = find(main(a), NMapView.class);
		// The map view must be shown with its drawing thread running.
		assertTrue(map.isShown() && map.isThreadGoing());
		assertTrue(engineAskedFor(extents(a)));
		// The screen bitmap is a static field, read by reflection and sampled every 7 pixels in
		// both directions.
		Bitmap b = (Bitmap) field(NMapView.class, null, "mBitmapScreen");
		Set<Integer> colours = new HashSet<>();
		for (int y = 0; y < b.getHeight(); y += 7)
			for (int x = 0; x < b.getWidth(); x += 7)
				colours.add(b.getPixel(x, y));
		// No sample may be transparent, and at least two colours must appear.
		assertFalse(colours.contains(Color.TRANSPARENT));
		assertTrue("chart and sea", colours.size() >= 2);
	}

	@Test
	public void tidesAndCurrentsAreDrawnForTheGmtTime() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // five and a half hours ahead of GMT
		try {
			// Cleared so that the wait below sees only the time this open sends.
			ReflectionHelpers.setStaticField(navnative.Engine.class, "sDateTime", null);
			openMap();
			assertTrue(TestApp.waitFor(() -> field(navnative.Engine.class, null, "sDateTime") != null, 5000));
			int[] t = (int[]) field(navnative.Engine.class, null, "sDateTime");
			Calendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			// Calendar counts months from 0, while the engine's array counts them from 1.
			gmt.set(t[0], t[1] - 1, t[2], t[3], t[4], t[5]);
			// Within 60000 ms of now only when read as GMT; read as local Kolkata time it would be
			// 19800000 ms off.
			assertEquals(System.currentTimeMillis(), gmt.getTimeInMillis(), 60000);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void pansZoomsAndRedrawsForTheNewExtents() throws Exception {
		Activity a = openMap().get();
		NMainView v = main(a);
		MapInfos e = extents(a);
		double mpp = e.metersPerPixel;
		int[] before = box(e);
		// Dragging right by 100 px keeps the scale and lowers both west and east.
		drag(a, v, 100, 0);
		assertEquals(mpp, e.metersPerPixel, 1e-9);
		assertTrue("shows what lay west", e.getWest() < before[0] && e.getEast() < before[2]);
		assertTrue(engineAskedFor(e));

		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		// Down and up at 0 and 50 ms, then again at 150 and 200 ms, make one double tap at the
		// centre.
		touch(a, v, MotionEvent.ACTION_DOWN, 0, x, y);
		touch(a, v, MotionEvent.ACTION_UP, 50, x, y);
		touch(a, v, MotionEvent.ACTION_DOWN, 150, x, y);
		touch(a, v, MotionEvent.ACTION_UP, 200, x, y);
		assertEquals("double tap zooms in", mpp / 2, e.metersPerPixel, 1e-6);
		NMapView mv = find(v, NMapView.class);
		TestApp.idle(600);
		assertTrue("ended, or cleared by a redraw (the update check a second after the drag)", mv.getAnimation() == null || mv.getAnimation().hasEnded());
		mv.onAnimationEnd(); // the framework's call when a view's animation ends; Robolectric's animation runner leaves it out
		assertTrue(engineAskedFor(e));

		// Puts pointer index 1 into the action, for the second finger's down and up.
		final int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The fingers start 300 px apart and close to 240 and then 180, at 30 and 60 ms, which
		// must raise the scale to more than 1.2 times what the double tap left.
		touch(a, v, MotionEvent.ACTION_DOWN, 0, x - 150, y);
		touch(a, v, MotionEvent.ACTION_POINTER_DOWN | second, 10, x - 150, y, x + 150, y);
		for (int d = 120; d >= 90; d -= 30)
			touch(a, v, MotionEvent.ACTION_MOVE, 150 - d, x - d, y, x + d, y);
		touch(a, v, MotionEvent.ACTION_POINTER_UP | second, 80, x - 90, y, x + 90, y);
		touch(a, v, MotionEvent.ACTION_UP, 90, x - 90, y);
		assertTrue("pinch zooms out", e.metersPerPixel > mpp / 2 * 1.2);
		assertTrue(engineAskedFor(e));
	}

	/** The maps this test opened. A map left open keeps drawing, and asks the engine for its own area, in later tests too. */
	private final List<Activity> opened = new ArrayList<>();

	ActivityController<? extends Activity> openMap() throws IOException {
		// Recorded so that the @After method can stop this map's drawing.
		ActivityController<? extends Activity> map = TestApp.openMap();
		opened.add(map.get());
		return map;
	}

	/** Stops their drawing, so that a later test's engine checks see only its own map. */
	@After
	public void stopDrawingTheMaps() {
		for (Activity a : opened)
			find(main(a), NMapView.class).destroyDrawingThread();
	}

	/** The app's location manager is a process singleton: a former test's application held it. */
	@Before
	public void newLocationManager() throws Exception {
		Field f = NLocationManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		// Cleared by reflection, so the next use builds a fresh manager for this test's
		// application.
		f.set(null, null);
	}

	/** GPS on, a first fix, location button. */
	static ShadowLocationManager gpsOn(Activity a, Location first) {
		ShadowLocationManager gps = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
		// The provider is enabled and the first fix sent before the click, so following starts
		// from a known fix.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps.simulateLocation(first);
		TestApp.idle(100);
		a.findViewById(R.id.locationButton).performClick();
		return gps;
	}

	@Test
	public void locationButtonFollowsTheGpsFix() throws Exception {
		Activity a = openMap().get();
		// The button is checked and the map centred on the fix, within 2 units.
		ShadowLocationManager gps = gpsOn(a, fix(44.4, 8.9));
		CheckBox button = a.findViewById(R.id.locationButton);
		MapInfos e = extents(a);
		assertTrue(button.isChecked());
		assertCentre(e, fix(44.4, 8.9));

		TestApp.idle(1000); // the app asks for a fix a second
		// A new fix moves the centre with it.
		gps.simulateLocation(fix(44.5, 9.2));
		TestApp.idle(100);
		assertCentre(e, fix(44.5, 9.2));

		// A pan stops following.
		drag(a, main(a), 60, 60);
		TestApp.idle(1100); // the map screen's receivers: the location button's, then a second later the update check's
		assertFalse("a pan stops following", button.isChecked());
		// The engine's sUpdateCentre holds the centre it was last asked to update around, and it
		// must be the centre the pan left.
		galberio.NavGeoPoint asked = (galberio.NavGeoPoint) field(navnative.Engine.class, null, "sUpdateCentre");
		assertCentre(e, new Point(asked.getX(), asked.getY()));
		int[] moved = box(e);
		// With following off, a later fix leaves the box as the pan left it.
		gps.simulateLocation(fix(44.6, 9.4));
		TestApp.idle(100);
		assertArrayEquals(moved, box(e));
	}

	static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Each fix carries the elapsed realtime at which it was made, so later fixes are newer.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	static void assertCentre(MapInfos e, Location l) {
		// The fix is turned into engine map units by NavManager.latLongToMm before comparing.
		assertCentre(e, NavManager.latLongToMm(l));
	}

	static void assertCentre(MapInfos e, Point p) {
		// Within 2 units on each axis.
		assertEquals(p.x, e.getCenterX(), 2);
		assertEquals(p.y, e.getCenterY(), 2);
	}

	@Test
	public void pauseSavesTheExtentsAndResumeRestoresThem() throws Exception {
		ActivityController<? extends Activity> c = openMap();
		// Zoomed once, so the extents checked are the ones this test set.
		c.get().findViewById(R.id.zoomup).performClick();
		int[] shown = box(extents(c.get()));
		NMapView map = find(main(c.get()), NMapView.class);
		// Pause stops the drawing thread, and SavedData for Boating holds the shown box.
		c.pause();
		assertFalse(map.isThreadGoing());
		SavedData saved = new SavedData("Boating");
		assertArrayEquals(shown, new int[] { saved.west, saved.south, saved.east, saved.north });
		// Resume restarts drawing at the same box.
		c.resume();
		assertTrue(map.isThreadGoing());
		assertArrayEquals(shown, box(extents(c.get())));
		c.pause();
		// a drawing thread stopped as soon as it is started ends (the flag is set again after 3 s should it not)
		Thread unstick = new Thread(() -> {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			// Sets the stop flag after 3 s, so a thread that does not end on its own still stops.
			map.stopDrawThread = true;
		});
		unstick.setDaemon(true);
		unstick.start();
		long t0 = System.currentTimeMillis();
		map.startDrawingThread(new Handler(Looper.getMainLooper()));
		map.destroyDrawingThread();
		// Under 2 s, so the destroy call ended the thread well before the 3 s fallback.
		assertTrue(System.currentTimeMillis() - t0 < 2000);
		CommonBase base = TestApp.base(c.get());
		// After stop and destroy, the old common base is no longer among the basemap downloader's
		// listeners.
		c.stop().destroy();
		assertFalse("a closed map screen stops hearing the basemap downloads",
				((List<?>) field(NavBasemapsDownloader.class, BrinotorApplication.getNavBasemapsDownloader(), "listeners")).contains(base));

		// Built from the first screen's intent and added to opened, so the @After method stops its
		// drawing too.
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, c.getIntent()).setup();
		opened.add(again.get());
		assertArrayEquals("a new map screen opens where the last was left", shown, box(extents(again.get())));
		assertTrue(engineAskedFor(extents(again.get())));
	}

	@Test
	public void backAsksToExit() throws Exception {
		Activity a = openMap().get();
		// Back opens the alert_exit_app dialog; its negative button closes the dialog and leaves
		// the screen running.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.alert_exit_app), shadowOf(exit).getMessage().toString());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idle(100);
		assertFalse(exit.isShowing() || a.isFinishing());
	}
}
