package it.brinotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * The README's start (not a test, kept out of the default run): starts the server replacement, points
 * the app at it through targetconstants.prop, launches SplashActivity by its launcher intent, lets its
 * work finish, prints what the screen shows and saves it as target/start-splash.png. The application
 * is created lazily, at the launch, so that it reads the settings written before.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

	private static final long MAX_WAIT_MS = 60000, SETTLE_MS = 3000, STEP_MS = 100;

	@Test
	public void start() throws Exception {
		String url = StubServer.start(StubServer.DEFAULT_PORT, null);
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// ApplicationCommonPaths.appPath, which can't be loaded before the application exists
			File appPath = new File(Environment.getExternalStorageDirectory(), "Brinotor/Boating");
			appPath.mkdirs();
			try (Writer w = new FileWriter(new File(appPath, "targetconstants.prop"))) {
				w.write("server=" + url + "\n");
			}
			System.out.println("Server replacement at " + url);

			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName("it.brinotor.singleAppMarineLakes", SplashActivity.class.getName())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Activity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();

			// The work runs on background threads that post to the main looper: run it until the
			// screen stays the same for SETTLE_MS, at most MAX_WAIT_MS.
			String screen = "", last = null;
			long end = System.currentTimeMillis() + MAX_WAIT_MS, stable = 0;
			while (System.currentTimeMillis() < end && stable < SETTLE_MS) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
				Thread.sleep(STEP_MS);
				screen = describe(activity);
				stable = screen.equals(last) ? stable + STEP_MS : 0;
				last = screen;
			}
			System.out.println("The screen shows:\n" + screen);
			File png = new File("target/start-splash.png");
			png.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(png)) {
				snapshot(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved to " + png.getAbsolutePath());
		} finally {
			StubServer.stop();
		}
	}

	/** The showing dialogs, oldest first. */
	private static List<Dialog> dialogs() {
		List<Dialog> shown = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				shown.add(d);
		return shown;
	}

	/** The visible texts of the activity's window, then of each showing dialog. */
	private static String describe(Activity activity) {
		StringBuilder s = new StringBuilder(activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "") + ":\n");
		texts(activity.getWindow().getDecorView(), s);
		for (Dialog d : dialogs()) {
			s.append("Dialog:\n");
			texts(d.getWindow().getDecorView(), s);
		}
		return s.toString();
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

	/** The activity's window with each showing dialog drawn centred over it, dimmed behind. */
	private static Bitmap snapshot(Activity activity) {
		View root = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		root.draw(c);
		for (Dialog d : dialogs()) {
			View dv = d.getWindow().getDecorView();
			c.drawColor(0x99000000);
			c.save();
			c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
			dv.draw(c);
			c.restore();
		}
		return b;
	}
}
