/*
 * Robolectric tests that drive the map screen's route features by taps: the route button's sheet,
 * map taps that add waypoints, the quick info picker for two-point routes, the route details
 * screen, the routes archive and the navigation console. Each test starts with open(), which sets
 * the controller and map fields that the instance helpers read, so it must come first. Tests then
 * build state through savedRoute(), pick() or pickFromArchive() and assert on the active route,
 * the views shown and the stored copy read back by dbId, so that changes are seen in storage and
 * not only in memory.
 */
package it.brinotor.enm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import it.brinotor.CommonBase;
import it.brinotor.TestApp;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.map.RouteManager;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.quickInfo.QuickInfoTest;
import it.brinotor.resources.R;
import it.brinotor.widgets.RouteButton;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RoutesTest {

	/**
	 * Kept so pick() and pickFromArchive() can hand a finished screen's intent back to the map
	 * through TestApp.returnTo.
	 */
	private ActivityController<? extends Activity> controller;
	/**
	 * The running map activity; views, strings and stored routes are all reached through it.
	 */
	private Activity map;

	/** Opens the map of a fresh install: no navigation-module trial used yet. */
	private void open() throws Exception {
		// Removing the backup data file before the map opens is what makes the trial unused; the
		// delete's result is ignored, so a file already absent is fine.
		new java.io.File(it.brinotor.backup.NavBackupAgent.DATA_FILE_NAME).delete();
		controller = TestApp.openMap();
		map = controller.get();
	}

	private CommonBase base() throws Exception {
		// Gives the active route and the main view, whose overlay receives the map taps.
		return TestApp.base(map);
	}

	/** Taps the route button, then the sheet's action whose text starts with this one. */
	private void sheet(int action) {
		map.findViewById(R.id.routeButton).performClick();
		// The action is matched by its resolved string, so the tap follows the current locale's
		// text.
		tapText(map.getString(action));
	}

	private void tapText(String text) {
		// TestApp.describe(map) is the failure message, so a tap that finds no text prints what
		// the screen showed instead.
		assertTrue(TestApp.describe(map), TestApp.tapText(text));
	}

	/** A tap on the map at (x, y) of the overlay. */
	private void tapMap(float x, float y) throws Exception {
		View overlay = base().getMainView().getOverlayView();
		// Down at time 0 and up at time 10 at the same point, with no move between, so the overlay
		// receives a plain tap at (x, y).
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	private boolean routeSelected() {
		// The tests read the button's selected state as the sign that a route is being edited.
		return ((RouteButton) map.findViewById(R.id.routeButton)).isSelected();
	}

	/** A new route of three waypoints tapped on the map, saved. */
	private Route savedRoute() throws Exception {
		sheet(R.string.new_route);
		tapMap(60, 60);
		tapMap(160, 200);
		tapMap(260, 120);
		// Taken before saving because the tests go on to check this same object's dbId and flags
		// once the save has run.
		Route r = base().getActiveRoute();
		sheet(R.string.save_route);
		return r;
	}

	@Test
	public void routeSheetsNewSaveEditDelete() throws Exception {
		open();
		Route r = savedRoute();
		// Three taps gave three waypoints, and saving cleared both the temp and the editing flags
		// on the same object.
		assertEquals(3, r.getPoints().size());
		assertFalse(r.temp || r.editing);
		assertFalse(routeSelected());
		// Reloading by dbId proves the three waypoints reached storage.
		assertEquals(3, Route.loadRoute(r.dbId, map).getPoints().size());
		assertTrue(Utils.checkIfNameExists(map, r.getName(), GeoItems.Types.ROUTE));

		// Editing sets the flag on the same object r, so the next map tap appends a fourth
		// waypoint to it.
		sheet(R.string.edit_route);
		assertTrue(r.editing);
		assertTrue(routeSelected());
		tapMap(200, 250);
		assertEquals(4, r.getPoints().size());

		// Deleting clears the active route and the stored row, so loadRoute by the old dbId gives
		// null.
		sheet(R.string.del_route);
		assertNull(base().getActiveRoute());
		assertNull(Route.loadRoute(r.dbId, map));
		assertFalse(routeSelected());
	}

	@Test
	public void trialOpensNavigationSheetAndCountsRoutes() throws Exception {
		open();
		savedRoute();
		// Not available yet because open() removed the backup data that would record an earlier
		// trial.
		assertFalse(Utils.isNavigationModuleAvailable(map));
		sheet(R.string.nav_module_free_trial);
		tapText(map.getString(R.string.store_start_trial));
		// Starting the trial from the store turns the module on, and the active route becomes a
		// new, empty one rather than the saved route.
		assertTrue(Utils.isNavigationModuleAvailable(map));
		Route r = base().getActiveRoute();
		assertTrue(r.isEmpty());
		tapMap(60, 60);
		tapMap(160, 200);

		// Stopping after two waypoints clears the active route and counts one use on backed-up
		// trial counter 2.
		sheet(R.string.stop);
		assertNull(base().getActiveRoute());
		assertEquals(1, it.brinotor.backup.BackedupCountersManager.getInstance().getBackedupTrialCounter(2).getmCounter());
		map.findViewById(R.id.routeButton).performClick();
		// The sheet opened again must show the routes_remaining plural for the quantity 6.
		assertTrue(TestApp.describe(map), TestApp.describe(map).contains(map.getResources().getQuantityString(R.plurals.routes_remaining, 6, 6)));
	}

	/** A point picked on the map: a tap there, then the quick info's route button. */
	private void pick(int x, int y) throws Exception {
		// The coordinates are engine map units; QuickInfoTest.tap opens the quick info for that
		// point.
		Activity qi = QuickInfoTest.tap(map, new android.graphics.Point(x, y));
		qi.findViewById(R.id.qi_route).performClick();
		// The quick info's intent goes back to the map through the controller, where the route
		// manager takes the pick.
		TestApp.returnTo(controller, qi.getIntent(), qi);
	}

	@Test
	public void twoPointRouteFirstSecondErrorAndCalculated() throws Exception {
		open();
		// One shared instance; its state is read after each pick to follow the two-point flow.
		RouteManager rm = RouteManager.getInstance();
		pick(1001875, 5465597);
		assertEquals(RouteManager.FIRST_SELECTED, rm.getCurrentState());
		View second = map.findViewById(R.id.selectsecondinputlayout);
		assertEquals(View.VISIBLE, second.getVisibility());

		// otherLoc starts the pick of the second point.
		map.findViewById(R.id.otherLoc).performClick();
		// The same point again gives no route: the state stays FIRST_SELECTED, norouteavailable is
		// shown and the second input stays visible.
		pick(1001875, 5465597);
		assertEquals(RouteManager.FIRST_SELECTED, rm.getCurrentState());
		assertTrue(TestApp.describe(map).contains(map.getString(R.string.norouteavailable)));
		assertEquals(View.VISIBLE, second.getVisibility());

		map.findViewById(R.id.otherLoc).performClick();
		// A point 100000 units east and 100000 north of the first (1101875 - 1001875 and 5565597 -
		// 5465597) lets the route be calculated, and the second input goes away.
		pick(1101875, 5565597);
		assertEquals(RouteManager.CALCULATED, rm.getCurrentState());
		assertEquals(View.GONE, second.getVisibility());
		// routeLine is read by reflection as a list of segments, each a list of points; the line's
		// start is the first point of the first segment and its end is the last point of the last.
		java.util.Vector<java.util.Vector<galberio.NavGeoPoint>> line = org.robolectric.util.ReflectionHelpers.getField(base().getMainView().getOverlayView(), "routeLine");
		galberio.NavGeoPoint from = line.firstElement().firstElement(), to = line.lastElement().lastElement();
		// Each end must lie within a Euclidean distance of 40 units of its picked point; for
		// instance, an end at (1101900, 5565600) is about 25 away and passes.
		assertTrue("drawn between the picked points", Math.hypot(from.getX() - 1001875, from.getY() - 5465597) < 40 && Math.hypot(to.getX() - 1101875, to.getY() - 5565597) < 40);
	}

	@Test
	public void routeDetailsShowLegsAndAnswerNames() throws Exception {
		open();
		// b is opened in the details screen; a supplies a name that is already taken.
		Route a = savedRoute(), b = savedRoute();
		Intent i = new Intent(map, AdvancedRouteDetails.class).putExtra("dbId", b.dbId).putExtra("activeleg", 1);
		Activity d = Robolectric.buildActivity(AdvancedRouteDetails.class, i).setup().get();
		ListView list = (ListView) d.findViewById(android.R.id.list);
		// Three waypoints give two legs, plus one more row.
		assertEquals(1 + 2, list.getAdapter().getCount());
		it.brinotor.enm.routedetails.RouteDetailsView.RouteInfo leg = (it.brinotor.enm.routedetails.RouteDetailsView.RouteInfo) list.getAdapter().getItem(1);
		// Row 1 is a leg: its distance text ends with its own unit, it has a bearing, and its
		// consumption ends in "L".
		assertTrue(leg.distance.toString().endsWith(leg.distanceUnit) && leg.bearing.length() > 0 && leg.consume.toString().endsWith("L"));
		assertTrue(((TextView) d.findViewById(R.id.lengthValue)).getText().toString().endsWith(" NM"));

		EditText name = (EditText) d.findViewById(R.id.NameEditText);
		// An empty name keeps the screen open with alert_insert_name.
		name.setText("");
		d.findViewById(R.id.backToMapButton).performClick();
		assertTrue(TestApp.describe(d).contains(map.getString(R.string.alert_insert_name)));
		// Another route's name is refused with alert_route_already_exist, and b's stored name does
		// not change.
		name.setText(a.getName());
		d.findViewById(R.id.backToMapButton).performClick();
		assertTrue(TestApp.describe(d).contains(map.getString(R.string.alert_route_already_exist)));
		assertEquals(b.getName(), Route.loadRoute(b.dbId, map).getName());
		// A free name is stored, and the screen finishes with result code 100.
		name.setText("Harbour");
		d.findViewById(R.id.backToMapButton).performClick();
		assertEquals("Harbour", Route.loadRoute(b.dbId, map).getName());
		assertEquals(100, shadowOf(d).getResultCode());
	}

	/** The newest showing dialog holding this view. */
	private static View inDialog(int id) {
		// Walked from the newest dialog back, so when an older dialog holds the same id the latest
		// one's view is returned; null when no dialog holds it.
		java.util.List<Dialog> ds = TestApp.dialogs();
		for (int i = ds.size() - 1; i >= 0; i--)
			if (ds.get(i).findViewById(id) != null)
				return ds.get(i).findViewById(id);
		return null;
	}

	@Test
	public void navigationConsoleOpensGpsToPointAndSpeedCogDialogs() throws Exception {
		open();
		Route r = savedRoute();
		sheet(R.string.nav_module_free_trial);
		tapText(map.getString(R.string.store_start_trial));
		// Taking r from the archive with the module on puts it in the navigation console.
		pickFromArchive(r);
		assertTrue(base().getMainView().routeInConsole);

		// A tap near the overlay's top left opens the dialog holding the settings and info
		// buttons.
		tapMap(20, 10);
		// Counted before the click, so the assertion proves that the settings button opened
		// exactly one more dialog.
		int shown = TestApp.dialogs().size();
		inDialog(R.id.enmSettingsBtn).performClick();
		assertEquals(shown + 1, TestApp.dialogs().size());
		inDialog(R.id.enmInfoBtn).performClick();
		// The info button starts the route details screen for r, with r's dbId as the extra.
		Intent info = shadowOf(map).getNextStartedActivity();
		assertEquals(AdvancedRouteDetails.class.getName(), info.getComponent().getClassName());
		assertEquals(r.dbId, info.getIntExtra("dbId", 0));

		// A tap near the top at x 300 opens the dialog with the speed and COG settings button.
		tapMap(300, 10);
		shown = TestApp.dialogs().size();
		inDialog(R.id.enmSpeedcogSettingsBtn).performClick();
		assertEquals(shown + 1, TestApp.dialogs().size());
	}

	private static java.util.List<android.graphics.Point> points(Route r) {
		// Points in route order, so two lists are equal only when the waypoints match one by one
		// in the same order.
		java.util.List<android.graphics.Point> l = new java.util.ArrayList<>();
		for (it.brinotor.common.WayPoint w : r.getPoints())
			l.add(w.getPoint());
		return l;
	}

	/** The route button, then the archive from its sheet: r is picked and handed back in the host's order. */
	private void pickFromArchive(Route r) throws Exception {
		map.findViewById(R.id.routeButton).performClick();
		sheet(R.string.routesarchive);
		// The archive is checked as the started intent, then built by Robolectric from that same
		// intent.
		Intent i = shadowOf(map).getNextStartedActivity();
		assertEquals(it.brinotor.digitalSearch.route.AdvancedRouteSearch.class.getName(), i.getComponent().getClassName());
		Activity s = Robolectric.buildActivity(it.brinotor.digitalSearch.route.AdvancedRouteSearch.class, i).setup().get();
		ListView list = (ListView) s.findViewById(android.R.id.list);
		// Rows are scanned from the top to the first whose text starts with r's name.
		int pos = 0;
		while (!list.getAdapter().getItem(pos).toString().startsWith(r.getName()))
			pos++;
		// Clicks that row with no view and id 0; the list's item click handler picks the route.
		list.performItemClick(null, pos, 0);
		TestApp.returnTo(controller, i, s);
	}

	@Test
	public void routeSheetsArchiveShowsPickedRouteAndReverseTurnsItAround() throws Exception {
		open();
		Route r = savedRoute();
		sheet(R.string.nav_module_free_trial);
		tapText(map.getString(R.string.store_start_trial));
		pickFromArchive(r);
		// The archive's pick becomes the active route, matched by dbId, and the route button shows
		// selected.
		assertEquals(r.dbId, base().getActiveRoute().dbId);
		assertTrue(routeSelected());

		// The expected order is the stored waypoints reversed.
		java.util.List<android.graphics.Point> order = points(Route.loadRoute(r.dbId, map));
		java.util.Collections.reverse(order);
		sheet(R.string.reverse);
		assertEquals(order, points(base().getActiveRoute()));
		// The stored route matches the reversed order as well, so reversing is saved and not only
		// shown.
		assertEquals(order, points(Route.loadRoute(r.dbId, map)));
	}

	@Test
	@Config(qualifiers = "sw720dp-land")
	public void hdRouteDetailsPanelOpensAndCloses() throws Exception {
		open();
		Route r = savedRoute();
		sheet(R.string.nav_module_free_trial);
		tapText(map.getString(R.string.store_start_trial));
		// The common base gets a result carrying r's dbId under "ID"; after a short idle the
		// details box shows with content.
		base().onActivityResult(2, 5, new Intent().putExtra("ID", r.dbId));
		TestApp.idle(100);
		View box = map.findViewById(R.id.routeDetailsExpandableBox), tab = map.findViewById(R.id.linguettaButtonRouteDetails);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertNotNull(((ViewGroup) box).getChildAt(0));
		// The tab toggles the box: one click hides it, the next shows it again.
		tab.performClick();
		assertEquals(View.GONE, box.getVisibility());
		tab.performClick();
		assertEquals(View.VISIBLE, box.getVisibility());
	}
}
