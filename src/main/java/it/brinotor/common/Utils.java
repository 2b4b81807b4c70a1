package it.brinotor.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.CommonBase;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.GeoItems.GeoItem;
import it.brinotor.common.GeoItems.Types;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Static helpers shared by the app. Distance units (SettingsData.distanceUnits): 1 km, 2 nautical
 * miles, 3 statute miles. Altitudes are metres, shown in feet for unit 3. Route distances come in
 * nautical miles, track and ski distances in metres, speeds in metres per second, times in seconds.
 */
public class Utils {

	private static final String TAG = Utils.class.getSimpleName();
	private static final Uri GEO_ITEMS_URI = Uri.parse("content://" + GeoItems.AUTHORITY);
	private static final String[] PROJECTION = { GeoItem._ID, GeoItem.NAME, GeoItem.X, GeoItem.Y,
			GeoItem.EXTENDED_INFOS, GeoItem.TYPE, GeoItem.UUID, GeoItem.MOD_DATE };
	private static final double NM_TO_KM = 1.8522700032, NM_TO_MI = 1.1511900425, M_TO_FT = 3.2808399;

	// ---- units ----

	/** Nautical miles to the user's distance unit. */
	public static float getDistance(int unit, float nm) {
		return unit == 1 ? (float) (nm * NM_TO_KM) : unit == 3 ? (float) (nm * NM_TO_MI) : nm;
	}

	/** Metres to the user's distance unit, rounded to two decimals. */
	public static float convertDistance(int unit, float metres) {
		double d = metres / (unit == 1 ? 1000.0 : unit == 3 ? 1609.344 : 1852.0);
		return Math.round(d * 100) / 100f;
	}

	/** Unit label for a distance already in the user's unit (no leading space). */
	public static String getDistanceLabel(int unit, float distance) {
		return unit == 1 ? "km" : unit == 3 ? "mi" : "NM";
	}

	/** Label of altitudes and vertical distances. */
	public static String getSKIDistanceLabel(int unit) {
		return unit == 3 ? "ft" : "m";
	}

	public static String getSpeedLabelNoSpace(int unit) {
		return unit == 1 ? "km/h" : unit == 3 ? "mph" : "kn";
	}

	/** Metres per second to km/h, knots or mph. */
	public static double convertSpeedValue(double mps, int unit) {
		return mps * (unit == 1 ? 3.6 : unit == 3 ? 2.2369363 : 1.9438445);
	}

	public static Number convertAltitudeValue(double metres, int unit) {
		return unit == 3 ? metres * M_TO_FT : metres;
	}

	/** Seconds needed to cover distance (in the user's unit) at the cruising speed; 0 below 0.1. */
	public static float getTotalTime(SettingsData settings, float distance) {
		float speed = settings.cruisingSpeedReal;
		return speed >= 0.1f ? distance / speed * 3600 : 0;
	}

	public static int convertDiptoPix(int dip) {
		return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
	}

	/** Latitude and longitude as degrees and decimal minutes, e.g. "45°27.123'N", "9°11.456'E". */
	public static Vector<String> LatLongRep(Location loc) {
		Vector<String> v = new Vector<String>();
		v.add(degMin(loc.getLatitude(), 'N', 'S'));
		v.add(degMin(loc.getLongitude(), 'E', 'W'));
		return v;
	}

	private static String degMin(double value, char pos, char neg) {
		long m = Math.round(Math.abs(value) * 60000);
		return String.format(Locale.US, "%d°%06.3f'%c", m / 60000, m % 60000 / 1000.0, value < 0 ? neg : pos);
	}

	// ---- ski panels and dialogs ----

	public static void setSKIRuns(View panel, int runs) {
		setText(panel, R.id.ski_runs_value, String.valueOf(runs));
	}

	public static void setSKIMaxSpeed(View panel, double speed, int unit) {
		setText(panel, R.id.ski_max_speed_value, speedText(speed, unit));
	}

	public static void setSKIAltitude(View panel, int altitude, int unit) {
		setText(panel, R.id.ski_elevation_value, altitudeText(altitude, unit));
	}

	public static void setSKITime(View panel, long seconds) {
		setText(panel, R.id.ski_time_value, DateUtils.formatElapsedTime(seconds));
	}

	public static void setSKIDistance(View panel, double metres, int unit) {
		setText(panel, R.id.ski_distance_value, distanceText(metres, unit));
	}

	public static void setSKIVerticalValues(View panel, int metres, int unit) {
		setText(panel, R.id.ski_vertical_value, altitudeText(metres, unit));
	}

	public static void updateSkiTrackSpeedDialog(Dialog d, double max, int unit, double avg, double maxLastRun) {
		setText(d, R.id.ski_max_speed_value, speedText(max, unit));
		setText(d, R.id.ski_avg_speed_value, speedText(avg, unit));
		setText(d, R.id.ski_last_run_speed_value, speedText(maxLastRun, unit));
	}

	public static void updateSkiTrackRunsDialog(Dialog d, int runs, int lifts) {
		setText(d, R.id.ski_runs_value, String.valueOf(runs));
		setText(d, R.id.ski_lifts_value, String.valueOf(lifts));
	}

	public static void updateSkiTrackElevationDialog(Dialog d, int elevation, int unit, double max, double min) {
		setText(d, R.id.ski_elevation_value, altitudeText(elevation, unit));
		setText(d, R.id.ski_max_elevation_value, altitudeText(max, unit));
		setText(d, R.id.ski_min_elevation_value, altitudeText(min, unit));
	}

	public static void updateSkiTrackTimeDialog(Dialog d, long seconds, long liftSeconds) {
		setText(d, R.id.ski_time_value, DateUtils.formatElapsedTime(seconds));
		setText(d, R.id.ski_lift_time_value, DateUtils.formatElapsedTime(liftSeconds));
	}

	public static void updateSkiTrackVerticalDialog(Dialog d, int vertical, int unit, int liftVertical, int totalVertical) {
		setText(d, R.id.ski_vertical_value, altitudeText(vertical, unit));
		setText(d, R.id.ski_lift_vertical_value, altitudeText(liftVertical, unit));
		setText(d, R.id.ski_total_vertical_value, altitudeText(totalVertical, unit));
	}

	public static void updateSkiTrackDistanceDialog(Dialog d, double metres, int unit, double liftMetres, double totalMetres) {
		setText(d, R.id.ski_distance_value, distanceText(metres, unit));
		setText(d, R.id.ski_lift_distance_value, distanceText(liftMetres, unit));
		setText(d, R.id.ski_total_distance_value, distanceText(totalMetres, unit));
	}

	/** "1h 05min 10s" (hours only when non-zero), numbers at bigSize dp and units at smallSize dp. */
	public static SpannableStringBuilder formatSKITime(Context c, double seconds, int bigSize, int smallSize) {
		long s = (long) seconds;
		SpannableStringBuilder b = new SpannableStringBuilder();
		if (s >= 3600)
			appendSized(b, String.valueOf(s / 3600), c.getString(R.string.utils_unit_hours), bigSize, smallSize);
		appendSized(b, String.format(Locale.US, s >= 3600 ? "%02d" : "%d", s / 60 % 60), c.getString(R.string.utils_unit_minutes), bigSize, smallSize);
		appendSized(b, String.format(Locale.US, "%02d", s % 60), c.getString(R.string.utils_unit_seconds), bigSize, smallSize);
		return b;
	}

	private static void appendSized(SpannableStringBuilder b, String value, String unit, int big, int small) {
		if (b.length() > 0)
			b.append(' ');
		int start = b.length();
		b.append(value).setSpan(new AbsoluteSizeSpan(big, true), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		start = b.length();
		b.append(unit).setSpan(new AbsoluteSizeSpan(small, true), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private static String speedText(double mps, int unit) {
		return String.format(Locale.US, "%.1f %s", convertSpeedValue(mps, unit), getSpeedLabelNoSpace(unit));
	}

	private static String altitudeText(double metres, int unit) {
		return Math.round(convertAltitudeValue(metres, unit).doubleValue()) + " " + getSKIDistanceLabel(unit);
	}

	private static String distanceText(double metres, int unit) {
		float d = convertDistance(unit, (float) metres);
		return String.format(Locale.US, "%.2f %s", d, getDistanceLabel(unit, d));
	}

	// ---- views ----

	private static View find(Object root, int id) {
		return root instanceof Activity ? ((Activity) root).findViewById(id)
				: root instanceof Dialog ? ((Dialog) root).findViewById(id)
				: root instanceof View ? ((View) root).findViewById(id) : null;
	}

	private static void setText(Object root, int id, CharSequence text) {
		View v = find(root, id);
		if (v instanceof TextView)
			((TextView) v).setText(text);
	}

	private static void setVisibility(Object root, int id, int visibility) {
		View v = find(root, id);
		if (v != null)
			v.setVisibility(visibility);
	}

	/** These set the visibility of the view with the given id, if the container has it. */
	public static void setViewVisibility(Activity a, int id, int visibility) {
		setVisibility(a, id, visibility);
	}

	public static void setViewVisibility(Dialog d, int id, int visibility) {
		setVisibility(d, id, visibility);
	}

	public static void setViewVisibility(View container, int id, int visibility) {
		setVisibility(container, id, visibility);
	}

	public static void setViewOnClickListener(Activity a, int id, View.OnClickListener l) {
		View v = find(a, id);
		if (v != null)
			v.setOnClickListener(l);
	}

	public static void setViewOnClickListener(View container, int id, View.OnClickListener l) {
		View v = find(container, id);
		if (v != null)
			v.setOnClickListener(l);
	}

	public static void setBackground(View v, Drawable d) {
		v.setBackground(d);
	}

	// ---- device and features ----

	public static boolean isHDonTablet(Context c) {
		return c.getResources().getBoolean(R.bool.isTablet);
	}

	/** The navigation module is bought, or its trial (feature 2) is running. */
	public static boolean isNavigationModuleAvailable(Context c) {
		InAppProductsManager m = InAppProductsManager.getInstance();
		return (m != null && m.isProductPurchased(InAppProductsManager.getNavModuleStoreID()))
				|| BackedupCountersManager.getInstance().isTrialActiveForFeature(2);
	}

	public static boolean isDeviceRooted() {
		if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
			return true;
		for (String p : new String[] { "/system/app/Superuser.apk", "/system/bin/su", "/system/xbin/su", "/sbin/su" })
			if (new File(p).exists())
				return true;
		return false;
	}

	public static String getStackTraceFromPrint(Throwable t) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	// ---- alerts ----

	/** A dialog with an alert icon, the title, the message and an OK button that dismisses it. */
	public static AlertDialog buildErrorForMessage(Context c, String title, String message) {
		return new AlertDialog.Builder(c).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
				.setMessage(message).setPositiveButton(android.R.string.ok, null).create();
	}

	/** Offers the location settings. */
	public static void showGpsDisabledAlert(final Activity a) {
		AlertDialog d = buildErrorForMessage(a, a.getString(R.string.utils_gps_disabled_title), a.getString(R.string.utils_gps_disabled_message));
		d.setButton(DialogInterface.BUTTON_POSITIVE, a.getString(R.string.utils_gps_settings), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				a.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		d.setButton(DialogInterface.BUTTON_NEGATIVE, a.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
		d.show();
	}

	public static void showGpsNoSignalAlert(Activity a) {
		buildErrorForMessage(a, a.getString(R.string.utils_gps_no_signal_title), a.getString(R.string.utils_gps_no_signal_message)).show();
	}

	public static void showCameraErrorAlert(Activity a) {
		buildErrorForMessage(a, a.getString(R.string.utils_camera_error_title), a.getString(R.string.utils_camera_error_message)).show();
	}

	// ---- camera ----

	/** Starts the camera (request 8) writing to a new file in the photos folder, whose Uri it returns. */
	public static Uri camera(Activity a) {
		Uri picture = Uri.fromFile(newPhotoFile());
		a.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, picture), CommonBase.PICTURE_RESULT);
		return picture;
	}

	private static File newPhotoFile() {
		File dir = new File(ApplicationCommonPaths.photosPath);
		dir.mkdirs();
		return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
	}

	/**
	 * Stores the picture taken by camera() as a photo marker at (x, y), or at the last GPS fix when
	 * (x, y) is 0,0. If the camera left the file empty, the thumbnail in the result is saved
	 * instead. Returns null when there is no picture or the marker cannot be stored.
	 */
	public static GeoPhoto processImage(Intent data, Activity a, Uri picture, int x, int y) {
		File f = picture != null ? new File(picture.getPath()) : newPhotoFile();
		if (f.length() == 0) {
			Bitmap thumb = data != null ? data.<Bitmap>getParcelableExtra("data") : null;
			if (thumb == null)
				return null;
			try (FileOutputStream out = new FileOutputStream(f)) {
				thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (Exception e) {
				Log.e(TAG, "cannot save the picture", e);
				return null;
			}
		}
		Point p = x != 0 || y != 0 ? new Point(x, y) : NLocationManager.getInstance().getLastGpsPoint();
		GeoPhoto photo = new GeoPhoto(p.x, p.y, f.getAbsolutePath());
		photo.setName(getFirstNameForKind(Types.PHOTOMARKER, a));
		return photo.commitOnDb(a) ? photo : null;
	}

	// ---- markers database ----

	private static Cursor query(Context c, String selection, String... args) {
		return c.getContentResolver().query(GEO_ITEMS_URI, PROJECTION, selection, args, null);
	}

	private static int count(Context c, String selection, String... args) {
		Cursor cur = query(c, selection, args);
		if (cur == null)
			return 0;
		try {
			return cur.getCount();
		} finally {
			cur.close();
		}
	}

	/** Number of stored items of a GeoItems type. */
	public static int getItemCountOnDb(Context c, int type) {
		return count(c, GeoItem.TYPE + "=?", String.valueOf(type));
	}

	public static boolean checkIfNameExists(Context c, String name, int type) {
		return count(c, GeoItem.NAME + "=? AND " + GeoItem.TYPE + "=?", name, String.valueOf(type)) > 0;
	}

	/** The kind's base name followed by the first number not yet used, e.g. "Route 3". */
	public static String getFirstNameForKind(int type, Context c) {
		String base = c.getResources().getStringArray(R.array.utils_kind_names)[type];
		int n = 1;
		while (checkIfNameExists(c, base + " " + n, type))
			n++;
		return base + " " + n;
	}

	/** Builds the track in the cursor's current row (columns of PROJECTION). */
	public static TrackItem buildTrackFromCursor(Cursor cur, Activity a) {
		TrackItem t = new TrackItem(cur.getInt(cur.getColumnIndex(GeoItem.X)), cur.getInt(cur.getColumnIndex(GeoItem.Y)),
				cur.getInt(cur.getColumnIndex(GeoItem._ID)), cur.getString(cur.getColumnIndex(GeoItem.EXTENDED_INFOS)));
		fill(t, cur);
		return t;
	}

	private static void fill(GeoItems item, Cursor cur) {
		item.setName(cur.getString(cur.getColumnIndex(GeoItem.NAME)));
		item.setUuid(cur.getString(cur.getColumnIndex(GeoItem.UUID)));
		item.setModDate(cur.getInt(cur.getColumnIndex(GeoItem.MOD_DATE)));
	}

	/** The stored track with this id, or null. */
	public static TrackItem getTrackFromDBID(int dbId, Activity a) {
		Cursor cur = query(a, GeoItem._ID + "=? AND " + GeoItem.TYPE + "=?", String.valueOf(dbId), String.valueOf(Types.TRACK));
		try {
			return cur.moveToFirst() ? buildTrackFromCursor(cur, a) : null;
		} finally {
			cur.close();
		}
	}

	/**
	 * The stored item with this id as its own class (tracks and routes), or as a plain GeoItems for
	 * other types; null if there is none.
	 */
	public static GeoItems buildGenericItemFromId(Activity a, int dbId) {
		Cursor cur = query(a, GeoItem._ID + "=?", String.valueOf(dbId));
		try {
			if (!cur.moveToFirst())
				return null;
			int type = cur.getInt(cur.getColumnIndex(GeoItem.TYPE));
			if (type == Types.TRACK)
				return buildTrackFromCursor(cur, a);
			if (type == Types.ROUTE || type == Types.TEMPROUTE)
				return Route.loadRoute(dbId, a);
			GeoItems item = new GeoItems(cur.getInt(cur.getColumnIndex(GeoItem.X)), cur.getInt(cur.getColumnIndex(GeoItem.Y)), dbId);
			fill(item, cur);
			item.setExtras(cur.getString(cur.getColumnIndex(GeoItem.EXTENDED_INFOS)));
			return item;
		} finally {
			cur.close();
		}
	}

	// ---- icons ----

	/** Ski run difficulty (0 easy, 1 medium, 2 hard) to its icon. */
	public static int getIconForDifficulty(int difficulty) {
		int[] icons = { R.drawable.ski_difficulty_easy, R.drawable.ski_difficulty_medium, R.drawable.ski_difficulty_hard };
		return difficulty >= 0 && difficulty < icons.length ? icons[difficulty] : R.drawable.nil_icon;
	}

	/** The "code" query parameter of an item URL, or "". */
	public static String getCodeFromURL(String url) {
		Matcher m = Pattern.compile("[?&]code=([^&#]*)").matcher(url);
		return m.find() ? m.group(1) : "";
	}

	/** The drawable cat_&lt;key&gt; for the URL code, else the category name, else the category id; -1 if none. */
	public static int findIconIdForCat(int catId, String category, String code) {
		for (String key : new String[] { code, category, String.valueOf(catId) }) {
			if (key == null || key.length() == 0)
				continue;
			try {
				return R.drawable.class.getField("cat_" + key.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "_")).getInt(null);
			} catch (Exception e) {
				// no icon under this key
			}
		}
		return -1;
	}

	/**
	 * Scales the icon to the screen (icons without a density are taken as mdpi), fits it in a
	 * size x size square and draws it, centred or at the top left.
	 */
	public static void checkIconDimensionAndDrawBitmapInSquare(Bitmap icon, int size, Canvas canvas, float density, int densityDpi, boolean center) {
		float scale = icon.getDensity() > 0 ? densityDpi / (float) icon.getDensity() : density;
		float w = icon.getWidth() * scale, h = icon.getHeight() * scale;
		float fit = Math.min(1f, size / Math.max(w, h));
		int dw = Math.round(w * fit), dh = Math.round(h * fit);
		int left = center ? (size - dw) / 2 : 0, top = center ? (size - dh) / 2 : 0;
		canvas.drawBitmap(icon, null, new Rect(left, top, left + dw, top + dh), new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	/**
	 * A 16 dp round badge for the UGC status in an item's metainfo ("status": added, modified or
	 * moved, deleted), or null when it has none.
	 */
	public static Bitmap getBitmapForUGC(JSONObject metainfo, Activity a) {
		String status = metainfo.optString("status");
		int color = status.equals("added") ? Color.rgb(40, 170, 60) : status.equals("deleted") ? Color.rgb(210, 30, 30)
				: status.equals("modified") || status.equals("moved") ? Color.rgb(240, 150, 20) : 0;
		if (color == 0)
			return null;
		int px = Math.round(16 * a.getResources().getDisplayMetrics().density);
		Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		new Canvas(b).drawCircle(px / 2f, px / 2f, px / 2f, p);
		return b;
	}
}
