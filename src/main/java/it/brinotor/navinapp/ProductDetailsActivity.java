/*
 * Shows the store page of one in-app product, picked by the "STORE_ID" extra, and drives its
 * purchase, renewal and free-trial flows. onCreate resolves the product and, for a chart, its
 * companion nav plus product. initUI then builds the header, buttons and description and posts
 * setUpData, which fills the ViewPager with a coverage or media adapter depending on the
 * coverageScreen flag that the radio group toggles. A buy tap goes to GPurchaseProduct, whose
 * onGPurchase callback calls NPurchaseProduct, whose onNPurchase callback marks the product bought
 * and closes the screen through handlePurchase with a result code. Trial taps open a dialog and
 * wait on trialReceiver for a local broadcast, while downloadReceiver waits once for
 * "hande_media"; result codes 11000, 11010, 11020 and 11040, set here or by a child screen, make
 * each screen in the chain finish in turn.
 */
package it.brinotor.navinapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.CirclePageIndicator;

import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.MainActivity;
import it.brinotor.backup.BackedupCounter;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.media.MediaItem;
import it.brinotor.media.Screenshot;
import it.brinotor.media.Video;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.ui.adapters.MediaAdapter;
import it.brinotor.ui.dialogs.MultiDialog;
import it.brinotor.ui.dialogs.ProductDialog;
import it.brinotor.ui.dialogs.TrialNotificationDialog;
import it.brinotor.v3inappbilling.BillingManager;
import it.brinotor.v3inappbilling.Purchase;
import it.brinotor.widgets.TitleBarHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class ProductDetailsActivity extends TranslucentActivity implements NavInAppProductPurchased, GooglePlayProductsManager.OnPurchase {
	/**
	 * Log tag is the class's simple name in upper case under the default locale.
	 */
	private final String TAG = ProductDetailsActivity.class.getSimpleName().toUpperCase(Locale.getDefault());
	
    /**
     * Boolean extra put on the map screen intent when an ENM trial starts from this screen;
     * MO_TRIAL_STARTED plays the same role for the map options trial.
     */
    public static final String ENM_TRIAL_STARTED = "ENM_TRIAL_STARTED";
    public static final String MO_TRIAL_STARTED = "MO_TRIAL_STARTED"; 
    
    private RelativeLayout mProductDetailsLayout;
    private ScrollView mScrollView;
    private WebView mWebView = null;
    private ViewPager mViewPager = null;
    private ProgressBar mActivityIndicator = null;
    /**
     * Screenshot URLs for the product. For a chart, onCreate appends the nav plus screenshots, and
     * setUpData treats the first entry as the coverage image.
     */
    private Vector<String> mScreenshotURLs = null;

    private MediaAdapter mediaAdapter;
    /**
     * Adapter holding only the coverage screenshot; setUpData builds it only for charts, and it is
     * shown while coverageScreen is true.
     */
    private MediaAdapter coverageAdapter;
    
    private Button mBuyProductButton;
    private Button mPurchasedProductButton;
    private Button mBuyPrerequisiteButton;
    private Button mTryProductButton;

    private ImageView mProductIcon;
    private ImageView mProductStatus;
    private TextView mProductNameView;
    private TextView mProductDescriptionView;
    private TextView txtProductExpired;
    private InAppBillingProduct mInAppBillingProduct;
    /**
     * Nav plus product matched to a chart by getNavPlusForChart. onCreate finishes the screen when
     * a chart has none, so chart paths below rely on it being set.
     */
    private InAppBillingProduct mNavPlus;
    
    private String mProductStoreID;

    /**
     * Time of the last accepted tap, shared by the buy and try buttons: a tap on either within
     * 1000 ms of an accepted tap on either is ignored.
     */
    private long mLastClickTime = 0;
    private int mNumScreenShots = 0;
    
    private RadioGroup screenshotsSelectorInner;
    /**
     * Chooses which adapter setUpData puts in the pager for a chart: true for the coverage
     * adapter, false for the media adapter. Starts true and only the radio group listener changes
     * it.
     */
    private boolean coverageScreen = true;
    
	private LinearLayout mInnerCoverageLayout;
	/**
	 * Reads STORE_ID from the launching intent's extras. finish() does not stop this method, so
	 * the nested else branches are what keep the UI setup from running for an unknown product or
	 * for a chart without nav plus.
	 */
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate " + savedInstanceState);
        setNoTitleFeature();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_details_layout);

        // Registered before the UI is built so that a "hande_media" broadcast arriving early is
        // still received; onDestroy unregisters it if it never arrives.
        registerReceivers(downloadReceiver, "hande_media");

        mProductStoreID = getIntent().getExtras().getString("STORE_ID");
        mInAppBillingProduct = InAppProductsManager.getInstance().getProductByStoreID(mProductStoreID);
        if(mInAppBillingProduct == null) {
        	Log.e(TAG, "No product available for: " + mProductStoreID);
        	finish();
        } 
        else {
	        mNavPlus = InAppProductsManager.getInstance().getNavPlusForChart(mInAppBillingProduct);
	        if(mNavPlus == null && mInAppBillingProduct.isChart()) {  
	        	Log.e(TAG, "Nav plus not available for: " + mInAppBillingProduct.getmProduct_Name());
	        	finish();
	        }
	        else {
	            TextView title = (TextView) findViewById(R.id.titleText);
	            title.setVisibility(View.VISIBLE);
	            title.setText(mInAppBillingProduct.getmProduct_Name());

	            final Button button = (Button) findViewById(R.id.titleBackButton);
	            button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
			    		
			        	// Back from the title bar applies the same no-purchase preference reset as
			        	// the hardware Back key.
			        	dismissWithoutPurchase();
			    		
			            finish(); // Go back to product list
					}
	            });
				button.setText(R.string.back);
	            button.setVisibility(View.VISIBLE);
	    		

	    		final LinearLayout titleBar =(LinearLayout) findViewById(R.id.inflited_titlebar);
	    		// The title bar adjustment is posted so that it runs after the bar has been laid
	    		// out.
	    		titleBar.post(new TitleBarHandler.OnPostRunnable((ViewGroup) findViewById(R.id.inflited_titlebar)));

		    	mScreenshotURLs = mInAppBillingProduct.getmScreenshot_Urls_Vector();
	
	            screenshotsSelectorInner = (RadioGroup) findViewById(R.id.screenshots_selector_group_inner);
	            mInnerCoverageLayout = (LinearLayout) findViewById(R.id.innerCoverageLayout);
	            if(mInAppBillingProduct.isChart() && mNavPlus != null) {
	            	Vector<String> navPlusScreenshots = mNavPlus.getmScreenshot_Urls_Vector();
	            	// Appends the nav plus screenshots after the chart's own and skips any URL
	            	// already present, so the chart's first URL stays first. For example, chart
	            	// [c1, s1] and nav plus [s1, n1] give [c1, s1, n1].
	            	for(String s : navPlusScreenshots) {
	            		if(mScreenshotURLs.contains(s))
	            			continue;
	            		mScreenshotURLs.add(s);
	            	}
	            }

				// Called only after the merge, because the setUpData that initUI posts reads
				// mScreenshotURLs.
				initUI();
		        
		    	if(null != mScreenshotURLs) {
		    		mNumScreenShots = mScreenshotURLs.size();
		    		// With no screenshots nothing will fill the pager, so the loading spinner that
		    		// initUI made visible is hidden here.
		    		if(mNumScreenShots <= 0) {
		    			Log.i(TAG, "No screenshots");
		                mActivityIndicator.setVisibility(View.INVISIBLE);
		    		}
		    	}
	        }
        }
    }

    /**
     * Builds the pager content from mScreenshotURLs. It runs once after layout from initUI and
     * again on each coverage/description switch, creating new adapters each time.
     */
    private void setUpData(){
    	Vector<String> screenshotsURLs = mScreenshotURLs;
    	String videoURL;
    	// The video comes from nav plus when there is one, otherwise from the product itself.
    	if(mNavPlus != null){
    		videoURL = mNavPlus.getmVideo_Url();

    	}
    	else videoURL = mInAppBillingProduct.getmVideo_Url();
    	
    	ArrayList<MediaItem> list = new ArrayList<MediaItem>();
    	if (screenshotsURLs.size() == 0) {
    		mViewPager.setVisibility(View.GONE);
    	} else {

    		Iterator<String> it = screenshotsURLs.iterator();
    		
    		// For a chart the first URL is taken as the coverage image and gets its own adapter,
    		// so the media list starts from the second URL. For example, [c1, s1, n1] gives a
    		// coverage adapter with c1 and a media list of s1, n1.
    		if(mInAppBillingProduct.isChart()) {
	    		String coverage = it.next();
	    		Screenshot coverageScreenshot = new Screenshot(coverage);
	    		ArrayList<MediaItem> list2 = new ArrayList<MediaItem>();
	    		list2.add(coverageScreenshot);
	    		coverageAdapter = new MediaAdapter(list2, this, mInAppBillingProduct, true);
    		}
    		while(it.hasNext()){
    			String url = it.next();
    			Screenshot screenshot = new Screenshot(url);
        		list.add(screenshot);
    		}
    		// A video page is added only on API level 12 or higher and only for a non-empty URL.
    		// The fixed suffix starts with "?", so it becomes the URL's query string.
    		if(Build.VERSION.SDK_INT >= 12 && videoURL != null && videoURL.length()>0){
        		videoURL += "?showinfo=0&rel=0&allownetworking=internal&iv_load_policy=3";
    			Video video = new Video(videoURL);

        		list.add(video);
    		}
    		
    		// The media adapter is bound to nav plus when present, while the coverage adapter
    		// above stays bound to the chart itself.
    		mediaAdapter = new MediaAdapter(list, this, mNavPlus != null ? mNavPlus : mInAppBillingProduct, false);
    		if(mInAppBillingProduct.isChart() && coverageScreen) 
    			mViewPager.setAdapter(coverageAdapter);
    		else mViewPager.setAdapter(mediaAdapter);
    		
    		// The indicator is re-bound on every call so it follows whichever adapter was just
    		// set.
    		CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(R.id.circlePageIndicator);
    		mIndicator.setViewPager(mViewPager);
    	}
    }
    
    /**
     * For a chart, shows the nav plus expiry date when both the chart and nav plus are bought and
     * nav plus is not expired, and the yearly subscription text otherwise. An active nav plus
     * trial overrides either with the remaining trial units. Any other product shows the
     * single-purchase text.
     */
    private void handleProductDetailText() {
    	if (mInAppBillingProduct.isChart() && mNavPlus != null) {
			if (mInAppBillingProduct.ismBought() && mNavPlus.ismBought() && !mNavPlus.ismExpired()) {
				// mNavPlus is non-null inside this branch, so the expiry date always comes from
				// nav plus.
				String expiration = mNavPlus != null ?
						mNavPlus.provideFormattedExpiredDate(getApplicationContext()) : mInAppBillingProduct.provideFormattedExpiredDate(getApplicationContext());
				mProductDescriptionView.setText( getString(R.string.nav_plus_expire, expiration) );
			} else {
				mProductDescriptionView.setText( R.string.year_subscription_nav_plus );
			}
			// The expired label follows nav plus expiry even when the chart itself is not bought.
			txtProductExpired.setVisibility(mNavPlus.ismExpired() ? View.VISIBLE : View.INVISIBLE);

			// Remaining units are MAX_TRIAL_UNITS minus the feature 1 counter; for example, a
			// limit of 30 and a counter of 4 display 26.
			if (BackedupCountersManager.getInstance().isTrialActiveForProduct(mNavPlus, 1))
				mProductDescriptionView.setText( getString(R.string.trial_days_remaining, BackedupCountersManager.MAX_TRIAL_UNITS - BackedupCountersManager.getInstance().getBackedupTrialCounter(1).getmCounter() ));
 		} else {
			mProductDescriptionView.setText( R.string.single_purchase );
		}
    }

    /**
     * Looks up the views and sets their state from the product and nav plus flags. It wires the
     * prerequisite, buy and try buttons and finally posts setUpData so the pager is filled after
     * the first layout pass. It must run after mScreenshotURLs is merged.
     */
    void initUI() {
    	
        mProductDetailsLayout = (RelativeLayout) findViewById(R.id.productDetailsLayout);
        
        mProductIcon = (ImageView) findViewById(R.id.productIcon);
        if(mInAppBillingProduct.isChart()){
        	Utils.setViewVisibility(this, R.id.navplusStatusImage, View.VISIBLE);
        }
        
        Bitmap bm = BitmapFactory.decodeFile(mInAppBillingProduct.getmIcon_Local_Path());
        if(bm != null) {
        	// Scales the icon to a 200 dp square converted to pixels. The decoded original is
        	// recycled only when scaling produced a new bitmap, since createScaledBitmap can
        	// return the same object. If the file cannot be decoded, the icon is left as laid out.
        	Bitmap productBitmap = Bitmap.createScaledBitmap(bm, Utils.convertDiptoPix(200), Utils.convertDiptoPix(200), false);
        	if (bm != productBitmap) bm.recycle();
        	mProductIcon.setImageBitmap(productBitmap);
        }

        mProductStatus = (ImageView) findViewById(R.id.statusImage);
        if(mInAppBillingProduct.ismLocked()) {
        	mProductStatus.setVisibility(View.VISIBLE);
        	mProductStatus.setImageResource(R.drawable.locked);
        }
        // The bought image is set after the locked image, so a product that is both shows bought.
        boolean showBoughtFlag = mInAppBillingProduct.isBoughtFlagShowable();
        if(showBoughtFlag) {
        	mProductStatus.setVisibility(View.VISIBLE);
            mProductStatus.setImageResource(R.drawable.bought);
        }

        mProductNameView = (TextView) findViewById(R.id.productName);
        mProductNameView.setText(mInAppBillingProduct.getmProduct_Name());

        txtProductExpired = (TextView) findViewById(R.id.productExpired);
        txtProductExpired.setVisibility(View.INVISIBLE);
        
        mProductDescriptionView = (TextView) findViewById(R.id.productDetail);
        handleProductDetailText();
        
        mScrollView = (ScrollView) findViewById(R.id.scrollContainer);
        if(mInAppBillingProduct.isChart() && !coverageScreen) { // consumes all touches so the container does not scroll
		    mScrollView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
        }
        mBuyPrerequisiteButton = (Button) findViewById(R.id.buyPrerequisiteButton);
        Vector<String> prerequisitesProduct = mInAppBillingProduct.getmNeeds_Product_Vector();
        // Considered only for a locked product that has prerequisites or is fake. Any one
        // prerequisite that satisfies its role is enough to keep the button hidden. A fake product
        // with no prerequisites skips the loop and always shows it.
        if(mInAppBillingProduct.ismLocked() && (prerequisitesProduct.size() > 0 || mInAppBillingProduct.ismFake())) {
        	boolean needBuyPrerequisite = true;
    		for(String s: prerequisitesProduct) {
	        	InAppBillingProduct prerequisitesProductImpl = InAppProductsManager.getInstance().getProductByStoreID(s);
	        	if(prerequisitesProductImpl != null && prerequisitesProductImpl.isSatisfyingPrerequisite()) {
	        		needBuyPrerequisite = false;
	        		break;
	        	}
        	}
        	if(needBuyPrerequisite) {
	        	mBuyPrerequisiteButton.setVisibility(View.VISIBLE);
		        mBuyPrerequisiteButton.setText(R.string.get_brinotor_plus);
		        mBuyPrerequisiteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// When the store ID has an upgrade extension and the product is not fake,
						// this opens the matching chart's details by replacing the extension with
						// "chart" (an ID "area_xyz" with extension "xyz" becomes "area_chart"),
						// then closes this screen. Otherwise it opens the chart list and this
						// screen stays, so a result code coming back can close it through
						// onActivityResult.
						String extension = InAppProductsManager.getUpgradeProductExtension(mInAppBillingProduct.getmStore_ID());
						if(extension != null && !mInAppBillingProduct.ismFake()) {
							// open the details of the corresponding chart
							Intent intent = new Intent(ProductDetailsActivity.this, ProductDetailsActivity.class);
							intent.putExtra("TYPE", "CHART");
							intent.putExtra("STORE_ID", mInAppBillingProduct.getmStore_ID().replace( extension , "chart") );
			   				startActivityForResult(intent,1000);

							ProductDetailsActivity.this.dismissWithoutPurchase();
			                finish();
						} else { // launch See All List
			   				Intent intent = new Intent(ProductDetailsActivity.this, SeeAllListActivity.class);
			   				intent.putExtra("TYPE", "CHART");
			   				intent.putExtra("LINE", 0);
			   				startActivityForResult(intent, 1000);
						}
					}
				});
        	}
        }
        
        mViewPager = (ViewPager) findViewById(R.id.productScreenshotViewPager);
        mActivityIndicator = (ProgressBar) findViewById(R.id.activityIndicator);
        mActivityIndicator.setVisibility(View.VISIBLE);

        mWebView = (WebView) findViewById(R.id.productDescription);
        // Comes from nav plus when present; a null or empty description falls back to a fixed
        // text.
        String prodDescription = mNavPlus != null ? mNavPlus.getmDescription() : mInAppBillingProduct.getmDescription();
        if(prodDescription == null || prodDescription.length() == 0)
        	prodDescription = "No description available";
     	// Loaded as HTML, with the UTF-8 charset carried in the MIME type.
     	mWebView.loadData(prodDescription, "text/html; charset=UTF-8", null);
     	
     	// For a chart this checks the coverage button, whose listener runs setUpData at once;
     	// mViewPager is already assigned above for that reason.
     	initUIScreenshotAndWebView();
     	
        mPurchasedProductButton = (Button) findViewById(R.id.purchasedProductButton);

        mBuyProductButton = (Button) findViewById(R.id.buyProductButton);
        mBuyProductButton.setText(mInAppBillingProduct.getmPrice());

        // A locked product hides both buy and purchased buttons. A bought flag shows the purchased
        // label, using nav plus text when present; otherwise the price button shows. The renew
        // check below can override this.
        if(mInAppBillingProduct.ismLocked()) {
        	mPurchasedProductButton.setVisibility(View.INVISIBLE);
        	mBuyProductButton.setVisibility(View.INVISIBLE);
        } 
        else {
	        if(showBoughtFlag) {
	        	mPurchasedProductButton.setVisibility(View.VISIBLE);
	        	mPurchasedProductButton.setText(mNavPlus==null? mInAppBillingProduct.provideBoughtText() : mNavPlus.provideBoughtText());
	        	mBuyProductButton.setVisibility(View.INVISIBLE);
	        }
	        else {
	        	mPurchasedProductButton.setVisibility(View.INVISIBLE);
	        	mBuyProductButton.setVisibility(View.VISIBLE);
	        }
        }
        
        
        setTryProductButton();
        // Renew applies to a bought chart whose nav plus has expired and turns the buy button into
        // Renew. mNavPlus is non-null for any chart here, as onCreate ensures.
        boolean showRenew = mInAppBillingProduct.isChart() && mInAppBillingProduct.ismBought() && mNavPlus.ismExpired();
        if(showRenew) {
        	mPurchasedProductButton.setVisibility(View.INVISIBLE);
        	mBuyProductButton.setText(getString(R.string.renew));
        	mBuyProductButton.setVisibility(View.VISIBLE);
        }

        // Copied into a final local so the click listener uses the value computed now.
        final boolean isNavPlusExpired = showRenew;
        // Handle onClick on buy button
        mBuyProductButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();
				FlurryAgent.logEvent("Product Details Price");
				// An unbought, unlocked product buys itself. An expired nav plus is renewed. An
				// unlocked product during an active nav plus trial buys itself as an upgrade. In
				// any other case the tap only logs the event.
				InAppBillingProduct prodToBuy = null;
				if(!mInAppBillingProduct.ismBought() && !mInAppBillingProduct.ismLocked()) 
					prodToBuy = mInAppBillingProduct;
				else if(isNavPlusExpired)  //renew
					prodToBuy = mNavPlus;
				else if( !mInAppBillingProduct.ismLocked() && BackedupCountersManager.getInstance().isTrialActiveForProduct(mNavPlus, 1)) //upgrade
					prodToBuy = mInAppBillingProduct;
				
				if(prodToBuy != null) {
					InAppProductsManager.getInstance().GPurchaseProduct(ProductDetailsActivity.this, prodToBuy.getmStore_ID(), ProductDetailsActivity.this);
				}
			}
		});


	    // Posted to the layout so that setUpData runs after the views are measured; the looper
	    // check only logs.
	    mProductDetailsLayout.post(new Runnable(){

			public void run() {
				if (Looper.myLooper() != Looper.getMainLooper()){
					Log.i(TAG, "This is not main thread!!!");
				}
				Log.i(TAG, "Layout done, wow!");
				setUpData();
			}
	    	
	    });
	}
    
    
    /**
     * For a chart, hides the HTML description, shows the coverage/description selector and selects
     * coverage; the listener is attached before check so that this selection reaches it. Other
     * products hide the selector and clear its selection with -1. downloadReceiver calls this
     * again.
     */
    private void initUIScreenshotAndWebView() {		
		if(mInAppBillingProduct.isChart()) {
	       	mWebView.setVisibility(View.GONE);
	       	mInnerCoverageLayout.setVisibility(View.VISIBLE);
 	        screenshotsSelectorInner.setOnCheckedChangeListener(productDescriptionGroupChangedListener);
	       	screenshotsSelectorInner.check(R.id.selectCoverageButton);
        } else {
        	mInnerCoverageLayout.setVisibility(View.GONE);
        	screenshotsSelectorInner.check(-1);
        }
    }
    
    /**
     * Shows the try button when any of three conditions holds: nav plus with no feature 1 trial
     * started and no chart bought; an unbought ENM product with no feature 2 trial; or unbought
     * map options with no feature 0 trial. trialReceiver writes the same feature numbers.
     */
    private void setTryProductButton() {
        mTryProductButton = (Button) findViewById(R.id.tryProductButton);
        
        final boolean isAnyChartPurchased = InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("chart");
        boolean isTryButtonShowable = false;
        if (mNavPlus != null && mNavPlus.isNavPlus()) {
            boolean isNavPlusTrialStarted = BackedupCountersManager.getInstance().isTrialStartedForFeature(1);
            if(!isNavPlusTrialStarted && !isAnyChartPurchased) 
            	isTryButtonShowable = true;
        }
        if (mInAppBillingProduct != null && mInAppBillingProduct.isENM()) {
        	boolean isENMTrialStarted = BackedupCountersManager.getInstance().isTrialStartedForFeature(2);
            if(!mInAppBillingProduct.ismBought() && !isENMTrialStarted) 
            	isTryButtonShowable = true;
		}
        if (mInAppBillingProduct != null && mInAppBillingProduct.isMapOptions()) {
        	boolean isAdvancedMapOptionsStarted = BackedupCountersManager.getInstance().isTrialStartedForFeature(0);
            if(!mInAppBillingProduct.ismBought() && !isAdvancedMapOptionsStarted) 
            	isTryButtonShowable = true;
		}
        
        if(isTryButtonShowable) {
        	mTryProductButton.setVisibility(View.VISIBLE);
        	setLayoutShowingTryButton();

	        mTryProductButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
						return;
					}
					mLastClickTime = SystemClock.elapsedRealtime();
					// Each matching case registers trialReceiver for its own action and builds a
					// dialog. When more than one case matches, the dialog from the later case is
					// the one shown.
					Intent invitationIntent = new Intent();

					MultiDialog dlg = null;
		            if(mNavPlus != null && mNavPlus.isNavPlus()) { 
		            	registerReceivers(trialReceiver, "navplus_trial_notification");
		            	invitationIntent.putExtra("TRIAL_NOTIFICATION_TYPE", TrialNotificationDialog.TrialNotificationType.NAV_PLUS_START);
		            	dlg = MultiDialog.newInstance(MultiDialog.DialogType.TRIAL_NOTIFICATION, invitationIntent);
		            }
		            if(mInAppBillingProduct != null && mInAppBillingProduct.isENM()) { 
		            	registerReceivers(trialReceiver, "start_enm_trial");
		            	invitationIntent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.ENM_TRIAL_START);
		            	invitationIntent.putExtra("STORE_ID", mInAppBillingProduct.getmStore_ID());
		            	dlg = MultiDialog.newInstance(MultiDialog.DialogType.PRODUCT_RENEW_OR_PURCHASE, invitationIntent);
		            }
		            if(mInAppBillingProduct != null && mInAppBillingProduct.isMapOptions()) { 
		            	registerReceivers(trialReceiver, "start_mo_trial");
		            	invitationIntent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.MO_TRIAL);
		            	invitationIntent.putExtra("STORE_ID", mInAppBillingProduct.getmStore_ID());
		            	dlg = MultiDialog.newInstance(MultiDialog.DialogType.PRODUCT_RENEW_OR_PURCHASE, invitationIntent);
		            }
					dlg.show(ProductDetailsActivity.this, "MultiDialog");
				}
			});
        } 
        else {
        	setLayoutHidingTryButton();
        }
    }
    
    /**
     * Pins the purchase buttons to the parent's bottom when the try button is absent;
     * trialReceiver also calls this after a trial starts.
     */
    private void setLayoutHidingTryButton() {
    	FrameLayout buttonLayout = (FrameLayout) findViewById(R.id.purchaseFrameLayout);
    	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)buttonLayout.getLayoutParams();
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	buttonLayout.setLayoutParams(layoutParams);
    }
    
    /**
     * Places the purchase buttons above the try button with a 5-pixel bottom margin, and keeps the
     * name and description to its left so they do not overlap it.
     */
    private void setLayoutShowingTryButton() {
    	
    	FrameLayout buttonLayout = (FrameLayout) findViewById(R.id.purchaseFrameLayout);
    	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)buttonLayout.getLayoutParams();
    	layoutParams.addRule(RelativeLayout.ABOVE, R.id.tryProductButton);
    	layoutParams.setMargins(0, 0, 0, 5);
    	buttonLayout.setLayoutParams(layoutParams);
    	
    	RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams)mProductNameView.getLayoutParams();
    	layoutParams1.addRule(RelativeLayout.LEFT_OF, R.id.tryProductButton);
    	mProductNameView.setLayoutParams(layoutParams1);
    	
    	RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams)mProductDescriptionView.getLayoutParams();
    	layoutParams2.addRule(RelativeLayout.LEFT_OF, R.id.tryProductButton);
    	mProductDescriptionView.setLayoutParams(layoutParams2);
    }
    
    
    /**
     * Dispatches on the product's internal type; any other type leaves the screen open. For a
     * bought chart with an active nav plus trial, it rewrites the feature 1 counter to
     * MAX_TRIAL_UNITS + 1, keeping the start time and store ID, so the count lies beyond the
     * limit.
     */
    private void handlePurchase(InAppBillingProduct iabp) {
    	if(iabp.getmProductInternalType().equals("UPGRADE")) {
	    	handleUpgrades(iabp);
	    } 
	    else if(iabp.getmProductInternalType().equals("CHART")) {
	    	handleChart(iabp);
			BackedupCountersManager bcManager = BackedupCountersManager.getInstance();
			if(bcManager.isTrialActiveForFeature(1)) {
				BackedupCounter bc = bcManager.getBackedupTrialCounter(1);
				bcManager.backupTrialCounter(1,
		         		System.currentTimeMillis(),
		         		bc.getmStart(),
		         		true,
		         		BackedupCountersManager.MAX_TRIAL_UNITS+1,
		         		bc.getmProductStoreID());
			}
	    }
	    else if(iabp.getmProductInternalType().equals("APP")) {
	    	handleApp(iabp);
	    }
    }
    
    /**
     * Returns result 11010 carrying the region code when the chart has one, then closes. Without a
     * region code the screen closes without setting a result here.
     */
    private void handleChart(InAppBillingProduct iabp) {
    	if(iabp.getmRegion_Code() != null) {
    		Intent intent = new Intent();
    		intent.putExtra("PRODUCT_STORE_ID", iabp.getmRegion_Code());
    		setResult(11010, intent);
    	}
        finish();
    }
    
    /**
     * The store ID suffix picks the result: "mo" gives 11000, "npl" gives 11020 and "enm" gives
     * 11040. For "npl" the result carries the region code instead of the store ID, and that
     * product's renew-prompt flag is written as false. Any other suffix closes the screen without
     * a result.
     */
    private void handleUpgrades(InAppBillingProduct iabp) {
		String productStoreID = iabp.getmStore_ID();
    	if(productStoreID.endsWith("mo")) {
    		Intent intent = new Intent();
    		intent.putExtra("PRODUCT_STORE_ID", iabp.getmStore_ID());
    		setResult(11000, intent);
    	}
    	else if(productStoreID.endsWith("npl")) {
			SharedPreferences settings = getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0);
			String showDialogSettings = "didShowProductRenewPrompt" + productStoreID;
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(showDialogSettings, false);
			editor.commit();

    		Intent intent = new Intent();
    		intent.putExtra("PRODUCT_STORE_ID", iabp.getmRegion_Code());
    		setResult(11020, intent);
    	}
    	else if(productStoreID.endsWith("enm")) {
    		Intent intent = new Intent();
    		intent.putExtra("PRODUCT_STORE_ID", iabp.getmStore_ID());
    		setResult(11040, intent);
    	}
        finish();
    }
    
    /**
     * An app purchase needs no result; the screen just closes.
     */
    private void handleApp(InAppBillingProduct iabp) {
    	finish();
    }
    
	/**
	 * BillingManager handles billing results first. Any other result is passed on as this screen's
	 * own result, and the four purchase codes also close it, so a purchase made in a child detail
	 * or list screen closes every screen in the chain back to the caller.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult1: time is " + System.currentTimeMillis());
	    // Pass on the activity result to the helper for handling
	    if (!BillingManager.get().onActivityResult(requestCode, resultCode, data)) { 
	        // not handled, so handle it ourselves (here's where you'd
	        // perform any handling of activity results not related to in-app
	        // billing...
			Log.i(TAG, "onActivityResult2: time is " + System.currentTimeMillis());
	        super.onActivityResult(requestCode, resultCode, data);
	        this.setResult(resultCode, data);
	        switch (resultCode) {
	        case 11040:
	        case 11000:
	        case 11010:
	        case 11020:
	        	finish();
	        break;
	        }
	    }
	}
    
	/**
	 * Called after the store purchase. For nav plus, the transaction ID is taken from the first
	 * product in its needs list, the chart it belongs to; otherwise it stays empty.
	 * NPurchaseProduct then calls back onNPurchase. A failed purchase only logs.
	 */
	public void onGPurchase(int reqID, String sku, boolean succeded, String purchaseData, Purchase purchase) {
		if(succeded) {
			Log.i(TAG, "GP Purchased " + sku + " with receipt " + purchaseData);
			Log.i(TAG, "onPurchase: time is " + System.currentTimeMillis());
			InAppProductsManager im = InAppProductsManager.getInstance();
			InAppBillingProduct prod = im.getProductByStoreID(sku);
			String transactionID = "";
			if (prod.isNavPlus()) {
				InAppBillingProduct prodChart = im.getProductByStoreID(prod.getmNeeds_Product_Vector().get(0));
				transactionID = prodChart.getmTransaction_ID();
			}
			im.NPurchaseProduct(sku, purchaseData, this, purchase, prod.isConsumable(), transactionID);
		} else {
			Log.i(TAG, "GP Purchase of " + sku + " failed");
		}
	}
	
	/**
	 * Marks the product bought, asks the manager for a fresh product list, then closes the screen
	 * with the result that handlePurchase chooses. A null ID means failure and keeps the screen
	 * open.
	 */
	@Override
	public void onNPurchase(String productStoreId) {
		Log.i(TAG, "onProductPurchased: time is " + System.currentTimeMillis());
		if (productStoreId != null) {
			Log.i(TAG, "NV Purchased " + productStoreId);
			final InAppBillingProduct iabp = InAppProductsManager.getInstance().getProductByStoreID(productStoreId);
			InAppProductsManager.getInstance().setProductPurchaseStatus(iabp, true);
			InAppProductsManager.getInstance().GetProducts(null, true, null); // refresh product info list from store
			handlePurchase(iabp);
		} else {
			Log.i(TAG, "NV Purchase failure");
		}
	}
	

	/**
	 * Closes the screen when a purchase is reported deleted for any non-null ID.
	 */
	@Override
	public void onNPurchaseDeleted(String productStoreId) {
		Log.i(TAG, "Product purchase deleted " + productStoreId);
		if (productStoreId != null) { // close product screen
			finish();
		}
	}

    /**
     * Runs from the title bar Back button and the hardware Back key. For a nav plus product while
     * no "npl" product is bought, it sets SONAR_BUTTON_GONE to true in the boating settings.
     */
    private void dismissWithoutPurchase() {
    	
    	if(	mInAppBillingProduct.isNavPlus() && 
    		!InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl")) {
			// we need to reset preference here:
			SharedPreferences settings = getSharedPreferences("BRINOTOR_SETTINGS_Boating", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("SONAR_BUTTON_GONE", true);
			editor.commit();
		}
    }
    
    /**
     * Only Back has special handling. When no video is full screen, dismissWithoutPurchase runs
     * and control falls through to default, so the superclass handles Back as usual and its return
     * value is used.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean result =  true;
    	switch(keyCode){
	    	case KeyEvent.KEYCODE_BACK:
				// With a video in full screen, Back is consumed (result stays true). The screen is
				// forced back to portrait and the adapter is told, so the activity is not closed.
				if(mediaAdapter != null && mediaAdapter.isVideoFullScreen()){
			    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
					if(mediaAdapter != null)
						mediaAdapter.onBackPressed();
					break;
		    	}else{
		    		dismissWithoutPurchase();
		    	}
			default:
				result = super.onKeyDown(keyCode, event);
				break;
    	}
    	return result;
    }
    
    /**
     * Switches a chart's pager between coverage and description. Coverage hides the HTML view;
     * description shows it and the page indicator. Both rebuild the pager through setUpData. -1
     * comes from clearing the selection and is ignored.
     */
    private final RadioGroup.OnCheckedChangeListener productDescriptionGroupChangedListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup menuGroup, int checkedId) {
			try {
				if (mInAppBillingProduct.isChart()) {
					switch (checkedId) {
					case R.id.selectCoverageButton:
						coverageScreen = true;
						mWebView.setVisibility(View.GONE);
						setUpData();
						break;
					case R.id.selectDescriptionButton:
						coverageScreen = false;
						findViewById(R.id.pageIndicatorLayout).setVisibility(View.VISIBLE);
						mWebView.setVisibility(View.VISIBLE);
						setUpData();
						break;
					case -1:
						break;
					default:
						Log.w(TAG,  "Ignoring unknown radiobutton (id="+checkedId+") at screenshots_selector_group_inner group (id="+checkedId+")");
						break;
					}
				}
			} catch (NullPointerException npe) {
				// A NullPointerException inside the listener is logged together with the product
				// instead of propagating.
				Log.e(TAG, "Product description change listener failed! mInAppBillingProduct="+mInAppBillingProduct, npe);
			}
		}
	};
	  
	/**
	 * Registration goes through the application-wide LocalBroadcastManager, so only broadcasts
	 * sent through it with exactly this action reach the receiver.
	 */
	private void registerReceivers(BroadcastReceiver receiver, final String filterString){
		android.support.v4.content.LocalBroadcastManager manager = android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext());		
		IntentFilter iFilter = new IntentFilter(filterString);
		manager.registerReceiver(receiver, iFilter);
	}
	

	/**
	 * Uses the same manager as registerReceivers; onDestroy calls it for both receivers whether or
	 * not they are still registered.
	 */
	private void unregisterReceivers(BroadcastReceiver receiver){
		android.support.v4.content.LocalBroadcastManager manager = android.support.v4.content.LocalBroadcastManager.getInstance(getApplicationContext());		
		manager.unregisterReceiver(receiver);
	}
		
	  /**
	   * Handles one "hande_media" broadcast: hides the spinner and re-runs the selector setup,
	   * then after 50 ms asks the pager to re-layout and scroll to page 0. It unregisters itself,
	   * so later broadcasts are ignored.
	   */
	  final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(intent == null)
	    		return;
	    	
	    	String action = intent.getAction();
	    	if(action == null)
	    		return;
	    	
	    	if (action.equals("hande_media")){
	    		mActivityIndicator.setVisibility(View.INVISIBLE);
	    		initUIScreenshotAndWebView();
        		Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					public void run() {
						mViewPager.requestLayout();
						mViewPager.setCurrentItem(0, true);
					}
				}, 50);
    			unregisterReceivers(this);
        	}
	    }
	  };
	  
	  /**
	   * Handles the broadcast for the trial chosen in the try dialog. Feature 1 (nav plus) records
	   * a counter with start 0 and count 0, then closes through handleChart and refreshes
	   * products. Feature 2 (ENM) and feature 0 (map options) record the start as now and open the
	   * map screen with the matching extra.
	   */
	  final BroadcastReceiver trialReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	if(intent == null)
		    		return;
		    	
		    	String action = intent.getAction();
		    	
		    	if (action != null && action.equals("navplus_trial_notification")){
		    		BackedupCountersManager.getInstance().backupTrialCounter(
		    				1,
		    				System.currentTimeMillis(),
		    				0,
		    				true,
		    				0,
		    				mNavPlus.getmStore_ID());
		    		handleChart(mInAppBillingProduct);
		    		InAppProductsManager.getInstance().GetProducts(null, true, null);//to refresh UI
		    	}
		    	if(action != null && action.equals("start_enm_trial")) {
		    		BackedupCountersManager.getInstance().backupTrialCounter(
		    				2,
		    				System.currentTimeMillis(),
		    				System.currentTimeMillis(),
		    				true,
		    				0,
		    				mInAppBillingProduct.getmStore_ID());
		    		SettingsData settings = SettingsData.getInstance(context);
		    		Intent startTrial;
		    		// The map screen is the Google Maps activity when the overlay setting is
		    		// GOOGLE, and MainActivity otherwise; CLEAR_TOP brings an existing instance
		    		// forward instead of stacking a new one.
		    		if (settings.mapOverlayV2 == MapOptionsWorker.MapOverlay.GOOGLE)
		    			startTrial = new Intent(context, GoogleMapsMainActivity.class);
		    		else
		    			startTrial = new Intent(context, MainActivity.class);
		    		startTrial.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		startTrial.putExtra(ENM_TRIAL_STARTED, true);
		    		startActivity(startTrial);
		    	}if(action != null && action.equals("start_mo_trial")) {
		    		BackedupCountersManager.getInstance().backupTrialCounter(
		    				0,
		    				System.currentTimeMillis(),
		    				System.currentTimeMillis(),
		    				true,
		    				0,
		    				mInAppBillingProduct.getmStore_ID());
		    		SettingsData settings = SettingsData.getInstance(context);
		    		Intent startTrial;
		    		if (settings.mapOverlayV2 == MapOptionsWorker.MapOverlay.GOOGLE)
		    			startTrial = new Intent(context, GoogleMapsMainActivity.class);
		    		else
		    			startTrial = new Intent(context, MainActivity.class);
		    		
		    		startTrial.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		startTrial.putExtra(MO_TRIAL_STARTED, true);
		    		startActivity(startTrial);
		    	}
	    		// Runs for any action, so after any broadcast the try button is gone and the
	    		// purchase buttons are pinned to the bottom again.
	    		mTryProductButton.setVisibility(View.GONE);
	    		setLayoutHidingTryButton();
		    	try {
			    	// An IllegalArgumentException from unregistering is caught and printed;
			    	// onDestroy also unregisters this receiver from the local manager.
			    	unregisterReceiver(this);
		    	} catch(IllegalArgumentException e) {e.printStackTrace();}
		    }
	   };

	   
	    /**
	     * The start, resume, pause, stop and restart overrides only log and defer to the
	     * superclass.
	     */
	    @Override
	    protected void onResume() {
	      Log.d(TAG, "onResume");
	      super.onResume();
	    }
	    
	    @Override
		protected void onPause() {
	      Log.d(TAG, "onPause");
	      super.onPause();
	    }
	    
	    /**
	     * Releases both local receivers and detaches the pager adapter so its pages are let go
	     * with the screen.
	     */
	    @Override
		protected void onDestroy() {
	      Log.d(TAG, "onDestroy");
	      unregisterReceivers(downloadReceiver);
	      unregisterReceivers(trialReceiver);
	      if (mViewPager != null) mViewPager.setAdapter(null);
	      super.onDestroy();
	    }
	    
	    @Override
		protected void onStart() {
	      Log.d(TAG, "onStart");
	      super.onStart();
	    }
	    
	    @Override
		protected void onStop() {
	      Log.d(TAG, "onStop");
	      super.onStop();
	    }
	    
	    @Override
		protected void onRestart() {
	      Log.d(TAG, "onRestart"); 
	      super.onRestart();
	    }
	    
	    /**
	     * Forwards configuration changes to the media adapter so its pages can react; the coverage
	     * adapter is not told.
	     */
	    @Override
		public void onConfigurationChanged(Configuration newConfig) {
	    	super.onConfigurationChanged(newConfig);
	    	if(mediaAdapter != null)
	    		mediaAdapter.onConfigurationChanged();
	    }
}
