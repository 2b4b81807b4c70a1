package it.brinotor.myinfo;

import android.app.Activity;
import android.graphics.Point;

import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;

import java.io.Serializable;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/** A saved place: its map point, its name and its position as text. */
public class MyInfoDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	public int x, y;
	public String name;
	public String position;

	/** The place at (x, y); without a name it is called by its position. */
	public static MyInfoDescriptor createInfoDescriptor(int x, int y, String name, Activity a) {
		MyInfoDescriptor d = new MyInfoDescriptor();
		d.x = x;
		d.y = y;
		Vector<String> latLon = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(x, y)));
		d.position = latLon.elementAt(0) + " " + latLon.elementAt(1);
		d.name = name == null || name.length() == 0 ? d.position : name;
		return d;
	}

	JSONObject toJSON() throws JSONException {
		return new JSONObject().put("x", x).put("y", y).put("name", name).put("position", position);
	}

	static MyInfoDescriptor fromJSON(JSONObject o) {
		MyInfoDescriptor d = new MyInfoDescriptor();
		d.x = o.optInt("x");
		d.y = o.optInt("y");
		d.name = o.optString("name");
		d.position = o.optString("position");
		return d;
	}
}
