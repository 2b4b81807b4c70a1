/*
 * Reuses the store screen for a single product type, laid out as a grid. The type is read before
 * super.onCreate because that call sets the title through getTitleId and may draw the cached list
 * through showProducts, and both need the type.
 */
package it.brinotor.navinapp;

import android.os.Bundle;
import android.widget.LinearLayout;

import it.brinotor.hd.TranslucentContentManager;

import java.util.HashMap;
import java.util.Vector;

/**
 * Every product of one type (extra "TYPE"), in rows of cells as wide as the screen allows.
 */
public class SeeAllListActivity extends ProductListActivity {

	private static final int CELL_WIDTH_DP = 130;
	private String mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mType = getIntent().getStringExtra("TYPE");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getTitleId() {
		return getTypeTitleId(mType);
	}

	@Override
	protected void showProducts(HashMap<String, Vector<InAppBillingProduct>> products) {
		mContainer.removeAllViews();
		Vector<InAppBillingProduct> typeProducts = products.get(mType);
		if (typeProducts == null)
			return;
		// Columns are the usable width in pixels divided by 130 dp in pixels, at least 1. For
		// example, 1080 px at density 3 gives 1080 / 390, so 2 columns.
		int columns = Math.max(1, (int) (TranslucentContentManager.getTranslucentWidth() / (CELL_WIDTH_DP * getResources().getDisplayMetrics().density)));
		LinearLayout row = null;
		for (int i = 0; i < typeProducts.size(); i++) {
			// A new row starts at every multiple of columns, so row is set before its first use.
			if (i % columns == 0) {
				row = new LinearLayout(this);
				mContainer.addView(row);
			}
			row.addView(new ProductView(this, typeProducts.get(i)));
		}
	}
}
