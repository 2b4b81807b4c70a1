package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.GeoItems;
import it.brinotor.common.GeoItems.GeoItem;
import it.brinotor.common.GeoItems.Types;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.util.Vector;

/**
 * Quick info of a map point (extras x, y, radius in map units, scale): the chart items the engine
 * finds there and the stored markers and photos around it, in a QuickInfoAdapter. Picking one
 * opens its screen; a marker can be added at the point, and while UGC is on an object of the chart
 * (43); the point can start or end a two-point route (21) and the library can be opened (12).
 * Results of the screens opened from here are passed on to the map (a track to show as 1225342).
 */
public class QuickInfoActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private int x, y, radius;
	private String scale;
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quickinfo);
		Bundle extras = getIntent().getExtras();
		x = extras.getInt("x");
		y = extras.getInt("y");
		radius = extras.getInt("radius");
		scale = extras.getString("scale");
		Vector<String> latLon = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(x, y)));
		((TextView) findViewById(R.id.qi_position)).setText(latLon.elementAt(0) + " " + latLon.elementAt(1));
		list = (ListView) findViewById(R.id.qi_list);
		list.setEmptyView(findViewById(R.id.qi_empty));
		list.setOnItemClickListener(this);
		findViewById(R.id.qi_add_marker).setOnClickListener(this);
		findViewById(R.id.qi_route).setOnClickListener(this);
		findViewById(R.id.qi_library).setOnClickListener(this);
		findViewById(R.id.qi_ugc_add).setOnClickListener(this);
		if (!getSharedPreferences("BRINOTOR_SETTINGS_Boating", MODE_PRIVATE).getBoolean("UGC_ON", true)) {
			findViewById(R.id.qi_ugc_data).setVisibility(View.GONE);
			findViewById(R.id.qi_ugc_add).setVisibility(View.GONE);
		}
		load();
	}

	private void load() {
		Vector<GeoItems> items = new Vector<GeoItems>();
		items.addAll(SearchActivityGroup.parseNavItems(BrinotorApplication.getAppConfig().getNavManager().syncGetQuickInfo(x, y, radius)));
		items.addAll(FavouriteSearch.loadItems(this, GeoItem.TYPE + " IN (?,?) AND " + GeoItem.X + " BETWEEN ? AND ? AND "
				+ GeoItem.Y + " BETWEEN ? AND ?", String.valueOf(Types.MARKER), String.valueOf(Types.PHOTOMARKER),
				String.valueOf(x - radius), String.valueOf(x + radius), String.valueOf(y - radius), String.valueOf(y + radius)));
		list.setAdapter(new QuickInfoAdapter(items, false, null, this, scale));
	}

	/** A row opens its item's screen (details, tide, current, photo, marker) as its cell does. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		view.setTag(parent.getItemAtPosition(position));
		((QuickInfoAdapter.CellView) view).onClick(view);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.qi_add_marker) {
			startActivityForResult(new Intent(this, AddMarkerActivity.class).putExtra("dbId", -1).putExtra("XCoord", x)
					.putExtra("YCoord", y).putExtra("scale", scale), 1);
			return;
		}
		if (v.getId() == R.id.qi_route)
			setResult(21, new Intent().putExtra("X", x).putExtra("Y", y));
		else if (v.getId() == R.id.qi_library)
			setResult(12);
		else // an empty url: UgcNetManager names the new object
			setResult(43, new Intent().putExtra("x", x).putExtra("y", y).putExtra("url", "")
					.putExtra("data", ((EditText) findViewById(R.id.qi_ugc_data)).getText().toString()));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED) {
			setResult(resultCode == 7 ? 1225342 : resultCode, data);
			finish();
		} else
			load();
	}
}
