/*
 * Tests the map's search paths under Robolectric, reusing the quick info helpers for map setup,
 * list layout and reflection. Each test opens a search screen from the map, builds it from the
 * started intent and picks a row. pick hands the result back to the caller, and the test then
 * checks where the map or a saved record ended up. Covered are the typed search, the favourites
 * categories with a route's details, and the place search used when a saved location is added.
 */
package it.brinotor.quickInfo;

import static it.brinotor.quickInfo.QuickInfoTest.PORTOFINO;
import static it.brinotor.quickInfo.QuickInfoTest.extents;
import static it.brinotor.quickInfo.QuickInfoTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import it.brinotor.TestApp;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.WayPoint;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.infos.InfoActivity;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.myinfo.MyInfoSearch;
import it.brinotor.myinfo.MyInfosManager;
import it.brinotor.resources.R;
import it.brinotor.tutorial.TutorialActivity;

/** Search, favourites and the place sight, from the map screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchTest {

	/** Picks row i of the screen's list and hands its answer to the caller. */
	private static void pick(Activity caller, Intent started, Activity screen, ListView l, int i) {
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		assertTrue(screen.isFinishing());
		// The result is forwarded by hand under the caller's own started intent, and the 300 ms
		// idle lets the caller act on it before the test checks.
		shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		TestApp.idle(300);
	}

	@Test
	public void searchFindsTheTypedNameAndMovesTheMapThere() throws Exception {
		Activity map = QuickInfoTest.mapWithEurope().get();
		map.findViewById(R.id.searchButton).performClick();
		// In this state the search button starts the tutorial; the search screen, started for
		// result, is reached through onSearchRequested instead.
		assertEquals(TutorialActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		map.onSearchRequested();
		ShadowActivity.IntentForResult search = shadowOf(map).getNextStartedActivityForResult();
		Activity s = Robolectric.buildActivity(SearchActivityGroup.class, search.intent).setup().get();
		((EditText) s.findViewById(R.id.search_query)).setText("portofino");
		s.findViewById(R.id.search_go).performClick();
		ListView l = list(s, R.id.search_list);
		assertEquals(1, l.getCount());
		assertEquals("Marina di Portofino", ((GeoItems) l.getItemAtPosition(0)).getName());
		pick(map, search.intent, s, l, 0);
		// The tolerance is five pixels' worth of metres at the current scale: at 20 m a pixel, 100
		// m either way.
		assertEquals(PORTOFINO.x, extents().getCenterX(), 5 * extents().metersPerPixel);
	}

	@Test
	public void favouritesCountTheirKindsOpenRouteDetailsAndPickAMarker() throws Exception {
		Activity map = TestApp.openMap().get();
		GeoIcon marker = new GeoIcon(PORTOFINO.x, PORTOFINO.y, -1, R.drawable.icon_);
		marker.setName("Mooring");
		assertTrue(marker.commitOnDb(map));
		Route route = new Route(-1);
		route.setName("To Genoa");
		// The route is marked not temporary before it is committed; it is then the one route the
		// category count shows.
		route.temp = false;
		route.getPoints().add(new WayPoint(PORTOFINO, 1));
		// The second waypoint lies 9000 m east and 4000 m north of the first, in Mercator metres.
		route.getPoints().add(new WayPoint(new Point(PORTOFINO.x + 9000, PORTOFINO.y + 4000), 2));
		assertTrue(route.commitOnDb(map));
		map.onSearchRequested();
		ShadowActivity.IntentForResult search = shadowOf(map).getNextStartedActivityForResult();
		Activity s = Robolectric.buildActivity(SearchActivityGroup.class, search.intent).setup().get();
		s.findViewById(R.id.search_favourites).performClick();
		Intent favourites = shadowOf(s).getNextStartedActivity();
		FavouriteSearch f = Robolectric.buildActivity(FavouriteSearch.class, favourites).setup().get();
		ListView l = list(f, R.id.fav_list);
		// rows: routes, tracks, markers, photos, each with its count
		ViewGroup routes = (ViewGroup) l.getAdapter().getView(0, null, l);
		// Child 4 of a category row holds that category's count.
		assertEquals("1", ((TextView) routes.getChildAt(4)).getText().toString());
		l.performItemClick(routes, 0, 0);
		// the category's row, recycled for the route, shows the route's details button
		View detailsButton = ((ViewGroup) l.getAdapter().getView(0, routes, l)).getChildAt(3);
		assertEquals(View.VISIBLE, detailsButton.getVisibility());
		detailsButton.performClick();
		Intent details = shadowOf(f).getNextStartedActivity();
		assertTrue(TestApp.describe(Robolectric.buildActivity(RouteDetailsActivity.class, details).setup().get()).contains("To Genoa"));
		f.onBackPressed();
		// Row 2 is the markers category; picking its first entry, the marker committed above,
		// makes the search screen finish with code 3 and the marker's x.
		l.performItemClick(l.getAdapter().getView(2, null, l), 2, 2);
		pick(s, favourites, f, l, 0);
		assertEquals(3, shadowOf(s).getResultCode());
		assertEquals(PORTOFINO.x, shadowOf(s).getResultIntent().getIntExtra("X", 0));
	}

	@Test
	public void sightSearchesMarinasOnlyAndSavesTheLocation() throws Exception {
		ActivityController<? extends Activity> controller = QuickInfoTest.mapWithEurope();
		Activity map = controller.get();
		QuickInfoTest.base(map).getMainView().setCenter(PORTOFINO, 20f);
		TestApp.idle(300);
		Activity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		info.findViewById(R.id.info_add).performClick();
		// The intent that the info screen's add button starts is delivered to the running map as a
		// new intent rather than used to build a second map.
		controller.newIntent(shadowOf(info).getNextStartedActivity());
		TestApp.idle(300);
		((EditText) map.findViewById(R.id.myInfoSearch)).setText("t");
		map.findViewById(R.id.myInfoSearchButton).performClick();
		ShadowActivity.IntentForResult search = shadowOf(map).getNextStartedActivityForResult();
		Activity s = Robolectric.buildActivity(MyInfoSearch.class, search.intent).setup().get();
		ListView l = list(s, R.id.search_list);
		assertEquals("Marina di Portofino", ((GeoItems) l.getItemAtPosition(0)).getName());
		assertFalse(TestApp.describe(s), TestApp.describe(s).contains("tide") || TestApp.describe(s).contains("current"));
		// Picking moves the map; confirm then opens the editor, and saving stores the location as
		// entry 0 with the picked position.
		pick(map, search.intent, s, l, 0);
		map.findViewById(R.id.confirmButton).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(map).getNextStartedActivityForResult();
		Activity e = Robolectric.buildActivity(MyInfoEditActivity.class, edit.intent).setup().get();
		((EditText) e.findViewById(R.id.myinfo_name)).setText("Home port");
		e.findViewById(R.id.myinfo_save).performClick();
		assertEquals("Home port", new MyInfosManager(map).getLocation(0).name);
		assertEquals(PORTOFINO.x, new MyInfosManager(map).getLocation(0).x, 5 * extents().metersPerPixel);
	}
}
