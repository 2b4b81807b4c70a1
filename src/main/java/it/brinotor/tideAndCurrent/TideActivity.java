/*
 * Shows a station screen. onCreate takes the map point X, Y from the intent extras, writes its
 * latitude and longitude, and asks the nav manager synchronously for the detailed info of the URL
 * stored under getUrlKey(). Subclasses change only getTitleId() and getUrlKey(), as
 * CurrentActivity does.
 */
package it.brinotor.tideAndCurrent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.TextView;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.util.Vector;

/** A tide station (extras X, Y, scale, TideURL): its position and the engine's information for it. */
public class TideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tide_current);
		Bundle extras = getIntent().getExtras();
		int x = extras.getInt("X"), y = extras.getInt("Y");
		// UGC_ON counts as true when the setting was never stored; it is passed on to the info
		// lookup.
		boolean ugc = getSharedPreferences("BRINOTOR_SETTINGS_Boating", Context.MODE_PRIVATE).getBoolean("UGC_ON", true);
		((TextView) findViewById(R.id.tc_title)).setText(getTitleId());
		Vector<String> latLon = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(x, y)));
		((TextView) findViewById(R.id.tc_position)).setText(latLon.elementAt(0) + " " + latLon.elementAt(1));
		((TextView) findViewById(R.id.tc_infos)).setText(BrinotorApplication.getAppConfig().getNavManager()
				.syncGetDetailedInfoForUrl(extras.getString(getUrlKey()), "", x, y, ugc));
	}

	protected int getTitleId() {
		return R.string.tide_station;
	}

	protected String getUrlKey() {
		return "TideURL";
	}
}
