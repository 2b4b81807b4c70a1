package it.brinotor.navinapp;

import android.content.Context;
import android.text.format.DateFormat;

import it.brinotor.resources.R;

import java.util.Date;
import java.util.Vector;

/**
 * A product of the in-app store. The chart engine fills the m* fields by name when it lists the
 * products; the manager adds the store's price, the purchase flags and the list position.
 */
public class InAppBillingProduct {

	/** Brinotor product ids (mBrinotor_Product_Id). */
	public static final int MAP_OPTIONS = 1;
	public static final int AUTO_ROUTING = 2;
	public static final int NAV_MODULE = 3;
	public static final int CHART = 4;
	public static final int NAV_PLUS = 5;
	public static final int APP = 6;
	public static final int WEB = 8;

	/** In-app product types (mInApp_Product_Type): one-time, consumable and yearly subscription. */
	public static final int NON_CONSUMABLE = 0;
	public static final int CONSUMABLE = 1;
	public static final int SUBSCRIPTION = 2;

	private static final long DAY = 24L * 60 * 60 * 1000;

	private String mStore_ID = "";
	private String mProduct_Name = "";
	private String mDescription = "";
	private String mIcon_Url = "";
	private String mIcon_Local_Path = null;
	private String mVideo_Url = "";
	private String mRegion_Code = "";
	private String mTransaction_ID = "";
	private String mPrice = "";
	private int mBrinotor_Product_Id;
	private int mInApp_Product_Type;
	private int mPriority;
	/** Days left before a subscription expires. */
	private int mRemaining_Duration;
	private Vector<String> mScreenshot_Urls_Vector = new Vector<String>();
	private Vector<String> mNeeds_Product_Vector = new Vector<String>();
	private boolean mBought;
	private boolean mExpired;
	private boolean mFake;
	private boolean mIs_Purchasable;
	private boolean mLocked;

	private String mProductInternalType = "";
	private boolean mShowableFlag;
	private boolean mGooglePlayBought;
	private boolean mIsAnOldBundle;
	private int mPosition;

	public InAppBillingProduct() {
	}

	public String getmStore_ID() { return mStore_ID; }
	public String getmProduct_Name() { return mProduct_Name; }
	public String getmDescription() { return mDescription; }
	public String getmIcon_Url() { return mIcon_Url; }
	public String getmIcon_Local_Path() { return mIcon_Local_Path; }
	public void setmIcon_Local_Path(String path) { mIcon_Local_Path = path; }
	public String getmVideo_Url() { return mVideo_Url; }
	public String getmRegion_Code() { return mRegion_Code; }
	public String getmTransaction_ID() { return mTransaction_ID; }
	public String getmPrice() { return mPrice; }
	public void setmPrice(String price) { mPrice = price; }
	public int getmBrinotor_Product_Id() { return mBrinotor_Product_Id; }
	public int getmInApp_Product_Type() { return mInApp_Product_Type; }
	public int getmPriority() { return mPriority; }
	public int getmRemaining_Duration() { return mRemaining_Duration; }
	public Vector<String> getmScreenshot_Urls_Vector() { return mScreenshot_Urls_Vector; }
	public Vector<String> getmNeeds_Product_Vector() { return mNeeds_Product_Vector; }
	public boolean ismBought() { return mBought; }
	public void setmBought(boolean bought) { mBought = bought; }
	public boolean ismExpired() { return mExpired; }
	public boolean ismFake() { return mFake; }
	public boolean ismIs_Purchasable() { return mIs_Purchasable; }
	public boolean ismLocked() { return mLocked; }
	public String getmProductInternalType() { return mProductInternalType; }
	public void setmProductInternalType(String type) { mProductInternalType = type; }
	public boolean ismShowableFlag() { return mShowableFlag; }
	public void setmShowableFlag(boolean showable) { mShowableFlag = showable; }
	public boolean isGooglePlayBought() { return mGooglePlayBought; }
	public void setGooglePlayBought(boolean bought) { mGooglePlayBought = bought; }
	public boolean isAnOldBundle() { return mIsAnOldBundle; }
	public void setIsAnOldBundle(boolean oldBundle) { mIsAnOldBundle = oldBundle; }
	public void setPosition(int position) { mPosition = position; }

	public boolean isChart() { return mBrinotor_Product_Id == CHART; }
	public boolean isApp() { return mBrinotor_Product_Id == APP; }
	public boolean isNavPlus() { return mBrinotor_Product_Id == NAV_PLUS; }
	public boolean isENM() { return mBrinotor_Product_Id == NAV_MODULE; }
	public boolean isMapOptions() { return mBrinotor_Product_Id == MAP_OPTIONS; }

	/** Consumables and subscriptions are consumed on the store so that they can be bought again. */
	public boolean isConsumable() { return mInApp_Product_Type != NON_CONSUMABLE; }

	public boolean isForRegion(String regionCode) { return mRegion_Code.equals(regionCode); }

	/** An owned, unexpired product fulfils the products that need it. */
	public boolean isSatisfyingPrerequisite() { return mBought && !mExpired; }

	/**
	 * Bought for real: the store or the products server (its transaction) holds the purchase. A
	 * product only marked bought by a running nav plus trial is not.
	 */
	public boolean isBoughtFlagShowable() { return mBought && (mGooglePlayBought || !mTransaction_ID.isEmpty()); }

	public int provideBoughtText() { return isNavPlus() ? R.string.nav_plus_bought : R.string.product_bought; }

	/** The expiry date, mRemaining_Duration days from today, in the user's date format. */
	public String provideFormattedExpiredDate(Context context) {
		return DateFormat.getDateFormat(context).format(new Date(System.currentTimeMillis() + mRemaining_Duration * DAY));
	}
}
