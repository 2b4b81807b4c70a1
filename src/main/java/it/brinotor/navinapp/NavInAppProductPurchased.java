package it.brinotor.navinapp;

/** Told when the products server has registered or deleted a purchase; the store ID is null on error. */
public interface NavInAppProductPurchased {
	void onNPurchase(String productStoreId);

	void onNPurchaseDeleted(String productStoreId);
}
