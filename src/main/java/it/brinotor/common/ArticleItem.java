package it.brinotor.common;

/**
 * A newsstand article located on the map, listed by quick info.
 */
public class ArticleItem extends GeoItems {

	public ArticleItem(int x, int y, String title) {
		super(x, y, -1);
		setName(title);
	}
}
