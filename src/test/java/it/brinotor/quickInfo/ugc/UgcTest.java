package it.brinotor.quickInfo.ugc;

import static it.brinotor.settings.SettingsTest.post;
import static it.brinotor.settings.SettingsTest.result;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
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
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.*;
import stubserver.UgcEndpoints;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UgcTest {

	private static String status(String url) {
		TestApp.idle(100);
		return UgcEndpoints.getObject(url) == null ? null : UgcEndpoints.getObject(url).status;
	}

	@Test
	public void editsWaitForLoginThenReachTheServer() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		Activity a = map.get();
		AccountConstants.setUserToken(null); // no user logged in
		AccountConstants.setPassword(null);
		String user = "ugc" + System.nanoTime(), url = "ugc://" + user;
		post("/account/register", "username", user, "password", "sea");
		result(a, 1, 43, new Intent().putExtra("x", 1000).putExtra("y", 2000).putExtra("url", url).putExtra("data", "Buoy"));
		assertTrue(TestApp.waitFor(() -> TestApp.dialogs().stream().anyMatch(d -> d.findViewById(R.id.accountLogin) != null), 10000));
		Dialog login = TestApp.dialogs().get(TestApp.dialogs().size() - 1);
		((EditText) login.findViewById(R.id.accountUsername)).setText(user);
		((EditText) login.findViewById(R.id.accountPassword)).setText("sea");
		login.findViewById(R.id.accountLogin).performClick();
		assertTrue(TestApp.waitFor(() -> AccountRequests.isUserRegistered() && !login.isShowing(), 10000));
		assertNull(status(url)); // the edit waits for the next upload

		result(a, 1, 42, new Intent().putExtra("CoordX", 1000).putExtra("CoordY", 2000).putExtra("url", url).putExtra("title", "Buoy"));
		Point fix = SettingsTest.gpsFix(a, 44.0, 9.0);
		a.findViewById(R.id.gps).performClick();
		a.findViewById(R.id.apply).performClick();
		assertTrue(TestApp.waitFor(() -> status(url) != null && UgcEndpoints.getObject(url).x == fix.x, 10000));
		assertEquals(fix.y, UgcEndpoints.getObject(url).y);

		Intent at = new Intent().putExtra("blinkX", fix.x).putExtra("blinkY", fix.y).putExtra("url", url);
		result(a, 3, 44, at);
		assertTrue(TestApp.waitFor(() -> "deleted".equals(status(url)), 10000));
		result(a, 2, 45, at);
		assertTrue(TestApp.waitFor(() -> "added".equals(status(url)), 10000));
		result(a, 1, 16724, new Intent().putExtra("url", url));
		assertTrue(TestApp.waitFor(() -> UgcEndpoints.getObject(url).spamReporters.size() == 1, 10000));
		result(a, 1, 45, at); // not deleted: refused by the server and dropped, the next edit still goes
		result(a, 1, 44, at);
		assertTrue(TestApp.waitFor(() -> "deleted".equals(status(url)), 10000));
		map.pause().stop().destroy();
	}

	private static JSONObject metainfo(String url) {
		try {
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
		String url = "ugc://other" + System.nanoTime(), other = post("/account/register", "username", url, "password", "x").getString("user_token");
		post("/ugc/edit", "user_token", other, "op", "add", "url", url, "x", "" + x, "y", "" + y, "data", "Wreck");

		MenuActivity menu = SettingsTest.menu(a);
		SettingsTest.clickEntry(menu, R.string.menu_settings);
		CheckBox ugc = Robolectric.buildActivity(SettingsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get().findViewById(R.id.settingsUgc);
		ugc.setChecked(true);
		ugc.setChecked(false);
		map.pause().resume();
		assertFalse(metainfo(url).getBoolean("ugc"));
		assertNull(ReflectionHelpers.getField(base, "mUgcRefreshTimer"));

		ugc.setChecked(true);
		map.pause().resume();
		assertTrue(TestApp.waitFor(() -> metainfo(url).optString("status").equals("added"), 10000));
		SettingsTest.clickEntry(menu, R.string.menu_exit); // the menu's choice comes back under request 50
		shadowOf(a).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), null);
		assertTrue(a.isFinishing());
		map.pause().stop().destroy();
	}
}
