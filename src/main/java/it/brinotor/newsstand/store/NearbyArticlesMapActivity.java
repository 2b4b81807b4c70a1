package it.brinotor.newsstand.store;

import android.content.Intent;

import it.brinotor.resources.R;

import org.json.JSONObject;

/**
 * The nearby tab: the articles nearest to the saved map centre ("centerX"/"centerY", spherical
 * Mercator metres), nearest first, with their distance.
 */
public class NearbyArticlesMapActivity extends ArticlesListActivity {

	private static final double EARTH_RADIUS = 6378137.0;

	@Override
	protected int defaultTab() {
		return StoreActivity.NEARBY_INDEX;
	}

	@Override
	protected void load() {
		Intent i = getIntent();
		if (!i.hasExtra("centerX")) {
			showEmpty(R.string.news_no_position);
			return;
		}
		double lon = Math.toDegrees(i.getIntExtra("centerX", 0) / EARTH_RADIUS);
		double lat = Math.toDegrees(Math.atan(Math.sinh(i.getIntExtra("centerY", 0) / EARTH_RADIUS)));
		loadList("articles", "lat=" + lat + "&lon=" + lon);
	}

	@Override
	protected String info(JSONObject o) {
		return getString(R.string.news_distance, o.optDouble("distance"), o.optString("magazine"));
	}
}
