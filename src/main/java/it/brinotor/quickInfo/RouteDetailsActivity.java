package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

/**
 * Route details without the navigation module: the route (id dbId) with its length and its legs.
 * Picking a leg returns 100 with routeId and activeLeg (the index of the leg's end waypoint).
 */
public class RouteDetailsActivity extends Activity implements AdapterView.OnItemClickListener {

	private Route route;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		route = Route.loadRoute(getIntent().getIntExtra("dbId", -1), this);
		int units = SettingsData.getInstance(this).distanceUnits;
		TextView header = new TextView(this);
		float total = Utils.getDistance(units, route.calculateTotalDistance());
		header.setText(String.format(Locale.US, "%s\n%s: %.2f %s", route.getName(), getString(R.string.rt_length), total,
				Utils.getDistanceLabel(units, total)));
		ArrayList<String> legs = new ArrayList<String>();
		Vector<WayPoint> pts = route.getPoints();
		for (int i = 1; i < pts.size(); i++) {
			Point a = pts.get(i - 1).getPoint(), b = pts.get(i).getPoint();
			float d = Utils.getDistance(units, NavManager.syncGetDistance(a.x, a.y, b.x, b.y));
			legs.add(String.format(Locale.US, "%s   %03.0f°   %.2f %s", getString(R.string.rt_leg, pts.get(i - 1).getNo(),
					pts.get(i).getNo()), NavManager.syncGetBearing(a.x, a.y, b.x, b.y), d, Utils.getDistanceLabel(units, d)));
		}
		ListView list = new ListView(this);
		list.addHeaderView(header, null, false);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, legs));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	/** The header takes position 0, so the row of leg i (ending at waypoint i + 1) is at i + 1. */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setResult(100, new Intent().putExtra("routeId", route.dbId).putExtra("activeLeg", position));
		finish();
	}
}
