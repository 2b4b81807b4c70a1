/*
 * Builds the store from the product map kept by InAppProductsManager. The cached map is drawn at
 * once, and a fresh request redraws it on the UI thread when it arrives. Each return from a
 * product or see-all screen either hands a purchase result back and closes, or redraws from the
 * cache. showProducts rebuilds the container from scratch every time. SeeAllListActivity overrides
 * it, along with getTitleId.
 */
package it.brinotor.navinapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.HashMap;
import java.util.Vector;

/**
 * The store: a line of product cells per product type, each with its "see all" button, and the
 * restore purchases cell. A purchase or trial result of a product screen (11000, 11010, 11020,
 * 11040) is passed on to the caller and closes the store.
 */
public class ProductListActivity extends TranslucentActivity implements ProductView.HandleProductClicked {

	private static final String[] TYPES = { InAppProductsManager.CHART_TYPE, InAppProductsManager.UPGRADE_TYPE, InAppProductsManager.APP_TYPE };
	private static final int[] TYPE_TITLES = { R.string.store_charts, R.string.store_upgrades, R.string.store_apps };

	protected LinearLayout mContainer;
	private RestorePurchaseCellView mRestoreCell = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setNoTitleFeature();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_product_list_layout);
		mContainer = (LinearLayout) findViewById(R.id.storeProductsContainer);
		TitleBarHandler titleBar = TitleBarHandler.createHandler(this);
		titleBar.setBackButton(R.string.back, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.setTitle(getTitleId());
		titleBar.closeHandler();

		// The cached list is shown at once, then replaced by the server's.
		if (InAppProductsManager.getProductsMap() != null)
			showProducts(InAppProductsManager.getProductsMap());
		InAppProductsManager.getInstance().GetProducts(null, true, new NavInAppProductsListRequest() {
			public void onProductsListReady(final HashMap<String, Vector<InAppBillingProduct>> products) {
				// A null map means the request failed, so the screen keeps what it already shows.
				if (products != null)
					runOnUiThread(new Runnable() {
						public void run() {
							// The answer can come after the user has left, so a finishing activity
							// is not redrawn.
							if (!isFinishing())
								showProducts(products);
						}
					});
			}
		});
	}

	protected int getTitleId() {
		return R.string.store_title;
	}

	/**
	 * Matches by index in TYPES and TYPE_TITLES, so both arrays must stay in the same order. An
	 * unknown or null type gets the store title.
	 */
	protected static int getTypeTitleId(String type) {
		for (int i = 0; i < TYPES.length; i++)
			if (TYPES[i].equals(type))
				return TYPE_TITLES[i];
		return R.string.store_title;
	}

	protected void showProducts(HashMap<String, Vector<InAppBillingProduct>> products) {
		// This runs again on every refresh, so old lines are cleared first. A type with no
		// products gets no line.
		mContainer.removeAllViews();
		for (int line = 0; line < TYPES.length; line++) {
			Vector<InAppBillingProduct> typeProducts = products.get(TYPES[line]);
			if (typeProducts == null || typeProducts.isEmpty())
				continue;
			View lineView = View.inflate(this, R.layout.store_product_line, null);
			((TextView) lineView.findViewById(R.id.storeLineTitle)).setText(TYPE_TITLES[line]);
			ViewGroup cells = (ViewGroup) lineView.findViewById(R.id.storeLineCells);
			for (InAppBillingProduct product : typeProducts)
				cells.addView(new ProductView(this, product));
			// Each line gets its own intent, captured by its button's listener and carrying that
			// line's type.
			final Intent seeAll = new Intent(this, SeeAllListActivity.class);
			seeAll.putExtra("TYPE", TYPES[line]);
			lineView.findViewById(R.id.storeLineSeeAll).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivityForResult(seeAll, 1000);
				}
			});
			mContainer.addView(lineView);
		}
		// The restore cell is built once and re-added after each clear. Its account request is
		// therefore shared across refreshes and destroyed in onDestroy.
		if (mRestoreCell == null)
			mRestoreCell = new RestorePurchaseCellView(this, this);
		mContainer.addView(mRestoreCell);
	}

	@Override
	public void onProductClicked(String productType, InAppBillingProduct navProduct) {
		Intent intent = new Intent(this, ProductDetailsActivity.class);
		intent.putExtra("TYPE", productType);
		intent.putExtra("STORE_ID", navProduct.getmStore_ID());
		startActivityForResult(intent, 1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, since both child screens use request code 1000. For
		// example, 11010 from a product screen is handed back with its data and the store closes,
		// while RESULT_OK or a cancel falls to the default branch and redraws.
		switch (resultCode) {
		case 11000:
		case 11010:
		case 11020:
		case 11040:
			setResult(resultCode, data);
			finish();
			break;
		default:
			// Purchases or trials made there show in the cells.
			if (InAppProductsManager.getProductsMap() != null)
				showProducts(InAppProductsManager.getProductsMap());
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The cell is still null if showProducts never ran, that is with no cached map and no
		// answer yet.
		if (mRestoreCell != null)
			mRestoreCell.mAccountRequest.destroy();
		super.onDestroy();
	}
}
