package it.brinotor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The README's start (not a test, kept out of the default run): starts the app as TestApp does,
 * prints what the splash screen shows and saves it as target/start-splash.png, then taps Agree
 * behind the licence and does the same for the map screen (target/start-map.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

	private static final long SETTLE_MS = 3000;

	@Test
	public void start() throws Exception {
		System.out.println("Server replacement at " + TestApp.server());
		Activity splash = TestApp.launch();
		TestApp.idle(SETTLE_MS);
		show(splash, "target/start-splash.png");
		Activity map = TestApp.openMap().get();
		TestApp.idle(SETTLE_MS);
		// The finished splash's dialogs are gone with its window on a device.
		for (Dialog d : TestApp.dialogs())
			if (activityOf(d.getContext()) != map)
				d.dismiss();
		show(map, "target/start-map.png");
	}

	private static Activity activityOf(Context c) {
		while (!(c instanceof Activity) && c instanceof ContextWrapper)
			c = ((ContextWrapper) c).getBaseContext();
		return c instanceof Activity ? (Activity) c : null;
	}

	/** Prints the screen's texts and saves its picture. */
	private static void show(Activity activity, String path) throws Exception {
		System.out.println("The screen shows:\n" + TestApp.describe(activity));
		File png = new File(path);
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			snapshot(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
	}

	/** The activity's window with each showing dialog drawn centred over it, dimmed behind. */
	private static Bitmap snapshot(Activity activity) {
		View root = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		root.draw(c);
		for (Dialog d : TestApp.dialogs()) {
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
