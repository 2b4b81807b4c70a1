/*
 * Checks the track recovery that SplashActivity runs at start. Tracks are stored in various states
 * before launch: one whose file has the old fixed name, two whose files are missing (one of them
 * temporary), and one whose file exists only under its UUID. Saved map state refers to a lost
 * track. Afterwards, the test checks which records were renamed, kept, deleted or repointed.
 */
package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.map.SavedData;

/** SplashActivity's recovery, at start, of the tracks left in the store. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TrackRecoveryTest {

	/**
	 * Stores a track whose trackData extra points at the file, with the given temp flag, and fails
	 * unless the commit succeeds.
	 */
	private static TrackItem track(Context c, String file, boolean temp) {
		TrackItem t = new TrackItem(1, 2, -1, "{\"trackData\":\"" + file + "\"}");
		t.temp = temp;
		assertTrue(t.commitOnDb(c));
		return t;
	}

	@Test
	public void oldNamedTrackRenamedAndLostTrackDeleted() throws Exception {
		TestApp.server();
		Context c = RuntimeEnvironment.getApplication();
		String dir = ApplicationCommonPaths.rootPath + "/Boating/";
		// One point is written under the old name, with its segment file beside it, so the rename
		// has something to carry along.
		new Track(dir + "navtrack.dat").addPoint(new TrackPoint(300, 400, 0, 1), true);
		assertTrue(new File(dir + "segnavtrack.dat").createNewFile());
		TrackItem old = track(c, dir + "navtrack.dat", false);
		TrackItem lost = track(c, "/nowhere/navtrack5.dat", false);
		TrackItem lostTemp = track(c, "/nowhere/navtrack6.dat", true);
		// This file is missing under its stored name but present as UUID.dat, so recovery points
		// trackData at the UUID file.
		TrackItem underUuid = track(c, "/nowhere/navtrack7.dat", false);
		assertTrue(new File(dir + underUuid.getUuid() + ".dat").createNewFile());
		// The saved map state refers to the lost track, so after it is deleted the saved trackID
		// falls back to -1.
		new SavedData(null, -1, lost.dbId, false, false, -1, -1, -1, -1, "Boating").doSave();

		Activity splash = TestApp.launch();
		TrackItem renamed = Utils.getTrackFromDBID(old.dbId, splash);
		// The old name gets the database id appended: id 4 becomes navtrack4.dat, and the segment
		// file is renamed the same way.
		assertEquals(dir + "navtrack" + old.dbId + ".dat", renamed.getExtras("trackData"));
		assertEquals(1, renamed.getPointCount());
		assertTrue(new File(dir + "segnavtrack" + old.dbId + ".dat").exists());
		assertFalse(new File(dir + "navtrack.dat").exists());
		assertNull(Utils.getTrackFromDBID(lost.dbId, splash));
		// Temporary tracks are kept even when their file is missing.
		assertNotNull(Utils.getTrackFromDBID(lostTemp.dbId, splash));
		assertEquals(-1, new SavedData("Boating").trackID);
		assertEquals(dir + underUuid.getUuid() + ".dat", Utils.getTrackFromDBID(underUuid.dbId, splash).getExtras("trackData"));
	}
}
