/*
 * Drives the store screens through Robolectric, reusing InAppProductsTest's static helpers
 * (listed, details, open, storeAnswers, set, refresh, noTrials) and its shared OPEN list. Small
 * view helpers collect the product cells recursively, read a TextView's text and return the
 * visibility of a view found from either an activity or a view. The tests cover the list cells,
 * the details of each product kind, and the buy, try, renew and prerequisite buttons. They also
 * cover restoring purchases after logging in to an account created on the test server through
 * post(), and details screens opened with a missing or unknown store ID.
 */
package it.brinotor.navinapp;

import static it.brinotor.navinapp.InAppProductsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import it.brinotor.MainActivity;
import it.brinotor.TestApp;
import it.brinotor.account.AccountConstants;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.map.NOverlayView;
import it.brinotor.resources.R;
import it.brinotor.v3inappbilling.BillingManager;
import stubserver.AccountEndpoints;

/** The store screens from the app: product list cells, details, Buy, Try, Renew, restore purchases. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreScreensTest {

	@After
	public void close() {
		// Creates an instance only to run close(), because the open controllers live in the static
		// OPEN list.
		new InAppProductsTest().close();
	}

	/**
	 * Walks the view tree depth first in layout order and does not descend into a ProductView, so
	 * nested views are never counted as separate cells.
	 */
	private static void cells(View v, List<ProductView> out) {
		if (v instanceof ProductView)
			out.add((ProductView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				cells(((ViewGroup) v).getChildAt(i), out);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Takes an Object because activities and views share findViewById but have no common type for
	 * it; any other argument throws ClassCastException.
	 */
	private static int shown(Object screen, int id) {
		return (screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id)).getVisibility();
	}

	@Test
	public void productListFromTheMapShowsACellPerProduct() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		listed();
		noTrials();
		// The "show_products" local broadcast makes the open map start the product list for a
		// result.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("show_products"));
		TestApp.idle(200);
		Intent started = shadowOf(map.get()).getNextStartedActivityForResult().intent;
		ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class, started).setup().get();
		List<ProductView> cells = new ArrayList<>();
		// The cells are collected again on every poll because they appear only after loading. The
		// expected 7 is 2 charts plus 4 upgrades plus 1 app.
		assertTrue(TestApp.waitFor(() -> { cells.clear(); cells(list.getWindow().getDecorView(), cells); return cells.size() == 7; }, 10000));
		// In list order, index 0 is the Europe chart, 2 is enm (the first upgrade after the two
		// charts) and 6 is the weather app.
		ProductView chart = cells.get(0), enm = cells.get(2), app = cells.get(6);
		assertEquals("Europe charts", text(chart, R.id.productNameTextView));
		assertEquals("\u20ac29.99", text(chart, R.id.productPriceTextView));
		// VISIBLE is 0 and INVISIBLE and GONE are positive, so the sum equals VISIBLE only when
		// both views are visible: 0 + 0 = 0, while any hidden view adds 4 or 8.
		assertEquals(View.VISIBLE, shown(chart, R.id.navplusStatusImage) + shown(chart, R.id.free_trial_button));
		assertEquals(View.INVISIBLE, shown(chart, R.id.statusImage));
		assertEquals("\u20ac9.99", text(enm, R.id.productPriceTextView));
		assertEquals("a short name takes one line", 1, ((TextView) enm.findViewById(R.id.productNameTextView)).getMaxLines());
		assertEquals(View.GONE, shown(enm, R.id.navplusStatusImage));
		assertEquals(View.GONE, shown(app, R.id.productPriceTextView));
		// Tapping the image opens the details screen for a result, with STORE_ID and TYPE as
		// extras; they are joined with a space for a single comparison.
		chart.findViewById(R.id.productImage).performClick();
		Intent details = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(EU_CHART + " CHART", details.getStringExtra("STORE_ID") + " " + details.getStringExtra("TYPE"));
	}

	@Test
	public void detailsOfAChartANavPlusAndTheNavigationModule() throws Exception {
		listed();
		noTrials();
		ProductDetailsActivity chart = details(EU_CHART, "CHART");
		assertEquals("Europe charts", text(chart, R.id.productName));
		assertEquals(chart.getString(R.string.year_subscription_nav_plus), text(chart, R.id.productDetail));
		assertEquals("\u20ac29.99", text(chart, R.id.buyProductButton));
		// The same visibility sum checks both the Nav Plus mark and the Try button.
		assertEquals(View.VISIBLE, shown(chart, R.id.navplusStatusImage) + shown(chart, R.id.tryProductButton));
		assertNotNull(((ImageView) chart.findViewById(R.id.productIcon)).getDrawable());
		// The activity indicator turns INVISIBLE once loading is done, and only then are the
		// pager's pages checked.
		assertTrue(TestApp.waitFor(() -> shown(chart, R.id.activityIndicator) == View.INVISIBLE, 10000));
		ViewPager pager = chart.findViewById(R.id.productScreenshotViewPager);
		assertEquals(1, pager.getAdapter().getCount());
		// The pager holds one page before the description button is pressed and three after it.
		chart.findViewById(R.id.selectDescriptionButton).performClick();
		TestApp.idle(500);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, shown(chart, R.id.circlePageIndicator));

		ProductDetailsActivity npl = details(EU_NPL, "UPGRADE");
		assertEquals(npl.getString(R.string.single_purchase), text(npl, R.id.productDetail));
		assertEquals(View.INVISIBLE, shown(npl, R.id.productExpired));
		assertEquals(View.GONE, shown(npl, R.id.tryProductButton));
		ProductDetailsActivity enm = details(P + "enm", "UPGRADE");
		assertEquals("\u20ac9.99", text(enm, R.id.buyProductButton));
		assertEquals(View.VISIBLE, shown(enm, R.id.tryProductButton));

		set(InAppProductsManager.getInstance().getProductByStoreID(P + "mo"), "mScreenshot_Urls_Vector", new Vector<String>());
		ProductDetailsActivity bare = details(P + "mo", "UPGRADE");
		// Back is sent as a key down followed by a key up.
		bare.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		bare.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue("Back leaves a product with no screenshots", bare.isFinishing());
	}

	@Test
	public void buyThroughTheBillingStandInStaysUnpaid() throws Exception {
		listed();
		// The US chart is never registered with PaidPurchases, so the store's answer leaves it
		// unpaid.
		String usa = P + "ushmp_001.chart";
		ProductDetailsActivity details = details(usa, "CHART");
		details.findViewById(R.id.buyProductButton).performClick();
		assertEquals(usa, storeAnswers(details));
		TestApp.idle(1000);
		// An unpaid answer keeps the details screen open, with no purchase recorded, and neither
		// the cached product nor a fresh listing shows it as bought.
		assertFalse(details.isFinishing());
		assertNull(BillingManager.get().getPurchase(usa));
		assertFalse(InAppProductsManager.getInstance().getProductByStoreID(usa).ismBought());
		assertFalse(refresh().get("CHART").get(1).ismBought());
	}

	@Test
	public void tryStartsTheNavigationModuleTrialAndReopensTheMap() throws Exception {
		ActivityController<? extends Activity> map = TestApp.openMap();
		listed();
		noTrials();
		ProductDetailsActivity enm = details(P + "enm", "UPGRADE");
		enm.findViewById(R.id.tryProductButton).performClick();
		TestApp.idle(300);
		((AlertDialog) TestApp.dialogs().get(TestApp.dialogs().size() - 1)).getButton(Dialog.BUTTON_POSITIVE).performClick();
		TestApp.idle(300);
		// The trial is counted under feature 2 and tied to enm's store ID, and the Try button then
		// disappears.
		assertTrue(BackedupCountersManager.getInstance().isTrialActiveForFeature(2));
		assertEquals(P + "enm", BackedupCountersManager.getInstance().getBackedupTrialCounter(2).getmProductStoreID());
		assertEquals(View.GONE, shown(enm, R.id.tryProductButton));
		// The details screen starts MainActivity. Passing that intent to the open map as a new
		// intent puts the overlay into route editing.
		Intent reopen = shadowOf(enm).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
		map.newIntent(reopen);
		TestApp.idle(300);
		assertTrue(NOverlayView.editingRoute);
		// Clears the trial so that later tests start without one.
		noTrials();
	}

	@Test
	public void renewAnExpiredNavPlusAndGetThePrerequisiteOfALockedOne() throws Exception {
		InAppProductsManager im = listed();
		InAppBillingProduct chart = im.getProductByStoreID(EU_CHART), npl = im.getProductByStoreID(EU_NPL);
		// A bought chart together with an expired NPL turns the buy button into Renew and shows
		// the expired mark; buying then asks for EU_NPL.
		im.setProductPurchaseStatus(chart, true);
		set(npl, "mExpired", true);
		ProductDetailsActivity details = details(EU_CHART, "CHART");
		assertEquals(details.getString(R.string.renew), text(details, R.id.buyProductButton));
		assertEquals(View.VISIBLE, shown(details, R.id.productExpired));
		details.findViewById(R.id.buyProductButton).performClick();
		assertEquals(EU_NPL, storeAnswers(details));

		// With the chart unbought and NPL locked, the buy button is hidden and the prerequisite
		// button opens the chart's details, after which this screen finishes.
		im.setProductPurchaseStatus(chart, false);
		set(npl, "mLocked", true);
		ProductDetailsActivity locked = details(EU_NPL, "UPGRADE");
		assertEquals(View.INVISIBLE, shown(locked, R.id.buyProductButton));
		assertEquals(locked.getString(R.string.get_brinotor_plus), text(locked, R.id.buyPrerequisiteButton));
		locked.findViewById(R.id.buyPrerequisiteButton).performClick();
		assertEquals(EU_CHART, shadowOf(locked).getNextStartedActivityForResult().intent.getStringExtra("STORE_ID"));
		assertTrue(locked.isFinishing());
		refresh();
	}

	/** Posts to the server replacement with the app's token. */
	private static String post(String path, String... kv) throws Exception {
		// Builds a form body with the app's token first, followed by the key/value pairs. Only the
		// values are URL-encoded, and kv needs an even length because each key reads kv[i + 1].
		StringBuilder form = new StringBuilder("token=" + URLEncoder.encode(GetToken.GETTOKENINSTANCE.getToken(), "UTF-8"));
		for (int i = 0; i < kv.length; i += 2)
			form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(TestApp.server() + path).openConnection();
		// On HttpURLConnection, setDoOutput(true) turns the default GET into a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		// Reading the input stream sends the request and returns the body; an error status raises
		// an IOException, which fails the test.
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void restorePurchasesLogsTheUserInThenShowsWhatWasFound() throws Exception {
		listed();
		noTrials();
		// With no user token held, the restore button asks the user to log in first.
		AccountConstants.setUserToken(null);
		// The nanoTime suffix gives each run a new username, so registering cannot collide with an
		// earlier account.
		String user = "skipper" + System.nanoTime();
		JSONObject u = new JSONObject(post("/account/register", "username", user, "password", "secret"));
		// Confirms the account with the code that AccountEndpoints reports for this user, then
		// sets a nickname using the returned token and ID.
		new URL(TestApp.server() + "/account/confirm?code=" + AccountEndpoints.getConfirmationCode(user)).openStream().close();
		post("/account/update", "user_token", u.getString("user_token"), "id", "" + u.getInt("id"), "nickname", "Skipper");

		ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class)).setup().get();
		list.findViewById(R.id.restoreButton).performClick();
		// The login dialog is the one shown most recently.
		Dialog login = TestApp.dialogs().get(TestApp.dialogs().size() - 1);
		((EditText) login.findViewById(R.id.accountUsername)).setText(user);
		((EditText) login.findViewById(R.id.accountPassword)).setText("wrong");
		login.findViewById(R.id.accountLogin).performClick();
		String wrong = list.getString(R.string.account_wrong_password_message);
		// A wrong password leaves the dialog open and puts the wrong-password text in its status
		// view.
		assertTrue(TestApp.waitFor(() -> text(login.getWindow().getDecorView(), R.id.accountStatus).equals(wrong), 10000));
		((EditText) login.findViewById(R.id.accountPassword)).setText("secret");
		login.findViewById(R.id.accountLogin).performClick();
		String none = list.getString(R.string.no_restore_purchases_message);
		// After a correct login the dialog closes and the list shows the no-purchases-found
		// message, since this new account bought nothing.
		assertTrue(TestApp.waitFor(() -> !login.isShowing() && TestApp.describe(list).contains(none), 20000));
	}

	@Test
	public void aMissingOrUnknownStoreIdClosesTheDetails() throws Exception {
		listed();
		// Both a missing STORE_ID extra and an ID that is not in the catalogue make the details
		// screen finish at once.
		assertTrue(open(new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("TYPE", "CHART")).isFinishing());
		assertTrue(details(P + "nosuch.chart", "CHART").isFinishing());
	}
}
