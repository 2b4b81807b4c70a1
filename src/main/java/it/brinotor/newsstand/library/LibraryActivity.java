/*
 * Keeps the articles the user has opened as one JSON array in the app's preferences and lists
 * their titles. ArticleDetailsActivity calls addArticle, which puts the article first and drops
 * any earlier copy with the same id. onResume reads the array again, so coming back from the
 * details shows the new order. A tap opens the stored JSON in the details screen, where it is
 * added again and so moves to the top.
 */
package it.brinotor.newsstand.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.brinotor.newsstand.NewsStandActivity;
import it.brinotor.newsstand.store.ArticleDetailsActivity;
import it.brinotor.resources.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's library: every article opened in the newsstand, newest first, readable offline. The
 * map button returns 3000; the newsstand button opens the newsstand, which answers the caller.
 */
public class LibraryActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = LibraryActivity.class.getSimpleName();
	private static final String PREFS = "BRINOTOR_SETTINGS_Boating";
	private static final String KEY = "NEWSSTAND_LIBRARY";

	private JSONArray mArticles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsstand_library);
		findViewById(R.id.backToMapButton).setOnClickListener(this);
		findViewById(R.id.newsstandButton).setOnClickListener(this);
		ListView list = (ListView) findViewById(R.id.newsList);
		list.setEmptyView(findViewById(R.id.newsEmpty));
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mArticles = load(this);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < mArticles.length(); i++)
			titles.add(mArticles.optJSONObject(i).optString("title"));
		((ListView) findViewById(R.id.newsList)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backToMapButton) {
			setResult(3000);
		} else {
			// FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target to the newsstand,
			// so the newsstand's result reaches the library's caller.
			startActivity(new Intent(this, NewsStandActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
		}
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The details are started with no tab index and outside the store, so back there just
		// closes them.
		startActivity(new Intent(this, ArticleDetailsActivity.class).putExtra("article", mArticles.optJSONObject(position).toString()));
	}

	/** Keeps the article first in the library, replacing an older copy of it. */
	public static void addArticle(Context c, JSONObject article) {
		JSONArray old = load(c), now = new JSONArray();
		// Example: a library of [A, B] plus a new copy of B gives [B, A], with the new article
		// first and then the old ones in their order, minus any with its id.
		now.put(article);
		for (int i = 0; i < old.length(); i++)
			if (!old.optJSONObject(i).optString("id").equals(article.optString("id")))
				now.put(old.optJSONObject(i));
		// commit writes before it returns, so a library opened next reads the new array.
		c.getSharedPreferences(PREFS, 0).edit().putString(KEY, now.toString()).commit();
	}

	private static JSONArray load(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(PREFS, 0);
		try {
			return new JSONArray(prefs.getString(KEY, "[]"));
		} catch (JSONException e) {
			// Stored text that is not a JSON array is logged and read as an empty library, and the
			// next addArticle overwrites it.
			Log.e(TAG, "bad library", e);
			return new JSONArray();
		}
	}
}
