package it.brinotor.newsstand.store;

import org.json.JSONObject;

/**
 * The magazines tab: the magazines that hold articles in the active languages; a tapped one lists
 * its articles on top of the tab.
 */
public class MagazinesActivity extends CategoriesActivity {

	@Override
	protected int defaultTab() {
		return StoreActivity.MAGAZINES_INDEX;
	}

	@Override
	protected void load() {
		loadList("magazines", "");
	}

	@Override
	protected void openItem(JSONObject item) {
		openGroup(item, "magazine", StoreActivity.MAGAZINE_ACTIVITY_ID);
	}
}
