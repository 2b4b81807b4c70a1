package it.brinotor.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import it.brinotor.GoogleMapsMainActivity;

/**
 * The map area of GoogleMapsMainActivity. With that overlay the chart is drawn transparent; no
 * outside map service is used, so the view shows a plain base-map colour under it.
 */
public class GoogleMapsMainView extends NMainView {

	/** Throws IllegalStateException outside GoogleMapsMainActivity, whose overlay it serves. */
	public GoogleMapsMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!(context instanceof GoogleMapsMainActivity))
			throw new IllegalStateException("GoogleMapsMainView needs GoogleMapsMainActivity");
		setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
	}
}
