package it.brinotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import it.brinotor.track.TrackService;
import stubserver.StubServer;

/**
 * Starts the app as a user does, for the tests and the README's start: the server replacement (once
 * per run, at the address the app is built with), the settings file that points the app at it, the
 * launcher intent, and Agree. Test classes that use it are annotated
 * {@code @LazyApplication(LazyApplication.LazyLoad.ON)} so that the application reads the settings.
 */
public class TestApp {

	private static final long STEP_MS = 50;

	private static String sUrl;

	/** The server replacement's address; it is started on the first call. */
	public static synchronized String server() throws IOException {
		if (sUrl == null)
			sUrl = StubServer.start(StubServer.DEFAULT_PORT, null);
		return sUrl;
	}

	/** Writes the settings file and launches SplashActivity by its launcher intent, then lets its start finish. */
	public static SplashActivity launch() throws IOException {
		String url = server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File appPath = new File(Environment.getExternalStorageDirectory(), "Brinotor/Boating");
		appPath.mkdirs();
		try (Writer w = new FileWriter(new File(appPath, "targetconstants.prop"))) {
			w.write("server=" + url + "\n");
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("it.brinotor.singleAppMarineLakes", SplashActivity.class.getName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		waitFor(() -> splash.findViewById(it.brinotor.resources.R.id.lower_side_layout).getVisibility() == View.VISIBLE, 60000);
		return splash;
	}

	/** Launches the app and taps Agree: the map screen it opens, created, resumed and settled. */
	public static ActivityController<? extends Activity> openMap() throws IOException {
		SplashActivity splash = launch();
		bindTrackService();
		splash.findViewById(it.brinotor.resources.R.id.agreeLayout).performClick();
		Intent intent = shadowOf(splash).getNextStartedActivity();
		ActivityController<? extends Activity> map = intent.getComponent().getClassName().equals(GoogleMapsMainActivity.class.getName())
				? Robolectric.buildActivity(GoogleMapsMainActivity.class, intent) : Robolectric.buildActivity(MainActivity.class, intent);
		map.setup();
		idle(1000);
		return map;
	}

	/** Robolectric binds no service by itself: the map screen's bind gets a created TrackService. */
	public static TrackService bindTrackService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, TrackService.class);
		TrackService service = Robolectric.buildService(TrackService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, TrackService.class), service.onBind(intent));
		return service;
	}

	/** Hands a finished screen's result to the map as the host does: the map paused, then onActivityResult, then resumed. */
	public static void returnTo(ActivityController<? extends Activity> map, Intent started, Activity screen) {
		map.pause();
		shadowOf(map.get()).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		map.resume();
		idle(100);
	}

	/** Runs the main looper (and lets background threads work) until the condition holds, at most maxMs. */
	public static boolean waitFor(BooleanSupplier condition, long maxMs) {
		long end = System.currentTimeMillis() + maxMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			idle(STEP_MS);
		}
		return true;
	}

	/** Advances the main looper by ms while background threads run for as long. */
	public static void idle(long ms) {
		for (long t = 0; t < ms; t += STEP_MS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			try {
				Thread.sleep(STEP_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The showing dialogs, oldest first. */
	public static List<Dialog> dialogs() {
		List<Dialog> shown = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				shown.add(d);
		return shown;
	}

	/** The visible texts of the activity's window, then of each showing dialog. */
	public static String describe(Activity activity) {
		StringBuilder s = new StringBuilder(activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "") + ":\n");
		texts(activity.getWindow().getDecorView(), s);
		for (Dialog d : dialogs()) {
			s.append("Dialog:\n");
			texts(d.getWindow().getDecorView(), s);
		}
		return s.toString();
	}

	/** The map screen's CommonBase. */
	public static CommonBase base(Activity map) throws ReflectiveOperationException {
		java.lang.reflect.Field f = MainActivity.class.getDeclaredField("mCommonBase");
		f.setAccessible(true);
		return (CommonBase) f.get(map);
	}

	/** Clicks the visible view of a showing dialog whose text starts with this one, as a user taps a sheet's action. */
	public static boolean tapText(String text) {
		for (Dialog d : dialogs()) {
			View v = find(d.getWindow().getDecorView(), text);
			if (v != null) {
				v.performClick();
				idle(100);
				return true;
			}
		}
		return false;
	}

	private static View find(View v, String text) {
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	private static void texts(View v, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			s.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), s);
	}
}
