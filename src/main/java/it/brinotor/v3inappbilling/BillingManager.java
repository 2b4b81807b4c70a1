/*
 * Wraps the bound billing service behind one shared instance whose synchronized methods share the
 * cached SKU details, purchases and the pending purchase. setup must come first: it binds the
 * service and records whether in-app billing is supported, and queryInventory refuses to run until
 * it is. queryInventory refills both caches that the getters read; launchPurchaseFlow records the
 * SKU and listener that onActivityResult later picks up, adds the bought purchase to the cache and
 * reports it; consume removes a purchase from the cache once the store accepts it.
 */
package it.brinotor.v3inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's client of the store's in-app billing service (API 3): the store's details and the
 * user's purchases for the app's product SKUs, the purchase flow and consumption.
 */
public class BillingManager {
	private static final String TAG = BillingManager.class.getSimpleName();

	public enum IAPSupportStatus { SUPPORTED, NOT_SUPPORTED }

	/** Told when a purchase flow ends; purchase is null unless it succeeded. */
	public interface OnPurchaseFinished {
		void onPurchaseFinished(boolean succeeded, String sku, Purchase purchase);
	}

	public static final int PURCHASE_REQUEST_CODE = 10001;
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int RESULT_OK = 0;
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * Lazily created by get; every caller shares these caches.
	 */
	private static BillingManager sInstance;

	private InAppBillingService mService;
	private String mPackageName;
	/**
	 * Stays NOT_SUPPORTED until setup reports success, which keeps queryInventory returning false.
	 */
	private IAPSupportStatus mStatus = IAPSupportStatus.NOT_SUPPORTED;
	/**
	 * Insertion order follows the store's DETAILS_LIST, so getProductSkus lists SKUs in that
	 * order.
	 */
	private final Map<String, SkuDetails> mSkuDetails = new LinkedHashMap<String, SkuDetails>();
	/**
	 * One purchase per SKU; a later entry for the same SKU replaces the earlier one.
	 */
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
	private String mPurchasingSku;
	private OnPurchaseFinished mPurchaseListener;

	public static synchronized BillingManager get() {
		if (sInstance == null)
			sInstance = new BillingManager();
		return sInstance;
	}

	/** Binds to the billing service and checks that it sells in-app products to this app. */
	public synchronized IAPSupportStatus setup(Context context) {
		mPackageName = context.getPackageName();
		// Every later service call uses this binding, so the methods below need setup first.
		mService = InAppBillingService.bind(context);
		mStatus = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP) == RESULT_OK
				? IAPSupportStatus.SUPPORTED : IAPSupportStatus.NOT_SUPPORTED;
		Log.i(TAG, "In-app billing " + mStatus);
		return mStatus;
	}

	/** Loads the store's details of the given SKUs and the user's purchases; false if it could not. */
	public synchronized boolean queryInventory(List<String> skus) {
		if (mStatus != IAPSupportStatus.SUPPORTED)
			return false;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, query);
		Bundle owned = mService.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, null);
		// Both answers must succeed before the caches are cleared, so a failed query keeps the
		// previous inventory.
		if (details.getInt(RESPONSE_CODE) != RESULT_OK || owned.getInt(RESPONSE_CODE) != RESULT_OK) {
			Log.e(TAG, "Inventory query failed");
			return false;
		}
		mSkuDetails.clear();
		mPurchases.clear();
		try {
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				SkuDetails d = new SkuDetails(json);
				mSkuDetails.put(d.getSku(), d);
			}
			List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are paired by index.
			for (int i = 0; i < data.size(); i++) {
				Purchase p = new Purchase(data.get(i), signatures.get(i));
				mPurchases.put(p.getSku(), p);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Bad inventory data", e);
			return false;
		}
		return true;
	}

	/**
	 * A copy, so callers can change it without touching the cache.
	 */
	public synchronized List<String> getProductSkus() { return new ArrayList<String>(mSkuDetails.keySet()); }

	public synchronized SkuDetails getItem(String sku) { return mSkuDetails.get(sku); }

	public synchronized Purchase getPurchase(String sku) { return mPurchases.get(sku); }

	/** Opens the store's purchase screen for the SKU; its result comes back through onActivityResult. */
	public synchronized void launchPurchaseFlow(Activity activity, String sku, OnPurchaseFinished listener) {
		// The last argument is an empty developer payload.
		Bundle buy = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, "");
		PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
		if (buy.getInt(RESPONSE_CODE) != RESULT_OK || buyIntent == null) {
			Log.e(TAG, "No purchase screen for " + sku + ", response " + buy.getInt(RESPONSE_CODE));
			listener.onPurchaseFinished(false, sku, null);
			return;
		}
		// Saved before the purchase screen starts, since its result arrives later in
		// onActivityResult.
		mPurchasingSku = sku;
		mPurchaseListener = listener;
		try {
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "Purchase screen not started", e);
			// Cleared so no later result reports this failed attempt again.
			mPurchaseListener = null;
			listener.onPurchaseFinished(false, sku, null);
		}
	}

	/** Handles the purchase screen's result; false for any other activity result. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		OnPurchaseFinished listener;
		String sku;
		Purchase purchase = null;
		synchronized (this) {
			// A missing listener means no flow is pending, such as after the result was already
			// handled.
			if (requestCode != PURCHASE_REQUEST_CODE || mPurchaseListener == null)
				return false;
			listener = mPurchaseListener;
			sku = mPurchasingSku;
			mPurchaseListener = null;
			// A result without RESPONSE_CODE counts as OK; a canceled screen or missing purchase
			// data leaves purchase null.
			if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra(RESPONSE_CODE, RESULT_OK) == RESULT_OK
					&& data.getStringExtra("INAPP_PURCHASE_DATA") != null) {
				try {
					purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
					mPurchases.put(purchase.getSku(), purchase);
				} catch (JSONException e) {
					Log.e(TAG, "Bad purchase data", e);
				}
			}
			Log.i(TAG, "Purchase of " + sku + (purchase != null ? " done" : " not done, result " + resultCode));
		}
		// The listener runs outside the lock, so it may call back into this manager; succeeded is
		// true only if the purchase data parsed.
		listener.onPurchaseFinished(purchase != null, sku, purchase);
		return true;
	}

	/** Consumes a purchase on the store, so that its product can be bought again. */
	public synchronized boolean consume(Purchase purchase) {
		// The store identifies the purchase by its token; the cache entry goes only after the
		// store confirms.
		boolean consumed = mService.consumePurchase(API_VERSION, mPackageName, purchase.getToken()) == RESULT_OK;
		if (consumed)
			mPurchases.remove(purchase.getSku());
		Log.i(TAG, "Consuming " + purchase.getSku() + (consumed ? " done" : " failed"));
		return consumed;
	}
}
