package it.brinotor.myinfo;

import android.os.Bundle;
import android.view.View;

import it.brinotor.common.GeoItems.SubTypes;
import it.brinotor.common.NavItem;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.resources.R;

/**
 * The marina search of the place sight (extras centerX, centerY, and startSearch with its "key"):
 * the search screen limited to marinas, without favourites or the newsstand. Picking one answers 3.
 */
public class MyInfoSearch extends SearchActivityGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.search_favourites).setVisibility(View.GONE);
		findViewById(R.id.search_newsstand).setVisibility(View.GONE);
	}

	/** A typed position is not offered: the sight does not move to one. */
	@Override
	protected void search() {
		super.search();
		findViewById(R.id.search_latlon).setVisibility(View.GONE);
	}

	@Override
	protected boolean accept(NavItem item) {
		return item.getCategoryId() == SubTypes.NAVMARINA;
	}
}
