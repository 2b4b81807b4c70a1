package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** Test code only: records in the store stand-in that the user has paid for a product. */
public class PaidPurchases {

	private static int sOrders;

	public static synchronized void register(String packageName, String sku) throws JSONException {
		int order = ++sOrders;
		InAppBillingService.sPurchases.put(packageName + "/" + sku, new JSONObject().put("orderId", "ORDER." + order)
				.put("packageName", packageName).put("productId", sku).put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0).put("developerPayload", "")
				.put("purchaseToken", "token." + order + "." + sku).toString());
	}
}
