/*
 * Robolectric tests that launch the app through TestApp.launch and then drive the engine modules
 * it configures: the regions filter, the basemaps downloader, the remote configuration and the
 * tile manager. Asynchronous results are checked by recording listener callbacks or log messages
 * and polling them with TestApp.waitFor for up to 10 seconds; the exact order of the recorded
 * events is then asserted. Latitudes and longitudes go through mm and geo to reach the engine's
 * Mercator units.
 */
package galberio.navnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import galberio.NavGeoPoint;
import galberio.navinterface.NavTile.TilesType;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.TestApp;
import it.brinotor.nativelib.NavManager;
import it.brinotor.utils.MercatorPoint;
import it.brinotor.utils.MercatorRect;
import stubserver.EngineEndpoints;

/** The engine's jobs, through the modules the app's start creates and configures. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EngineJobsTest {

	/**
	 * Converts latitude and longitude to the engine's Mercator point through
	 * NavManager.latLongToMm; the Location's provider name is only a label.
	 */
	private static Point mm(double lat, double lon) {
		Location l = new Location("test");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return NavManager.latLongToMm(l);
	}

	/**
	 * The same point as mm, wrapped in the NavGeoPoint type that the tile manager takes.
	 */
	private static NavGeoPoint geo(double lat, double lon) {
		Point p = mm(lat, lon);
		return new NavGeoPoint(p.x, p.y);
	}

	/**
	 * Joins every message logged under the NavRegionsFilter tag, one per line, so a test can
	 * search it for callback names; clearing ShadowLog beforehand limits it to messages logged
	 * after that point.
	 */
	private static String regionsLog() {
		StringBuilder s = new StringBuilder();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("NavRegionsFilter"))
			s.append(i.msg).append('\n');
		return s.toString();
	}

	@Test
	public void regionsFilterAnswersBySubsetAndDownloadsRegions() throws Exception {
		TestApp.launch();
		NavRegionsFilter rf = BrinotorApplication.getNavRegionsFilter();
		assertTrue(rf.isConfigured());
		assertTrue(new File(ApplicationCommonPaths.tilesPath, "Regions/regions.rpd").isFile());
		assertTrue(rf.isSet(2, "USHMP_001"));
		assertFalse(rf.isSet(2, "EU_001"));
		// A point at 44.3 N, 9.2 E falls in EU_001 at subset 4 but in no region at subset 2, so
		// the lookup answers only for the subset queried.
		assertTrue(rf.AddRegion("EU_001", 4));
		Point p = mm(44.3, 9.2);
		assertEquals(Collections.singletonList("EU_001"), rf.getRegionListForPoint(new MercatorPoint(p.x, p.y), 4));
		assertTrue(rf.getRegionListForPoint(new MercatorPoint(p.x, p.y), 2).isEmpty());
		Point sw = mm(40, -80), ne = mm(50, 0);
		List<String> inRect = rf.getRegionListForRect(new MercatorRect(sw.x, sw.y, ne.x, ne.y), 1);
		assertTrue(inRect.containsAll(Arrays.asList("EU_001", "UKHO_001", "USHMP_001")) && !inRect.contains("OCEANIA_001"));
		assertTrue(rf.removeRegion("EU_001", 4));
		assertFalse(rf.isSet(4, "EU_001"));
		// A second removal of the same region returns false, since it is no longer set.
		assertFalse(rf.removeRegion("EU_001", 4));

		// The archive must already exist after launch for the delete to succeed; deleting it means
		// the isFile check after downloadRegions proves the download wrote it again.
		File archive = new File(ApplicationCommonPaths.rpd, "RPDs.zip");
		assertTrue(archive.delete());
		ShadowLog.clear();
		assertTrue(rf.downloadRegions());
		assertTrue(TestApp.waitFor(() -> regionsLog().contains("regionsModuleDidReceiveStatusUpdate"), 10000));
		assertTrue(archive.isFile());
		assertFalse(regionsLog().contains("regionsModuleDidReceiveErrorUpdate"));
		assertTrue(rf.isSet(1, "OCEANIA_001"));
	}

	@Test
	public void basemapsDownloadForRegionsAndInstallUnderMbm() throws Exception {
		TestApp.launch();
		NavBasemapsDownloader bm = BrinotorApplication.getNavBasemapsDownloader();
		assertTrue(bm.isConfigured());
		assertTrue(bm.areBasemapsInstalled());
		// Errors are stored as negative codes and an install as 0, so a single list keeps the
		// whole sequence; it is synchronized because the callbacks may run off the test thread.
		List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
		NavBasemapsDownloader.onDownloadBasemapListener l = new NavBasemapsDownloader.onDownloadBasemapListener() {
			public void basemapsModuleDidReceiveProgressUpdateWithReqID(int reqID, int downloaded, int total) {
			}
			public void basemapsModuleDidReceiveStatusUpdateWithReqID(int reqID, int status) {
				statuses.add(status);
			}
			public void basemapsModuleDidReceiveErrorUpdateWithReqID(int reqID, int errorCode) {
				statuses.add(-errorCode);
			}
			public void basemapInstalled() {
				statuses.add(0);
			}
		};
		bm.addListener(l);
		bm.DownloadBasemapsForRegions(new String[] { "KMS_001" });
		assertEquals(0, bm.RefreshDownloadedRegions());
		assertTrue(TestApp.waitFor(() -> statuses.contains(5) || statuses.contains(7), 10000));
		bm.removeListener(l);
		// The wait ends on status 5 or 7, and the list must then be exactly status 6, the install,
		// then status 5.
		assertEquals(Arrays.asList(6, 0, 5), statuses);
		assertTrue(new File(ApplicationCommonPaths.basemap, "KMS_001.nv2").isFile());
		assertFalse(bm.isModuleBusy());
		// Install reports false when the unpacked folder path does not exist.
		assertFalse("an unpacked folder that is missing fails the install", bm.basemapsModuleDidReceiveInstallUpdateWithPath(ApplicationCommonPaths.basemap + "missing/", 0));
	}

	@Test
	public void remoteConfigurationIsRequestedAtStartAndCached() throws Exception {
		TestApp.launch();
		NavRemoteConfigurationManager rc = NavRemoteConfigurationManager.getIstance();
		// Non-null right after launch, so the configuration request was made and answered during
		// launch.
		HashMap<String, String> conf = rc.getConfigurationParametersIfReady();
		assertNotNull(conf);
		assertEquals(TestApp.server(), conf.get("base_url"));
		assertEquals("BoatingAndroid", conf.get("app"));
		// The same map instance comes back on a second call, showing the result is cached.
		assertSame(conf, rc.getConfigurationParametersIfReady());
	}

	/** Records the tile manager's callbacks. */
	static class Events implements NavTileManagerListener {
		/**
		 * Synchronized because the tile manager's callbacks can arrive while the test thread reads
		 * the list.
		 */
		final List<String> log = Collections.synchronizedList(new ArrayList<>());

		public void onUpdatesInfoReceived(long updatesNum, long numBytes) {
			log.add("updates " + updatesNum);
		}
		public void onStatusUpdate(int requestID, int statusCode) {
			log.add("status " + statusCode);
		}
		public void onProgressUpdate(int requestID, long downloadedBytes, long totalBytes) {
			// Only completion is logged, so the log does not depend on how many progress chunks
			// arrive.
			if (downloadedBytes == totalBytes)
				log.add("progress done");
		}
		public void onInstallTilesUpdate(long installedTilesCount, int inStatus) {
			log.add("installed " + installedTilesCount + " " + inStatus);
		}
		public void onErrorUpdate(int requestID, int[] errorCodes) {
			log.add("error " + Arrays.toString(errorCodes));
		}

		boolean await(String event) {
			return TestApp.waitFor(() -> log.contains(event), 10000);
		}
	}

	@Test
	public void tileManagerInstallsCoversLoadsUpdatesAndUninstalls() throws Exception {
		TestApp.launch();
		NavTileManager tm = BrinotorApplication.getNavManager().getTileManager();
		Events ev = new Events();
		tm.addListener(ev);
		// cellSw and cellNe enclose the requested area with margin on every side, so the uninstall
		// below covers the whole installed tile.
		NavGeoPoint sw = geo(-33.8, 151.2), ne = geo(-33.2, 151.8), cellSw = geo(-34.1, 150.9), cellNe = geo(-32.9, 152.1);
		assertEquals(12, tm.requestAreaTiles(TilesType.NV2, sw, ne, true));
		assertEquals(NavTileManager.Status.DOWNLOADING, tm.getStatus());
		assertTrue(ev.await("status 2"));
		assertEquals(Arrays.asList("status 1", "progress done", "installed 1 0", "installed 1 1", "status 2"), ev.log);
		assertEquals(NavTileManager.Status.IDLE, tm.getStatus());
		assertEquals(1, tm.coverage(TilesType.NV2, sw, ne).size());
		assertTrue(tm.loadTiles(sw, ne));
		// Requesting an area that is already installed must end with status 5.
		tm.requestAreaTiles(TilesType.NV2, sw, ne, true);
		assertTrue(ev.await("status 5"));

		// Marks this tile as changed on the server, so checkForUpdate then reports one update.
		EngineEndpoints.updateTile("NV2_-34_151");
		tm.checkForUpdate(sw, NavTileManager.CheckingFor.NV2);
		assertTrue(ev.await("status 8"));
		assertTrue(ev.log.contains("updates 1"));

		assertTrue(tm.uninstallTiles(TilesType.BOTH, cellSw, cellNe));
		// Checked without waiting: status 7 is already logged when uninstallTiles returns.
		assertTrue(ev.log.contains("status 7"));
		assertTrue(tm.coverage(TilesType.NV2, sw, ne).isEmpty());
		tm.removeListener(ev);
	}

	@Test
	public void tileRequestRefusedByTheServerReportsAnErrorAndIdles() throws Exception {
		TestApp.launch();
		NavTileManager tm = BrinotorApplication.getNavManager().getTileManager();
		Events ev = new Events();
		tm.addListener(ev);
		// A request spanning 80 degrees of latitude and 120 of longitude is refused by the server;
		// error code 18 is reported and the manager must return to IDLE.
		assertEquals(12, tm.requestAreaTiles(TilesType.NV2, geo(-40, -60), geo(40, 60), true));
		assertTrue(ev.await("error [18]"));
		tm.removeListener(ev);
		assertEquals(NavTileManager.Status.IDLE, tm.getStatus());
	}
}
