/*
 * Robolectric tests of the map screen's chart work against stub servers: installing and
 * uninstalling tiles in a framed area, updating them by menu and by the silent check, the app
 * update offer, a chart purchase with its basemap, and the one-time gift notice. Most tests open
 * the map centred on Portofino and then hand it activity results through result(), the way the
 * menu or settings screens would. Downloads and installs finish off the test thread, so the tests
 * wait with TestApp.waitFor on the tile manager's coverage, a listener's count or text on screen.
 * The tile manager is app-wide, so tiles installed by one test stay for the next, and tests that
 * change stub servers, static fields or listeners put them back in finally blocks.
 */
package it.brinotor.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import galberio.NavGeoPoint;
import galberio.navinterface.NavTile;
import galberio.navnetwork.NavTileManager;
import galberio.navnetwork.NavTileManagerListener;
import it.brinotor.BrinotorApplication;
import it.brinotor.CommonBase;
import it.brinotor.TestApp;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.resources.R;
import it.brinotor.utils.MercatorPoint;
import stubserver.EngineEndpoints;
import stubserver.UpdateEndpoints;

/** Chart tiles and basemaps: install, uninstall, update, the update checks and the gift notice, from the map screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChartsTest {

	/** Portofino, in the engine's Mercator metres. */
	private static final Point PORTOFINO = new Point((int) (6378137 * Math.toRadians(9.2098)),
			(int) (6378137 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(44.3035) / 2))));

	private static CommonBase base(Activity a) {
		// mCommonBase is read by reflection from the activity.
		return ReflectionHelpers.getField(a, "mCommonBase");
	}

	/** The map screen, at Portofino at 100 m a pixel. */
	private static ActivityController<? extends Activity> mapAtPortofino() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		// 100 m a pixel keeps the frame small around the point; the idle lets the screen settle
		// before a test acts.
		base(map.get()).getMainView().setCenter(PORTOFINO, 100f);
		TestApp.idle(300);
		return map;
	}

	private static NavTileManager tiles() {
		// Reached through the application's static config, so every test in the process sees the
		// same tile manager.
		return BrinotorApplication.getAppConfig().getNavManager().getTileManager();
	}

	/** Tiles at Portofino installed (an earlier test may have left them), the request's thread ended and the tile manager idle again. */
	private static boolean installedAndIdle() {
		// All three must hold: tiles present, the manager IDLE, and no live thread in the process
		// named getTiles, so a test that goes on to change tiles does not overlap a running
		// request.
		return installedAtPortofino() && tiles().getStatus() == NavTileManager.Status.IDLE
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("getTiles"));
	}

	private static boolean installedAtPortofino() {
		// Coverage of a box two units a side around the point; any NV2 tile in the answer counts
		// as installed.
		return !tiles().coverage(NavTile.TilesType.NV2, new NavGeoPoint(PORTOFINO.x - 1, PORTOFINO.y - 1),
				new NavGeoPoint(PORTOFINO.x + 1, PORTOFINO.y + 1)).isEmpty();
	}

	/** Hands the map a result as the menu (request 50) or the settings (9) give it, in the host's order: paused, result, resumed. */
	private static void result(ActivityController<? extends Activity> map, int request, int result, Intent data) {
		// onActivityResult is protected, so it is called by reflection on Activity, between pause
		// and resume as the host would do it.
		map.pause();
		ReflectionHelpers.callInstanceMethod(Activity.class, map.get(), "onActivityResult", ReflectionHelpers.ClassParameter.from(int.class, request),
				ReflectionHelpers.ClassParameter.from(int.class, result), ReflectionHelpers.ClassParameter.from(Intent.class, data));
		map.resume();
		TestApp.idle(200);
	}

	private static Dialog dialogWith(String text) {
		// The first dialog whose view tree shows the text; when none does, the test fails with the
		// text named.
		for (Dialog d : TestApp.dialogs())
			if (shows(d.getWindow().getDecorView(), text))
				return d;
		throw new AssertionError("no dialog shows " + text);
	}

	private static boolean shows(View v, String text) {
		// Depth first; a Button is a TextView, so button labels count as shown text too.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	private static Button button(View v, String text) {
		// Exact text and shown on screen, so a hidden button with the same label is passed over;
		// null when nothing matches.
		if (v instanceof Button && v.isShown() && text.contentEquals(((Button) v).getText()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	@Test
	public void installModeDownloadsAndInstallsTheFramedArea() throws Exception {
		ActivityController<? extends Activity> map = mapAtPortofino();
		NMainView view = base(map.get()).getMainView();
		// Request 50 with INSTALLTILEMODE switches the view to picking a download area.
		result(map, 50, CommonBase.INSTALLTILEMODE, null);
		assertEquals(NMainView.MODE.SELECT_DOWNLOAD_AREA, view.getCurrentMode());
		button(view, map.get().getString(R.string.nmv_download)).performClick();
		// The download click moves to DOWNLOAD_INSTALL, and the view returns to NORMAL_MODE once
		// the install ends, within 20 s.
		assertEquals(NMainView.MODE.DOWNLOAD_INSTALL, view.getCurrentMode());
		assertTrue(TestApp.waitFor(() -> view.getCurrentMode() == NMainView.MODE.NORMAL_MODE, 20000));
		assertTrue(installedAtPortofino());
	}

	@Test
	public void uninstallModeRemovesTheFramedArea() throws Exception {
		ActivityController<? extends Activity> map = mapAtPortofino();
		NMainView view = base(map.get()).getMainView();
		// The tiles are installed first and the manager left idle, so there is something to
		// remove.
		view.startGetTilesThread();
		assertTrue(TestApp.waitFor(ChartsTest::installedAndIdle, 20000));
		// the frame must hold whole tiles (a degree a side)
		view.setCenter(PORTOFINO, 2000f);
		// Request 9 with UNINSTALLTILEMODE switches to picking the area to uninstall.
		result(map, 9, CommonBase.UNINSTALLTILEMODE, null);
		assertEquals(NMainView.MODE.SELECT_UNINSTALL_AREA, view.getCurrentMode());
		button(view, map.get().getString(R.string.nmv_uninstall)).performClick();
		// Done when no NV2 tile covers Portofino any more.
		assertTrue(TestApp.waitFor(() -> !installedAtPortofino(), 10000));
	}

	@Test
	public void updateAllMapsAndTheSilentCheckInstallNewerTiles() throws Exception {
		ActivityController<? extends Activity> map = mapAtPortofino();
		base(map.get()).getMainView().startGetTilesThread();
		assertTrue(TestApp.waitFor(ChartsTest::installedAndIdle, 20000));
		TestApp.idle(1000);
		// An AtomicInteger so that the anonymous listener can change it and the waiting lambdas
		// can read it.
		AtomicInteger installed = new AtomicInteger();
		NavTileManagerListener counter = new NavTileManagerListener() {
			public void onUpdatesInfoReceived(long n, long bytes) {}
			public void onStatusUpdate(int req, int status) {}
			public void onProgressUpdate(int req, long done, long total) {}
			// Only installs reported with status 0 are counted; the other callbacks are ignored.
			public void onInstallTilesUpdate(long count, int status) { if (status == 0) installed.incrementAndGet(); }
			public void onErrorUpdate(int req, int[] codes) {}
		};
		tiles().addListener(counter);
		try {
			// The stub engine server is made to hold an update of tile NV2_44_9, which the menu
			// result 11030 must then install once.
			EngineEndpoints.updateTile("NV2_44_9");
			result(map, 50, 11030, null);
			assertTrue(TestApp.waitFor(() -> installed.get() == 1, 20000));
			// the silent check (broadcast "update_show") offers the next update in a dialog
			Thread.sleep(1000);
			EngineEndpoints.updateTile("NV2_44_9");
			LocalBroadcastManager.getInstance(map.get().getApplicationContext()).sendBroadcast(new Intent("update_show"));
			// With a second update held, the broadcast must lead to a dialog giving the count; its
			// positive button installs it, bringing the count to 2.
			assertTrue(TestApp.waitFor(() -> TestApp.describe(map.get()).contains("1 chart updates are available"), 10000));
			dialogWith("1 chart updates are available").findViewById(android.R.id.button1).performClick();
			assertTrue(TestApp.waitFor(() -> installed.get() == 2, 20000));
		} finally {
			// Removed in finally, so installs in later tests do not reach this counter.
			tiles().removeListener(counter);
		}
	}

	@Test
	public void manualCheckWithNoUpdatesSaysSo() throws Exception {
		ActivityController<? extends Activity> map = mapAtPortofino();
		// The "gift_ok" broadcast, with no updates held, ends in the nmv_no_updates toast within
		// 10 s.
		LocalBroadcastManager.getInstance(map.get().getApplicationContext()).sendBroadcast(new Intent("gift_ok"));
		assertTrue(TestApp.waitFor(() -> map.get().getString(R.string.nmv_no_updates).equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	@Test
	public void appUpdateIsOffered() throws Exception {
		// The stub server is started and made to report version 99.0 with its download link.
		TestApp.server();
		UpdateEndpoints.setLatestVersion("99.0", 99999, "http://localhost/app.apk");
		try {
			Activity a = TestApp.openMap().get();
			assertTrue(TestApp.waitFor(() -> TestApp.describe(a).contains("99.0"), 10000));
			// The offer's positive button opens the link given by the server.
			dialogWith("99.0").findViewById(android.R.id.button1).performClick();
			TestApp.idle(100);
			assertEquals("http://localhost/app.apk", shadowOf(a).getNextStartedActivity().getDataString());
		} finally {
			// The empty latest version is put back, so later tests that open the map get no offer.
			UpdateEndpoints.setLatestVersion("", 0, null);
		}
	}

	@Test
	public void chartPurchaseDownloadsItsBasemapThenOffersTheArea() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		NMainView view = base(map.get()).getMainView();
		// Request 30 with result 11010 and a store id; the map must reach area selection within 30
		// s.
		result(map, 30, 11010, new Intent().putExtra("PRODUCT_STORE_ID", "UKHO_001"));
		assertTrue(TestApp.waitFor(() -> view.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA, 30000));
		MapInfos extents = ReflectionHelpers.getStaticField(CommonBase.class, "extents");
		// The static extents the map then shows must have their centre inside the UKHO_001 region
		// of the regions filter.
		assertTrue(BrinotorApplication.getNavRegionsFilter().doesRegionContainPoint("UKHO_001", new MercatorPoint(extents.getCenterX(), extents.getCenterY())));
		// with the basemaps unavailable the download fails and the user is told
		EngineEndpoints.setBasemapsAvailable(false);
		try {
			result(map, 30, 11010, new Intent().putExtra("PRODUCT_STORE_ID", "EU_001"));
			assertTrue(TestApp.waitFor(() -> TestApp.describe(map.get()).contains(map.get().getString(R.string.basemap_downlaod_alert_title)), 30000));
		} finally {
			// Basemaps are made available again even when the wait fails.
			EngineEndpoints.setBasemapsAvailable(true);
		}
	}

	@Test
	public void giftNoticeShowsOnceAfterAnUpgrade() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		// Marks the app as upgraded, which the notice needs; reset in finally.
		ReflectionHelpers.setStaticField(BrinotorApplication.class, "mUpgradedApp", true);
		try {
			// Removing gift_show_flag from the Boating settings makes the notice due again.
			map.get().getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0).edit().remove("gift_show_flag").commit();
			map.pause().resume();
			TestApp.idle(300);
			String never = map.get().getString(R.string.gift_dialog_short_message_never_purchased_chart);
			// The string holds HTML, so it is compared as rendered by Html.fromHtml, the way it is
			// shown.
			assertTrue(TestApp.describe(map.get()), TestApp.describe(map.get()).contains(android.text.Html.fromHtml(never).toString()));
			// The newest dialog's negative button dismisses the notice; after another pause and
			// resume it must not come back.
			TestApp.dialogs().get(TestApp.dialogs().size() - 1).findViewById(android.R.id.button2).performClick();
			map.pause().resume();
			TestApp.idle(300);
			assertFalse(TestApp.describe(map.get()).contains(android.text.Html.fromHtml(never).toString()));
		} finally {
			ReflectionHelpers.setStaticField(BrinotorApplication.class, "mUpgradedApp", false);
		}
	}
}
