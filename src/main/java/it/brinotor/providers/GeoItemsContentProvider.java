package it.brinotor.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * SQLite store of the map items (markers, photos, routes with their waypoints, tracks) in one
 * table whose columns are those of common.GeoItems.GeoItem; TYPE tells the kinds apart.
 * URIs: content://AUTHORITY (all rows) and content://AUTHORITY/# (one row). Insert returns the
 * row URI ending with the new _id.
 */
public class GeoItemsContentProvider extends ContentProvider {

	private static final String DB_NAME = "geoitems.db";
	private static final int DB_VERSION = 1;
	public static final String TABLE = "GeoItems";

	/** Schema: one row per item; waypoints (TYPE 6) point at their route through ROUTE_ID. */
	private static final String[] SCHEMA = {
		"CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, X INTEGER, Y INTEGER, "
			+ "ICON_NAME TEXT, EXTENDED_INFOS TEXT, TYPE INTEGER, SUB_TYPE INTEGER, ROUTE_ID INTEGER, "
			+ "WAYPOINT_ID INTEGER, MOD_DATE INTEGER, UUID TEXT)",
		"CREATE INDEX GeoItems_route ON " + TABLE + " (ROUTE_ID)",
		// Deleting a route (TYPE 2, or 7 for a temporary one) deletes its waypoints too.
		"CREATE TRIGGER GeoItems_route_delete AFTER DELETE ON " + TABLE + " WHEN OLD.TYPE IN (2, 7) "
			+ "BEGIN DELETE FROM " + TABLE + " WHERE TYPE = 6 AND ROUTE_ID = OLD._id; END"
	};

	private final String mAuthority;
	private SQLiteOpenHelper mHelper;

	public GeoItemsContentProvider(String authority) {
		mAuthority = authority;
	}

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context c) {
			super(c, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : SCHEMA)
				db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new DbHelper(getContext());
		return true;
	}

	/** Adds "_id = ?" for a row URI; the id goes into the arguments. */
	private String where(Uri uri, String selection) {
		if (uri.getPathSegments().isEmpty())
			return selection;
		return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private String[] args(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().isEmpty())
			return selectionArgs;
		String id = uri.getLastPathSegment();
		if (selectionArgs == null)
			return new String[] { id };
		String[] a = new String[selectionArgs.length + 1];
		a[0] = id;
		System.arraycopy(selectionArgs, 0, a, 1, selectionArgs.length);
		return a;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE);
		Cursor c = qb.query(mHelper.getReadableDatabase(), projection, where(uri, selection),
				args(uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return (uri.getPathSegments().isEmpty() ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
				+ "vnd." + mAuthority + ".geoitem";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insertOrThrow(TABLE, null, values);
		Uri row = ContentUris.withAppendedId(Uri.parse("content://" + mAuthority), id);
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), args(uri, selectionArgs));
		if (n > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
		if (n > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}
}
