package it.brinotor.newsstand.store;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import it.brinotor.resources.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The search tab: the articles holding every word of the query, from the search field or from a
 * search intent (SearchManager.QUERY) the store hands on.
 */
public class SearchResultsActivity extends ArticlesListActivity {

	@Override
	protected int layoutId() {
		return R.layout.newsstand_search;
	}

	@Override
	protected int defaultTab() {
		return StoreActivity.SEARCH_INDEX;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		load();
	}

	@Override
	protected void load() {
		String query = getIntent().getStringExtra(SearchManager.QUERY);
		if (query == null || query.trim().length() == 0) {
			showEmpty(R.string.news_search_hint);
			return;
		}
		((EditText) findViewById(R.id.newsSearchText)).setText(query);
		try {
			loadList("search", "q=" + URLEncoder.encode(query.trim(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			onError(e);
		}
	}

	/** The search button (android:onClick): searches the field's words. */
	public void search(View v) {
		getIntent().putExtra(SearchManager.QUERY, ((EditText) findViewById(R.id.newsSearchText)).getText().toString());
		load();
	}
}
