/*
 * Builds or loads one marker, shows its name, description and position, and on a click saves,
 * deletes or shows it. The marker is kept in a field, so the object the fields were filled from is
 * the one saved or removed.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems.GeoItem;
import it.brinotor.common.GeoItems.Types;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.util.Vector;

/**
 * Adds a marker at (XCoord, YCoord) when dbId is -1, or edits the stored marker dbId: its name
 * and description. Saving or deleting answers RESULT_OK; "show on map" answers 3.
 */
public class AddMarkerActivity extends Activity implements View.OnClickListener {

	private GeoIcon marker;
	private EditText name, descr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_marker);
		Bundle extras = getIntent().getExtras();
		// A missing dbId reads as -1. Only a positive id loads a stored row; anything else makes a
		// new marker.
		int dbId = extras.getInt("dbId", -1);
		if (dbId > 0)
			marker = (GeoIcon) FavouriteSearch.loadItems(this, GeoItem._ID + "=?", String.valueOf(dbId)).firstElement();
		else {
			// The new marker has dbId -1 and is not stored until save; its default name comes from
			// Utils for the MARKER kind.
			marker = new GeoIcon(extras.getInt("XCoord"), extras.getInt("YCoord"), -1, R.drawable.icon_);
			marker.setName(Utils.getFirstNameForKind(Types.MARKER, this));
		}
		name = (EditText) findViewById(R.id.marker_name);
		name.setText(marker.getName());
		descr = (EditText) findViewById(R.id.marker_descr);
		descr.setText(marker.getExtras("descr"));
		Vector<String> latLon = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(marker.getX(), marker.getY())));
		((TextView) findViewById(R.id.marker_position)).setText(latLon.elementAt(0) + " " + latLon.elementAt(1));
		findViewById(R.id.marker_save).setOnClickListener(this);
		for (int id : new int[] { R.id.marker_show, R.id.marker_delete }) {
			// Show and delete need a stored row, so they are hidden while dbId is not positive;
			// save stays visible in both cases.
			findViewById(id).setVisibility(marker.dbId > 0 ? View.VISIBLE : View.GONE);
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.marker_show) {
			SearchActivityGroup.pick(this, marker);
			return;
		}
		if (v.getId() == R.id.marker_save) {
			// A blank name keeps the default or stored name.
			String n = name.getText().toString().trim();
			if (n.length() > 0)
				marker.setName(n);
			marker.setExtras("descr", descr.getText().toString());
			marker.commitOnDb(this);
		} else
			marker.removeFromDb(this);
		setResult(RESULT_OK);
		finish();
	}
}
