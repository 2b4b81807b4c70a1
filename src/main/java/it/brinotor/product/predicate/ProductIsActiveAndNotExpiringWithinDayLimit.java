package it.brinotor.product.predicate;

import com.google.common.base.Predicate;

import it.brinotor.navinapp.InAppBillingProduct;

/** Bought, unexpired products of one brinotor product id with more than a number of days left. */
public class ProductIsActiveAndNotExpiringWithinDayLimit implements Predicate<InAppBillingProduct> {
	private final int mBrinotorProductId;
	private final int mDaysLimit;

	public ProductIsActiveAndNotExpiringWithinDayLimit(int brinotorProductId, int daysLimit) {
		mBrinotorProductId = brinotorProductId;
		mDaysLimit = daysLimit;
	}

	@Override
	public boolean apply(InAppBillingProduct product) {
		return product.getmBrinotor_Product_Id() == mBrinotorProductId && product.ismBought() && !product.ismExpired()
				&& product.getmRemaining_Duration() > mDaysLimit;
	}
}
