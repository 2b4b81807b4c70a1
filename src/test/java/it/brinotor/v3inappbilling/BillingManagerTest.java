package it.brinotor.v3inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.PaidPurchases;
import com.android.vending.billing.PurchaseActivity;

import it.brinotor.navinapp.GooglePlayProductsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Billing through the store stand-in: prices listed, a buy cancelled unpaid, completed once a test pays. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingManagerTest {
	private static final String CHART = "it.brinotor.singleapp.EU_001.chart";
	private final Object[] mResult = new Object[3];

	@Test
	public void buyStaysUnpaidUntilATestPays() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GooglePlayProductsManager gp = new GooglePlayProductsManager(app);
		gp.setProductsSKUs(Arrays.asList(CHART, "it.brinotor.singleapp.EU_001.npl"));
		final boolean[] loaded = new boolean[1];
		gp.requestBillingInformationFromPlay(0, (id, billing, status, ok) -> loaded[0] = ok);
		BillingManager billing = BillingManager.get();
		assertTrue(loaded[0]);
		assertEquals(Arrays.asList(CHART, "it.brinotor.singleapp.EU_001.npl"), billing.getProductSkus());
		assertEquals("\u20ac29.99", billing.getItem(CHART).getPrice());
		assertNull(billing.getPurchase(CHART));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		gp.setOnPurchaseListener((id, sku, ok, receipt, purchase) -> { mResult[0] = ok; mResult[1] = receipt; mResult[2] = purchase; });
		buy(gp, activity);
		assertEquals(false, mResult[0]);
		assertNull(billing.getPurchase(CHART));

		PaidPurchases.register(app.getPackageName(), CHART);
		buy(gp, activity);
		assertEquals(true, mResult[0]);
		Purchase purchase = (Purchase) mResult[2];
		assertEquals(0, purchase.getPurchaseState());
		assertEquals(purchase.getOriginalJson(), new JSONObject((String) mResult[1]).getString("data"));

		gp.requestBillingInformationFromPlay(0, (id, b, status, ok) -> loaded[0] = ok);
		assertEquals(CHART, billing.getPurchase(CHART).getSku());
		gp.consumePurchase(billing.getPurchase(CHART));
		assertNull(billing.getPurchase(CHART));
		assertFalse(billing.onActivityResult(1000, Activity.RESULT_OK, null));
	}

	/** Buys the chart and hands the stand-in purchase screen's result back as the activity would. */
	private void buy(GooglePlayProductsManager gp, Activity activity) {
		gp.purchase(activity, 7, CHART);
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		request.send();
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		PurchaseActivity store = Robolectric.buildActivity(PurchaseActivity.class, screen).create().get();
		assertTrue(BillingManager.get().onActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent()));
	}
}
