package it.brinotor.digitalSearch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.BrinotorApplication;
import it.brinotor.CommonBase;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavItem;
import it.brinotor.common.NavLatLon;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.QuickInfoAdapter;
import it.brinotor.resources.R;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The search screen: the chart items whose name holds the typed text, nearest to the centre
 * (extras centerX, centerY) first, found by the engine's SearchModule; a typed latitude/longitude;
 * and the favourites. Picking a result answers the caller like the map expects: 3 move to an
 * item, 5 a route, 6 a position, 7 a track, 3001 the newsstand; the results of the screens opened
 * from here are passed on.
 */
public class SearchActivityGroup extends Activity implements TextView.OnEditorActionListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = SearchActivityGroup.class.getSimpleName();
	private static final int MAX_RESULTS = 50;

	protected EditText query;
	protected ListView list;
	protected final Vector<GeoItems> results = new Vector<GeoItems>();
	protected int centerX, centerY;
	protected String scale;
	private TextView latLonButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		centerX = extras.getInt("centerX");
		centerY = extras.getInt("centerY");
		scale = extras.getString("scale");
		query = (EditText) findViewById(R.id.search_query);
		query.setOnEditorActionListener(this);
		list = (ListView) findViewById(R.id.search_list);
		list.setEmptyView(findViewById(R.id.search_empty));
		list.setOnItemClickListener(this);
		latLonButton = (TextView) findViewById(R.id.search_latlon);
		latLonButton.setOnClickListener(this);
		findViewById(R.id.search_go).setOnClickListener(this);
		findViewById(R.id.search_favourites).setOnClickListener(this);
		findViewById(R.id.search_newsstand).setOnClickListener(this);
		if (extras.getBoolean("startSearch")) {
			query.setText(extras.getString("key"));
			search();
		}
	}

	/** Lists the engine's items for the typed text, and offers the position if it is one. */
	protected void search() {
		String text = query.getText().toString().trim();
		results.clear();
		if (text.length() > 0) {
			NavManager nm = BrinotorApplication.getAppConfig().getNavManager();
			for (NavItem i : parseNavItems(nm.getSearchObject().search(text, centerX, centerY, MAX_RESULTS)))
				if (accept(i))
					results.add(i);
		}
		list.setAdapter(new QuickInfoAdapter(results, false, null, this, scale));
		NavLatLon latLon = NavLatLon.fromString(text);
		latLonButton.setVisibility(latLon != null ? View.VISIBLE : View.GONE);
		if (latLon != null)
			latLonButton.setText(getString(R.string.search_go_to, text));
	}

	/** Whether a found item is listed; all are here. */
	protected boolean accept(NavItem item) {
		return true;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
			search();
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search_go)
			search();
		else if (v.getId() == R.id.search_latlon) {
			setResult(6, new Intent().putExtra("location", query.getText().toString().trim()));
			finish();
		} else if (v.getId() == R.id.search_newsstand) {
			setResult(3001);
			finish();
		} else
			startActivityForResult(new Intent(this, FavouriteSearch.class).putExtra("scale", scale), 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		pick(this, (GeoItems) parent.getItemAtPosition(position));
	}

	/** Results of the details and favourites screens are passed on; the rest were handled there. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED) {
			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * Answers the caller with the picked item and finishes: a route (5) or a track (7) by its
	 * "ID", anything else (3) by its point, name, icon and, for a chart item, its url and category.
	 */
	public static void pick(Activity a, GeoItems g) {
		Intent data = new Intent();
		int code = 3;
		if (g instanceof Route || g instanceof TrackItem) {
			code = g instanceof Route ? 5 : 7;
			data.putExtra("ID", g.dbId);
		} else {
			data.putExtra("X", g.getX()).putExtra("Y", g.getY()).putExtra("name", g.getName())
					.putExtra("dbId", g.dbId).putExtra("iconid", g.getIconId());
			Bitmap icon = null;
			if (g instanceof NavItem) {
				NavItem n = (NavItem) g;
				if (!n.getUrls().isEmpty())
					data.putExtra("url", n.getUrls().elementAt(0));
				data.putExtra("cat", n.getCategory()).putExtra("catId", n.getCategoryId());
				icon = n.fetchAndGetBitmap();
				if (icon == null && n.getQIIndex() >= 0)
					icon = BrinotorApplication.getAppConfig().getNavManager().getIconForItem(n.getQIIndex());
			}
			CommonBase.setIconBitmap(icon);
		}
		a.setResult(code, data);
		a.finish();
	}

	/** The engine's item list (JSON: index, x, y, category, name, url) as NavItems. */
	public static Vector<NavItem> parseNavItems(String json) {
		Vector<NavItem> items = new Vector<NavItem>();
		try {
			JSONArray a = new JSONArray(json);
			for (int k = 0; k < a.length(); k++) {
				JSONObject o = a.getJSONObject(k);
				NavItem i = new NavItem(o.getInt("x"), o.getInt("y"), -1, o.optString("name"), null,
						o.optInt("category", -1), o.optString("url"), -1);
				i.setQIIndex(o.optInt("index", -1));
				items.add(i);
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad item list from the engine", e);
		}
		return items;
	}
}
