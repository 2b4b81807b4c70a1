/*
 * Checks the app's start as a user launches it, through TestApp, which starts StubServer once per
 * run, writes the settings file that points the app at it, sends the launcher intent and waits for
 * the splash screen's lower layout to become visible. Each test follows one path: the
 * application's setup and upgrade detection, the splash screen's install and configuration ending
 * in the licence refusal, missing storage, Agree opening one of the two map screens, and a crash
 * report reaching the server. StubServer and its crash log list live for the whole run and are
 * shared by every test.
 */
package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import galberio.navnetwork.NavRemoteConfigurationManager;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.mapoptions.MapOptionsWorker.MapOverlay;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import stubserver.StubServer;

/** The app's start from its launcher: application, splash, licence, Agree, crash report. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {

	@Test
	public void applicationCreatesEngineManagersAndVersionPrefs() throws Exception {
		// The application has already started by the time launch returns, so the assertions below
		// read what it left.
		TestApp.launch();
		assertTrue(new File(ApplicationCommonPaths.APPLICATION_PATH, "libnavnative.so").isFile());
		assertTrue(BrinotorApplication.getNavManager().isInitialized());
		assertNotNull(BrinotorApplication.getConnectionManager());
		assertNotNull(BrinotorApplication.getLocationManager());
		assertNotNull(BrinotorApplication.getNavInAppProductsManager());
		SharedPreferences prefs = BrinotorApplication.getDefaultSharedPreferences();
		// The first start stores the running version code, 1 in this build, and does not count as
		// an upgrade.
		assertEquals(1, prefs.getInt(BrinotorApplication.APP_VERSION_CODE_KEY, 0));
		assertFalse(BrinotorApplication.isUpgradedApp());
		// The next start after an update of the app marks it upgraded.
		prefs.edit().putInt(BrinotorApplication.APP_VERSION_CODE_KEY, 7).commit();
		// Calling onCreate again acts as the next start: the stored 7 differs from 1, so the app
		// counts as upgraded and writes 1 back.
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(BrinotorApplication.isUpgradedApp());
		assertEquals(1, prefs.getInt(BrinotorApplication.APP_VERSION_CODE_KEY, 0));
	}

	@Test
	public void splashInstallsConfiguresAndLicenceRefuses() throws Exception {
		SplashActivity splash = TestApp.launch();
		for (String dir : new String[] { ApplicationCommonPaths.basemap, ApplicationCommonPaths.rpd, ApplicationCommonPaths.fonts })
			assertTrue(dir, new File(dir).list().length > 0);
		assertTrue(BrinotorApplication.getNavBasemapsDownloader().areBasemapsInstalled());
		// Configuration runs off the main thread against StubServer, so this polls for up to 10 s,
		// advancing the main looper in 50 ms steps.
		assertTrue(TestApp.waitFor(() -> BrinotorApplication.getNavBasemapsDownloader().isConfigured() && InAppProductsManager.isConfigured(), 10000));
		// The token the app fetched must be one that StubServer issued.
		assertTrue(StubServer.isValidToken(GetToken.GETTOKENINSTANCE.getToken()));
		assertTrue(BrinotorApplication.getNavRegionsFilter().isConfigured());
		assertNotNull(NavRemoteConfigurationManager.getIstance().getConfigurationParametersIfReady());
		// The licence check refuses: its dialog's OK closes the app.
		assertTrue(TestApp.waitFor(() -> TestApp.describe(splash).contains(splash.getString(R.string.invalid_license_message)), 5000));
		// The latest dialog is the licence one, because the wait above found its message among the
		// showing dialogs.
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Advancing 100 ms lets the click's posted work run before finishing is checked.
		TestApp.idle(100);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void missingStorageShowsDialogAndCloses() throws Exception {
		// Only the server is started: launch is skipped because it would set storage back to
		// mounted.
		TestApp.server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// This is the same launcher intent that launch builds, without the new-task flag.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("it.brinotor.singleAppMarineLakes", SplashActivity.class.getName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(splash.getString(R.string.alert_mount_sd), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The Agree layout is absent, so the splash screen stops before its normal content.
		assertTrue(splash.findViewById(R.id.agreeLayout) == null);
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestApp.idle(100);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void agreeOpensTheMapScreenOrGoogleMaps() throws Exception {
		// With the default settings, the Agree tap that openMap makes starts MainActivity.
		ActivityController<? extends Activity> map = TestApp.openMap();
		assertTrue(map.get() instanceof MainActivity);
		assertFalse(map.get().isFinishing());
		SettingsData settings = new SettingsData("Boating");
		// After the first Agree, the stored initialStart flag is true.
		assertTrue(BrinotorApplication.getDefaultSharedPreferences().getBoolean("initialStart", false));
		// Saving the Google overlay makes the next Agree start GoogleMapsMainActivity instead.
		settings.mapOverlayV2 = MapOverlay.GOOGLE;
		settings.doSave();
		SplashActivity splash = TestApp.launch();
		splash.findViewById(R.id.agreeLayout).performClick();
		assertEquals(GoogleMapsMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void crashIsPostedToCrashLog() throws Exception {
		TestApp.launch();
		// The crash log list keeps reports from earlier tests, so the size before the crash is the
		// index of this test's report.
		int before = StubServer.getCrashLogs().size();
		// handleSilentException reports the exception without ending the app.
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("test crash"));
		// The report is posted asynchronously, so this waits up to 15 s for the server to receive
		// it.
		assertTrue(TestApp.waitFor(() -> StubServer.getCrashLogs().size() > before, 15000));
		Map<String, String> report = StubServer.getCrashLogs().get(before);
		assertTrue(report.get("STACK_TRACE").contains("test crash"));
		assertEquals("it.brinotor.singleAppMarineLakes", report.get("PACKAGE_NAME"));
		assertTrue(StubServer.isValidToken(report.get("token")));
		// The start leaves route_button_enable stored as false.
		assertFalse(BrinotorApplication.getDefaultSharedPreferences().getBoolean("route_button_enable", true));
	}
}
