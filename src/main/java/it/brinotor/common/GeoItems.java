/*
 * Stores map items as rows of one content provider and reports each change to UdsManager. It also
 * defines the row column names, the type codes and the sub type codes. An instance holds a point,
 * a database id, a UUID, a modification stamp and free-form JSON extras. commitOnDb gathers the
 * row content from the overridable hooks getName, getIconId, serialize, getType and getSubType,
 * inserts or updates the row, commits Route points, and then reports the change unless the call
 * came from UDS. removeFromDb deletes the row and reports the deletion the same way.
 */
package it.brinotor.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.graphics.Point;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import it.brinotor.geoViews.GeoItemView;
import it.brinotor.resources.R;
import it.brinotor.uds.UdsManager;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoItems{

	/**
	 * the GeoITem base class
	 * it is inherited by all the geo items that can be added on the map
	 */

	public static final String AUTHORITY = "it.brinotor.singleAppMarineLakes.GeoItemsContentProvider";
	private static final String TAG = GeoItems.class.getSimpleName();
	
	/**
	 * Column names of the provider rows; _ID comes from BaseColumns and is what dbId is matched
	 * against.
	 */
	public static final class GeoItem implements BaseColumns {

    	public static final String NAME = "NAME";
        public static final String X = "X";
        public static final String Y = "Y";
        public static final String ICON_NAME = "ICON_NAME";
        public static final String EXTENDED_INFOS =  "EXTENDED_INFOS";
        public static final String TYPE = "TYPE";
        public static final String SUB_TYPE = "SUB_TYPE";
        public static final String ROUTE_ID = "ROUTE_ID";
        public static final String WAYPOINT_ID = "WAYPOINT_ID";
        public static final String MOD_DATE = "MOD_DATE";
        public static final String UUID = "UUID";

		/**
	  	 * This class contains all the possible types for a GeoItem.
	  	 * In case of extending any class, but be sure the class
	  	 * info (the TYPE) is conform to these values.
	  	 */
    
	}

	/**
	 * Values stored in the TYPE column; the default getType returns STANDARD.
	 */
	public static final class Types {

		/**
		 *  TYPES definitions
		 */
		
		public final static int STANDARD = -1;
		public final static int MARKER = 0;
		public final static int PHOTOMARKER = 1;
		public final static int ROUTE = 2;
		public final static int TRACK = 3;
		public final static int NAVITEM = 4;
		public final static int SIGHT = 5;
		public final static int WAYPOINT = 6;
		public final static int TEMPROUTE = 7;
	}


	/**
	  * This class contains all the possible sub types for a GeoItem.
	  * In case of extending any class, but be sure the class
	  * info (the TYPE) is conform to these values.
	  */

	 public static final class SubTypes {
	 	/***
	 	 * Sub Types definitions
	 	 */
	
	 	public static final int NAVCURRENTS = 260;
	 	public static final int NAVTIDES = 259;
	 	public static final int NAVMARINA = 258;
	 	public static final int LIFT = 257;
	 	public static final int TRAIL = 256;
	 	public static final int RESTAURANT = 214;
	 	public static final int PSGID = 214;
	 	public static final int NAVREFUGELODGE = 261;
	 	public static final int NAVSKIRESORTS = 262;
	 	public static final int NAVLAKES = 264;
	}
	 
	private String name;
	private String category;
	private String uuid;
	private int modDate;
	public Point geoPoint;
	/**
	 * Provider row id. removeFromDb treats a negative id as already removed, and commitOnDb
	 * inserts a new row whenever the id is not above zero.
	 */
	public int dbId;
	protected double altitude;
	protected JSONObject extras;
	
	public GeoItems(int x, int y, int dbId) {
		this(new Point(x, y), dbId);
	}
	
	public GeoItems(Point p, int dbId){
		// The point is copied, so later changes to the caller's Point do not move the item.
		geoPoint = new Point(p);
		this.dbId = dbId;
		// An empty UUID makes the first commit generate a new one.
		uuid = "";
		modDate = 0;
		altitude = 0;
	}

	protected String serialize(){
		return "";
	}

    public String getName() {
        return name;
    }

    public int getIconId(){
    	return -1;
    }
	
	public boolean removeFromDb(Context con) {
		return removeFromDb(con, false);
		
	}
	
	public boolean removeFromDb(Context con, boolean fromUds) {
		
		// TODO TRY CATCH
		if (dbId < 0) {
			// A negative id means no row exists, so the removal counts as done without calling the
			// provider.
			return true;
		}	
		
		String where = "_ID=" + dbId;
		int rows = con.getContentResolver().delete(getContentURI(), where, null);
		
		Log.i("GEOITEMS", "rows removed: " + rows);
		
		boolean result = (rows > 0);
		
		if (result) {
			
			if (!fromUds) {
			
				// checkObjType returns -1 for items that are not synced; otherwise the deletion is
				// reported with operation code 3 and the current UDS time.
				short objType = UdsManager.checkObjType(this);
				UdsManager manager = UdsManager.getInstance();
				if (manager != null && objType != -1)
					manager.syncObject(uuid, objType, (short)3, UdsManager.getUdsSystemTime());
			
			}
			
		}
		
		return result;
	}
	
	
	public boolean commitOnDb(Context con) {
		return commitOnDb(con, false);	
	}
	
	protected int getType()
	{
		return -1;
	}

	protected int getSubType(){
		return -1;
	}

	protected String getResourceNameFromClassByID(Class<?> aClass, int resourceID)
	{
		// getFields lists only public fields, inherited ones included; the first field whose int
		// value equals resourceID supplies the name.
		Field[] drawableFields = aClass.getFields();
		for (Field f : drawableFields) {
			try {
				if (resourceID == f.getInt(null))
					return f.getName();
			}
			catch (Exception e) {
				// Fields that are not int-typed or not static throw on getInt and are skipped.
				e.printStackTrace();
			}
		}
		return "";
	}
	
	public boolean commitOnDb(Context con, boolean fromUds) {
		
		boolean result = true;
		Uri u;
		ContentValues values;
		values = new ContentValues();
		
		values.put(GeoItem.NAME, getName());
		values.put(GeoItem.X, getPoint().x);
		values.put(GeoItem.Y, getPoint().y);
		// The icon is stored by its drawable field name, not its numeric id; if no field holds the
		// id, an empty name is stored.
		String iconName = getResourceNameFromClassByID(R.drawable.class, getIconId());
		values.put(GeoItem.ICON_NAME, iconName);
		values.put(GeoItem.EXTENDED_INFOS, serialize());
		
		int type = getType();
		values.put(GeoItem.TYPE, type);
		values.put(GeoItem.SUB_TYPE, getSubType());
		
		Log.i(TAG," Item name: " + getName() + ", type: " + getType());
		
		if (getUuid().equals(""))
			uuid = generateUUID();
		values.put(GeoItem.UUID, getUuid());
		
		
		if (!fromUds)
			modDate = Math.round(UdsManager.getUdsSystemTime());
		values.put(GeoItem.MOD_DATE, getModDate());
		
		// Waypoints always take the insert path, even when they already have a row id.
		if (dbId > 0 && type != Types.WAYPOINT) {
			try {
				String where = "_ID=" + dbId;
				// For UDS changes only an older stored row is updated: with a stored MOD_DATE of
				// 100, an incoming modDate of 90 matches no row and the method returns false,
				// while 120 updates it.
				if (fromUds)
					where += " AND " + GeoItem.MOD_DATE + "<" + modDate;
				result = (con.getContentResolver().update(getContentURI(), values, where, null) > 0);
				if (!result)
					return false;
			} catch (SQLException e) {
				e.printStackTrace();
			    return false;
			}
			
			// Route points are written only after the item row itself was updated.
			if (this instanceof Route)
				result = ((Route) this).commitPointsOnDb(con);
			
			if (result && !fromUds) {
								
					// Updates are reported with operation code 2 and the new modDate.
					short objType = UdsManager.checkObjType(this);
					if (objType != -1) {
						UdsManager manager = UdsManager.getInstance();
						if (manager != null)
							UdsManager.getInstance().syncObject(uuid, objType, (short)2, modDate);
					}		
				
			}
			
		} else {
			try {
		    	u = con.getContentResolver().insert(getContentURI(), values);
		    	// The new row id is read from the last path segment of the URI the provider
		    	// returns.
		    	dbId = Integer.parseInt(u.getLastPathSegment());
		    	
				if (this instanceof Route)
					result = ((Route) this).commitPointsOnDb(con);
				
				// Track items and objType Types.TRACK are not reported on insert.
				if (result && !fromUds && !(this instanceof TrackItem)) {
					
						short objType = UdsManager.checkObjType(this);
						
						if (objType != -1 && objType != Types.TRACK) {
							UdsManager manager = UdsManager.getInstance();
							if (manager != null)
								manager.syncObject(uuid, objType, (short)1, modDate);
						}
						
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
				result = false;
			} 
		}
		
	return result;
	}
	
	
	/***
	 * In case that the GeoItem hasn't integrated sync,
	 * use this function to manually call an object sync
	 * with UDS
	 */
	public void syncWithUDSExplicit() {
		// Uses the same operation code 1 as an insert, together with the item's current modDate.
		short objType = UdsManager.checkObjType(this);
		if (objType != -1) {
			UdsManager manager = UdsManager.getInstance();
			if (manager != null)
				manager.syncObject(uuid, objType, (short)1, modDate);
		}
	}
	
	public int getMapId(){
		return dbId;
	}

	public void setPoint(Point p) {
        // Coordinates are copied into the existing point, so the caller's Point is not kept.
        geoPoint.x = p.x;
        geoPoint.y = p.y;
	}

	public Point getPoint() {
		// Returns a copy, so changing it does not move the item; use setPoint or setXY for that.
		return new Point(geoPoint);
	}
	
	public int getX(){
		return geoPoint.x;
	}
	
	public int getY(){
		return geoPoint.y;
	}
	
	public void setXY(int x, int y){
		geoPoint.x = x;
		geoPoint.y = y;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public GeoItemView createView(Context c){
		return null;
	}


	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}


	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}
	
	
	public void setModDate(int modDate) {
		this.modDate = modDate;
	}

	public int getModDate() {
		return modDate;
	}
	
	public double getAltitude() {
		return altitude;
	}
	
	public void setExtras(String key, Object value) {
		// The JSON object is created on the first key, and a JSONException from put is ignored.
		if (extras == null)
			extras = new JSONObject();
		try {
			extras.put(key, value);
		}
		catch (JSONException e) {}
	}
	
	public void setExtras(String extras) {
		try {
			this.extras = new JSONObject(extras);
		}
		catch (JSONException e) {
			// Text that is not valid JSON leaves an empty object in place of the previous extras.
			this.extras = new JSONObject();
		}
	}
	
	public String getExtras(String key) {
		String value = "";
		if (extras == null)
			return value;
		
		try {
			// getString turns a non-string value into text; a missing key leaves the result as "".
			value = extras.getString(key);
		}
		catch (JSONException e) {}
		return value;
	}
	
	public JSONObject getExtras() {
		// When there are no extras, a new empty object is returned without being stored, so
		// changes made to it are lost.
		return extras != null ? extras : new JSONObject();
	}
	
	public static String generateUUID() {
		// A random UUID in upper case, so its hex letters are A to F.
		return java.util.UUID.randomUUID().toString().toUpperCase();
	}

	private final Uri getContentURI() {
		// All item types share this one URI; the TYPE column, not the URI, tells them apart.
		return Uri.parse("content://"+AUTHORITY);
	}
	
}
