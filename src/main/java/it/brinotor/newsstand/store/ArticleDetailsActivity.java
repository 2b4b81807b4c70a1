/*
 * Fills the title, info and body views from the article JSON and saves the article to the library,
 * which moves it to the front there. Unreadable JSON shows the error text and saves nothing.
 */
package it.brinotor.newsstand.store;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.resources.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the article given as JSON in the extra "article" and keeps it in the library. Inside the
 * store, back returns to the page below it in the tab.
 */
public class ArticleDetailsActivity extends Activity {

	private static final String TAG = ArticleDetailsActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsstand_article_details);
		try {
			// The body falls back to the summary when the article has no text.
			JSONObject article = new JSONObject(getIntent().getStringExtra("article"));
			((TextView) findViewById(R.id.articleTitle)).setText(article.optString("title"));
			((TextView) findViewById(R.id.articleInfo)).setText(article.optString("magazine") + " · " + article.optString("category") + " · " + article.optString("date"));
			((TextView) findViewById(R.id.articleBody)).setText(article.optString("text", article.optString("summary")));
			LibraryActivity.addArticle(this, article);
		} catch (JSONException e) {
			Log.e(TAG, "bad article", e);
			((TextView) findViewById(R.id.articleTitle)).setText(R.string.error);
		}
	}

	@Override
	public void onBackPressed() {
		// Inside a store tab, back pops this page from that tab, and the tab index defaults to the
		// top tab. Elsewhere, as when opened from the library, back works as usual.
		if (ArticlesListActivity.store(this) != null)
			ArticlesListActivity.popFromTab(this, getIntent().getIntExtra(StoreActivity.TAB_INDEX_EXTRA, StoreActivity.TOP_INDEX));
		else
			super.onBackPressed();
	}
}
