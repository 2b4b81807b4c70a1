package it.brinotor.v3inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as the billing service lists it, with its price formatted in the store's currency. */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
}
