package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import it.brinotor.common.GeoItems;
import it.brinotor.resources.R;

/**
 * The view of one map item: its icon, or the default marker icon when it has none.
 */
public class GeoItemView extends View {

	protected final GeoItems item;

	public GeoItemView(Context c, GeoItems item) {
		super(c);
		this.item = item;
	}

	public GeoItems getItem() {
		return item;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getContext().getResources().getDrawable(item.getIconId() > 0 ? item.getIconId() : R.drawable.icon_);
		d.setBounds(0, 0, getWidth(), getHeight());
		d.draw(canvas);
	}
}
