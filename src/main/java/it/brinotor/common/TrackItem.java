package it.brinotor.common;

import android.util.Log;

import galberio.navtrack.Track;

import java.io.File;

import org.json.JSONArray;

/**
 * A recorded track: a TRACK row whose EXTENDED_INFOS hold the track file ("trackData"), the
 * photos taken while recording ("photos") and the temp flag. The Track is opened from that file
 * when it exists; it stays null when there is none or it cannot be opened.
 */
public class TrackItem extends GeoItems {

	private static final String TAG = TrackItem.class.getSimpleName();

	/** True while the track is being recorded or continued. */
	public boolean editing;
	/** A track not saved by the user yet. */
	public boolean temp;

	private Track track;

	public TrackItem(int x, int y, int dbId, String extendedInfos) {
		super(x, y, dbId);
		setExtras(extendedInfos == null ? "" : extendedInfos);
		temp = getExtras().optBoolean("temp", false);
		String file = getExtras("trackData");
		if (new File(file).isFile()) {
			try {
				track = new Track(file);
			} catch (Exception e) {
				Log.e(TAG, "cannot open track " + file, e);
			}
		}
	}

	public Track getTrack() {
		return track;
	}

	public int getPointCount() {
		return track != null ? track.getPointCount() : 0;
	}

	/** Links a photo row to this track; saved with the next commit. */
	public void addPhotoDbId(int id) {
		JSONArray photos = getExtras().optJSONArray("photos");
		if (photos == null)
			photos = new JSONArray();
		setExtras("photos", photos.put(id));
	}

	@Override
	protected int getType() {
		return Types.TRACK;
	}

	@Override
	protected String serialize() {
		setExtras("temp", temp);
		return getExtras().toString();
	}
}
