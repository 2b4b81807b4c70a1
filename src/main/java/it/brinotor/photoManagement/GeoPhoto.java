package it.brinotor.photoManagement;

import android.text.format.DateFormat;

import it.brinotor.common.GeoItems;
import it.brinotor.resources.R;

import java.util.Date;

/**
 * A photo marker: a PHOTOMARKER row whose EXTENDED_INFOS hold the picture file ("path"), the
 * user's description ("descr") and the time it was taken ("date", ms since the epoch).
 */
public class GeoPhoto extends GeoItems {

	/** A new photo, not stored yet, taken now. */
	public GeoPhoto(int x, int y, String photoPath) {
		super(x, y, -1);
		setExtras("path", photoPath);
		setExtras("date", System.currentTimeMillis());
	}

	/** A stored photo built from its row. */
	public GeoPhoto(int x, int y, int dbId, String extendedInfos) {
		super(x, y, dbId);
		setExtras(extendedInfos == null ? "" : extendedInfos);
	}

	public String getPhotoPath() {
		return getExtras("path");
	}

	public String getDescr() {
		return getExtras("descr");
	}

	public void setDescr(String descr) {
		setExtras("descr", descr);
	}

	/** The date and time taken, in 24-hour or 12-hour form. */
	public String getDate(boolean is24HourFormat) {
		Date d = new Date(getExtras().optLong("date"));
		return DateFormat.format(is24HourFormat ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd h:mm aa", d).toString();
	}

	@Override
	public int getIconId() {
		return R.drawable.camera_white_;
	}

	@Override
	protected int getType() {
		return Types.PHOTOMARKER;
	}

	@Override
	protected String serialize() {
		return getExtras().toString();
	}
}
