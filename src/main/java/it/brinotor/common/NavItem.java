package it.brinotor.common;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.Vector;

/**
 * A chart object found by quick info or search (marina, tide station, lake...). Its subtype is its
 * category id (GeoItems.SubTypes); its urls lead to the engine's detailed information.
 */
public class NavItem extends GeoItems {

	private final int categoryId;
	private final int iconId;
	private final Vector<String> urls = new Vector<String>();
	private Bitmap icon;
	private int qiIndex = -1;

	public NavItem(int x, int y, int dbId, String name, String category, int categoryId, String url, int iconId) {
		super(new Point(x, y), dbId);
		setName(name);
		setCategory(category);
		this.categoryId = categoryId;
		this.iconId = iconId;
		if (url != null && url.length() > 0)
			urls.add(url);
	}

	public int getCategoryId() {
		return categoryId;
	}

	@Override
	public int getSubType() {
		return categoryId;
	}

	@Override
	protected int getType() {
		return Types.NAVITEM;
	}

	@Override
	public int getIconId() {
		return iconId;
	}

	public Vector<String> getUrls() {
		return urls;
	}

	/** True when the engine has details for this item. */
	public boolean hasMoreInfo() {
		return !urls.isEmpty();
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	/** A copy of the icon given to setIcon (the caller may recycle it), or null. */
	public Bitmap fetchAndGetBitmap() {
		if (icon == null || icon.isRecycled())
			return null;
		return icon.copy(icon.getConfig() != null ? icon.getConfig() : Bitmap.Config.ARGB_8888, false);
	}

	/** The item's index in the engine's quick info result, -1 if it came from elsewhere. */
	public int getQIIndex() {
		return qiIndex;
	}

	public void setQIIndex(int index) {
		qiIndex = index;
	}
}
