/*
 * Robolectric tests for track recording on the map: starting, saving, continuing and deleting a
 * track, recovering a running track, uploading once the server returns, and the prompts on exit.
 * Each test opens the map with a fresh NLocationManager and feeds fixes through the shadow
 * LocationManager, and fix() moves north each time so every fix is a new point. The sheet helper
 * runs actions by tapping their text. The track button's state and CommonBase's active track are
 * read back after each step.
 */
package it.brinotor.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import it.brinotor.CommonBase;
import it.brinotor.TestApp;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;
import it.brinotor.widgets.TrackButton;
import stubserver.StubServer;
import stubserver.UdsEndpoints;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TracksTest {

	/**
	 * This holds the current map activity. runningTrackIsRecoveredAtNextStart replaces it with a
	 * second map.
	 */
	private Activity map;
	/**
	 * JUnit builds a new instance for each test, so each test starts from 44.0 and its first fix
	 * is at 44.001.
	 */
	private double lat = 44.0;

	/** Opens the map in a new process (so the app's location manager is made anew) and gives a first fix. */
	private void openMapWithGps() throws Exception {
		// Clearing the static instance makes the next getInstance build a new manager that
		// registers with this test's LocationManager.
		java.lang.reflect.Field f = NLocationManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		map = TestApp.openMap().get();
		fix();
	}

	private LocationManager lm() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** A new fix a little further north; the service takes it at its next poll. */
	private void fix() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// The increment happens before use: 44.0 becomes 44.001, then 44.002, and so on.
		l.setLatitude(lat += 0.001);
		l.setLongitude(9.0);
		// Both clocks are set to now, so the fix carries a current time.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm()).simulateLocation(l);
		// Idling a little over one second lets the service's next poll take the fix.
		TestApp.idle(1100);
	}

	private TrackButton button() {
		return (TrackButton) map.findViewById(R.id.trackButton);
	}

	/** Taps the track button, then the sheet's action with this text. */
	private void sheet(int action) {
		button().performClick();
		// The screen description is the failure message, so a missing action shows what was on
		// screen.
		assertTrue(TestApp.describe(map), TestApp.tapText(map.getString(action)));
	}

	private CommonBase base() throws Exception {
		return TestApp.base(map);
	}

	@Test
	public void newTrackRecordsFixesAndShowsOnMap() throws Exception {
		openMapWithGps();
		assertEquals(TrackButton.NORMAL, button().getTrackState());
		sheet(R.string.new_track);
		assertEquals(TrackButton.ACTIVE, button().getTrackState());
		fix();
		fix();
		TrackItem t = base().getActiveTrack();
		// At least two points are required, one for each fix after the start.
		assertTrue("points " + t.getPointCount(), t.getPointCount() >= 2);
		// A track being recorded is both in editing and temporary.
		assertTrue(t.editing && t.temp);
	}

	@Test
	public void saveContinueAndDeleteFollowTheButton() throws Exception {
		openMapWithGps();
		sheet(R.string.new_track);
		fix();
		sheet(R.string.save_track);
		assertEquals(TrackButton.NORMAL, button().getTrackState());
		TrackItem t = base().getActiveTrack();
		// Saving clears both flags and stores the track under its name as a TRACK item.
		assertFalse(t.temp || t.editing);
		assertTrue(Utils.checkIfNameExists(map, t.getName(), GeoItems.Types.TRACK));

		sheet(R.string.continue_track);
		assertEquals(TrackButton.ACTIVE, button().getTrackState());
		int n = base().getActiveTrack().getPointCount();
		fix();
		// After continuing, each fix adds exactly one point.
		assertEquals(n + 1, base().getActiveTrack().getPointCount());

		sheet(R.string.del_track);
		assertEquals(TrackButton.NORMAL, button().getTrackState());
		assertNull(base().getActiveTrack());
		// Deleting removes the saved name as well as the active track.
		assertFalse(Utils.checkIfNameExists(map, t.getName(), GeoItems.Types.TRACK));
	}

	@Test
	public void savedTrackWaitsForServerAndIsUploaded() throws Exception {
		openMapWithGps();
		// The server is stopped before saving, so the upload fails and the file stays queued.
		StubServer.stop();
		sheet(R.string.new_track);
		fix();
		sheet(R.string.save_track);
		File track = new File(base().getActiveTrack().getTrack().getFilename());
		TestApp.idle(500);
		// The queue holds exactly this track's file path.
		assertEquals(new HashSet<String>(Arrays.asList(track.getPath())), queue());
		StubServer.start(StubServer.DEFAULT_PORT, null);
		// The connectivity broadcast prompts the service to retry the queue now that the server is
		// back.
		map.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(TestApp.waitFor(() -> queue().isEmpty(), 10000));
		// The server's copy must match the local file byte for byte.
		assertTrue(Arrays.equals(Files.readAllBytes(track.toPath()), Files.readAllBytes(UdsEndpoints.getTrack(track.getName()).toPath())));
	}

	/** The upload queue as the track service keeps it. */
	private Set<String> queue() {
		// This returns null if the service has never written a queue.
		return map.getSharedPreferences("TrackService", Context.MODE_PRIVATE).getStringSet("UPLOAD_QUEUE", null);
	}

	@Test
	public void runningTrackIsRecoveredAtNextStart() throws Exception {
		openMapWithGps();
		sheet(R.string.new_track);
		// The map is reopened without clearing NLocationManager. The recovered track must keep its
		// database id.
		int id = base().getActiveTrack().dbId;
		map = TestApp.openMap().get();
		assertEquals(TrackButton.ACTIVE, button().getTrackState());
		assertEquals(id, base().getActiveTrack().dbId);
		int n = base().getActiveTrack().getPointCount();
		fix();
		assertTrue(base().getActiveTrack().getPointCount() > n);
	}

	@Test
	public void exitAsksAboutRunningTrack() throws Exception {
		openMapWithGps();
		sheet(R.string.new_track);
		// Back with a track running brings up two confirmations in turn.
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		alert(R.string.alert_exit_app).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle(100);
		// The first confirmation alone does not finish the map. The running-track alert still has
		// to be confirmed.
		assertFalse(map.isFinishing());
		alert(R.string.alert_gps_active_rec_track).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle(100);
		assertTrue(map.isFinishing());
	}

	/** The showing alert with this message. */
	private AlertDialog alert(int message) {
		// The alert is matched by its message text among all dialogs TestApp reports. The first
		// match wins.
		for (Dialog d : TestApp.dialogs()) {
			TextView m = (TextView) d.findViewById(android.R.id.message);
			if (m != null && m.getText().toString().equals(map.getString(message)))
				return (AlertDialog) d;
		}
		throw new AssertionError("no alert in " + TestApp.describe(map));
	}
}
