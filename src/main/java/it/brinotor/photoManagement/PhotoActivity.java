/*
 * Shows a stored photo marker from the intent extras and acts on it. onCreate decodes the picture
 * file downsampled, fills the text fields, and routes all three buttons to onClick. Each click
 * reloads the marker row by dbId, so edits apply to the stored row rather than to the extras. The
 * click then hands that row to SearchActivityGroup.pick, or saves or deletes it and closes with
 * RESULT_OK.
 */
package it.brinotor.photoManagement;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import it.brinotor.common.GeoItems.GeoItem;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

/**
 * A photo marker (extras from QuickInfoAdapter): the picture, its name, description, date and
 * position. Name and description can be saved, the photo deleted (RESULT_OK), or shown on the
 * map (result 3).
 */
public class PhotoActivity extends Activity implements View.OnClickListener {

	/**
	 * Upper bound in pixels for the longer side of the decoded bitmap.
	 */
	private static final int MAX_SIDE = 1024;

	private Bundle extras;
	private EditText name, descr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);
		extras = getIntent().getExtras();
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the image size into outWidth and outHeight, without allocating
		// pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(extras.getString("path"), o);
		o.inJustDecodeBounds = false;
		// Doubles inSampleSize until the longer side fits, with the default 0 read as 1. For
		// example, 4000x3000 goes from 0 to 2 (2000) to 4 (1000), and is decoded at 1000x750.
		while (Math.max(o.outWidth, o.outHeight) / Math.max(1, o.inSampleSize) > MAX_SIDE)
			o.inSampleSize = Math.max(2, o.inSampleSize * 2);
		((ImageView) findViewById(R.id.photo_image)).setImageBitmap(BitmapFactory.decodeFile(extras.getString("path"), o));
		name = (EditText) findViewById(R.id.photo_name);
		name.setText(extras.getString("Name"));
		descr = (EditText) findViewById(R.id.photo_descr);
		descr.setText(extras.getString("descr"));
		((TextView) findViewById(R.id.photo_date)).setText(extras.getString("Date"));
		Vector<String> latLon = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(extras.getInt("XCoord"), extras.getInt("YCoord"))));
		((TextView) findViewById(R.id.photo_position)).setText(String.format(Locale.US, "%s %s  %.0f m", latLon.elementAt(0),
				latLon.elementAt(1), extras.getDouble("altitude")));
		for (int id : new int[] { R.id.photo_save, R.id.photo_show, R.id.photo_delete })
			findViewById(id).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		GeoPhoto photo = (GeoPhoto) FavouriteSearch.loadItems(this, GeoItem._ID + "=?", String.valueOf(extras.getInt("dbId"))).firstElement();
		if (v.getId() == R.id.photo_show) {
			SearchActivityGroup.pick(this, photo);
			return;
		}
		// Save writes the name and description. The only other button that reaches here is delete,
		// which removes the picture file only after removeFromDb reports success.
		if (v.getId() == R.id.photo_save) {
			// A blank name leaves the stored name unchanged; the description is saved even when
			// empty.
			String n = name.getText().toString().trim();
			if (n.length() > 0)
				photo.setName(n);
			photo.setDescr(descr.getText().toString());
			photo.commitOnDb(this);
		} else if (photo.removeFromDb(this))
			new File(photo.getPhotoPath()).delete();
		setResult(RESULT_OK);
		finish();
	}
}
