/*
 * Shows a stored track's details and acts on them. onCreate loads the track by the dbId extra and
 * fills the name field. It then walks every point of every segment, summing the distance between
 * consecutive points and taking the time between the first and last points. The point count comes
 * from the item itself. The buttons rename and save, delete, or hand the track to the search group
 * for display.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;
import galberio.navtrack.TrackSegment;

import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.util.Locale;
import java.util.Vector;

/**
 * The details of the stored track dbId: name, points, length and duration. It can be renamed or
 * deleted (RESULT_OK) or shown on the map (result 7 with its "ID").
 */
public class TrackDetailsActivity extends Activity implements View.OnClickListener {

	private TrackItem track;
	private EditText name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_details);
		// A missing dbId extra is passed on as -1.
		track = Utils.getTrackFromDBID(getIntent().getIntExtra("dbId", -1), this);
		name = (EditText) findViewById(R.id.track_name);
		name.setText(track.getName());
		int units = SettingsData.getInstance(this).distanceUnits;
		// Summed from NavManager.syncGetDistance, then converted to the user's distance unit by
		// Utils.getDistance.
		float nm = 0;
		long duration = 0;
		Track t = track.getTrack();
		if (t != null) {
			Vector<TrackSegment> segments = new Vector<TrackSegment>();
			t.retrieveTrack(segments);
			TrackPoint first = null, last = null;
			for (TrackSegment s : segments)
				for (TrackPoint p : s.getPointsInsideSegment()) {
					// last carries over from the previous segment, so the gap between the end of
					// one segment and the start of the next is counted in the length.
					if (last != null)
						nm += NavManager.syncGetDistance(last.getX(), last.getY(), p.getX(), p.getY());
					if (first == null)
						first = p;
					last = p;
				}
			// first and last stay null when no segment has points, and the duration then stays 0.
			// Times are divided by 1000 to give seconds for formatElapsedTime: 5,400,000 becomes
			// 5400, shown as 1:30:00.
			if (first != null)
				duration = (last.getTime() - first.getTime()) / 1000;
		}
		float d = Utils.getDistance(units, nm);
		((TextView) findViewById(R.id.track_points)).setText(String.valueOf(track.getPointCount()));
		((TextView) findViewById(R.id.track_length)).setText(String.format(Locale.US, "%.2f %s", d, Utils.getDistanceLabel(units, d)));
		((TextView) findViewById(R.id.track_duration)).setText(DateUtils.formatElapsedTime(duration));
		for (int id : new int[] { R.id.track_save, R.id.track_show, R.id.track_delete })
			findViewById(id).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.track_show) {
			// The show button hands over to SearchActivityGroup.pick and skips the setResult and
			// finish below.
			SearchActivityGroup.pick(this, track);
			return;
		}
		if (v.getId() == R.id.track_save) {
			// A blank name keeps the old one, but the track is still committed.
			String n = name.getText().toString().trim();
			if (n.length() > 0)
				track.setName(n);
			track.commitOnDb(this);
		} else
			track.removeFromDb(this);
		// Save and delete both return RESULT_OK, so the result code alone does not tell the caller
		// which one happened.
		setResult(RESULT_OK);
		finish();
	}
}
