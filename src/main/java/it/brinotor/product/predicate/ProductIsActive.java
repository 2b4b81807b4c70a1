package it.brinotor.product.predicate;

import com.google.common.base.Predicate;

import it.brinotor.navinapp.InAppBillingProduct;

/** Bought, unexpired charts (or, with false, bought unexpired products that are not charts). */
public class ProductIsActive implements Predicate<InAppBillingProduct> {
	private final boolean mChart;

	public ProductIsActive(boolean chart) {
		mChart = chart;
	}

	@Override
	public boolean apply(InAppBillingProduct product) {
		return product.ismBought() && !product.ismExpired() && product.isChart() == mChart;
	}
}
