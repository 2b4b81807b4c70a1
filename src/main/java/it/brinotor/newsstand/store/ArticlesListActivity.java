package it.brinotor.newsstand.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.brinotor.resources.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A newsstand tab page listing articles: the top articles, or those of the category or magazine
 * in the extras. A tapped article opens its details on top of the tab; back leaves the page.
 */
public class ArticlesListActivity extends Activity implements AdapterView.OnItemClickListener, StoreService.Listener {

	/** The details id of each tab, by tab index. */
	static final String[] DETAILS_IDS = { StoreActivity.ARTICLE_DETAILS_FROM_TOP_ACTIVITY_ID,
			StoreActivity.ARTICLE_DETAILS_FROM_CATEGORIES_ACTIVITY_ID, StoreActivity.ARTICLE_DETAILS_FROM_MAGAZINES_ACTIVITY_ID,
			StoreActivity.ARTICLE_DETAILS_FROM_NEARBY_ACTIVITY_ID, StoreActivity.ARTICLE_DETAILS_FROM_SEARCH_ACTIVITY_ID };

	protected int mTabIndex;
	protected JSONArray mItems = new JSONArray();
	protected ListView mList;
	protected TextView mEmpty;
	protected View mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId());
		mTabIndex = getIntent().getIntExtra(StoreActivity.TAB_INDEX_EXTRA, defaultTab());
		mList = (ListView) findViewById(R.id.newsList);
		mEmpty = (TextView) findViewById(R.id.newsEmpty);
		mProgress = findViewById(R.id.newsProgress);
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			TextView header = (TextView) findViewById(R.id.newsListTitle);
			header.setText(title);
			header.setVisibility(View.VISIBLE);
		}
		mList.setOnItemClickListener(this);
		load();
	}

	protected int layoutId() {
		return R.layout.newsstand_list;
	}

	protected int defaultTab() {
		return StoreActivity.TOP_INDEX;
	}

	/** Loads the top articles, or those of the category or magazine id in the extras. */
	protected void load() {
		Intent i = getIntent();
		loadList("articles", i.hasExtra("category") ? "category=" + i.getIntExtra("category", 0)
				: i.hasExtra("magazine") ? "magazine=" + i.getIntExtra("magazine", 0) : "");
	}

	protected void loadList(String path, String query) {
		mProgress.setVisibility(View.VISIBLE);
		mEmpty.setVisibility(View.GONE);
		StoreService.load(this, path, query, this);
	}

	/** Shows no list, only the given text. */
	protected void showEmpty(int textId) {
		mItems = new JSONArray();
		mList.setAdapter(null);
		mProgress.setVisibility(View.GONE);
		mEmpty.setText(textId);
		mEmpty.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoaded(JSONArray items) {
		mItems = items;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.optJSONObject(i);
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", o.optString(o.has("title") ? "title" : "name"));
			row.put("info", info(o));
			rows.add(row);
		}
		mList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, new String[] { "title", "info" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
		mProgress.setVisibility(View.GONE);
		if (rows.isEmpty()) {
			mEmpty.setText(R.string.news_no_articles);
			mEmpty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onError(Exception e) {
		showEmpty(R.string.error);
	}

	/** The second line of an item's row. */
	protected String info(JSONObject o) {
		return o.optString("magazine") + " · " + o.optString("date");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			openItem(mItems.getJSONObject(position));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Opens the article's details on top of this tab. */
	protected void openItem(JSONObject item) {
		Intent i = new Intent(this, ArticleDetailsActivity.class);
		i.putExtra("article", item.toString());
		i.putExtra(StoreActivity.TAB_INDEX_EXTRA, mTabIndex);
		store(this).pushActivityOn(mTabIndex, DETAILS_IDS[mTabIndex], i);
	}

	@Override
	public void onBackPressed() {
		popFromTab(this, mTabIndex);
	}

	/** Removes the shown page from the top of its tab; the tab's root page closes the store. */
	static void popFromTab(Activity page, int tabIndex) {
		StoreActivity store = store(page);
		store.popActivityFrom(tabIndex, store.getLocalActivityManager().getCurrentId());
	}

	/**
	 * The store showing the page, or null outside it: the page's parent or, where the parent is not
	 * kept (the Robolectric host), the activity whose frame holds the page's window.
	 */
	static StoreActivity store(Activity page) {
		Activity parent = page.getParent();
		ViewParent frame = page.getWindow().getDecorView().getParent();
		if (parent == null && frame instanceof View)
			parent = (Activity) ((View) frame).getContext();
		return parent instanceof StoreActivity ? (StoreActivity) parent : null;
	}
}
