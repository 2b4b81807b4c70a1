/*
 * Fills the screen from the extras and turns each button into a result code with an Intent for the
 * caller, then closes; only the favourite button writes to the store itself. A bitmap set
 * beforehand with setIconBitmap replaces the resource icon, and it is handed to CommonBase when
 * the item is shown on the map. The UGC metainfo is read from the engine once, in onCreate. Its
 * deleted flag picks both the delete button's label and the code that button answers.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import it.brinotor.CommonBase;
import it.brinotor.common.NavItem;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of a chart item: its icon, name, category, position and the engine's detailed
 * information (extras from QuickInfoAdapter). The item can be shown on the map (result 3),
 * navigated to (result 4), or added to or removed from the favourites (result RESULT_OK). While UGC
 * is on, the user can change it on the chart (41, with the typed text), move it (42), delete it (44)
 * or, deleted, restore it (45), or report it as spam (16724).
 */
public class QuickInfoDetails extends Activity implements View.OnClickListener {

	/**
	 * Static, so it outlives this screen and is used by every later details screen until it is set
	 * again.
	 */
	private static Bitmap sIcon;

	private Bundle extras;
	private boolean deleted;

	/** The icon to show for the next details opened; null for the one of the extras. */
	public static void setIconBitmap(Bitmap icon) {
		sIcon = icon;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quickinfo_details);
		extras = getIntent().getExtras();
		ImageView icon = (ImageView) findViewById(R.id.qid_icon);
		// A recycled bitmap can no longer be drawn, so this falls back to the iconId resource, or
		// to nil_icon when iconId is absent.
		if (sIcon != null && !sIcon.isRecycled())
			icon.setImageBitmap(sIcon);
		else
			icon.setImageResource(extras.getInt("iconId", R.drawable.nil_icon));
		((TextView) findViewById(R.id.qid_name)).setText(extras.getString("name"));
		((TextView) findViewById(R.id.qid_category)).setText(extras.getString("category"));
		Vector<String> latLon = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(extras.getInt("x"), extras.getInt("y"))));
		((TextView) findViewById(R.id.qid_position)).setText(latLon.elementAt(0) + " " + latLon.elementAt(1));
		// Detail blocks are separated by a blank line; a missing array leaves the text empty.
		String[] infos = extras.getStringArray("detInfos");
		((TextView) findViewById(R.id.qid_infos)).setText(infos != null ? TextUtils.join("\n\n", infos) : "");
		findViewById(R.id.qid_show).setOnClickListener(this);
		findViewById(R.id.qid_navigate).setOnClickListener(this);
		Button fav = (Button) findViewById(R.id.qid_favourite);
		// A positive dbId means the item is already a favourite; the favourite click in onClick
		// uses the same test to choose between remove and add.
		fav.setText(extras.getInt("dbId", -1) > 0 ? R.string.remove_favourite : R.string.add_favourite);
		fav.setOnClickListener(this);
		// UGC_ON defaults to true, so the UGC controls show when the setting was never written.
		if (getSharedPreferences("BRINOTOR_SETTINGS_Boating", MODE_PRIVATE).getBoolean("UGC_ON", true)) {
			try {
				// A missing status gives an empty string and so false; unparsable metainfo leaves
				// deleted false through the empty catch.
				deleted = new JSONObject(NavManager.syncUgcGetMetainfoForURL(extras.getString("url"))).optString("status").equals("deleted");
			} catch (JSONException e) {
			}
			((EditText) findViewById(R.id.qid_ugc_data)).setText(extras.getString("name"));
			((Button) findViewById(R.id.qid_ugc_delete)).setText(deleted ? R.string.ugc_undelete : R.string.ugc_delete);
			for (int id : new int[] { R.id.qid_ugc_edit, R.id.qid_ugc_move, R.id.qid_ugc_delete, R.id.qid_ugc_spam })
				findViewById(id).setOnClickListener(this);
		} else
			findViewById(R.id.qid_ugc).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		int x = extras.getInt("x"), y = extras.getInt("y");
		int id = v.getId();
		if (id == R.id.qid_show) {
			// Hands the custom icon on to CommonBase, or null when none is set or it was recycled.
			CommonBase.setIconBitmap(sIcon != null && !sIcon.isRecycled() ? sIcon : null);
			// Coordinate keys differ per code: X and Y here and for 4, x and y for 41, CoordX and
			// CoordY for 42, blinkX and blinkY for 44 and 45.
			setResult(3, new Intent().putExtra("X", x).putExtra("Y", y).putExtra("name", extras.getString("name"))
					.putExtra("url", extras.getString("url")).putExtra("cat", extras.getString("category"))
					.putExtra("catId", extras.getInt("categoryId")).putExtra("iconid", extras.getInt("iconId"))
					.putExtra("dbId", extras.getInt("dbId", -1)));
		} else if (id == R.id.qid_navigate) {
			setResult(4, new Intent().putExtra("X", x).putExtra("Y", y));
		} else if (id == R.id.qid_ugc_edit) {
			setResult(41, new Intent().putExtra("x", x).putExtra("y", y).putExtra("url", extras.getString("url"))
					.putExtra("data", ((EditText) findViewById(R.id.qid_ugc_data)).getText().toString()));
		} else if (id == R.id.qid_ugc_move) {
			setResult(42, new Intent().putExtra("CoordX", x).putExtra("CoordY", y).putExtra("url", extras.getString("url"))
					.putExtra("title", extras.getString("name")));
		} else if (id == R.id.qid_ugc_delete) {
			setResult(deleted ? 45 : 44, new Intent().putExtra("url", extras.getString("url")).putExtra("blinkX", x).putExtra("blinkY", y)
					.putExtra("blink", true));
		} else if (id == R.id.qid_ugc_spam) {
			setResult(16724, new Intent().putExtra("url", extras.getString("url")));
		} else {
			// The remaining button is the favourite. The item is rebuilt from the extras, then
			// removed when it has a stored id and stored otherwise.
			NavItem item = new NavItem(x, y, extras.getInt("dbId", -1), extras.getString("name"), extras.getString("category"),
					extras.getInt("categoryId"), extras.getString("url"), extras.getInt("iconId"));
			if (item.dbId > 0)
				item.removeFromDb(this);
			else
				item.commitOnDb(this);
			setResult(RESULT_OK);
		}
		finish();
	}
}
