/*
 * Checks the newsstand flow inside Robolectric. A map or splash activity starts NewsStandActivity,
 * which opens the language dialog when it needs to and then starts StoreActivity; the store's tabs
 * host child activities through its LocalActivityManager. Each helper builds the next activity
 * from the intent the app actually started: started() pops the application's next started activity
 * and checks its class, so the tests follow the real chain of launches. mNews keeps the
 * NewsStandActivity built most recently, so a store result can be handed back to it. openStore
 * sets NEWSSTAND_INITIALIZED to 1 so the store is reached without the dialog.
 */
package it.brinotor.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import it.brinotor.TestApp;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.map.MapInfos;
import it.brinotor.map.SavedData;
import it.brinotor.nativelib.NavManager;
import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.store.ArticleDetailsActivity;
import it.brinotor.newsstand.store.NewsStandLanguageDialog;
import it.brinotor.newsstand.store.StoreActivity;
import it.brinotor.newsstand.store.StoreService.LanguageSetting;
import it.brinotor.newsstand.store.StoreUtils;
import it.brinotor.quickInfo.QuickInfoTest;
import it.brinotor.resources.R;

/** The newsstand: the language dialog, the store's tabs and what the store answers its caller. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewsStandTest {

	/**
	 * Set by newsstand() and newsstandFromMap(); backButtonsReturnTheCodesTheCallerReads feeds the
	 * store's result to it and reads its own result code.
	 */
	private NewsStandActivity mNews;

	@Before
	public void hostGlue() throws Exception {
		// Host glue: Robolectric's SDK 35 LocalActivityManager.startActivity needs this platform flag off.
		Class<?> ff = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		// The static FEATURE_FLAGS field becomes a dynamic proxy whose every method returns false.
		ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS",
				java.lang.reflect.Proxy.newProxyInstance(ff.getClassLoader(), new Class<?>[] { ff }, (p, m, a) -> false));
	}

	@Test
	public void languageDialogFetchesLanguagesEnablesOkWhileTickedAndSaves() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		ReflectionHelpers.setField(GetToken.GETTOKENINSTANCE, "mToken", null); // no token held yet: one is fetched first
		NewsStandActivity news = newsstandFromMap(map);
		Dialog d = languageDialog();
		// Waits until the fetched rows include German; if the wait fails, the screen's description
		// becomes the failure message.
		assertTrue(TestApp.describe(news), TestApp.waitFor(() -> box(d, "German") != null, 10000));
		assertEquals("[English, Italian, German, All languages]", rows(d).toString());
		View ok = d.findViewById(R.id.NewsStandSettingsOK);
		// OK stays enabled only while at least one box is ticked. The third click ticks Italian
		// again before OK is pressed.
		assertFalse(ok.isEnabled());
		box(d, "Italian").performClick();
		assertTrue(ok.isEnabled());
		box(d, "Italian").performClick();
		assertFalse(ok.isEnabled());
		box(d, "Italian").performClick();
		ok.performClick();
		TestApp.idle(100);
		// The settings are saved in the order all, en, it, de, and only Italian is active.
		assertEquals("[all=false, en=false, it=true, de=false]", saved(news));
		// Saving the languages sets NEWSSTAND_INITIALIZED to 1.
		assertEquals(1, news.getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0).getInt("NEWSSTAND_INITIALIZED", 0));
		StoreActivity store = store().get();
		// Only Italian is chosen, so the store shows the Italian article and not the English one.
		shows(store, "Il pelèr e l'ora sul Garda");
		assertFalse(TestApp.describe(store).contains("Summer storms on the Ligurian coast"));
	}

	@Test
	public void languageDialogListsStoredLanguagesAndClosesOnFetchError() throws Exception {
		Activity splash = TestApp.launch();
		// With a single stored setting, the languages are still fetched and the stored tick is
		// kept.
		StoreUtils.saveLanguageSettings(splash, new Vector<>(Arrays.asList(new LanguageSetting("all", "all", true))), true);
		NewsStandActivity news = newsstand(splash);
		Dialog d = languageDialog();
		assertTrue(TestApp.describe(news), TestApp.waitFor(() -> box(d, "German") != null, 10000));
		assertTrue("one stored: fetched and appended, its tick kept", box(d, "All languages").isChecked() && d.findViewById(R.id.NewsStandSettingsOK).isEnabled());
		d.findViewById(R.id.NewsStandSettingsCancel).performClick();
		TestApp.idle(100);
		// Cancelling the dialog finishes the newsstand.
		assertTrue(news.isFinishing());
		StoreUtils.saveLanguageSettings(splash, new Vector<>(Arrays.asList(new LanguageSetting("all", "all", false), new LanguageSetting("de", "German", true))), true);
		newsstand(splash);
		Dialog d2 = languageDialog();
		TestApp.idle(300);
		// When two settings are stored, the dialog lists them without fetching, so German is never
		// appended a second time.
		assertEquals("two stored: not fetched", "[German, All languages]", rows(d2).toString());
		d2.cancel();
		StoreUtils.saveLanguageSettings(splash, new Vector<LanguageSetting>(), true);
		// With no stored settings and a token the server rejects, the fetch fails and the
		// newsstand finishes with text containing "Error".
		ReflectionHelpers.setField(GetToken.GETTOKENINSTANCE, "mToken", "expired");
		news = newsstand(splash);
		assertTrue(TestApp.waitFor(news::isFinishing, 10000));
		assertTrue(TestApp.describe(news), TestApp.describe(news).contains("Error"));
	}

	@Test
	public void storeOpensOnLastTabAndShowsEachTabsList() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		// A value of 1 lets the newsstand go straight to the store, without the dialog.
		map.get().getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0).edit().putInt("NEWSSTAND_INITIALIZED", 1).commit();
		newsstandFromMap(map);
		ActivityController<StoreActivity> c = store();
		StoreActivity store = c.get();
		shows(store, "Il pelèr e l'ora sul Garda");
		// Each tab button shows its own list, and the test waits for a text that only that tab
		// shows.
		tab(store, R.id.categoriesButton, "Harbours");
		shows(store, "3 articles");
		tab(store, R.id.magazinesButton, "Wasser und Wind");
		tab(store, R.id.nearByButton, " NM · ");
		tab(store, R.id.searchButton, "Words to search");
		tab(store, R.id.magazinesButton, "Sail Weekly");
		// The store is closed and the map resumed before reopening, so the check below shows the
		// store remembers its last tab, MAGAZINES, with that tab's button selected.
		c.pause().stop().destroy();
		map.resume();
		newsstandFromMap(map);
		store = store().get();
		shows(store, "Wasser und Wind");
		assertEquals("MAGAZINES", store.getLocalActivityManager().getCurrentId());
		assertTrue(store.findViewById(R.id.magazinesButton).isSelected());
	}

	@Test
	public void libraryOpensFromTheQuickInfoOfAMapPoint() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		// Taps the map at (0, 0) and opens the quick-info library entry; returning the quick-info
		// result to the map makes the map start LibraryActivity.
		Activity qi = QuickInfoTest.tap(map.get(), new Point(0, 0));
		qi.findViewById(R.id.qi_library).performClick();
		TestApp.returnTo(map, qi.getIntent(), qi);
		Activity library = Robolectric.buildActivity(LibraryActivity.class, started(LibraryActivity.class)).setup().get();
		shows(library, library.getString(R.string.news_library_empty));
	}

	@Test
	public void nearbyListsArticlesNearestTheSavedMapCentre() throws Exception {
		Activity splash = TestApp.launch();
		ActivityController<StoreActivity> c = openStore(splash);
		// Before any map position has been saved, the nearby tab shows a message instead of a
		// list.
		tab(c.get(), R.id.nearByButton, "No map position saved yet");
		c.pause().stop().destroy();
		Location konstanz = new Location("");
		konstanz.setLatitude(47.66);
		konstanz.setLongitude(9.175);
		// Builds a box centred on the converted point, 20000 either side east to west and 30000
		// either side north to south, in the units latLongToMm returns.
		Point p = NavManager.latLongToMm(konstanz); // the map's own conversion
		MapInfos extents = new MapInfos();
		extents.setWest(p.x - 20000);
		extents.setEast(p.x + 20000);
		extents.setSouth(p.y - 30000);
		extents.setNorth(p.y + 30000);
		// Saved under the "Boating" profile; the remaining arguments are -1 or false.
		new SavedData(extents, -1, -1, false, false, -1, -1, -1, -1, "Boating").doSave();
		StoreActivity store = openStore(splash).get();
		// The nearest magazine is at 0.0 NM, and the nearer article is listed before the farther
		// one.
		tab(store, R.id.nearByButton, "0.0 NM · Wasser und Wind");
		String s = TestApp.describe(store);
		assertTrue(s, s.indexOf("Neue Liegeplätze am Bodensee") < s.indexOf("Rund um den Bodensee"));
	}

	@Test
	public void offlineShowsTheNoConnectionScreen() throws Exception {
		Activity splash = TestApp.launch();
		ActivityController<StoreActivity> c = openStore(splash);
		shows(c.get(), "Il pelèr e l'ora sul Garda");
		// Clearing the active network makes the device look offline; pause and resume make the
		// store check again.
		shadowOf((ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		c.pause().resume();
		shows(c.get(), "No connection.");
		// Offline, the menu bar is hidden, and a store opened afresh also starts on the
		// no-connection screen.
		assertEquals(View.GONE, c.get().findViewById(R.id.menuBar).getVisibility());
		c.pause().stop().destroy();
		StoreActivity store = openStore(splash).get();
		shows(store, "No connection.");
	}

	@Test
	public void searchIntentShowsResults() throws Exception {
		ActivityController<StoreActivity> c = openStore(TestApp.launch());
		tab(c.get(), R.id.searchButton, "Words to search");
		// The ACTION_SEARCH intent reaches the store through newIntent, and only matching articles
		// are listed.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "regatta"));
		shows(c.get(), "Rund um den Bodensee");
		assertFalse(TestApp.describe(c.get()).contains("Regata delle vele"));
	}

	@Test
	public void articleIntentOpensItsDetails() throws Exception {
		Activity splash = TestApp.launch();
		ActivityController<StoreActivity> c = openStore(splash);
		shows(c.get(), "Il pelèr e l'ora sul Garda");
		// The article is passed as single-quoted JSON in the data URI of an ACTION_VIEW intent,
		// and the store answers by starting ArticleDetailsActivity.
		String json = "{'article':{'id':3,'title':'Perch season opens on Lake Maggiore','magazine':'Sail Weekly','category':'Fishing','date':'2024-04-21','text':'Perch may be taken from the first of May.'}}";
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(json)));
		Activity details = Robolectric.buildActivity(ArticleDetailsActivity.class, started(ArticleDetailsActivity.class)).setup().get();
		String s = TestApp.describe(details);
		// The header line joins magazine, category and date with " · ".
		assertTrue(s, s.contains("Perch season opens on Lake Maggiore") && s.contains("Sail Weekly · Fishing · 2024-04-21") && s.contains("first of May"));
		// again in a store reopened on another tab, where the top list was never started
		tab(c.get(), R.id.magazinesButton, "Sail Weekly");
		// Reopening after choosing Magazines starts the store on that tab, so the same intent has
		// to work without the top list.
		c.pause().stop().destroy();
		c = openStore(splash);
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(json)));
		details = Robolectric.buildActivity(ArticleDetailsActivity.class, started(ArticleDetailsActivity.class)).setup().get();
		assertTrue(TestApp.describe(details).contains("Perch season opens on Lake Maggiore"));
	}

	@Test
	public void backButtonsReturnTheCodesTheCallerReads() throws Exception {
		Activity splash = TestApp.launch();
		StoreActivity store = openStore(splash).get();
		// The back-to-map button finishes the store; handing its result code to mNews makes the
		// newsstand finish with result 3000.
		store.findViewById(R.id.backToMapButton).performClick();
		assertTrue(store.isFinishing());
		shadowOf(mNews).receiveResult(store.getIntent(), shadowOf(store).getResultCode(), null);
		assertEquals(3000, shadowOf(mNews).getResultCode());
		assertTrue(mNews.isFinishing());
		store = openStore(splash).get();
		// The library button leads the newsstand to start LibraryActivity with
		// FLAG_ACTIVITY_FORWARD_RESULT, so the library's result goes to the newsstand's own
		// caller.
		store.findViewById(R.id.backToMyLibrary).performClick();
		shadowOf(mNews).receiveResult(store.getIntent(), shadowOf(store).getResultCode(), null);
		Intent library = started(LibraryActivity.class);
		assertTrue((library.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
	}

	@Test
	public void tabStackPushesPagesAndUnwinds() throws Exception {
		ActivityController<StoreActivity> c = openStore(TestApp.launch());
		StoreActivity store = c.get();
		tab(store, R.id.categoriesButton, "Harbours");
		// The first click opens the category's article list, the second opens an article, and back
		// returns to the category page.
		click(store, 0);
		shows(store, "New pontoons at the Garda marina");
		assertEquals(StoreActivity.CATEGORY_ACTIVITY_ID, store.getLocalActivityManager().getCurrentId());
		click(store, 0);
		shows(store, "Im Hafen von Konstanz");
		store.getLocalActivityManager().getCurrentActivity().onBackPressed();
		assertEquals(StoreActivity.CATEGORY_ACTIVITY_ID, store.getLocalActivityManager().getCurrentId());
		// away and back: the tab shows its root, and another category then shows its own articles
		tab(store, R.id.magazinesButton, "Sail Weekly");
		tab(store, R.id.categoriesButton, "3 articles");
		click(store, 1);
		shows(store, "Afternoon breva on Lake Como");
		// Pressing the active tab's button returns the tab to its root list. Back from that root
		// finishes the whole store.
		store.findViewById(R.id.categoriesButton).performClick();
		assertEquals(StoreActivity.CATEGORIES_LIST_ACTIVITY_ID, store.getLocalActivityManager().getCurrentId());
		shows(store, "3 articles");
		store.getLocalActivityManager().getCurrentActivity().onBackPressed();
		assertTrue(store.isFinishing());
	}

	/** The search screen's newsstand entry, its result handed back to the map as the host does; the newsstand then comes over the map. */
	private NewsStandActivity newsstandFromMap(ActivityController<? extends Activity> map) {
		// The search screen is built from the intent the map started. Its newsstand result is
		// returned to the map through TestApp.returnTo, and the map then starts NewsStandActivity.
		map.get().onSearchRequested();
		Intent s = shadowOf(map.get()).getNextStartedActivity();
		Activity search = Robolectric.buildActivity(SearchActivityGroup.class, s).setup().get();
		search.findViewById(R.id.search_newsstand).performClick();
		TestApp.returnTo(map, s, search);
		map.pause(); // the newsstand comes over the map, which saves its extents
		Intent i = started(NewsStandActivity.class);
		// The map starts the newsstand with request code 1 in this extra; newsstand() copies it.
		assertEquals(1, i.getIntExtra("newsstand_activity_request_code", 0));
		return mNews = Robolectric.buildActivity(NewsStandActivity.class, i).setup().get();
	}

	/** The store that NewsStandActivity, started as the map starts it, opens once the languages are chosen. */
	private ActivityController<StoreActivity> openStore(Activity from) {
		from.getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0).edit().putInt("NEWSSTAND_INITIALIZED", 1).commit();
		newsstand(from);
		return store();
	}

	/** NewsStandActivity started as the map starts it. */
	private NewsStandActivity newsstand(Activity from) {
		Intent i = new Intent(from, NewsStandActivity.class).putExtra("newsstand_activity_request_code", 1);
		return mNews = Robolectric.buildActivity(NewsStandActivity.class, i).setup().get();
	}

	/** The store NewsStandActivity started, created and resumed. */
	private static ActivityController<StoreActivity> store() {
		return Robolectric.buildActivity(StoreActivity.class, started(StoreActivity.class)).setup();
	}

	private static Intent started(Class<?> cls) {
		// A null intent reaches assertEquals as null, so the failure names the expected class
		// instead of throwing a NullPointerException.
		Intent i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), i == null ? null : i.getComponent().getClassName());
		return i;
	}

	private static void tab(StoreActivity store, int button, String text) {
		store.findViewById(button).performClick();
		shows(store, text);
	}

	private static void shows(Activity a, String text) {
		// The screen's description serves as the failure message, and the wait lasts up to 10 s.
		assertTrue(TestApp.describe(a), TestApp.waitFor(() -> TestApp.describe(a).contains(text), 10000));
	}

	private static void click(StoreActivity store, int position) {
		// Clicks an item in the news list of the tab's current child activity, not of the store
		// itself.
		shadowOf((ListView) store.getLocalActivityManager().getCurrentActivity().findViewById(R.id.newsList)).performItemClick(position);
	}

	private static Dialog languageDialog() {
		// Returns the first NewsStandLanguageDialog among the dialogs shown; if there is none, the
		// test fails with an AssertionError.
		for (Dialog d : TestApp.dialogs())
			if (d instanceof NewsStandLanguageDialog)
				return d;
		throw new AssertionError("no language dialog");
	}

	/**
	 * In each row, child 0 is the name TextView and child 1 is the checkbox. It returns null while
	 * no row has that name, which lets callers poll until the fetched rows arrive.
	 */
	private static CompoundButton box(Dialog d, String name) {
		ViewGroup list = d.findViewById(R.id.NewsStandLanguageList);
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.equals(rows(d).get(i)))
				return (CompoundButton) ((ViewGroup) list.getChildAt(i)).getChildAt(1);
		return null;
	}

	/** The language rows' names, in order. */
	private static List<String> rows(Dialog d) {
		ViewGroup list = d.findViewById(R.id.NewsStandLanguageList);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
		return names;
	}

	private static String saved(Context c) {
		List<String> langs = new ArrayList<>();
		// Lists "id=active" for each stored setting, in stored order.
		for (LanguageSetting l : StoreUtils.loadLanguageSettings(c))
			langs.add(l.getId() + "=" + l.isActive());
		return langs.toString();
	}
}
