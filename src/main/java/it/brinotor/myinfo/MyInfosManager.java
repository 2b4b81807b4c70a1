package it.brinotor.myinfo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/** The user's saved places, kept as a JSON list in the app's preferences. */
public class MyInfosManager {

	private static final String TAG = MyInfosManager.class.getSimpleName();
	private static final String PREFS = "MY_INFOS", KEY = "locations";

	private final SharedPreferences prefs;
	private JSONArray locations;

	public MyInfosManager(Activity a) {
		prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		try {
			locations = new JSONArray(prefs.getString(KEY, "[]"));
		} catch (JSONException e) {
			Log.e(TAG, "bad saved places", e);
			locations = new JSONArray();
		}
	}

	public int getLocationSize() {
		return locations.length();
	}

	public MyInfoDescriptor getLocation(int i) {
		return MyInfoDescriptor.fromJSON(locations.optJSONObject(i));
	}

	/** Stores d at index i, or adds it at the end when i is out of the list (e.g. -2 for a new place). */
	public void setLocation(int i, MyInfoDescriptor d) {
		try {
			locations.put(i >= 0 && i < locations.length() ? i : locations.length(), d.toJSON());
		} catch (JSONException e) {
			Log.e(TAG, "cannot store place", e);
		}
		save();
	}

	public void removeLocation(int i) {
		locations.remove(i);
		save();
	}

	private void save() {
		prefs.edit().putString(KEY, locations.toString()).apply();
	}
}
