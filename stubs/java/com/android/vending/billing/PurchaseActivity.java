/*
 * STAND-IN for the store's purchase screen (see InAppBillingService): it takes no payment, so it
 * returns the buy as cancelled unless test code has registered a paid purchase of the SKU.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle result = InAppBillingService.purchaseResult(getIntent().getStringExtra("packageName"), getIntent().getStringExtra("sku"));
		setResult(result.getInt("RESPONSE_CODE") == InAppBillingService.RESULT_OK ? RESULT_OK : RESULT_CANCELED, new Intent().putExtras(result));
		finish();
	}
}
