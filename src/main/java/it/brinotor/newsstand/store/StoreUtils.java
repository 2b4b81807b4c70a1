package it.brinotor.newsstand.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import it.brinotor.newsstand.store.StoreService.LanguageSetting;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newsstand language settings, kept as JSON in the app's preferences.
 */
public class StoreUtils {

	private static final String TAG = StoreUtils.class.getSimpleName();
	private static final String PREFS = "BRINOTOR_SETTINGS_Boating";
	private static final String KEY = "NEWSSTAND_LANGUAGES";

	/** The stored languages in their saved order; empty when none were saved. */
	public static Vector<LanguageSetting> loadLanguageSettings(Context c) {
		Vector<LanguageSetting> langs = new Vector<LanguageSetting>();
		try {
			JSONArray a = new JSONArray(c.getSharedPreferences(PREFS, 0).getString(KEY, "[]"));
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				langs.add(new LanguageSetting(o.getString("id"), o.getString("name"), o.getBoolean("active")));
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad language settings", e);
		}
		return langs;
	}

	/** Stores the languages; commit: write at once and return whether it succeeded, else in the background. */
	public static boolean saveLanguageSettings(Context c, Vector<LanguageSetting> langs, boolean commit) {
		JSONArray a = new JSONArray();
		try {
			for (LanguageSetting l : langs)
				a.put(new JSONObject().put("id", l.getId()).put("name", l.getName()).put("active", l.isActive()));
		} catch (JSONException e) {
			Log.e(TAG, "language settings not saved", e);
			return false;
		}
		SharedPreferences.Editor edit = c.getSharedPreferences(PREFS, 0).edit().putString(KEY, a.toString());
		if (commit)
			return edit.commit();
		edit.apply();
		return true;
	}

	/** The ticked language ids, comma separated; empty (every language) when "all" or none is ticked. */
	static String activeLanguages(Context c) {
		StringBuilder s = new StringBuilder();
		for (LanguageSetting l : loadLanguageSettings(c)) {
			if (!l.isActive())
				continue;
			if (l.getId().equals("all"))
				return "";
			s.append(s.length() > 0 ? "," : "").append(l.getId());
		}
		return s.toString();
	}
}
