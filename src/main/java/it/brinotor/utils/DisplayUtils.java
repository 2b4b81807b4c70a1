package it.brinotor.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;

/** Display measures for the map engine. */
public class DisplayUtils {

	/**
	 * Map sizes in dp: first the side of the square map bitmap, second the longer screen side. A
	 * rotatable map needs a bitmap as large as the screen diagonal, so turning it leaves no empty
	 * corners; otherwise the bitmap is the longer screen side.
	 */
	public static Pair<Integer, Integer> calculateMapSize(Context context, boolean rotatable) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int width = Math.round(metrics.widthPixels / metrics.density);
		int height = Math.round(metrics.heightPixels / metrics.density);
		int screen = Math.max(width, height);
		int bitmap = rotatable ? (int) Math.ceil(Math.hypot(width, height)) : screen;
		return new Pair<Integer, Integer>(bitmap, screen);
	}
}
