/*
 * Tests user-generated map objects end to end against a stub server under Robolectric. A buoy is
 * added from quick info while no one is logged in, held until a login dialog succeeds, then moved,
 * deleted, restored, reported and edited through the details screen, each change checked on the
 * server. Local UGC data is then removed to show that what the map draws and lists comes back from
 * the sync. A second test toggles UGC in settings and checks that the native store and refresh
 * timer follow, and that another user's object arrives.
 */
package it.brinotor.quickInfo.ugc;

import static it.brinotor.settings.SettingsTest.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import it.brinotor.*;
import it.brinotor.account.*;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMapView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.quickInfo.QuickInfoTest;
import it.brinotor.resources.R;
import it.brinotor.settings.*;
import stubserver.UgcEndpoints;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UgcTest {

	/**
	 * Idles 100 ms first, then gives null when the stub server holds no object for url.
	 */
	private static String status(String url) {
		TestApp.idle(100);
		return UgcEndpoints.getObject(url) == null ? null : UgcEndpoints.getObject(url).status;
	}

	/** Taps the map at p, opens the details of the object listed as name, types text (if any), taps action and hands the result back; the object's url. */
	private static String act(ActivityController<? extends Activity> map, Point p, String name, String text, int action) {
		Activity qi = QuickInfoTest.tap(map.get(), p, 10f); // the engine shows UGC below 13 m a pixel
		Intent details = QuickInfoTest.open(qi, QuickInfoTest.list(qi, R.id.qi_list), name);
		Activity d = Robolectric.buildActivity(QuickInfoDetails.class, details).setup().get();
		if (text != null)
			((EditText) d.findViewById(R.id.qid_ugc_data)).setText(text);
		d.findViewById(action).performClick();
		shadowOf(qi).receiveResult(details, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		// Details hand their result to quick info, then TestApp.returnTo hands quick info's result
		// on to the map; the url extra returned names the object on the stub server.
		TestApp.returnTo(map, qi.getIntent(), qi);
		return details.getStringExtra("url");
	}

	@Test
	public void editsFromQuickInfoWaitForLoginReachTheServerAndShowOnTheMap() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		Activity a = map.get();
		AccountConstants.setUserToken(null); // no user logged in
		AccountConstants.setPassword(null);
		// nanoTime makes the user name fresh on each run, so registration does not collide with
		// earlier users on the stub server.
		String user = "ugc" + System.nanoTime();
		post("/account/register", "username", user, "password", "sea");
		a.getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0).edit().putBoolean("UGC_ON", true).commit();
		MapInfos extents = ReflectionHelpers.getStaticField(CommonBase.class, "extents");
		Point p = new Point(extents.getCenterX(), extents.getCenterY());
		Activity qi = QuickInfoTest.tap(a, p, 10f);
		assertTrue(qi.findViewById(R.id.qi_ugc_add).isShown());
		((EditText) qi.findViewById(R.id.qi_ugc_data)).setText("Buoy");
		qi.findViewById(R.id.qi_ugc_add).performClick();
		// With no one logged in, the add leaves quick info and the map then asks for a login in a
		// dialog.
		TestApp.returnTo(map, qi.getIntent(), qi);
		assertTrue(TestApp.waitFor(() -> TestApp.dialogs().stream().anyMatch(d -> d.findViewById(R.id.accountLogin) != null), 10000));
		Dialog login = TestApp.dialogs().get(TestApp.dialogs().size() - 1);
		((EditText) login.findViewById(R.id.accountUsername)).setText(user);
		((EditText) login.findViewById(R.id.accountPassword)).setText("sea");
		login.findViewById(R.id.accountLogin).performClick();
		assertTrue(TestApp.waitFor(() -> AccountRequests.isUserRegistered() && !login.isShowing(), 10000));

		// Move takes its new position from a GPS fix: the fix at 44 N, 9 E is set, then the GPS
		// and apply buttons place the buoy there.
		String url = act(map, p, "Buoy", null, R.id.qid_ugc_move);
		Point fix = SettingsTest.gpsFix(a, 44.0, 9.0);
		a.findViewById(R.id.gps).performClick();
		a.findViewById(R.id.apply).performClick();
		// The wait ends when the server's x equals the fix's, so the move has arrived.
		assertTrue(TestApp.waitFor(() -> status(url) != null && UgcEndpoints.getObject(url).x == fix.x, 10000));
		assertEquals("the add waited for the login and went first", "added", status(url));
		assertEquals(fix.y, UgcEndpoints.getObject(url).y);

		act(map, fix, "Buoy", null, R.id.qid_ugc_delete);
		assertTrue(TestApp.waitFor(() -> "deleted".equals(status(url)), 10000));
		act(map, fix, "Buoy", null, R.id.qid_ugc_delete); // deleted: now it restores
		assertTrue(TestApp.waitFor(() -> "added".equals(status(url)), 10000));
		// Spam adds this user once to the object's reporters; edit with text replaces its data.
		act(map, fix, "Buoy", null, R.id.qid_ugc_spam);
		assertTrue(TestApp.waitFor(() -> UgcEndpoints.getObject(url).spamReporters.size() == 1, 10000));
		act(map, fix, "Buoy", "Red buoy", R.id.qid_ugc_edit);
		assertTrue(TestApp.waitFor(() -> "Red buoy".equals(UgcEndpoints.getObject(url).data), 10000));

		new java.io.File(ApplicationCommonPaths.ugcRoot, "ugc.json").delete(); // what is shown now comes from the sync
		TestApp.base(a).getMainView().setCenter(fix, 10f);
		map.pause().resume();
		// The static screen bitmap's middle pixel, where fix is centred, must turn the engine's
		// UGC colour once the synced object is drawn.
		Bitmap b = ReflectionHelpers.getStaticField(NMapView.class, "mBitmapScreen");
		int ugc = ReflectionHelpers.getStaticField(navnative.Engine.class, "UGC");
		assertTrue(TestApp.waitFor(() -> b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == ugc, 10000));
		qi = QuickInfoTest.tap(a, fix, 10f);
		// open throws if no row is named Red buoy, so this checks that quick info lists the
		// synced, edited name.
		QuickInfoTest.open(qi, QuickInfoTest.list(qi, R.id.qi_list), "Red buoy");
		map.pause().stop().destroy();
	}

	private static JSONObject metainfo(String url) {
		try {
			// The native call gives the object's metainfo as JSON text; failures are rethrown
			// unchecked so the waitFor lambdas can call it.
			return new JSONObject(NavManager.syncUgcGetMetainfoForURL(url));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void settingsSwitchUgcAndTheTimerSyncsOthersObjects() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		Activity a = map.get();
		CommonBase base = ReflectionHelpers.getField(a, "mCommonBase");
		MapInfos extents = ReflectionHelpers.getStaticField(CommonBase.class, "extents");
		int x = extents.getCenterX(), y = extents.getCenterY();
		base.getMainView().setCenter(new Point(x, y), 10f);
		// The url doubles as the other user's name, made unique by nanoTime; that user adds a
		// Wreck at the map centre directly on the stub server.
		String url = "ugc://other" + System.nanoTime(), other = post("/account/register", "username", url, "password", "x").getString("user_token");
		post("/ugc/edit", "user_token", other, "op", "add", "url", url, "x", "" + x, "y", "" + y, "data", "Wreck");

		MenuActivity menu = SettingsTest.menu(a);
		SettingsTest.clickEntry(menu, R.string.menu_settings);
		CheckBox ugc = Robolectric.buildActivity(SettingsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get().findViewById(R.id.settingsUgc);
		// Checking and then unchecking leaves UGC off; after the pause and resume, the native side
		// reports ugc as false and no refresh timer exists.
		ugc.setChecked(true);
		ugc.setChecked(false);
		map.pause().resume();
		assertFalse(metainfo(url).getBoolean("ugc"));
		assertNull(ReflectionHelpers.getField(base, "mUgcRefreshTimer"));

		ugc.setChecked(true);
		map.pause().resume();
		// With UGC back on, the refresh timer's sync brings the other user's object into the
		// native store, seen as status added.
		assertTrue(TestApp.waitFor(() -> metainfo(url).optString("status").equals("added"), 10000));
		SettingsTest.clickEntry(menu, R.string.menu_exit); // the menu's choice comes back under request 50
		shadowOf(a).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), null);
		assertTrue(a.isFinishing());
		map.pause().stop().destroy();
	}
}
