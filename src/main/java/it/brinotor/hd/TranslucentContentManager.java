package it.brinotor.hd;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Window;

import it.brinotor.resources.R;

/**
 * Works out the content area of the store and settings screens: on a tablet a translucent screen
 * is a panel in the middle of the display (its window is given that size), otherwise the whole
 * display. The last size worked out is kept for the dialogs shown over these screens.
 */
public class TranslucentContentManager {

	/** What the translucent screens share beside their manager. */
	public interface Screen {
		/** To be called before onCreate: the screen has its own title bar. */
		default void setNoTitleFeature() {
			((Activity) this).requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
	}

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
