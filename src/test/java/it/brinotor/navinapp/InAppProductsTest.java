/*
 * Checks the in-app products manager inside Robolectric, starting from a real app launch. Each
 * test begins with listed(), which waits for the first asynchronous product listing and then
 * forces another one through refresh(). The tests then check grouping and order, prices, icon and
 * screenshot downloads, a paid purchase, a trial counter and the purchase predicates. The static
 * OPEN list holds every details screen opened through open(), and close() tears those screens down
 * after each test. StoreScreensTest imports these helpers statically, and several tests undo the
 * purchase or trial state they create so that later tests start unbought.
 */
package it.brinotor.navinapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PaidPurchases;
import com.android.vending.billing.PurchaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.TestApp;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.backup.NavBackupAgent;
import it.brinotor.resources.R;
import it.brinotor.v3inappbilling.BillingManager;

/** The products manager from the app's start: catalogue, store prices, resources, purchases, trials, predicates. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class InAppProductsTest {
	/**
	 * P is the store-ID prefix shared by every product; EU_CHART and EU_NPL are the two Europe
	 * products that most tests buy, expire or inspect.
	 */
	static final String P = "it.brinotor.singleapp.", EU_CHART = P + "eu_001.chart", EU_NPL = P + "eu_001.npl";
	/**
	 * It is static rather than per instance, so StoreScreensTest can empty the same list by
	 * calling close() on a new InAppProductsTest.
	 */
	static final List<ActivityController<?>> OPEN = new ArrayList<>();

	/** Launches the app, lets it list the products, then asks for a fresh list. */
	static InAppProductsManager listed() throws Exception {
		TestApp.launch();
		// The start-up listing runs asynchronously and getProductsMap() stays null until it
		// arrives, so the test waits up to 30 s before touching any product.
		assertTrue(TestApp.waitFor(() -> InAppProductsManager.getProductsMap() != null, 30000));
		refresh();
		// Store info counts as updated only after the forced listing has answered.
		assertTrue(InAppProductsManager.isGooglePlayInfoUpdated());
		return InAppProductsManager.getInstance();
	}

	/**
	 * Asks the manager for the product map and waits for its callback. A Vector is used because
	 * its add is synchronized, in case the callback runs off the test thread. Only the first
	 * delivery is returned.
	 */
	static HashMap<String, Vector<InAppBillingProduct>> refresh() {
		List<HashMap<String, Vector<InAppBillingProduct>>> got = new Vector<>();
		InAppProductsManager.getInstance().GetProducts(null, true, got::add);
		// If no answer comes within 20 s, the test fails here instead of hanging.
		assertTrue(TestApp.waitFor(() -> !got.isEmpty(), 20000));
		return got.get(0);
	}

	static String[] ids(Vector<InAppBillingProduct> products) {
		// The result keeps the vector's order, so assertArrayEquals on it also checks the sorting.
		return products.stream().map(InAppBillingProduct::getmStore_ID).toArray(String[]::new);
	}

	/** No trial counters, as on a fresh install. */
	static void noTrials() {
		// The data file is deleted before initialize runs, so the counters manager finds no saved
		// trial counters.
		new File(NavBackupAgent.DATA_FILE_NAME).delete();
		BackedupCountersManager.initialize(RuntimeEnvironment.getApplication());
	}

	/** What the server would send: sets a field of a listed product. */
	static void set(InAppBillingProduct product, String field, Object value) throws Exception {
		// getDeclaredField throws NoSuchFieldException for a wrong name, which fails the test at
		// once.
		java.lang.reflect.Field f = InAppBillingProduct.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(product, value);
	}

	/** The billing stand-in's purchase screen answers the buy the screen started; returns the SKU asked for. */
	static String storeAnswers(ProductDetailsActivity details) {
		// The buy click leaves an intent-sender request on the screen; sending it launches the
		// purchase screen.
		ShadowActivity.IntentSenderRequest request = shadowOf(details).getLastIntentSenderRequest();
		request.send();
		Intent screen;
		// Pops started activities until the purchase screen's intent comes up; any other entries
		// in the queue are discarded.
		do
			screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (!screen.getComponent().getClassName().equals(PurchaseActivity.class.getName()));
		// Creating the purchase activity is enough for it to set its result. That code and intent
		// go back to the details screen under the request code it used.
		ShadowActivity store = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, screen).create().get());
		details.onActivityResult(request.requestCode, store.getResultCode(), store.getResultIntent());
		// The SKU extra shows which product was actually bought, and it can differ from the
		// screen's own product: renewing from EU_CHART's screen buys EU_NPL.
		return screen.getStringExtra("sku");
	}

	static ProductDetailsActivity details(String storeId, String type) {
		return open(new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("STORE_ID", storeId).putExtra("TYPE", type));
	}

	/** The details screen a second after the user got there (taps sooner are ignored). */
	static ProductDetailsActivity open(Intent intent) {
		// setup() takes the screen through create, start, resume and visible.
		ActivityController<ProductDetailsActivity> c = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup();
		OPEN.add(c);
		// Advances the main looper by 1.1 s so that a tap made next falls after the screen's
		// one-second guard.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		return c.get();
	}

	@After
	public void close() {
		// Every controller is paused, stopped and destroyed, and the list is then cleared so the
		// next test starts with none open.
		for (ActivityController<?> c : OPEN)
			c.pause().stop().destroy();
		OPEN.clear();
	}

	@Test
	public void listsProductsSortedWithStorePricesAndIcons() throws Exception {
		InAppProductsManager im = listed();
		HashMap<String, Vector<InAppBillingProduct>> map = InAppProductsManager.getProductsMap();
		// Products are grouped by type under "CHART", "UPGRADE" and "APP", and each group is
		// sorted.
		assertArrayEquals(new String[] { EU_CHART, P + "ushmp_001.chart" }, ids(map.get("CHART")));
		assertArrayEquals(new String[] { P + "enm", P + "mo", EU_NPL, P + "ushmp_001.npl" }, ids(map.get("UPGRADE")));
		assertArrayEquals(new String[] { P + "weather.app" }, ids(map.get("APP")));
		assertEquals("\u20ac29.99", im.getProductByStoreID(EU_CHART).getmPrice());
		assertEquals("\u20ac14.99", im.getProductByStoreID(EU_NPL).getmPrice());
		// The free app's price is plain "0.00", with no currency sign.
		assertEquals("0.00", im.getProductByStoreID(P + "weather.app").getmPrice());
		// Icons download in the background, so the test polls until every product has a local icon
		// path that names an existing file.
		assertTrue(TestApp.waitFor(() -> im.getAllNavProductsVector().stream()
				.allMatch(p -> p.getmIcon_Local_Path() != null && new File(p.getmIcon_Local_Path()).isFile()), 20000));
	}

	@Test
	public void productResourceIsDownloaded() throws Exception {
		InAppProductsManager im = listed();
		List<String> got = new Vector<>();
		// The callback gets the store ID, a second argument and the saved path; the test records
		// it as "id|path".
		im.GetProductResource(EU_NPL, im.getProductByStoreID(EU_NPL).getmScreenshot_Urls_Vector().get(0), (id, p, path) -> got.add(id + "|" + path));
		assertTrue(TestApp.waitFor(() -> !got.isEmpty(), 10000));
		// The file is expected under appPath/products_dwl/<store id>/.
		File f = new File(ApplicationCommonPaths.appPath + "/products_dwl/" + EU_NPL, "eu_001_npl_screenshot1.png");
		assertEquals(EU_NPL + "|" + f, got.get(0));
		// Bytes 1 to 3 of a PNG file spell "PNG" in ASCII, so this shows that a real image was
		// saved.
		assertEquals("PNG", new String(Files.readAllBytes(f.toPath()), 1, 3, "US-ASCII"));
	}

	@Test
	public void paidChartPurchaseIsRegisteredEnablingItsRegionAndBasemap() throws Exception {
		InAppProductsManager im = listed();
		// Registers EU_CHART for the app's package with PaidPurchases before the buy, so the flow
		// that follows completes as paid.
		PaidPurchases.register(RuntimeEnvironment.getApplication().getPackageName(), EU_CHART);
		try {
			ProductDetailsActivity details = details(EU_CHART, "CHART");
			details.findViewById(R.id.buyProductButton).performClick();
			assertEquals(EU_CHART, storeAnswers(details));
			assertTrue(TestApp.waitFor(details::isFinishing, 10000));
			assertEquals(11010, shadowOf(details).getResultCode());
			// The result extra carries the region code "EU_001", not the full store ID.
			assertEquals("EU_001", shadowOf(details).getResultIntent().getStringExtra("PRODUCT_STORE_ID"));
			// The purchase lands asynchronously, so the test re-lists until the first chart shows
			// as bought.
			assertTrue(TestApp.waitFor(() -> refresh().get("CHART").get(0).ismBought(), 10000));
			assertTrue(BrinotorApplication.getNavRegionsFilter().isSet(3, "EU_001"));
			assertTrue(TestApp.waitFor(() -> new File(ApplicationCommonPaths.basemap, "EU_001.nv2").isFile(), 20000));
		} finally {
			// These steps sit in finally so that they run even after a failed assertion: the
			// purchase is consumed in the billing manager and deleted from the products manager,
			// then the test waits for a listing that shows it unbought.
			BillingManager.get().consume(BillingManager.get().getPurchase(EU_CHART));
			im.DeleteProductPurchase(EU_CHART, null);
			assertTrue(TestApp.waitFor(() -> !refresh().get("CHART").get(0).ismBought(), 10000));
		}
	}

	@Test
	public void navPlusTrialMarksItsProductsBoughtWhileTheCounterAllows() throws Exception {
		listed();
		noTrials();
		BackedupCountersManager counters = BackedupCountersManager.getInstance();
		// Starts trial counter 1 now for EU_NPL.
		counters.backupTrialCounter(1, System.currentTimeMillis(), 0, true, 0, EU_NPL);
		HashMap<String, Vector<InAppBillingProduct>> map = refresh();
		// Index 2 of UPGRADE is EU_NPL and index 0 of CHART is EU_CHART. A trial on the Nav Plus
		// upgrade marks both as bought, but the chart's bought flag is not shown.
		assertTrue(map.get("UPGRADE").get(2).ismBought());
		assertTrue(map.get("CHART").get(0).ismBought());
		assertFalse(map.get("CHART").get(0).isBoughtFlagShowable());
		assertTrue(counters.getBackedupTrialCounter(1).getmStart() > 0);

		// Moves the start back MAX_TRIAL_UNITS + 1 days at 86,400,000 ms a day. With a limit of 7,
		// for example, the start would be 8 days earlier.
		long started = System.currentTimeMillis() - (BackedupCountersManager.MAX_TRIAL_UNITS + 1) * 86400000L;
		counters.backupTrialCounter(1, started, started, true, 0, EU_NPL);
		// This listing brings the counter up to MAX_TRIAL_UNITS + 1; only the listing after it
		// reports both products as not bought.
		refresh();
		assertEquals(BackedupCountersManager.MAX_TRIAL_UNITS + 1, counters.getBackedupTrialCounter(1).getmCounter());
		map = refresh();
		assertFalse(map.get("UPGRADE").get(2).ismBought() || map.get("CHART").get(0).ismBought());
		// Clears the counters again so that the next test starts without a trial.
		noTrials();
	}

	@Test
	public void predicatesFindActiveExpiredAndExpiringProducts() throws Exception {
		InAppProductsManager im = listed();
		InAppBillingProduct chart = im.getProductByStoreID(EU_CHART), npl = im.getProductByStoreID(EU_NPL);
		Vector<String> eu = new Vector<>(List.of("EU_001")), us = new Vector<>(List.of("USHMP_001"));
		assertFalse(im.isChartPurchasedForRegions(eu));
		im.setProductPurchaseStatus(chart, true);
		im.setProductPurchaseStatus(npl, true);
		set(npl, "mRemaining_Duration", 40);
		assertTrue(im.isChartPurchasedForRegions(eu));
		assertFalse(im.isChartPurchasedForRegions(us));
		assertTrue(im.checkForProductPurchasedNotExpiringWithinADaysLimit(eu, InAppBillingProduct.NAV_PLUS, 30));
		set(npl, "mRemaining_Duration", 20);
		assertFalse(im.checkForProductPurchasedNotExpiringWithinADaysLimit(eu, InAppBillingProduct.NAV_PLUS, 30));
		set(chart, "mExpired", true);
		assertFalse(im.isChartPurchasedForRegions(eu));
		im.setProductPurchaseStatus(npl, false);
		set(npl, "mExpired", true);
		// With NPL expired and unbought, the product is still available for EU_001, but no upgrade
		// is offered for it.
		assertTrue(im.isProductAvailableForRegion("EU_001", "npl"));
		assertFalse(im.isUpgradeAvailableForRegion("EU_001", "npl"));
		// Ends with a fresh listing after the direct field changes above.
		refresh();
	}
}
