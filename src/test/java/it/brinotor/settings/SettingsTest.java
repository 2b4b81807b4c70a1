/*
 * Robolectric tests that drive the map activity through its settings menu, saved login, map
 * options, position readout, GPS banner, wind overlay and camera markers, with a local test server
 * at TestApp.server() answering network calls. The static helpers hold the shared steps: post sets
 * up server state with the app token, gpsFix turns GPS on and feeds one fix through
 * NLocationManager, menu opens the MenuActivity that the settings button starts, and clickEntry
 * and find locate views. Each test opens the map through TestApp.openMap, and most end with pause,
 * stop and destroy. Answers that arrive asynchronously are polled with TestApp.waitFor and a time
 * limit.
 */
package it.brinotor.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.*;
import android.location.*;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.net.*;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import it.brinotor.CommonBase;
import it.brinotor.TestApp;
import it.brinotor.account.*;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.*;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.navinapp.*;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.weather.WindViewController;
import navnative.Engine;
import stubserver.AccountEndpoints;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {

	/** Posts the app token and fields to the server replacement. */
	public static JSONObject post(String path, String... kv) throws Exception {
		// The token always comes first and each key/value pair follows it. For example,
		// post("/account/register", "username", "u", "password", "sea") sends
		// "token=<t>&username=u&password=sea". Only values are URL-encoded, and kv must have even
		// length or kv[i + 1] throws.
		String form = "token=" + GetToken.GETTOKENINSTANCE.getToken();
		for (int i = 0; i < kv.length; i += 2)
			form += "&" + kv[i] + "=" + URLEncoder.encode(kv[i + 1], "UTF-8");
		// The cast assumes the server URL uses http or https.
		HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server() + path).openConnection();
		// With output enabled, HttpURLConnection sends the request as a POST once the body is
		// written.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		// Integer division passes every 2xx code (201 / 100 = 2) and fails 404 (4). The path
		// serves as the failure message.
		assertEquals(path, 2, c.getResponseCode() / 100);
		// The whole body must be one JSON object, or JSONObject throws.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** Hands a result to the activity as the system does. */
	public static void result(Activity a, int request, int result, Intent data) {
		// onActivityResult is protected, so it is reached by reflection. The parameter types must
		// match its signature exactly.
		ReflectionHelpers.callInstanceMethod(a, "onActivityResult", ClassParameter.from(int.class, request), ClassParameter.from(int.class, result),
				ClassParameter.from(Intent.class, data));
	}

	/** A GPS fix at lat, lon, GPS on (the location button); the fix in map units. */
	public static Point gpsFix(Activity a, double lat, double lon) {
		// The permission is granted first, so the app can listen for GPS when the location button
		// is pressed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// This reads the app's own private LocationManager, so its shadow enables the same
		// provider the app watches.
		LocationManager lm = ReflectionHelpers.getField(NLocationManager.getInstance(), "locationManager");
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The button is clicked only while GPS is off, so a second call, as in the camera test's
		// loop, does not press it again.
		if (!NLocationManager.getInstance().isEnabled())
			a.findViewById(R.id.locationButton).performClick();
		// The listener is called directly with the fix, which skips the shadow's delivery.
		NLocationManager.getInstance().onLocationChanged(l); // as the system updates its listener
		TestApp.idle(200);
		// The return value is in the map's units, so tests can compare it with stored marker X/Y
		// or pass it to the wind overlay.
		return NavManager.latLongToMm(l);
	}

	/** The menu as the map's menu button opens it, under request 50. */
	public static MenuActivity menu(Activity map) {
		map.findViewById(R.id.settingsButton).performClick();
		IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(50, started.requestCode);
		// setup runs create, start and resume on the menu built from the captured intent.
		return Robolectric.buildActivity(MenuActivity.class, started.intent).setup().get();
	}

	public static void clickEntry(Activity menu, int title) {
		ListView list = menu.findViewById(R.id.menuList);
		// Each entry whose item equals the title string is clicked. With no match nothing happens
		// and nothing fails, so callers check the result themselves.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).equals(menu.getString(title)))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	/**
	 * The search is depth-first: children in order come first, then v itself. It returns the first
	 * match, or null when none matches.
	 */
	private static View find(View v, Predicate<View> p) {
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), p) != null)
				return find(((ViewGroup) v).getChildAt(i), p);
		return p.test(v) ? v : null;
	}

	/** Saves the login as a former run left it (not read yet in this process). */
	private static void saveLogin(String user, String password) {
		// A null token and a zero expiry leave the app only the password to log in with.
		SaveLoginInformation s = new SaveLoginInformation();
		s.setUsername(user);
		s.setPassword(password);
		s.setUserToken(null);
		s.setTokenExpiresAt(0);
		s.saveInfo();
		// Clearing mRead makes the next read reload the saved login from storage, as a new process
		// would.
		ReflectionHelpers.setStaticField(SaveLoginInformation.class, "mRead", false);
	}

	@Test
	public void savedLoginIsUsedAndAWrongPasswordAnswered() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		// nanoTime gives a new username each run, so registering never collides with an earlier
		// account.
		String user = "skipper" + System.nanoTime();
		post("/account/register", "username", user, "password", "sea");
		saveLogin(user, "land");
		// Pausing and resuming makes the map read the saved login again.
		map.pause().resume();
		assertTrue(TestApp.waitFor(() -> TestApp.describe(map.get()).contains("Wrong password"), 10000));
		// After the rejection, the stored password is cleared.
		assertNull(AccountConstants.getPassword());

		saveLogin(user, "sea");
		map.pause().resume();
		// The token is checked against the server side's own record of valid tokens.
		assertTrue(TestApp.waitFor(() -> AccountEndpoints.isValidUserToken(AccountConstants.getUserToken()), 10000));
		map.pause().stop().destroy();
	}

	@Test
	public void menuOpensMapOptionsThatSendDepthSettingsOnlyWithTheirTrial() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		// PARAMS is the engine's static map of the settings the app has sent, read back after each
		// step.
		Map<String, Object> engine = ReflectionHelpers.getStaticField(Engine.class, "PARAMS");
		MenuActivity menu = menu(map.get());
		clickEntry(menu, R.string.menu_map_options);
		Intent open = shadowOf(menu).getNextStartedActivity();
		MapOptionsActivity options = Robolectric.buildActivity(MapOptionsActivity.class, open).setup().get();
		// Without the trial, the safety-depth field is absent from the layout.
		assertNull(options.findViewById(R.id.mapOptionsSafetyDepth));
		assertEquals(false, engine.get("advancedOverlayAllowed"));
		options.findViewById(R.id.mapOptionsAdvanced).performClick();
		assertEquals(ProductDetailsActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
		options.findViewById(R.id.mapOptionsTerrain).performClick();
		// Choosing terrain sets overlay code 2. Choosing None next restores the default for later
		// tests.
		assertEquals(2, SettingsData.getInstance(options).mapOverlayV2.getOverlayCode());
		options.findViewById(R.id.mapOptionsNone).performClick();

		long now = System.currentTimeMillis();
		String id = InAppProductsManager.getMapOptionStoreID();
		// A started trial counter for the map-option product unlocks the advanced settings.
		BackedupCountersManager.getInstance().backupTrialCounter(0, now, now, true, 0, id); // as the product's Try starts it
		try {
			// The screen is rebuilt from the same intent, so it is laid out again with the trial
			// now active.
			options = Robolectric.buildActivity(MapOptionsActivity.class, open).setup().get();
			((EditText) options.findViewById(R.id.mapOptionsSafetyDepth)).setText("7.5");
			((CheckBox) options.findViewById(R.id.mapOptionsFishingMode)).setChecked(true);
			options.findViewById(R.id.mapOptionsApply).performClick();
			assertEquals(true, engine.get("advancedOverlayAllowed"));
			// 7.5f boxes to Float. assertEquals(Object, Object) would fail against a Double 7.5.
			assertEquals(7.5f, engine.get("safetyDepth"));
			assertEquals(true, engine.get("fishingMode"));
		} finally {
			// The trial is ended in finally, so later tests see the options locked again even if
			// an assertion fails.
			BackedupCountersManager.getInstance().backupTrialCounter(0, now, now, false, 0, id);
		}
	}

	@Test
	public void menuShowsAPositionThatRoundsUpAsTheNextDegree() throws Exception {
		Activity a = TestApp.openMap().get();
		// The value rounds to three decimals of minutes, so 59.9997' becomes 60.000'. That carries
		// into the degrees and shows as 43°00.000'.
		TestApp.base(a).getMainView().setCenter(new Point(0, 5311971), 100f); // 42°59.9997'N
		String info = ((TextView) menu(a).findViewById(R.id.menuInfo)).getText().toString();
		assertTrue(info, info.contains("43°00.000'N"));
	}

	@Test
	public void bannerOfTheGpsPlaceIsShownAndOpensItsPage() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		gpsFix(map.get(), 44.31, 9.21);
		map.pause().resume();
		String text = "Marina di Portofino - Portofino (GE), VHF 9";
		assertTrue(TestApp.waitFor(() -> TestApp.describe(map.get()).contains(text), 10000));
		// The banner is found by its exact text anywhere under the decor view.
		View banner = find(map.get().getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
		banner.performClick();
		assertTrue(shadowOf(map.get()).getNextStartedActivity().getDataString().contains("/banner/page?id="));
		// After the click, the banner has been removed from the view tree.
		assertNull(banner.getParent());
		map.pause().stop().destroy();
	}

	@Test
	public void windOverlayLoadsTheModelAndItsBarPlays() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		Point p = gpsFix(map.get(), 44.3, 9.2);
		// The bundle carries the place's map coordinates and its name, as the wind action expects
		// under "xy".
		Bundle xy = new Bundle();
		xy.putInt("x", p.x);
		xy.putInt("y", p.y);
		xy.putString("name", "Portofino");
		map.newIntent(new Intent(CommonBase.WIND_ACTION).putExtra("xy", xy));
		Activity a = map.get();
		assertTrue(TestApp.describe(a).contains("Portofino"));
		// Drawing the wind view once into a 1×1 bitmap runs its draw code, which the test relies
		// on to load the model.
		find(a.getWindow().getDecorView(), v -> v instanceof WindViewController).draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		SeekBar seek = a.findViewById(R.id.MyWindContainerSeekBar);
		// The seek bar turns visible once the model has loaded, within up to 15 s.
		assertTrue(TestApp.waitFor(() -> seek.getVisibility() == View.VISIBLE, 15000));
		a.findViewById(R.id.MyWindContainerPlayButton).performClick();
		TestApp.idle(1600);
		// After Play and 1600 ms of idling, the bar should have advanced to step 2.
		assertEquals(2, seek.getProgress());
		map.pause().stop().destroy();
	}

	@Test
	public void cameraPhotoIsStoredAsAPhotoMarker() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		Activity a = map.get();
		// Two fixes give two photos. moveToLast then checks that each photo made a new newest row.
		for (double lat : new double[] { 44.31, 44.35 }) {
			Point fix = gpsFix(a, lat, 9.21);
			a.findViewById(R.id.camera).performClick();
			IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
			// The camera is started under request 8, which the result below must carry.
			assertEquals(8, camera.requestCode);
			// The photo file is the path the app put in EXTRA_OUTPUT, so writing there fills the
			// app's own file.
			File photo = new File(camera.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath());
			try (OutputStream out = new FileOutputStream(photo)) { // the camera app's picture
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			// The result is delivered between pause and resume, following the activity lifecycle
			// around an external camera app.
			map.pause();
			shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
			map.resume();
			// The query reads the rows of type 1, the photo markers this test expects.
			try (Cursor c = a.getContentResolver().query(Uri.parse("content://" + GeoItems.AUTHORITY), null, "TYPE=?", new String[] { "1" }, null)) {
				assertTrue(c.moveToLast());
				assertTrue(c.getString(c.getColumnIndex(GeoItems.GeoItem.EXTENDED_INFOS)).contains(photo.getName()));
				// The marker is placed at the GPS fix in map units.
				assertEquals(fix, new Point(c.getInt(c.getColumnIndex(GeoItems.GeoItem.X)), c.getInt(c.getColumnIndex(GeoItems.GeoItem.Y))));
			}
		}
		map.pause().stop().destroy();
	}
}
