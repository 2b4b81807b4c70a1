package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import it.brinotor.common.WayPoint;
import it.brinotor.resources.R;

/**
 * A waypoint drawn by the navigation module: a numbered disc, coloured as the target of the
 * active leg, as already passed, or as still ahead.
 */
public class WayPointViewModuleNavigation extends GeoItemView {

	/** Index of the leg being navigated (its target is waypoint activeLegIndex + 1); -1 for none. */
	public static int activeLegIndex = -1;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WayPointViewModuleNavigation(Context c, WayPoint wp) {
		super(c, wp);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int no = ((WayPoint) item).getNo();
		int target = activeLegIndex + 1;
		int color = activeLegIndex < 0 || no > target ? R.color.data_waypoint_ahead
				: no == target ? R.color.data_waypoint_target : R.color.data_waypoint_passed;
		float r = Math.min(getWidth(), getHeight()) / 2f;
		paint.setColor(getContext().getResources().getColor(color));
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
		paint.setColor(getContext().getResources().getColor(R.color.data_waypoint_text));
		paint.setTextSize(r);
		canvas.drawText(String.valueOf(no), getWidth() / 2f, getHeight() / 2f + r / 3, paint);
	}
}
