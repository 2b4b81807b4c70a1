/*
 * Builds one tile of an in-app product list: it inflates a layout, fills an image, name, price and
 * status badges from an InAppBillingProduct, and passes taps on the image to the hosting context.
 * All setup runs once from the two-argument constructor through initUIComponents, which picks the
 * icon and its size by product kind and then calls the badge, label and trial-button helpers.
 * Those helpers rely on the views and fields that initUIComponents has already looked up. Sizes
 * are fixed dp constants multiplied by the screen density and, for most kinds, by a 0.6 scale.
 * Starting a chart trial goes through a dialog and a local broadcast caught by trialReceiver,
 * which records the trial and finishes the host activity.
 */
package it.brinotor.navinapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.resources.R;
import it.brinotor.ui.dialogs.MultiDialog;
import it.brinotor.ui.dialogs.TrialNotificationDialog;

import java.util.Vector;

public class ProductView extends LinearLayout implements View.OnClickListener{

	private InAppBillingProduct navProduct;
	private Context mContext;

	private ImageView mProductImage;
	private ImageView mGrayMask;
	private ImageView mStatusImage;
	private ImageView mNavplusStatusImage;
	/**
	 * Sizes in dp; each helper multiplies them by the display density and a scale to get pixels.
	 */
	private final int PRODUCT_IMAGE_SIZE_X = 110;
	private final int PRODUCT_IMAGE_SIZE_Y = 110;
	private final int STATUS_IMAGE_SIZE_X = 50;
	private final int STATUS_IMAGE_SIZE_Y = 50;
	private final int STATUS_NAVPLUS_SIZE_X = 58;
	private final int STATUS_NAVPLUS_SIZE_Y = 18;
	/**
	 * Shrink factor for non-chart icons, the gray mask and the status badge; charts keep the full
	 * 110 dp.
	 */
	private final double mScaleFactor = 0.6;
	private TextView mProductNameTextView;
	private TextView mProductPriceTextView;

	public ProductView(Context context) {
		super(context);
		mContext = context;
		View.inflate(mContext,R.layout.navproductviewlayout, this);
		initUIComponents();
	}

	/**
	 * Implemented by the host context; onClick passes "CHART", "APP", "WEB" or "UPGRADE" together
	 * with the product.
	 */
	public interface HandleProductClicked{
		public void onProductClicked(String productType,InAppBillingProduct navProduct);
	}
	public ProductView(Context context,InAppBillingProduct nProduct) {
		super(context);
		mContext = context;
		navProduct = nProduct;
		View.inflate(mContext,R.layout.navproductviewlayout, this);
		// The context must implement HandleProductClicked or this cast throws ClassCastException.
		// Only this constructor sets the listener, so tiles built with the one-argument
		// constructor ignore taps.
		mHandleProductClicked = (HandleProductClicked) mContext;
		initUIComponents();
	}


	private void initUIComponents() {
		// Without a product (the one-argument constructor) there is nothing to show.
		if (navProduct == null)
			return;
		mProductImage = (ImageView) findViewById(R.id.productImage);
		mGrayMask = (ImageView) findViewById(R.id.grayMask);
		// The gray mask is always sized at the 0.6 scale, e.g. density 2.0 gives 110 * 0.6 * 2.0 =
		// 132 px.
		setProportionalImageSizeForGrayMask(mScaleFactor);
		mProductImage.setOnClickListener(this);
		Bitmap icon = null;
		String imagePath = navProduct.getmIcon_Local_Path();
		// A missing path leaves icon null; BitmapFactory.decodeFile also returns null for an
		// unreadable file, so the branches below fall back the same way.
		if(imagePath != null) {
			icon = BitmapFactory.decodeFile(navProduct.getmIcon_Local_Path());
		}
		// Charts show at full size (220 px at density 2.0) and use the gray mask drawable when
		// there is no icon. Apps and auto-routing products leave the image unchanged when no icon
		// exists.
		if(navProduct.isChart()){ 
			if (icon != null) {
				mProductImage.setImageBitmap(icon);
			} else {
				mProductImage.setImageResource(R.drawable.rounded_gray_mask);
			}
			setProportionalImageSizeForProductImage(1.0);
		} else if(navProduct.isApp()) {
			if( icon != null) {
				mProductImage.setImageBitmap(icon);
			}
			setProportionalImageSizeForProductImage(mScaleFactor);
		} else 	if(navProduct.isMapOptions()){
			if(icon != null) {
				mProductImage.setImageBitmap(icon);
			} else {
				mProductImage.setImageResource(R.drawable.rounded_gray_mask);
			}
			setProportionalImageSizeForProductImage(mScaleFactor);
		}else 	if(navProduct.isENM()){ 
			if(icon != null) {
				mProductImage.setImageBitmap(icon);
			} else {
				mProductImage.setImageResource(R.drawable.rounded_gray_mask);
			}
			setProportionalImageSizeForProductImage(mScaleFactor);
		} else 	if(navProduct.getmBrinotor_Product_Id() == InAppBillingProduct.AUTO_ROUTING){
			if(icon != null) {
				mProductImage.setImageBitmap(icon);
			} 
			setProportionalImageSizeForProductImage(mScaleFactor);
		}
		
		// Runs after the image is sized; handleStatusImage may reveal mGrayMask, which was looked
		// up above.
		handleNavplusStatusImage();
		handleStatusImage();
		handleTextLabelLenghtAndLinesNumber();
		handleTrialButtonVisibility();
	}

	private void handleTrialButtonVisibility() {
		// The trial button appears only for a chart while nothing has been purchased and no trial
		// has started for feature 1.
		if (navProduct.isChart() && !InAppProductsManager.getInstance().hasPurchasedProduct() && !BackedupCountersManager.getInstance().isTrialStartedForFeature(1)) {
			Button trialButton = (Button)findViewById(R.id.free_trial_button);
			trialButton.setVisibility(VISIBLE);
			trialButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final Intent results = new Intent();
					LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
					IntentFilter navplusTrialStartFilter = new IntentFilter("navplus_trial_notification");
					
					
					// The receiver is registered before the dialog opens so that the dialog's
					// broadcast is caught; trialReceiver unregisters itself when it handles one.
					lbm.registerReceiver(trialReceiver, navplusTrialStartFilter);
					results.putExtra("TRIAL_NOTIFICATION_TYPE", TrialNotificationDialog.TrialNotificationType.NAV_PLUS_START);
					MultiDialog dialog = MultiDialog.newInstance(MultiDialog.DialogType.TRIAL_NOTIFICATION, results);
					dialog.show(mContext, "MultiDialog");
				}
			});
		}
	}
	private void handleTextLabelLenghtAndLinesNumber() {
		mProductNameTextView = (TextView) findViewById(R.id.productNameTextView);
		mProductNameTextView.setText(navProduct.getmProduct_Name());
		// Both widths are in pixels. At density 2.0 a non-chart image is 132 px wide, so a name
		// measuring 150 px gets two lines and one measuring 120 px gets one.
		int textViewLenght =(int)mProductNameTextView.getPaint().measureText(navProduct.getmProduct_Name());
		double conversionFactor = mContext.getResources().getDisplayMetrics().density;
		int imageViewLenght;
		if(navProduct.isChart()){ 
			imageViewLenght = (int) (conversionFactor * PRODUCT_IMAGE_SIZE_X);
		} else {
			imageViewLenght = (int) (conversionFactor * PRODUCT_IMAGE_SIZE_X * mScaleFactor);
		}
		if(textViewLenght > imageViewLenght) {
			mProductNameTextView.setLines(2);
		} else {
			mProductNameTextView.setLines(1);
		}
		mProductPriceTextView = (TextView) findViewById(R.id.productPriceTextView);
		InAppBillingProduct nplForChart = InAppProductsManager.getInstance().getNavPlusForChart(navProduct);
		StringBuffer stringpriceText= new StringBuffer();
		// A bought product shows its Nav+ status when it has a related Nav+ product, otherwise its
		// own bought text. An unbought product shows its price.
		if(navProduct.ismBought()) {
			if (nplForChart != null) {
				stringpriceText.append(getNavPlusTextForPriceLabel(nplForChart));
			} else {
				stringpriceText.append(mContext.getString(navProduct.provideBoughtText()));
			}
		} else {
			stringpriceText.append(navProduct.getmPrice());
		}
		mProductPriceTextView.setText(stringpriceText.toString());
		// An active Nav+ trial replaces the text set above with the remaining units:
		// MAX_TRIAL_UNITS minus the stored counter for feature 1.
		if (nplForChart != null && BackedupCountersManager.getInstance().isTrialActiveForProduct(nplForChart, 1)) {
			mProductPriceTextView.setText(mContext.getString(R.string.trial_days_remaining, BackedupCountersManager.MAX_TRIAL_UNITS - BackedupCountersManager.getInstance().getBackedupTrialCounter(1).getmCounter()));
 		}

		// App tiles hide the price label entirely, whatever text was set above.
		if(navProduct.isApp()) {
			mProductPriceTextView.setVisibility(GONE);
		}
	}
	/**
	 * Returns the expired text, or the short days-left text filled with the Nav+ product's
	 * remaining duration.
	 */
	private String getNavPlusTextForPriceLabel(InAppBillingProduct nplForChart) {
		StringBuffer returnText = new StringBuffer();
		if (nplForChart.ismExpired()) {
			returnText.append(mContext.getString(R.string.expired));
		} else {
			int remaningDaysBoatpro = 0;
			remaningDaysBoatpro =  nplForChart.getmRemaining_Duration();
			returnText.append(mContext.getString(R.string.days_left_short, remaningDaysBoatpro));
		}
		return returnText.toString();

	}
	/**
	 * Stays null for tiles built without a product, which makes onClick do nothing.
	 */
	private HandleProductClicked mHandleProductClicked = null;
	/**
	 * Example: at density 2.0 and scale 0.6 the image becomes 132 x 132 px, stretched to fill with
	 * FIT_XY.
	 */
	private void setProportionalImageSizeForProductImage(double scale) {
		double conversionFactor = mContext.getResources().getDisplayMetrics().density;
		final int width = (int) (PRODUCT_IMAGE_SIZE_X * scale * conversionFactor);
		final int height = (int) (PRODUCT_IMAGE_SIZE_Y * scale * conversionFactor);
		ViewGroup.LayoutParams imageParams=mProductImage.getLayoutParams();
		imageParams.width= width;
		imageParams.height= height;
		mProductImage.setScaleType(ImageView.ScaleType.FIT_XY);
		mProductImage.setLayoutParams(imageParams);
	}

	private void setProportionalImageSizeForGrayMask(double scale) {
		double conversionFactor = mContext.getResources().getDisplayMetrics().density;
		final int width = (int) (PRODUCT_IMAGE_SIZE_X * scale * conversionFactor);
		final int height = (int) (PRODUCT_IMAGE_SIZE_Y * scale * conversionFactor);
		ViewGroup.LayoutParams imageParams=mProductImage.getLayoutParams();
		imageParams.width= width;
		imageParams.height= height;
		mGrayMask.setScaleType(ImageView.ScaleType.FIT_XY);
		mGrayMask.setLayoutParams(imageParams);
	}

	private void handleStatusImage() {
		mStatusImage = (ImageView) findViewById(R.id.statusImage);

		InAppProductsManager iaAppProductsManager =  InAppProductsManager.getInstance();
		Vector<InAppBillingProduct> nplForCharts = iaAppProductsManager.getProductsNeedingAnotherOne(navProduct);
		// Picks the first "npl" product among those related to this one; a trial counts only when
		// such a product exists.
		InAppBillingProduct npl = iaAppProductsManager.getFirstUsefulProductForType(nplForCharts, "npl", false);
 		boolean trialStarted = npl != null ? BackedupCountersManager.getInstance().isTrialActiveForProduct(npl, 1) : false; 

		// A bought Nav+ product without an active trial shows the bought badge. Unbought, showable
		// products show the lock badge and gray mask only when locked and neither a chart nor an
		// app. Every other unbought case hides the badge.
		if(npl != null && npl.ismBought() && !trialStarted) {
			mStatusImage.setImageResource(R.drawable.bought);
		} else if (!navProduct.ismBought() && !navProduct.ismShowableFlag()){
			mStatusImage.setVisibility(INVISIBLE);	
		}else if (!navProduct.ismBought() && navProduct.ismShowableFlag()){

			if( navProduct.isChart() || navProduct.isApp()) {
				mStatusImage.setVisibility(INVISIBLE);	
			} else if(navProduct.ismLocked()){
				mStatusImage.setImageResource(R.drawable.locked);
				mGrayMask.setVisibility(VISIBLE);
			} else {
				mStatusImage.setVisibility(INVISIBLE);		
			}
		}

		// The badge is 50 dp at scale 0.6, e.g. 60 x 60 px at density 2.0.
		setProportionalImageSizeForStatusImage(mScaleFactor);

	}
	private void setProportionalImageSizeForStatusImage(double scale) {
		double conversionFactor = mContext.getResources().getDisplayMetrics().density;
		final int width = (int) (STATUS_IMAGE_SIZE_X * scale * conversionFactor);
		final int height = (int) (STATUS_IMAGE_SIZE_Y * scale * conversionFactor);
		ViewGroup.LayoutParams imageParams=mStatusImage.getLayoutParams();
		imageParams.width= width;
		imageParams.height= height;
		mStatusImage.setScaleType(ImageView.ScaleType.FIT_XY);
		mStatusImage.setLayoutParams(imageParams);
	}

	private void handleNavplusStatusImage() {
		mNavplusStatusImage = (ImageView) findViewById(R.id.navplusStatusImage);
		// The Nav+ badge appears only on charts, at full scale: 58 x 18 dp, i.e. 116 x 36 px at
		// density 2.0.
		if(navProduct.isChart()){
			setProportionalImageSizeForNavplusStatusImage(1.0);
		} else {
			mNavplusStatusImage.setVisibility(GONE);

		}
	}

	private void setProportionalImageSizeForNavplusStatusImage(double scale) {
		double conversionFactor = mContext.getResources().getDisplayMetrics().density;
		final int width = (int) (STATUS_NAVPLUS_SIZE_X * scale * conversionFactor);
		final int height = (int) (STATUS_NAVPLUS_SIZE_Y * scale * conversionFactor);
		ViewGroup.LayoutParams imageParams=mNavplusStatusImage.getLayoutParams();
		imageParams.width= width;
		imageParams.height= height;
		mNavplusStatusImage.setScaleType(ImageView.ScaleType.FIT_XY);
		mNavplusStatusImage.setLayoutParams(imageParams);
	}

	@Override
	public void onClick(View v) {
		if(mHandleProductClicked != null) {
			int product_type = navProduct.getmBrinotor_Product_Id();
			// Any product id other than CHART, APP or WEB is reported as "UPGRADE".
			switch (product_type) {
			case InAppBillingProduct.CHART:
				mHandleProductClicked.onProductClicked("CHART", navProduct);
 				break;
			case InAppBillingProduct.APP:
				mHandleProductClicked.onProductClicked("APP", navProduct);
				break;
			case InAppBillingProduct.WEB:
				mHandleProductClicked.onProductClicked("WEB", navProduct);
				break;
				

			default:
				mHandleProductClicked.onProductClicked("UPGRADE",navProduct);
				break;
			}
		}
	}
	/**
	 * Handles the trial dialog's "navplus_trial_notification" broadcast for the chart on this
	 * tile.
	 */
	final BroadcastReceiver trialReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null && action.equals("navplus_trial_notification")) {
					// Records the trial start for feature 1 at the current time, tagged with the
					// store id of the chart's Nav+ product.
					BackedupCountersManager.getInstance().backupTrialCounter(1, System.currentTimeMillis(), 0L, true, 0, InAppProductsManager.getInstance().getNavPlusForChart(ProductView.this.navProduct).getmStore_ID());
					// Closes the host activity before the product list is refreshed; mContext must
					// be an Activity here.
					handleChart(ProductView.this.navProduct);
					InAppProductsManager.getInstance().GetProducts(null, true, null);
				}

				// Unregisters after any non-null broadcast. The IllegalArgumentException thrown
				// for a receiver that is no longer registered is caught and only printed.
				try {
					LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext.getApplicationContext());
					lbm.unregisterReceiver(trialReceiver); 
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}

		// The activity returns result code 11010 with the region code under "PRODUCT_STORE_ID"
		// only when a region code exists; it finishes in either case.
		private void handleChart(InAppBillingProduct navProduct) {
			if (navProduct.getmRegion_Code() != null) {
				final Intent results = new Intent();
				results.putExtra("PRODUCT_STORE_ID", navProduct.getmRegion_Code());
				((Activity)mContext).setResult(11010, results);
			}
			((Activity)mContext).finish();
		}
	};
}
