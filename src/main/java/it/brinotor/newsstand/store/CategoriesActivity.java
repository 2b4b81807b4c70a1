package it.brinotor.newsstand.store;

import android.content.Intent;

import it.brinotor.resources.R;

import org.json.JSONObject;

/**
 * The categories tab: the categories that hold articles in the active languages; a tapped one
 * lists its articles on top of the tab.
 */
public class CategoriesActivity extends ArticlesListActivity {

	@Override
	protected int defaultTab() {
		return StoreActivity.CATEGORIES_INDEX;
	}

	@Override
	protected void load() {
		loadList("categories", "");
	}

	@Override
	protected String info(JSONObject o) {
		int n = o.optInt("count");
		return getResources().getQuantityString(R.plurals.news_articles, n, n);
	}

	@Override
	protected void openItem(JSONObject item) {
		openGroup(item, "category", StoreActivity.CATEGORY_ACTIVITY_ID);
	}

	/** Pushes the articles list of the group (extra key: its id) under activityId. */
	protected void openGroup(JSONObject item, String key, String activityId) {
		Intent i = new Intent(this, ArticlesListActivity.class);
		i.putExtra(key, item.optInt("id"));
		i.putExtra("title", item.optString("name"));
		i.putExtra(StoreActivity.TAB_INDEX_EXTRA, mTabIndex);
		store(this).pushActivityOn(mTabIndex, activityId, i);
	}
}
