package it.brinotor.common;

/**
 * A heading row of the quick info list (routes, tracks, markers, photos) with the number of
 * stored items of its kind.
 */
public class NavCategory extends GeoItems {

	private int categoryCount;

	public NavCategory(String name, int categoryCount) {
		super(0, 0, -1);
		setName(name);
		this.categoryCount = categoryCount;
	}

	public int getCategoryCount() {
		return categoryCount;
	}

	public void setCategoryCount(int count) {
		categoryCount = count;
	}
}
