package it.brinotor.common;

import android.content.Context;

import it.brinotor.geoViews.GeoItemView;
import it.brinotor.resources.R;

/**
 * A user marker: a MARKER row whose ICON_NAME is the name of its drawable.
 */
public class GeoIcon extends GeoItems {

	private final int iconId;

	public GeoIcon(int x, int y, int dbId, int iconId) {
		super(x, y, dbId);
		this.iconId = iconId;
	}

	/** The marker icon by its drawable name (ICON_NAME), the default marker icon if unknown. */
	public GeoIcon(int x, int y, int dbId, String iconName) {
		this(x, y, dbId, iconIdFromName(iconName));
	}

	private static int iconIdFromName(String name) {
		try {
			return R.drawable.class.getField(name).getInt(null);
		} catch (Exception e) {
			return R.drawable.icon_;
		}
	}

	@Override
	public int getIconId() {
		return iconId;
	}

	@Override
	protected int getType() {
		return Types.MARKER;
	}

	@Override
	protected String serialize() {
		return getExtras().toString();
	}

	@Override
	public GeoItemView createView(Context c) {
		return new GeoItemView(c, this);
	}
}
