package it.brinotor.navinapp;

import java.util.HashMap;
import java.util.Vector;

/** Told when a products list request ends: products by type (CHART, UPGRADE, APP), or null on error. */
public interface NavInAppProductsListRequest {
	void onProductsListReady(HashMap<String, Vector<InAppBillingProduct>> products);
}
