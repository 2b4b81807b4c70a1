package it.brinotor.newsstand.store;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;

import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import org.json.JSONObject;

/**
 * The nearby tab: the articles nearest to the saved map centre ("centerX"/"centerY", spherical
 * Mercator metres), nearest first, with their distance.
 */
public class NearbyArticlesMapActivity extends ArticlesListActivity {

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
		Location centre = NavManager.mMtoLatLong(new Point(i.getIntExtra("centerX", 0), i.getIntExtra("centerY", 0)));
		loadList("articles", "lat=" + centre.getLatitude() + "&lon=" + centre.getLongitude());
	}

	@Override
	protected String info(JSONObject o) {
		return getString(R.string.news_distance, o.optDouble("distance"), o.optString("magazine"));
	}
}
