package it.brinotor.v3inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service reports it: its JSON data and the store's signature of it. */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;
	private final int mPurchaseState;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = o.getString("productId");
		mToken = o.optString("purchaseToken");
		mPurchaseState = o.optInt("purchaseState");
	}

	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	/** 0 purchased, 1 cancelled, 2 refunded. */
	public int getPurchaseState() { return mPurchaseState; }
}
