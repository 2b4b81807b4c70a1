package it.brinotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sight crosshair drawn at the centre of the map: a circle with four ticks, marking the
 * point the sight mode saves.
 */
public class SightOverlay extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SightOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float cx = getWidth() / 2f, cy = getHeight() / 2f;
		final float r = Math.min(cx, cy) * 0.5f;
		canvas.drawCircle(cx, cy, r, paint);
		canvas.drawLine(cx - 2 * r, cy, cx - r / 2, cy, paint);
		canvas.drawLine(cx + r / 2, cy, cx + 2 * r, cy, paint);
		canvas.drawLine(cx, cy - 2 * r, cx, cy - r / 2, paint);
		canvas.drawLine(cx, cy + r / 2, cx, cy + 2 * r, paint);
	}
}
