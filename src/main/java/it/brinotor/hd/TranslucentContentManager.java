package it.brinotor.hd;

import android.app.Activity;
import android.util.DisplayMetrics;

import it.brinotor.resources.R;

/**
 * Works out the content area of the store and settings screens: on a tablet a translucent screen
 * is a panel in the middle of the display (its window is given that size), otherwise the whole
 * display. The last size worked out is kept for the dialogs shown over these screens.
 */
public class TranslucentContentManager {

	private static int sWidth = 0;
	private static int sHeight = 0;

	public TranslucentContentManager(Activity activity, boolean translucent) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		sWidth = metrics.widthPixels;
		sHeight = metrics.heightPixels;
		if (translucent && activity.getResources().getBoolean(R.bool.isTablet)) {
			sWidth = sWidth * 2 / 3;
			sHeight = sHeight * 4 / 5;
			activity.getWindow().setLayout(sWidth, sHeight);
		}
	}

	/** 0 until a manager has been made. */
	public static int getTranslucentWidth() {
		return sWidth;
	}

	public static int getTranslucentHeight() {
		return sHeight;
	}
}
