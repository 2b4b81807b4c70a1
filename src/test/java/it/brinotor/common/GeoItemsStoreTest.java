/*
 * Checks the markers store through the content provider that the started app registers. The first
 * test commits markers, routes and a track through their own commitOnDb and removeFromDb, then
 * reads the rows back by query. With the network off, it checks that the UDS queue keeps only the
 * latest notice per object. The second test drives quick info and the marker screen on the map,
 * then checks that changes reach StubServer, that a newer remote rename is applied, and that a
 * notice queued while the server is stopped is sent after a connectivity broadcast. The field c
 * must be set before the query helpers run.
 */
package it.brinotor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import it.brinotor.TestApp;
import it.brinotor.CommonBase;
import it.brinotor.map.MapInfos;
import it.brinotor.quickInfo.AddMarkerActivity;
import it.brinotor.quickInfo.QuickInfoTest;
import it.brinotor.resources.R;
import it.brinotor.uds.UdsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import stubserver.UdsEndpoints;

/**
 * Markers store of the started app (the provider as the manifest registers it): items committed
 * through GeoItems, read back, updated, removed, with the UDS notices.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GeoItemsStoreTest {

	/**
	 * The provider's root URI; every query in the helpers goes through it.
	 */
	private static final Uri URI = Uri.parse("content://" + GeoItems.AUTHORITY);
	private Context c;

	/**
	 * Returns the row with this _id, already moved to it, and fails if there is none. The caller
	 * closes the cursor.
	 */
	private Cursor row(int id) {
		Cursor cur = c.getContentResolver().query(URI, null, "_id=?", new String[] { String.valueOf(id) }, null);
		assertTrue(cur.moveToFirst());
		return cur;
	}

	private int count(String selection, String... args) {
		Cursor cur = c.getContentResolver().query(URI, null, selection, args, null);
		int n = cur.getCount();
		cur.close();
		return n;
	}

	@Test
	public void commitReadUpdateRemove() throws Exception {
		// The application context is used so that the queries do not depend on the splash
		// activity.
		c = TestApp.launch().getApplicationContext();
		// Offline: the notices stay queued, so they can be read from the cache.
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The service is only created, with no start command, so it queues notices without sending
		// them.
		ServiceController<UdsManager> uds = Robolectric.buildService(UdsManager.class).create();
		GeoIcon marker = new GeoIcon(100, 200, -1, R.drawable.icon_);
		marker.setName("Marker 1");
		assertTrue(marker.commitOnDb(c));
		Cursor cur = row(marker.dbId);
		assertEquals("Marker 1", cur.getString(cur.getColumnIndex("NAME")));
		assertEquals(200, cur.getInt(cur.getColumnIndex("Y")));
		// The stored icon is the resource's entry name, not its numeric id.
		assertEquals("icon_", cur.getString(cur.getColumnIndex("ICON_NAME")));
		cur.close();
		marker.setName("Marker 1b");
		// A second commit of the same object updates its row: the name changes and the _id stays
		// the same.
		assertTrue(marker.commitOnDb(c));
		cur = row(marker.dbId);
		assertEquals("Marker 1b", cur.getString(cur.getColumnIndex("NAME")));
		cur.close();

		// This marker is never removed, so its insert notice is still queued at the end.
		GeoIcon kept = new GeoIcon(1, 2, -1, R.drawable.icon_);
		kept.setName("Marker 2");
		assertTrue(kept.commitOnDb(c));

		Route route = new Route(-1);
		route.setName("Route 1");
		route.temp = false;
		for (int i = 0; i < 3; i++)
			route.getPoints().add(new WayPoint(new Point(i * 1000, i * 500), i + 1));
		assertTrue(route.commitOnDb(c));
		Route loaded = Route.loadRoute(route.dbId, c);
		assertEquals("Route 1", loaded.getName());
		assertEquals(3, loaded.getPoints().size());
		assertEquals(new Point(2000, 1000), loaded.getPoints().get(2).getPoint());
		// Committing the route again after removing the first point rewrites its points, so two
		// remain.
		loaded.getPoints().remove(0);
		assertTrue(loaded.commitOnDb(c));
		assertEquals(2, Route.loadRoute(route.dbId, c).getPoints().size());
		// A temporary route is stored but not synced.
		Route temp = new Route(-1);
		temp.setName("Route 2");
		temp.getPoints().add(new WayPoint(new Point(7, 8), 1));
		assertTrue(temp.commitOnDb(c));
		// The temporary route's point is stored as a row carrying its ROUTE_ID.
		assertEquals(1, count("ROUTE_ID=?", String.valueOf(temp.dbId)));

		TrackItem track = new TrackItem(5, 6, -1, "{\"trackData\":\"/nowhere/navtrack9.dat\"}");
		track.setName("Track 1");
		assertTrue(track.commitOnDb(c));
		// The photo reference is stored as the marker's id in the photos array of EXTENDED_INFOS,
		// next to trackData.
		track.addPhotoDbId(marker.dbId);
		assertTrue(track.commitOnDb(c));
		cur = row(track.dbId);
		JSONObject extras = new JSONObject(cur.getString(cur.getColumnIndex("EXTENDED_INFOS")));
		cur.close();
		assertEquals("/nowhere/navtrack9.dat", extras.getString("trackData"));
		assertEquals(marker.dbId, extras.getJSONArray("photos").getInt(0));

		assertTrue(marker.removeFromDb(c));
		assertEquals(0, count("_id=?", String.valueOf(marker.dbId)));
		assertTrue(loaded.removeFromDb(c));
		assertNull(Route.loadRoute(route.dbId, c));
		// Removing the route also removes its point rows.
		assertEquals(0, count("ROUTE_ID=?", String.valueOf(route.dbId)));

		// The latest notice of each object waits for the connection: 1 insert, 2 update, 3 delete.
		UdsManager m = UdsManager.getInstance();
		// State 1 means notices are waiting; state 0, seen in the second test, means the queue is
		// drained.
		assertEquals(1, m.getUdsState());
		m.saveCache();
		JSONArray cache = new JSONArray(new String(Files.readAllBytes(new File(c.getFilesDir(), "uds_cache.json").toPath()), "UTF-8"));
		Map<String, Integer> actions = new HashMap<String, Integer>();
		// Maps each uuid to its queued action, one entry per object.
		for (int i = 0; i < cache.length(); i++)
			actions.put(cache.getJSONObject(i).getString("uuid"), cache.getJSONObject(i).getInt("action"));
		assertEquals(Integer.valueOf(1), actions.get(kept.getUuid()));
		assertEquals(Integer.valueOf(3), actions.get(marker.getUuid()));
		assertEquals(Integer.valueOf(3), actions.get(route.getUuid()));
		// Tracks are not reported on insert, only on update.
		assertEquals(Integer.valueOf(2), actions.get(track.getUuid()));
		// The four entries are the kept marker, the removed marker, the removed route and the
		// track. The temporary route has none, and the removed marker's insert and update were
		// replaced by its delete.
		assertEquals(4, cache.length());
		uds.destroy();
	}

	/** Fills and taps the marker screen that quick info started, and hands its result back. */
	private static void markerScreen(Activity qi, Intent started, String name, int button) {
		// Builds the marker screen from the intent that quick info started, optionally types a
		// name, taps the button and returns only the result code.
		Activity m = Robolectric.buildActivity(AddMarkerActivity.class, started).setup().get();
		if (name != null)
			((EditText) m.findViewById(R.id.marker_name)).setText(name);
		m.findViewById(button).performClick();
		shadowOf(qi).receiveResult(started, shadowOf(m).getResultCode(), null);
	}

	/**
	 * Tapping add-marker in quick info starts the marker screen, which is saved with this name.
	 */
	private static void addMarker(Activity qi, String name) {
		qi.findViewById(R.id.qi_add_marker).performClick();
		markerScreen(qi, shadowOf(qi).getNextStartedActivity(), name, R.id.marker_save);
	}

	/**
	 * Finds the row by NAME, so names must be unique among stored items.
	 */
	private String column(String name, String column) {
		Cursor cur = c.getContentResolver().query(URI, null, "NAME=?", new String[] { name }, null);
		assertTrue(cur.moveToFirst());
		String value = cur.getString(cur.getColumnIndex(column));
		cur.close();
		return value;
	}

	@Test
	public void markersSyncWithServer() throws Exception {
		Activity map = TestApp.openMap().get();
		c = map;
		// The map's resume starts the UDS service: created and started here as the host does.
		ServiceController<UdsManager> uds = Robolectric.buildService(UdsManager.class).create().startCommand(0, 1);
		UdsManager m = uds.get();
		// The map's extents are read from CommonBase's static field, so the tap lands at the
		// visible centre.
		MapInfos e = ReflectionHelpers.getStaticField(CommonBase.class, "extents");
		Activity qi = QuickInfoTest.tap(map, new Point(e.getCenterX(), e.getCenterY()));
		addMarker(qi, "A");
		addMarker(qi, "B");
		String a = column("A", "UUID"), b = column("B", "UUID");
		ListView l = QuickInfoTest.list(qi, R.id.qi_list);
		// Saving renames A to A2, and delete removes B, giving one update and one delete notice.
		markerScreen(qi, QuickInfoTest.open(qi, l, "A"), "A2", R.id.marker_save);
		markerScreen(qi, QuickInfoTest.open(qi, l, "B"), null, R.id.marker_delete);
		// Waits until the queue is drained and the server holds B's change.
		assertTrue(TestApp.waitFor(() -> m.getUdsState() == 0 && UdsEndpoints.getChange(b) != null, 10000));
		assertEquals("A2", new JSONObject(UdsEndpoints.getChange(a)).getJSONObject("item").getString("NAME"));
		assertEquals(3, new JSONObject(UdsEndpoints.getChange(b)).getInt("action"));

		// Another device renames A a minute after this one did; the next sync (the map resumed) applies it.
		UdsEndpoints.sync("{\"device\":\"other\",\"changes\":[{\"uuid\":\"" + a + "\",\"type\":0,\"action\":2,\"time\":"
				+ (Integer.parseInt(column("A2", "MOD_DATE")) + 60) + ",\"item\":{\"NAME\":\"A3\",\"X\":10,\"Y\":20}}]}");
		// A new start command makes the service sync, which pulls the queued remote change.
		uds.startCommand(0, 2);
		assertTrue(TestApp.waitFor(() -> count("NAME=?", "A3") == 1, 10000));

		// With the server stopped the notice waits, and goes once the connection is back.
		StubServer.stop();
		addMarker(qi, "D");
		String d = column("D", "UUID");
		// During these 500 ms the send fails against the stopped server, so the notice stays
		// queued with state 1.
		TestApp.idle(500);
		assertEquals(1, m.getUdsState());
		StubServer.start(StubServer.DEFAULT_PORT, null);
		// The connectivity broadcast makes the service retry the queued notice.
		c.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(TestApp.waitFor(() -> m.getUdsState() == 0 && UdsEndpoints.getChange(d) != null, 10000));
		uds.destroy();
	}
}
