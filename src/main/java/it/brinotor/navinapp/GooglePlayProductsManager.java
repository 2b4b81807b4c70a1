package it.brinotor.navinapp;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import it.brinotor.v3inappbilling.BillingManager;
import it.brinotor.v3inappbilling.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The products' side on the store: prices and purchases of the app's SKUs, buying and consuming. */
public class GooglePlayProductsManager {
	private static final String TAG = GooglePlayProductsManager.class.getSimpleName();

	public interface OnSetupComplete {
		void onSetupComplete(int reqID, BillingManager billing, BillingManager.IAPSupportStatus status, boolean inventoryLoaded);
	}

	/** purchaseData is the receipt the products server checks: the purchase data and its signature. */
	public interface OnPurchase {
		void onGPurchase(int reqID, String sku, boolean succeded, String purchaseData, Purchase purchase);
	}

	private final BillingManager mBilling = BillingManager.get();
	private final BillingManager.IAPSupportStatus mStatus;
	private volatile List<String> mSkus = new ArrayList<String>();
	private OnPurchase mOnPurchase;

	public GooglePlayProductsManager(Application application) {
		mStatus = mBilling.setup(application);
	}

	public void setProductsSKUs(List<String> skus) {
		mSkus = new ArrayList<String>(skus);
	}

	/** Loads the store's prices and the user's purchases of the SKUs set (none set: not loaded), then tells the listener. */
	public void requestBillingInformationFromPlay(int reqID, OnSetupComplete listener) {
		boolean loaded = mStatus == BillingManager.IAPSupportStatus.SUPPORTED && !mSkus.isEmpty() && mBilling.queryInventory(mSkus);
		listener.onSetupComplete(reqID, mBilling, mStatus, loaded);
	}

	public void setOnPurchaseListener(OnPurchase listener) {
		mOnPurchase = listener;
	}

	public void purchase(Activity activity, final int reqID, String sku) {
		final OnPurchase listener = mOnPurchase;
		mBilling.launchPurchaseFlow(activity, sku, new BillingManager.OnPurchaseFinished() {
			@Override
			public void onPurchaseFinished(boolean succeeded, String sku, Purchase purchase) {
				if (listener != null)
					listener.onGPurchase(reqID, sku, succeeded, succeeded ? receipt(purchase) : null, purchase);
			}
		});
	}

	public void consumePurchase(Purchase purchase) {
		if (!mBilling.consume(purchase))
			Log.e(TAG, "Purchase of " + purchase.getSku() + " not consumed");
	}

	private static String receipt(Purchase purchase) {
		try {
			return new JSONObject().put("data", purchase.getOriginalJson()).put("signature", purchase.getSignature()).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
