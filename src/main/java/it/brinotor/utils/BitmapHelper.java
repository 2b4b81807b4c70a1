package it.brinotor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {

	public static Bitmap scaleBitmap(String file, final int width) {
		final Bitmap currentBitmap = BitmapFactory.decodeFile(file);
		Bitmap scaledBitmap = null;
		if (currentBitmap != null) {
			scaledBitmap = scaleToWidth(currentBitmap, width);
			// The source is recycled only when a new bitmap came back, because scaleToWidth can
			// return the same bitmap unchanged.
			if(scaledBitmap != currentBitmap) {
				// aspetta la fine dell'operazione per dealloccare
				currentBitmap.recycle();
			}
		}
		return scaledBitmap;
	}

	/**
	 * scale down/up effettua il rescale dell bmp originale al width richiesto.
	 * 
	 * @param bm
	 * @param width
	 */
	public static Bitmap scaleToWidth(Bitmap bm, int width) {

		final int bmw, bmh;

		bmw = bm.getWidth();
		bmh = bm.getHeight();

		if (width > 0 && bmw > 0 && bmh > 0) {
			// The height keeps the aspect ratio with integer division: 800x600 scaled to width 400
			// gives 400*600/800 = 300.
			return Bitmap.createScaledBitmap(bm, width, (width * bmh) / bmw, false);
		}

		return bm;
	}
}
