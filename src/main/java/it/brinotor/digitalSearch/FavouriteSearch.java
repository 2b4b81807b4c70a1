/*
 * Shows the stored favourites on two levels. At the top level load lists one NavCategory per entry
 * of CATEGORY_NAMES, followed by the stored NAVITEM rows; inside a category it lists the stored
 * rows of that type. All rows are read by loadItems from the content provider. The field type
 * decides the level: a category click sets it and reloads, and back resets it to -1. The ids of
 * checked rows are kept in checked for the delete button and isItemChecked, and every reload
 * clears them.
 */
package it.brinotor.digitalSearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.GeoItems.GeoItem;
import it.brinotor.common.GeoItems.Types;
import it.brinotor.common.NavCategory;
import it.brinotor.common.NavItem;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.quickInfo.QuickInfoAdapter;
import it.brinotor.resources.R;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The favourites: the routes, tracks, markers and photos categories with their counts, then the
 * chart items added to the favourites. A category opens its items. Picking an item answers like
 * the search screen; checked items can be deleted.
 */
public class FavouriteSearch extends Activity implements CompoundButton.OnCheckedChangeListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final Uri URI = Uri.parse("content://" + GeoItems.AUTHORITY);
	/** The category titles and the type each lists, in the order shown. */
	private static final int[] CATEGORY_NAMES = { R.string.routes, R.string.tracks, R.string.markers, R.string.photos };
	/**
	 * Must stay parallel to CATEGORY_NAMES: onItemClick maps a category's list position to its
	 * type here, and load maps a type back to its title through indexOfType.
	 */
	private static final int[] CATEGORY_TYPES = { Types.ROUTE, Types.TRACK, Types.MARKER, Types.PHOTOMARKER };

	/**
	 * Holds the dbId of each checked row rather than its position, so onClick can match the set
	 * against the listed items.
	 */
	private final Set<Integer> checked = new HashSet<Integer>();
	private ListView list;
	private TextView title;
	private View delete;
	private String scale;
	/** The type listed, -1 for the top level. */
	private int type = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favourites);
		scale = getIntent().getStringExtra("scale");
		title = (TextView) findViewById(R.id.fav_title);
		list = (ListView) findViewById(R.id.fav_list);
		list.setEmptyView(findViewById(R.id.fav_empty));
		list.setOnItemClickListener(this);
		delete = findViewById(R.id.fav_delete);
		delete.setOnClickListener(this);
		load();
	}

	/** Lists the top level, or the items of the chosen type. */
	private void load() {
		Vector<GeoItems> items;
		if (type == -1) {
			title.setText(R.string.favourites);
			items = new Vector<GeoItems>();
			for (int name : CATEGORY_NAMES)
				items.add(new NavCategory(getString(name), 0));
			// The categories come first, so a category's position in the list equals its index in
			// CATEGORY_TYPES. Each category is given a count of 0.
			items.addAll(loadItems(this, GeoItem.TYPE + "=?", String.valueOf(Types.NAVITEM)));
		} else {
			// indexOfType can return -1, but outside the top level type has only ever been set
			// from CATEGORY_TYPES, so the index is valid here.
			title.setText(CATEGORY_NAMES[indexOfType(type)]);
			items = loadItems(this, GeoItem.TYPE + "=?", String.valueOf(type));
		}
		QuickInfoAdapter adapter = new QuickInfoAdapter(items, true, this, this, scale);
		// Only the markers list is made editable.
		if (type == Types.MARKER)
			adapter.setAllEditable();
		list.setAdapter(adapter);
		// Every reload clears the checks and disables delete, so a deletion applies only to checks
		// made on the current list.
		checked.clear();
		delete.setEnabled(false);
	}

	private static int indexOfType(int t) {
		for (int i = 0; i < CATEGORY_TYPES.length; i++)
			if (CATEGORY_TYPES[i] == t)
				return i;
		return -1;
	}

	public boolean isItemChecked(GeoItems item) {
		return checked.contains(item.dbId);
	}

	@Override
	public void onCheckedChanged(CompoundButton b, boolean isChecked) {
		GeoItems item = (GeoItems) b.getTag();
		if (isChecked)
			checked.add(item.dbId);
		else
			checked.remove(item.dbId);
		// Delete is enabled exactly while at least one row is checked.
		delete.setEnabled(!checked.isEmpty());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GeoItems item = (GeoItems) parent.getItemAtPosition(position);
		if (item instanceof NavCategory) {
			// NavCategory rows exist only at the top level, at positions 0 to 3, so the position
			// indexes CATEGORY_TYPES directly.
			type = CATEGORY_TYPES[position];
			load();
		} else
			SearchActivityGroup.pick(this, item);
	}

	/** Deletes the checked items. */
	@Override
	public void onClick(View v) {
		Vector<GeoItems> items = new Vector<GeoItems>();
		for (int i = 0; i < list.getCount(); i++)
			items.add((GeoItems) list.getItemAtPosition(i));
		// Categories are skipped even if their id is in checked; only the real items whose dbId is
		// checked are removed.
		for (GeoItems item : items)
			if (!(item instanceof NavCategory) && checked.contains(item.dbId))
				item.removeFromDb(this);
		load();
	}

	@Override
	public void onBackPressed() {
		// Back inside a category returns to the top level instead of leaving the screen.
		if (type != -1) {
			type = -1;
			load();
		} else
			super.onBackPressed();
	}

	/** Results of the details screens are passed on; after the others the list is reloaded. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any code other than OK or CANCELED, such as the codes pick sets, is forwarded to the
		// caller and this screen finishes. After OK or CANCELED the list is reloaded.
		if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED) {
			setResult(resultCode, data);
			finish();
		} else
			load();
	}

	/** The stored items matching the selection, each built as its own kind. */
	public static Vector<GeoItems> loadItems(Context c, String selection, String... args) {
		Vector<GeoItems> items = new Vector<GeoItems>();
		// Reads all columns of the matching rows, sorted by name; a null cursor gives an empty
		// list.
		Cursor cur = c.getContentResolver().query(URI, null, selection, args, GeoItem.NAME);
		if (cur == null)
			return items;
		try {
			while (cur.moveToNext()) {
				int id = cur.getInt(cur.getColumnIndexOrThrow(GeoItem._ID));
				int x = cur.getInt(cur.getColumnIndexOrThrow(GeoItem.X)), y = cur.getInt(cur.getColumnIndexOrThrow(GeoItem.Y));
				String ext = cur.getString(cur.getColumnIndexOrThrow(GeoItem.EXTENDED_INFOS));
				String icon = cur.getString(cur.getColumnIndexOrThrow(GeoItem.ICON_NAME));
				GeoItems g;
				// Each stored type is built as its own class, and routes and temporary routes are
				// loaded whole through Route.loadRoute. A row of any other type is skipped by
				// continue before the common fields are set.
				switch (cur.getInt(cur.getColumnIndexOrThrow(GeoItem.TYPE))) {
				case Types.MARKER:
					g = new GeoIcon(x, y, id, icon);
					// A marker with no extended info gets the empty string.
					g.setExtras(ext == null ? "" : ext);
					break;
				case Types.PHOTOMARKER:
					g = new GeoPhoto(x, y, id, ext);
					break;
				case Types.ROUTE:
				case Types.TEMPROUTE:
					g = Route.loadRoute(id, c);
					break;
				case Types.TRACK:
					g = new TrackItem(x, y, id, ext);
					break;
				case Types.NAVITEM:
					// The icon name is looked up as a drawable of this package. A null or empty
					// name, or one getIdentifier cannot find (it gives 0), ends as -1.
					int iconId = icon == null || icon.length() == 0 ? 0 : c.getResources().getIdentifier(icon, "drawable", c.getPackageName());
					g = new NavItem(x, y, id, null, null, cur.getInt(cur.getColumnIndexOrThrow(GeoItem.SUB_TYPE)), null, iconId == 0 ? -1 : iconId);
					break;
				default:
					continue;
				}
				// Name, uuid and modification date are set the same way for every kind built.
				g.setName(cur.getString(cur.getColumnIndexOrThrow(GeoItem.NAME)));
				g.setUuid(cur.getString(cur.getColumnIndexOrThrow(GeoItem.UUID)));
				g.setModDate(cur.getInt(cur.getColumnIndexOrThrow(GeoItem.MOD_DATE)));
				items.add(g);
			}
		} finally {
			// The cursor is closed even when getColumnIndexOrThrow throws for a missing column.
			cur.close();
		}
		return items;
	}
}
