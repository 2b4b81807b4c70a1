/*
 * Lists the stored ROUTE rows by name, reading each row's id and name from the content provider.
 * Picking a row answers the caller with result code 5 and that route's id. Each row's text comes
 * from label, which a subclass can override.
 */
package it.brinotor.digitalSearch.route;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import it.brinotor.common.GeoItems;
import it.brinotor.common.GeoItems.GeoItem;
import it.brinotor.resources.R;

/**
 * The routes archive: the saved routes by name. Picking one returns 5 with its id under "ID".
 */
public class RouteSearch extends ListActivity {

	/**
	 * Route ids in list order, parallel to the adapter's labels, so a clicked position maps
	 * straight to its route.
	 */
	private final ArrayList<Integer> ids = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.routesarchive);
		ArrayList<String> labels = new ArrayList<String>();
		Cursor c = getContentResolver().query(Uri.parse("content://" + GeoItems.AUTHORITY),
				new String[] { GeoItem._ID, GeoItem.NAME }, GeoItem.TYPE + "=?",
				new String[] { String.valueOf(GeoItems.Types.ROUTE) }, GeoItem.NAME);
		try {
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
				// label is called once per row while the cursor is still open.
				labels.add(label(c.getInt(0), c.getString(1)));
			}
		} finally {
			c.close();
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	/** The text of a route's row. */
	protected String label(int id, String name) {
		return name;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		setResult(5, new Intent().putExtra("ID", ids.get(position)));
		finish();
	}
}
