/*
 * Tests what a tap on the map screen starts, under Robolectric. The shared helpers centre the map
 * on a Mercator point, send a tap to the view's middle, build the quick info screen from the
 * intent the map started for result, then click or bind its list rows to read the started intents
 * and the drawn icons. Each started screen's result is handed back by hand along the chain, from
 * details to quick info to the map. The tests cover the items listed near Portofino, the UGC
 * badge, and a marker added, renamed and deleted.
 */
package it.brinotor.quickInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.CommonBase;
import it.brinotor.TestApp;
import it.brinotor.common.GeoItems;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoActivity;
import it.brinotor.resources.R;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;

/** A tap on the map: the items there, their screens, and the markers added there. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class QuickInfoTest {

	/** Portofino, in the engine's Mercator metres. */
	static final Point PORTOFINO = mercator(44.3035, 9.2098);

	/**
	 * Spherical Mercator on a 6378137 m radius: x is the radius times the longitude in radians, y
	 * the radius times ln(tan(pi/4 + lat/2)), both truncated toward zero by the int cast. For
	 * Portofino's longitude of 9.2098 degrees, 0.16074 rad gives x of about 1,025,230.
	 */
	static Point mercator(double lat, double lon) {
		return new Point((int) (6378137 * Math.toRadians(lon)), (int) (6378137 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2))));
	}

	static CommonBase base(Activity a) {
		return ReflectionHelpers.getField(a, "mCommonBase");
	}

	static MapInfos extents() {
		return ReflectionHelpers.getStaticField(CommonBase.class, "extents");
	}

	/** The map screen once the Europe basemap, bought (result 11010), holds its items. */
	static ActivityController<? extends Activity> mapWithEurope() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		// onActivityResult is protected, so it is called by reflection with request code 30 and
		// the store id extra, as if the purchase screen had returned.
		ReflectionHelpers.callInstanceMethod(Activity.class, map.get(), "onActivityResult", from(int.class, 30),
				from(int.class, 11010), from(Intent.class, new Intent().putExtra("PRODUCT_STORE_ID", "EU_001")));
		assertTrue(TestApp.waitFor(() -> BrinotorApplication.getAppConfig().getNavManager().getSearchObject().search("Portofino", 0, 0, 1).contains("Portofino"), 30000));
		// This wait is not asserted: whether or not the view enters download area selection within
		// 5 s, the next line forces normal mode either way.
		TestApp.waitFor(() -> base(map.get()).getMainView().getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA, 5000);
		base(map.get()).getMainView().setNormalMode();
		return map;
	}

	/** Taps the map at p and opens the quick info screen it starts. */
	public static Activity tap(Activity map, Point p) {
		return tap(map, p, 20f);
	}

	/** Taps the map at p, shown at mpp metres a pixel, and opens the quick info screen it starts. */
	public static Activity tap(Activity map, Point p, float mpp) {
		NMainView view = base(map).getMainView();
		// Centring on p puts p under the view's middle pixel, which is where the touch below
		// lands; the 300 ms idle lets the move take effect before the touch.
		view.setCenter(p, mpp);
		TestApp.idle(300);
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down and up at one point, 50 ms apart and with no move between, make a short still touch
		// that Android reads as a tap rather than a drag or long press.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		TestApp.idle(500);
		// Takes the oldest intent started for result off the shadow's queue, so an earlier start
		// that was never consumed would be read here and fail the class check.
		ShadowActivity.IntentForResult qi = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(QuickInfoActivity.class.getName(), qi.intent.getComponent().getClassName());
		assertEquals(CommonBase.QUICKINFO, qi.requestCode);
		return Robolectric.buildActivity(QuickInfoActivity.class, qi.intent).setup().get();
	}

	public static ListView list(Activity a, int id) {
		ListView l = a.findViewById(id);
		l.layout(0, 0, 480, 4000);
		return l;
	}

	/** Clicks the row showing text and returns the activity it started. */
	public static Intent open(Activity a, ListView l, String text) {
		// Every row must hold a GeoItems. Names must match exactly and with the same case, only
		// the first match is clicked, and a missing name fails the test with that name in the
		// message.
		for (int i = 0; i < l.getCount(); i++)
			if (((GeoItems) l.getItemAtPosition(i)).getName().equals(text)) {
				l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
				return shadowOf(a).getNextStartedActivity();
			}
		throw new AssertionError(text + " not listed");
	}

	/** Whether binding the first row draws a UGC status badge in its icon's top-right corner. */
	static boolean badged(ListView l) {
		// The adapter draws icons onto its own mCanvas, and the shadow canvas keeps a text log of
		// its draw calls; only the text that binding row 0 adds after the current length is
		// searched.
		Canvas c = ReflectionHelpers.getField(l.getAdapter(), "mCanvas");
		int at = shadowOf(c).getDescription().length();
		Bitmap icon = ((BitmapDrawable) ((ImageView) ((ViewGroup) l.getAdapter().getView(0, null, l)).getChildAt(1)).getDrawable()).getBitmap();
		// The badge is 16 dp square: at density 1.5 that is 24 px, so on a 72 px wide icon it is
		// expected at (48,0).
		int side = Math.round(16 * l.getResources().getDisplayMetrics().density);
		return shadowOf(c).getDescription().substring(at).contains("Bitmap (" + side + " x " + side + ") at (" + (icon.getWidth() - side) + ",0)");
	}

	@Test
	public void tapListsTheItemsThereAndOpensTheirScreens() throws Exception {
		ActivityController<? extends Activity> mc = mapWithEurope();
		Activity map = mc.get();
		map.getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0).edit().putBoolean("UGC_ON", true).commit();
		base(map).getMainView().setCenter(PORTOFINO, 10f);
		mc.pause().resume();
		// A photo 20 m east of Portofino, close enough that the tap lists it beside the marina,
		// which makes the two rows asserted below.
		GeoPhoto photo = new GeoPhoto(PORTOFINO.x + 20, PORTOFINO.y, "/nowhere/pic.jpg");
		photo.setName("Harbour view");
		assertTrue(photo.commitOnDb(map));
		Activity qi = tap(map, PORTOFINO);
		ListView l = list(qi, R.id.qi_list);
		assertEquals(2, l.getCount());
		// The same list binds differently once only ugc.json changes: an empty object gives no
		// badge, and the marina's url marked modified gives one.
		File ugc = new File(ApplicationCommonPaths.ugcRoot, "ugc.json");
		ugc.getParentFile().mkdirs();
		Files.write(ugc.toPath(), "{}".getBytes());
		assertFalse(badged(l));
		Files.write(ugc.toPath(), "{\"nav://marina/portofino\":{\"status\":\"modified\"}}".getBytes());
		assertTrue(badged(l));
		View marina = l.getAdapter().getView(0, null, l);
		assertEquals("Marina di Portofino", ((TextView) ((ViewGroup) marina).getChildAt(2)).getText().toString());
		Intent details = open(qi, l, "Marina di Portofino");
		Activity d = Robolectric.buildActivity(QuickInfoDetails.class, details).setup().get();
		assertTrue(TestApp.describe(d), TestApp.describe(d).contains("Portofino (GE), VHF 9"));
		// open takes the next started intent each time; the details intent was already consumed,
		// so this one is the photo row's start.
		assertEquals(PhotoActivity.class.getName(), open(qi, l, "Harbour view").getComponent().getClassName());
		d.findViewById(R.id.qid_navigate).performClick();
		// Navigate's result goes from details to quick info, then from quick info to the map, each
		// handed on by hand; after both, the map shows pins.
		shadowOf(qi).receiveResult(details, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		shadowOf(map).receiveResult(qi.getIntent(), shadowOf(qi).getResultCode(), shadowOf(qi).getResultIntent());
		assertTrue(base(map).getMainView().getOverlayView().pinsEnabled());
		Activity tide = tap(map, mercator(44.33, 9.25));
		Intent t = open(tide, list(tide, R.id.qi_list), "Santa Margherita tide");
		assertEquals(TideActivity.class.getName(), t.getComponent().getClassName());
		assertTrue(TestApp.describe(Robolectric.buildActivity(TideActivity.class, t).setup().get()).contains("High water 10:42"));
		Activity current = tap(map, mercator(44.34, 9.27));
		assertEquals(CurrentActivity.class.getName(), open(current, list(current, R.id.qi_list), "Tigullio current").getComponent().getClassName());
	}

	@Test
	public void markerAddedEditedAndRemovedFromQuickInfo() throws Exception {
		Activity map = TestApp.openMap().get();
		Activity qi = tap(map, PORTOFINO);
		// Each editor run ends by handing only its result code back to quick info, with no result
		// intent.
		qi.findViewById(R.id.qi_add_marker).performClick();
		Intent add = shadowOf(qi).getNextStartedActivity();
		Activity m = Robolectric.buildActivity(AddMarkerActivity.class, add).setup().get();
		((EditText) m.findViewById(R.id.marker_name)).setText("Anchorage");
		m.findViewById(R.id.marker_save).performClick();
		shadowOf(qi).receiveResult(add, shadowOf(m).getResultCode(), null);
		ListView l = list(qi, R.id.qi_list);
		Intent edit = open(qi, l, "Anchorage");
		m = Robolectric.buildActivity(AddMarkerActivity.class, edit).setup().get();
		((EditText) m.findViewById(R.id.marker_name)).setText("Quiet anchorage");
		m.findViewById(R.id.marker_save).performClick();
		shadowOf(qi).receiveResult(edit, shadowOf(m).getResultCode(), null);
		Intent remove = open(qi, l, "Quiet anchorage");
		m = Robolectric.buildActivity(AddMarkerActivity.class, remove).setup().get();
		m.findViewById(R.id.marker_delete).performClick();
		shadowOf(qi).receiveResult(remove, shadowOf(m).getResultCode(), null);
		for (int i = 0; i < l.getCount(); i++)
			assertFalse(((GeoItems) l.getItemAtPosition(i)).getName().contains("anchorage"));
	}
}
