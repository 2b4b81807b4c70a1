/*
 * STAND-IN for the store's in-app billing service (API 3), which can't be had here. It answers
 * unpaid: it lists every SKU asked for with a price, holds no purchase, and its purchase screen
 * (PurchaseActivity) cancels every buy. Nothing in the app can add a purchase: only test code
 * in this package may put one into sPurchases.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public final class InAppBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	/** Paid purchases held by the store: "package/sku" -> purchase data. */
	static final Map<String, String> sPurchases = new LinkedHashMap<String, String>();

	private final Context mContext;

	private InAppBillingService(Context context) {
		mContext = context.getApplicationContext();
	}

	public static InAppBillingService bind(Context context) {
		return new InAppBillingService(context);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/** Every SKU asked for, with the store's price for its kind of product. */
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				details.add(new JSONObject().put("productId", sku).put("type", type).put("price", price(sku))
						.put("price_currency_code", "EUR").toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	private static String price(String sku) {
		if (sku.endsWith(".chart"))
			return "\u20ac29.99";
		if (sku.endsWith(".npl"))
			return "\u20ac14.99";
		if (sku.endsWith(".enm"))
			return "\u20ac9.99";
		return "\u20ac4.99";
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (Map.Entry<String, String> e : sPurchases.entrySet()) {
			if (e.getKey().startsWith(packageName + "/")) {
				skus.add(e.getKey().substring(packageName.length() + 1));
				data.add(e.getValue());
				signatures.add(sign(e.getValue()));
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	/** The store's purchase screen for the SKU. */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent screen = new Intent(mContext, PurchaseActivity.class).putExtra("packageName", packageName).putExtra("sku", sku);
		Bundle answer = response(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	/** What the purchase screen returns: the paid purchase if the store holds one, else cancelled. */
	static synchronized Bundle purchaseResult(String packageName, String sku) {
		String data = sPurchases.get(packageName + "/" + sku);
		Bundle answer = response(data != null ? RESULT_OK : RESULT_USER_CANCELED);
		if (data != null) {
			answer.putString("INAPP_PURCHASE_DATA", data);
			answer.putString("INAPP_DATA_SIGNATURE", sign(data));
		}
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String> e : sPurchases.entrySet()) {
			if (e.getKey().startsWith(packageName + "/") && token(e.getValue()).equals(purchaseToken)) {
				sPurchases.remove(e.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private static String token(String data) {
		try {
			return new JSONObject(data).getString("purchaseToken");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	private static String sign(String data) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
