package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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
 * opens its screen; a marker can be added at the point. Results of the screens
 * opened from here are passed on to the map (a track to show as 1225342).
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
		startActivityForResult(new Intent(this, AddMarkerActivity.class).putExtra("dbId", -1).putExtra("XCoord", x)
				.putExtra("YCoord", y).putExtra("scale", scale), 1);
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
