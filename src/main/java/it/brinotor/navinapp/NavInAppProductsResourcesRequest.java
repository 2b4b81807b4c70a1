package it.brinotor.navinapp;

/** Told when a product resource (icon, screenshot) is downloaded: its local path, or all null on error. */
public interface NavInAppProductsResourcesRequest {
	void onProductResourcesAvailable(String storeID, InAppBillingProduct product, String localPath);
}
