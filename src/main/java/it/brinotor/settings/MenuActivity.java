/*
 * Builds the map menu as a list of string resources, under a header showing the centre point
 * converted to latitude and longitude and the scale text from the intent. Taps are dispatched on
 * the resource id at the tapped position, so ENTRIES alone fixes both the order and the set of
 * actions. Picking a route, track or marker queries the geo items content provider and shows a
 * chooser dialog; the chosen item becomes the result intent. The other entries finish with a plain
 * result code, open another screen, or show a toast when the action is not possible.
 */
package it.brinotor.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.brinotor.CommonBase;
import it.brinotor.common.GeoItems;
import it.brinotor.common.GeoItems.GeoItem;
import it.brinotor.common.GeoItems.Types;
import it.brinotor.common.Utils;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker.MapOverlay;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The map screen's menu (request 50). It shows the map centre and scale it is handed, and gives
 * back what the user picks: a route (result 5) or track (7) to show, a marker to move to (3) or go
 * to (4), the chart download area selection (15), the update of all maps (11030), or the exit (92321).
 * Map options and settings open their own screens.
 */
public class MenuActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final Uri GEO_ITEMS_URI = Uri.parse("content://" + GeoItems.AUTHORITY);
	/**
	 * The array order is the list order. onItemClick switches on the value at the tapped position,
	 * so entries can be reordered without touching the switch.
	 */
	private static final int[] ENTRIES = { R.string.menu_routes, R.string.menu_tracks, R.string.menu_markers, R.string.menu_download_area,
			R.string.menu_update_maps, R.string.menu_map_options, R.string.menu_settings, R.string.menu_exit };

	/**
	 * Both come from the intent and stay fixed while the screen is open; they gate the download
	 * area and update maps entries.
	 */
	private boolean mDownloadActive, mS57Available;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_layout);
		Intent intent = getIntent();
		mDownloadActive = intent.getBooleanExtra(CommonBase.DOWNLOAD_ACTIVE, false);
		mS57Available = intent.getBooleanExtra("s57available", false);
		// Missing centre extras default to 0, 0, and that point is still converted and shown.
		Vector<String> latLon = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(intent.getIntExtra("centerX", 0), intent.getIntExtra("centerY", 0))));
		// A missing scale is shown as empty text.
		String scale = intent.getStringExtra("scaleText");
		((TextView) findViewById(R.id.menuInfo)).setText(getString(R.string.menu_info, latLon.get(0), latLon.get(1), scale == null ? "" : scale));
		String[] titles = new String[ENTRIES.length];
		for (int i = 0; i < titles.length; i++)
			titles[i] = getString(ENTRIES[i]);
		ListView list = (ListView) findViewById(R.id.menuList);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (ENTRIES[position]) {
		case R.string.menu_routes:
			pick(R.string.menu_routes, Types.ROUTE, Types.ROUTE, CommonBase.SETROUTE);
			break;
		case R.string.menu_tracks:
			pick(R.string.menu_tracks, Types.TRACK, Types.TRACK, CommonBase.SETTRACK);
			break;
		case R.string.menu_markers:
			// Photo markers are listed with markers. MOVETO here makes pick ask whether to move to
			// or go to the item, instead of returning it at once.
			pick(R.string.menu_markers, Types.MARKER, Types.PHOTOMARKER, CommonBase.MOVETO);
			break;
		case R.string.menu_download_area:
			// The toast names the blocking condition. An active download takes precedence over
			// missing S57 charts.
			if (mDownloadActive || !mS57Available)
				Toast.makeText(this, mDownloadActive ? R.string.menu_download_active : R.string.menu_no_charts_here, Toast.LENGTH_SHORT).show();
			else
				finish(15, null);
			break;
		case R.string.menu_update_maps:
			if (mDownloadActive)
				Toast.makeText(this, R.string.menu_download_active, Toast.LENGTH_SHORT).show();
			else
				finish(CommonBase.NAV_PLUS_MAP_UPDATE, null);
			break;
		case R.string.menu_map_options:
			startActivity(new Intent(this, SettingsData.getInstance(this).mapOverlayV2 == MapOverlay.GOOGLE ? GoogleMapsMapOptionsActivity.class
					: MapOptionsActivity.class));
			// The menu closes without setResult, so the caller receives Activity's default
			// RESULT_CANCELED.
			finish();
			break;
		case R.string.menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			// Unlike map options, settings open on top of the menu, and the menu stays open under
			// it.
			break;
		case R.string.menu_exit:
			finish(92321, null);
			break;
		}
	}

	/**
	 * Overload of finish that sets the result before closing.
	 */
	private void finish(int result, Intent data) {
		setResult(result, data);
		finish();
	}

	/**
	 * Lists the stored items of type1 or type2; the one picked goes back as result. A marker asks
	 * first whether to move to it (3) or go to it (4).
	 */
	private void pick(int title, int type1, int type2, final int result) {
		final List<Integer> ids = new ArrayList<Integer>();
		final List<String> names = new ArrayList<String>();
		final List<Point> points = new ArrayList<Point>();
		// The rows are sorted by name. The three lists stay index-aligned with the dialog items,
		// so the tapped index selects from all three.
		Cursor c = getContentResolver().query(GEO_ITEMS_URI, new String[] { GeoItem._ID, GeoItem.NAME, GeoItem.X, GeoItem.Y },
				GeoItem.TYPE + "=? OR " + GeoItem.TYPE + "=?", new String[] { String.valueOf(type1), String.valueOf(type2) }, GeoItem.NAME);
		try {
			// A null cursor is treated like an empty result and ends in the nothing stored toast.
			while (c != null && c.moveToNext()) {
				ids.add(c.getInt(0));
				names.add(c.getString(1));
				points.add(new Point(c.getInt(2), c.getInt(3)));
			}
		} finally {
			if (c != null)
				c.close();
		}
		if (ids.isEmpty()) {
			Toast.makeText(this, R.string.menu_nothing_stored, Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this).setTitle(title).setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The same id is put under both ID and dbId, and the icon is always the pin.
				final Intent data = new Intent().putExtra("ID", ids.get(which)).putExtra("dbId", ids.get(which)).putExtra("name", names.get(which))
						.putExtra("X", points.get(which).x).putExtra("Y", points.get(which).y).putExtra("iconid", R.drawable.pin);
				// Routes and tracks finish at once; only markers reach the second dialog.
				if (result != CommonBase.MOVETO) {
					finish(result, data);
					return;
				}
				new AlertDialog.Builder(MenuActivity.this).setTitle(names.get(which))
						.setItems(new String[] { getString(R.string.menu_move_to), getString(R.string.menu_go_to) }, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int choice) {
								// Choice 0 is move to and choice 1 is go to, matching the item
								// order above.
								finish(choice == 0 ? CommonBase.MOVETO : CommonBase.NAVTO, data);
							}
						}).show();
			}
		}).show();
	}
}
