package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import it.brinotor.map.SavedData;
import it.brinotor.settings.SettingsData;

/** The settings and the map state saved when the map screen pauses, read back by the next start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SavedStateTest {

	@Test
	public void settingsAndMapStateSurviveRestart() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		SettingsData settings = SettingsData.getInstance(map.get());
		settings.depthUnits = 2;
		settings.distanceUnits = 3;
		settings.doSave();
		((MainActivity) map.get()).mCommonBase.getMapView().setCenterNotZoomed(new Point(1200000, 5400000));
		map.pause().stop().destroy();

		SavedData saved = new SavedData("Boating");
		assertTrue(saved.stateReaded());
		assertEquals(1200000, (saved.west + saved.east) / 2, 2);
		assertEquals(5400000, (saved.north + saved.south) / 2, 2);
		// A new process: nothing kept in memory, the map screen starts from what was saved.
		CommonBase.extents = null;
		TestApp.openMap();
		assertEquals(saved.west, CommonBase.extents.getWest());
		assertEquals(saved.north, CommonBase.extents.getNorth());
		SettingsData read = new SettingsData("Boating");
		assertEquals(2, read.depthUnits);
		assertEquals(3, read.distanceUnits);
	}
}
