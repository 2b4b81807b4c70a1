package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import it.brinotor.map.MapInfos;
import it.brinotor.resources.R;

/**
 * Blinks a ring at a map point (in Mercator coordinates) to show where something changed, e.g. a
 * moved or deleted UGC object. Laid over the map, it converts the point with the map's extents.
 */
public class BlinkingView extends View implements Runnable {

	public enum BlinkColor {
		BLUE(R.color.data_blink_blue), GREEN(R.color.data_blink_green), RED(R.color.data_blink_red);

		private final int colorId;

		BlinkColor(int colorId) {
			this.colorId = colorId;
		}
	}

	private static final long PERIOD_MS = 300;

	private final MapInfos extents;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int x, y;
	private int phases;

	public BlinkingView(Context c, MapInfos extents) {
		super(c);
		this.extents = extents;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(getResources().getDimension(R.dimen.data_blink_stroke));
	}

	public void setXY(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Shows the ring times times in the given colour. */
	public void start(int times, BlinkColor color) {
		removeCallbacks(this);
		paint.setColor(getResources().getColor(color.colorId));
		phases = times * 2;
		post(this);
	}

	@Override
	public void run() {
		phases--;
		invalidate();
		if (phases > 0)
			postDelayed(this, PERIOD_MS);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Visible in the odd phases: 5, 3, 1 for three blinks.
		if (phases % 2 == 0 || extents.getEast() == extents.getWest())
			return;
		// The map image is a maxSide square centred in the view.
		float k = (float) extents.maxSide / (extents.getEast() - extents.getWest());
		float sx = (getWidth() - extents.maxSide) / 2f + (x - extents.getWest()) * k;
		float sy = (getHeight() - extents.maxSide) / 2f + (extents.getNorth() - y) * k;
		canvas.drawCircle(sx, sy, getResources().getDimension(R.dimen.data_blink_radius), paint);
	}
}
