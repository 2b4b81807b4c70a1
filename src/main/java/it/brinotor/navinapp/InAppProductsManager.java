/*
 * Keeps the in-app product catalogue for the navigation app. It combines product lists from a
 * native layer with prices and purchases from Google Play billing. Native calls return an integer
 * request id, and the later callbacks (handleProductsList, handleProductPurchased,
 * handleProductPurchaseDeleted, handleProductResource, errorUpdate) use that id to find and remove
 * the listener stored for it. Every incoming product list passes through organizeProducts, which
 * rebuilds the purchased, purchasable, chart, app and upgrade collections. The first list after
 * start-up sends the SKUs to GooglePlayProductsManager, and onSetupComplete then merges Play data,
 * restores or deletes purchases, and enables bought regions. Callers must run initialize before
 * getInstance, and Configure must succeed before any server request is accepted.
 */
package it.brinotor.navinapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.product.predicate.ProductIsActive;
import it.brinotor.product.predicate.ProductIsActiveAndNotExpiringWithinDayLimit;
import it.brinotor.product.predicate.ProductsForGivenRegions;
import it.brinotor.target.TargetCostants;
import it.brinotor.utils.MD5;
import it.brinotor.v3inappbilling.BillingManager;
import it.brinotor.v3inappbilling.Purchase;
import it.brinotor.v3inappbilling.SkuDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galberio.NativeObject;

/**
 * Extends NativeObject so the constructor's init(this) can register the instance with the native
 * side. Implements OnSetupComplete so ConfigureGooglePlay can pass itself as the billing setup
 * listener.
 */
public class InAppProductsManager extends NativeObject implements GooglePlayProductsManager.OnSetupComplete {

	private static String TAG = InAppProductsManager.class.getSimpleName();
	private int mLanguage;

	private static InAppProductsManager mInstance = null;

	/**
	 * Static flag, set to true only in onSetupComplete and only after the Play inventory has
	 * loaded. While it is false, handleProductsList sends SKUs to Google Play; once it is true, a
	 * new list only re-enables bought products.
	 */
	private static boolean GooglePlayInfoUpdated = false;

	public static boolean isGooglePlayInfoUpdated() {
		return GooglePlayInfoUpdated;
	}

	public static void setGooglePlayInfoUpdated(boolean googlePlayInfoRequested) {
		GooglePlayInfoUpdated = googlePlayInfoRequested;
	}

	/**
	 * Set only when the native configure call returns 0. While it is false, GetProducts,
	 * RegisterProductPurchase, FakePurchaseProduct and DeleteProductPurchase return -1 without
	 * calling native code.
	 */
	private static boolean configured = false;
	/**
	 * Old bundle chart store ID picked by initStoreIdPrefix; it keeps its empty initial value when
	 * no branch there matches.
	 */
	private String mOldBundleChart = "";
	private boolean mProductsListAvailable = false;

	/**
	 * Decides by suffix alone. For example, "it.brinotor.singleapp.ushmp.npl" ends with "npl" and
	 * returns NAV_PLUS, while an ID ending in ".chart" returns null, so callers must handle null.
	 */
	public static String getUpgradeProductExtension(String store_ID) {
		if (store_ID.endsWith(NAV_PLUS)) {
			return NAV_PLUS;
		} else {
			return null;
		}
	}

	public Vector<InAppBillingProduct> getAllUpgradeProducts() {
		return mProductsAllUpgradesVector;
	}

	/**
	 * Expands a region code into its bundle of sub-region codes and collects every nav-plus
	 * product whose region code is in that bundle. Results follow bundle order first, then
	 * catalogue order.
	 */
	public Vector<InAppBillingProduct> getNavPlusByRegionCode(Context context, String regionCode) {

		// getIdentifier returns 0 when no array resource has this name. getStringArray(0) then
		// throws NotFoundException, and the catch below turns regionCode into a one-element
		// bundle.
		int idArray = context.getResources().getIdentifier(regionCode, "array",
				context.getPackageName());
		String[] bundle;
		try {
			bundle = context.getResources().getStringArray(idArray);
	    } catch (Resources.NotFoundException nfe) {
		    bundle = new String[] {regionCode};
		}
		Vector<InAppBillingProduct> navPlus = new Vector<InAppBillingProduct>();
		// Reads the catalogue through the singleton rather than this, so getInstance must not
		// return null here. An empty catalogue gives an empty result.
		Vector<InAppBillingProduct> chartsProduct = InAppProductsManager.getInstance().getAllNavProductsVector();
		for (int j = 0; j < bundle.length; j++) {
			for (InAppBillingProduct chart : chartsProduct) {
				if (chart.getmRegion_Code().equals(bundle[j]) && chart.isNavPlus()) {
					navPlus.add(chart);
				}
			}
		}
		return navPlus;
	}

	public static final String BRINOTOR_SINGLEAPP = "it.brinotor.singleapp";
	public static final String OLD_BRINOTOR_SINGLEAPP = "it.brinotor.oldsingleapp";
	public static final String BRINOTOR_PLUS = "Brinotor+";

	public static final String MARINE_AND_LAKES = "it.brinotor.singleAppMarineLakes";
	public static final String MARINE_AND_LAKES_HD = "it.brinotor.singleAppMarineLakesHD";
	public static final String MARINE_AUSTRALASIA_AFRICA = "it.brinotor.singleAppAustralasiaAfrica";
	public static final String MARINE_AUSTRALASIA_AFRICA_HD = "it.brinotor.singleAppAustralasiaAfricaHD";
	public static final String MARINE_CARIB_S_AMERICA = "it.brinotor.singleAppCaribSAmerica";
	public static final String MARINE_CARIB_S_AMERICA_HD = "it.brinotor.singleAppCaribSAmericaHD";
	public static final String MARINE_DENMARK_GREENLAND = "it.brinotor.singleAppDenamarkGreenland";
	public static final String MARINE_DENMARK_GREENLAND_HD = "it.brinotor.singleAppDenamarkGreenlandHD";
	public static final String MARINE_EUROPE = "it.brinotor.singleAppEurope";
	public static final String MARINE_EUROPE_HD = "it.brinotor.singleAppEuropeHD";
	public static final String MARINE_OCEANIA = "it.brinotor.singleAppOceania";
	public static final String MARINE_OCEANIA_HD = "it.brinotor.singleAppOceaniaHD";
	public static final String MARINE_UK_HOLLAND = "it.brinotor.singleAppUKHolland";
	public static final String MARINE_UK_HOLLAND_HD = "it.brinotor.singleAppUKHollandHD";
	public static final String MARINE_USA = "it.brinotor.singleAppUsa";
	public static final String MARINE_USA_CANADA = "it.brinotor.singleAppUsaCanada";
	public static final String MARINE_USA_CANADA_HD = "it.brinotor.singleAppUsaCanadaHD";
	public static final String MARINE_USA_HD = "it.brinotor.singleAppUsaHD";

	public static final String USA_SUFFIX = "us";
	public static final String USA_HD_SUFFIX = "ushd";
	public static final String USA_CANADA_SUFFIX = "usc";
	public static final String USA_CANADA_HD_SUFFIX = "uschd";
	public static final String EU_SUFFIX = "eu";
	public static final String EU_HD_SUFFIX = "euhd";
	public static final String CARIB_S_AMERICA_SUFFIX = "csa";
	public static final String CARIB_S_AMERICA_HD_SUFFIX = "csahd";
	public static final String OCEANIA_SUFFIX = "anz";
	public static final String OCEANIA_HD_SUFFIX = "anzhd";
	public static final String DENMARK_GREENLAND_SUFFIX = "dg";
	public static final String DENMARK_GREENLAND_HD_SUFFIX = "dghd";
	public static final String AUSTRALASIA_AFRICA_SUFFIX = "aa";
	public static final String AUSTRALASIA_AFRICA_HD_SUFFIX = "aahd";
	public static final String UK_HOLLAND_SUFFIX = "ukh";
	public static final String UK_HOLLAND_HD_SUFFIX = "ukhhd";

	/**
	 * Static prefixes written by initStoreIdPrefix from the constructor. Until an instance has
	 * been built they are null, and getNavModuleStoreID would then return "nullenm".
	 */
	public static String storeIdPrefix;
	public static String storeIdPrefixHD;

	public static final String OLD_USA_CHART = "it.brinotor.oldsingleappus.chart";
	public static final String OLD_USA_HD_CHART = "it.brinotor.oldsingleappushd.chart";
	public static final String OLD_EUROPE_CHART = "it.brinotor.oldsingleappeu.chart";
	public static final String OLD_EUROPE_HD_CHART = "it.brinotor.oldsingleappeuhd.chart";
	public static final String OLD_DENMARK_GREENLAND_CHART = "it.brinotor.oldsingleappdg.chart";
	public static final String OLD_DENMARK_GREENLAND_HD_CHART = "it.brinotor.oldsingleappdghd.chart";
	public static final String OLD_USA_CANADA_CHART = "it.brinotor.oldsingleappusc.chart";
	public static final String OLD_USA_CANADA_HD_CHART = "it.brinotor.oldsingleappuschd.chart";
	public static final String OLD_CARIB_S_AMERICA_CHART = "it.brinotor.oldsingleappcsa.chart";
	public static final String OLD_CARIB_S_AMERICA_HD_CHART = "it.brinotor.oldsingleappcsahd.chart";
	public static final String OLD_OCEANIA_CHART = "it.brinotor.oldsingleappanz.chart";
	public static final String OLD_OCEANIA_HD_CHART = "it.brinotor.oldsingleappanzhd.chart";
	public static final String OLD_UK_HOLLAND_CHART = "it.brinotor.oldsingleappukh.chart";
	public static final String OLD_UK_HOLLAND_HD_CHART = "it.brinotor.oldsingleappukhhd.chart";
	public static final String OLD_AUSTRALASIA_AFRICA_CHART = "it.brinotor.oldsingleappaa.chart";
	public static final String OLD_AUSTRALASIA_AFRICA_HD_CHART = "it.brinotor.oldsingleappaahd.chart";



	public static final String MAP_OPTION = "mo";
	public static final String NAV_MODULE = "enm";

	public static final String AUTO_ROUTING = "ar";

	public static final String NAV_PLUS = "npl";
	/**
	 * Evaluates to "it.brinotor.singleapp.npl". initializeFakeStoreID returns it for the NAV_PLUS
	 * extension.
	 */
	public static final String FAKE_NAV_PLUS_STORE_ID = BRINOTOR_SINGLEAPP + ".npl";

	public static final String CHART = ".chart";
	public static final String APP_TYPE = "APP";
	public static final String CHART_TYPE = "CHART";
	public static final String UPGRADE_TYPE = "UPGRADE";
	public static final String PURCHASED_TYPE = "PURCHASED";
	public static final String WEB_TYPE = "WEB";
	
	public static final String CHART_EXTENSION = "chart";

	public static final int NAV_PLUS_DAYS_EXPIRATION_LIMIT_TO_SHOW_INVITATION = 30;

	/**
	 * Store ID is the region prefix plus the module code. With the prefix "it.brinotor.singleapp."
	 * the result is "it.brinotor.singleapp.enm".
	 */
	public static String getNavModuleStoreID() {
		return storeIdPrefix + NAV_MODULE;
	}

	public static String getMapOptionStoreID() {
		return storeIdPrefix + MAP_OPTION;
	}

	private Application mApplication = null;
	private Activity mActivity = null;
	/**
	 * Upper bound, in seconds, that ConfigureGooglePlay waits for the main thread to accept the
	 * SKU list.
	 */
	private static final long LOCK_TIMEOUT = 4;//seconds

	/**
	 * Static and rebuilt on every organizeProducts call. setProductPurchaseStatus and
	 * handleProductsList also add to it or remove from it directly, so it can change between two
	 * rebuilds.
	 */
	private static Vector<InAppBillingProduct> mAllNavProductsPurchasedVector = null;
	private Vector<InAppBillingProduct> mAllNavProductsVector = null;
	private Vector<InAppBillingProduct> mAllNavProductsPurchasableVector = null;
	/**
	 * Maps CHART_TYPE, UPGRADE_TYPE and APP_TYPE to the sorted per-type vectors. It is replaced
	 * only when a non-empty catalogue is organized, and it is the map handed to list listeners.
	 */
	private static HashMap<String, Vector<InAppBillingProduct>> mAllProductsMap = null;

	/**
	 * Lookup by store ID, filled in populateVectors. This class only adds or overwrites entries,
	 * so IDs from an earlier catalogue remain resolvable.
	 */
	private static HashMap<String, InAppBillingProduct> mProductsByStoreID = new HashMap<String, InAppBillingProduct>();
	private static HashMap<String, SkuDetails> mSkuDetailsByStoreID = new HashMap<String, SkuDetails>();
	/**
	 * Play Purchase objects keyed by SKU, filled from BillingManager or setProductPurchase.
	 * restorePurchases and deleteAllPurchases read them.
	 */
	private HashMap<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	private Vector<InAppBillingProduct> mProductsChartsVector = null;
	private Vector<InAppBillingProduct> mProductsAppsVector = null;
	private Vector<InAppBillingProduct> mProductsUpgradesVector = null;

	private static boolean mSetupComplete = false;
	public static boolean isSetupComplete() {
		return mSetupComplete;
	}

	/**
	 * Holds every upgrade, including non-purchasable ones. mProductsUpgradesVector holds only the
	 * purchasable upgrades.
	 */
	private Vector<InAppBillingProduct> mProductsAllUpgradesVector = null;

    /**
     * Each map keys a caller's listener by the request id from the matching native call. The entry
     * is removed once its result or error callback has run.
     */
    private HashMap<Integer, NavInAppProductsListRequest> mProductsListInterfaceListeners = new HashMap<Integer, NavInAppProductsListRequest>();
    private HashMap<Integer, NavInAppProductsResourcesRequest> mProductsResourcesInterfaceListeners = new HashMap<Integer, NavInAppProductsResourcesRequest>();
    private HashMap<Integer, NavInAppProductPurchased> mProductPurchasedInterfaceListeners = new HashMap<Integer, NavInAppProductPurchased>();
	/**
	 * Play purchases to consume once the native side confirms the purchase request with the same
	 * id. errorUpdate drops the entry when that request fails.
	 */
	private HashMap<Integer, Purchase> mProductsToConsume = new HashMap<Integer, Purchase>();

	GooglePlayProductsManager.OnSetupComplete onSetupCompleteListener = null;

	private GooglePlayProductsManager gpProductsManager = null;

	/**
	 * The native init must run before anything else can call the native methods. The store prefix
	 * is set next because other code builds store IDs from it.
	 */
	public InAppProductsManager(Application application) {
		init(this);
		mApplication = application;
		initStoreIdPrefix();

		gpProductsManager = new GooglePlayProductsManager(mApplication);

		// Overwrites any earlier singleton, so building a second instance directly replaces the
		// one that getInstance returns.
		mInstance = this;
	}

	public static boolean isConfigured() {
		return configured;
	}

	/**
	 * Chooses the old bundle chart and a region tag by comparing MARINE_AND_LAKES with each region
	 * constant. The first equal constant wins, and when none is equal the tag stays empty.
	 */
	private void initStoreIdPrefix() {
		String regionTag = "";

		if (MARINE_AND_LAKES.equals(MARINE_EUROPE_HD)) {
			mOldBundleChart = OLD_EUROPE_HD_CHART;
			regionTag = EU_HD_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_EUROPE)) {
			mOldBundleChart = OLD_EUROPE_CHART;
			regionTag = EU_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_USA_HD)) {
			mOldBundleChart = OLD_USA_HD_CHART;
			regionTag = USA_HD_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_USA)) {
			mOldBundleChart = OLD_USA_CHART;
			regionTag = USA_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_USA_CANADA_HD)) {
			mOldBundleChart = OLD_USA_CANADA_HD_CHART;
			regionTag = USA_CANADA_HD_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_USA_CANADA)) {
			mOldBundleChart = OLD_USA_CANADA_CHART;
			regionTag = USA_CANADA_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_CARIB_S_AMERICA_HD)) {
			mOldBundleChart = OLD_CARIB_S_AMERICA_HD_CHART;
			regionTag = CARIB_S_AMERICA_HD_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_CARIB_S_AMERICA)) {
			mOldBundleChart = OLD_CARIB_S_AMERICA_CHART;
			regionTag = CARIB_S_AMERICA_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_OCEANIA_HD)) {
			mOldBundleChart = OLD_OCEANIA_HD_CHART;
			regionTag = OCEANIA_HD_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_OCEANIA)) {
			mOldBundleChart = OLD_OCEANIA_CHART;
			regionTag = OCEANIA_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_DENMARK_GREENLAND_HD)) {
			mOldBundleChart = OLD_DENMARK_GREENLAND_HD_CHART;
			regionTag = DENMARK_GREENLAND_HD_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_DENMARK_GREENLAND)) {
			mOldBundleChart = OLD_DENMARK_GREENLAND_CHART;
			regionTag = DENMARK_GREENLAND_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_AUSTRALASIA_AFRICA_HD)) {
			mOldBundleChart = OLD_AUSTRALASIA_AFRICA_HD_CHART;
			regionTag = AUSTRALASIA_AFRICA_HD_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_AUSTRALASIA_AFRICA)) {
			mOldBundleChart = OLD_AUSTRALASIA_AFRICA_CHART;
			regionTag = AUSTRALASIA_AFRICA_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_UK_HOLLAND_HD)) {
			mOldBundleChart = OLD_UK_HOLLAND_HD_CHART;
			regionTag = UK_HOLLAND_HD_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_UK_HOLLAND)) {
			mOldBundleChart = OLD_UK_HOLLAND_CHART;
			regionTag = UK_HOLLAND_SUFFIX;
		} else if (MARINE_AND_LAKES.equals(MARINE_AND_LAKES_HD)) {
			regionTag = "hd";
		}
		// The tag sits between the base package ID and a dot. For example, tag "eu" gives
		// "it.brinotor.singleappeu.", and an empty tag gives "it.brinotor.singleapp.".
		storeIdPrefix = BRINOTOR_SINGLEAPP + regionTag + ".";
		storeIdPrefixHD = BRINOTOR_SINGLEAPP + regionTag + ".";
	}

	/**
	 * Lazy singleton creation. Later calls ignore their argument and return the first instance.
	 */
	public static InAppProductsManager initialize(Application application) {
		if (mInstance == null)
			mInstance = new InAppProductsManager(application);

		return mInstance;
	}

	/**
	 * Retrieve the current instance of the inAppProductsManager
	 *
	 * @return The current instance loaded during the initialization
	 */
	public static InAppProductsManager getInstance() {
		// Returns null instead of throwing, so every caller that dereferences the result depends
		// on initialize having run first.
		if (mInstance == null) {
			Log.e(TAG, "Call initialize before");
			return null;
		}

		return mInstance;
	}


	private native void init(InAppProductsManager inAppProductsManager);

	@Override
    protected void free() {
		
	}

	private native boolean setUserToken(String userToken);

	private native boolean getProductDetails(String storeId, InAppBillingProduct product);

	private native int deleteProductPurchase(String storeId);

	private native int fakePurchaseProduct(String storeId, String transactionId);

	private native int purchaseProduct(String storeId, String receipt, String linkedTransactionId);

	private native int getProductResources(String storeId, Vector<String> resourceUrls);

	/**
	 * A non-null outProducts is the cached read used by GetCachedProducts. GetProducts passes null
	 * and keeps only the returned request id for the later handleProductsList callback.
	 */
	private native int getProducts(Vector<InAppBillingProduct> outProducts, int language, boolean refreshServer);

	private native int configure(String appName,
								 String appVersion,
								 String appLanguage,
								 String appToken,
								 String userToken,
								 String downloadPath,
								 String cachePath,
								 String serverAddress,
								 int appPlatform,
								 Vector<String> unmanagedRegions);

	/**
	 * Start-up path run from Configure. It reads the cached catalogue, builds all collections from
	 * it, and enables regions for bought products before any server reply arrives.
	 */
	private void initializeWithCachedProducts() {
		Vector<InAppBillingProduct> inAppProducts = new Vector<InAppBillingProduct>();

		GetCachedProducts(inAppProducts);
		organizeProducts(inAppProducts);

		enablePurchasedProducts(inAppProducts);
	}


	/**
	 * Always true outside boating mode. In boating mode it needs a loaded catalogue with at least
	 * one bought product, and the purchased vector is non-null whenever organizeProducts has run.
	 */
	public boolean hasPurchasedProduct() {
		return !ApplicationCommonCostants.isBoating() ||
				(mAllNavProductsVector != null && !mAllNavProductsPurchasedVector.isEmpty());
	}

	public static HashMap<String, Vector<InAppBillingProduct>> getProductsMap() {
		return mAllProductsMap;
	}

	public InAppBillingProduct getProductByStoreID(String storeID) {
		return mProductsByStoreID.get(storeID);
	}

	public void setProductSkuDetails(String storeID, SkuDetails skuDetails) {
		mSkuDetailsByStoreID.put(storeID, skuDetails);
	}

	public void setProductPurchase(String storeID, Purchase purchase) { mPurchases.put(storeID, purchase); }

	public Purchase getProductPurchase(String storeID) { return mPurchases.get(storeID); }

	/**
	 * Updates both bought flags and keeps the purchased vector free of duplicates. Before the
	 * first organizeProducts call that vector is null, so only the flags change.
	 */
	public synchronized void setProductPurchaseStatus(InAppBillingProduct product, boolean purchased)
	{
		product.setmBought(purchased);
		//For consistency
		product.setGooglePlayBought(purchased);

		//force refresh whenever a product is purchased
		if (mAllNavProductsPurchasedVector != null) {
			if (purchased) {
				if (!mAllNavProductsPurchasedVector.contains(product)) {
					mAllNavProductsPurchasedVector.add(product);
				}
			} else {
				if (mAllNavProductsPurchasedVector.contains(product)) {
					mAllNavProductsPurchasedVector.remove(product);
				}
			}
		}
	}

	public void giftProducts()
	{}

	/**
	 * Builds the transaction ID for fake old bundle purchases from an MD5 of the device account
	 * name. Account names are filtered through the platform e-mail pattern.
	 */
	private String getPrimaryAccountHash()
	{
		String inProducts_BundleTransactionID="";
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		AccountManager accountManager = AccountManager.get(BrinotorApplication.getAppContext());
		Account[] accounts = accountManager.getAccounts();
		// Each matching account overwrites the previous one, so the last e-mail-like account wins.
		// With no match, the empty initial value is hashed.
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				inProducts_BundleTransactionID = account.name;
			}
		}

		String hashedInProducts_BundleTransactionID = MD5.getHash(inProducts_BundleTransactionID);
		return hashedInProducts_BundleTransactionID;
	}

	/**
	 * Requires the per-type vectors created by productsOrganizationListCreation just before it,
	 * otherwise the add calls fail on null. It also fills mProductsByStoreID and sets each
	 * product's internal type, which ConfigureGooglePlay later filters on.
	 */
	private synchronized void populateVectors()
	{
		boolean uschmpPurchased = false;
		InAppBillingProduct usaChartProduct = null;
		InAppBillingProduct usaNplProduct = null;

		for (InAppBillingProduct tmpProduct : mAllNavProductsVector) {
			//Filling the products map
			mProductsByStoreID.put(tmpProduct.getmStore_ID(), tmpProduct);

			if (tmpProduct.isChart()) {
				tmpProduct.setmProductInternalType(CHART_TYPE);
				// Charts always go into the chart vector. They are only flagged showable when
				// purchasable or an old bundle, whereas apps and upgrades enter their vectors only
				// when purchasable.
				if (tmpProduct.ismIs_Purchasable() || tmpProduct.isAnOldBundle()) {
					tmpProduct.setmShowableFlag(true);
				}
				mProductsChartsVector.add(tmpProduct);
			} else if (tmpProduct.isApp()) {
				tmpProduct.setmProductInternalType(APP_TYPE);
				if (tmpProduct.ismIs_Purchasable()) {
					tmpProduct.setmShowableFlag(true);
					mProductsAppsVector.add(tmpProduct);
				}
			}else {//Upgrade
				tmpProduct.setmProductInternalType(UPGRADE_TYPE);
				if (tmpProduct.ismIs_Purchasable()) {
					tmpProduct.setmShowableFlag(true);
					mProductsUpgradesVector.add(tmpProduct);
				}
				mProductsAllUpgradesVector.add(tmpProduct);
			}

			// Skipped when MARINE_AND_LAKES equals either USA constant. Otherwise it records
			// whether any store ID ending in "uschmp.chart" or "uschmphd.chart" is bought, and
			// remembers the last "ushmp" chart and npl products seen.
			if (!MARINE_AND_LAKES.equals(MARINE_USA) && !MARINE_AND_LAKES.equals(MARINE_USA_HD)) {
				if (tmpProduct.getmStore_ID().endsWith("uschmp.chart") ||
						tmpProduct.getmStore_ID().endsWith("uschmphd.chart")) {
					if (tmpProduct.ismBought())
						uschmpPurchased = true;
				}
				if (tmpProduct.getmStore_ID().endsWith("ushmp.chart") ||
						tmpProduct.getmStore_ID().endsWith("ushmphd.chart")) {
					usaChartProduct = tmpProduct;
				}

				if (tmpProduct.getmStore_ID().endsWith("ushmp.npl") ||
						tmpProduct.getmStore_ID().endsWith("ushmphd.npl")) {
					usaNplProduct = tmpProduct;
				}
			}
		}
		// Runs after the loop so catalogue order does not matter. A bought uschmp chart marks the
		// ushmp chart and npl products as bought and hides them from display.
		if (uschmpPurchased) {
			if (usaChartProduct!= null) {
				usaChartProduct.setmShowableFlag(false);
				usaChartProduct.setmBought(true);
			}
			if (usaNplProduct!= null)
			{
				usaNplProduct.setmShowableFlag(false);
				usaNplProduct.setmBought(true);
			}
		}
	}

	/**
	 * Copies Play SKU details and purchases into the static maps, skipping SKUs without details.
	 * It then re-applies prices and Play bought flags to the catalogue through updateProducts.
	 */
	synchronized void addGooglePlayProductsInfo(BillingManager billing) {
		Log.i(TAG, "addGooglePlayProductsInfo (tid): " + Thread.currentThread().getId());
    	List<String> skuList = billing.getProductSkus();
		Log.i(TAG, "addGooglePlayProductsInfo getProductSkus completed (tid): " + Thread.currentThread().getId());
		for (String sku : skuList) {
			SkuDetails skuDetails = billing.getItem(sku);
			if (skuDetails!=null) {
				Log.i(TAG, "GP found product " + sku);
				mSkuDetailsByStoreID.put(sku, skuDetails);
				Purchase purchase = billing.getPurchase(sku);
				if (purchase!=null) {
					Log.i(TAG, "GP found purchase for product " + sku);
					mPurchases.put(sku, purchase);
				}
			}
		}
		updateProducts();
	}

	/**
	 * Sets the price from Play details for each catalogue product that has them. It sets the Play
	 * bought flag only to true and never clears it, so a product stays marked until
	 * setProductPurchaseStatus changes it.
	 */
	private synchronized void updateProducts()
	{
		for (InAppBillingProduct product : mAllNavProductsVector) {
			SkuDetails skuDetails = mSkuDetailsByStoreID.get(product.getmStore_ID());

			if (skuDetails!=null) {
				product.setmPrice(skuDetails.getPrice());

				Purchase purchase = mPurchases.get(product.getmStore_ID());
				if (purchase!=null) {
					// 0 = purchased
					if (purchase.getPurchaseState() == 0) {
						product.setGooglePlayBought(true);
					}
				}
			}
		}
	}

	/**
	 * Joins the first two digit runs with a dot. For example, "4,99 €" gives "4.99". A price with
	 * fewer than two digit runs makes LinkedList.get throw IndexOutOfBoundsException.
	 */
	private String getParsedPriceFromGoogleReturnedOne(String price)
	{
		LinkedList<String> numbers = new LinkedList<String>();
		Pattern number = Pattern.compile("\\d+");
		Matcher m = number.matcher(price);

		while (m.find()) {
			numbers.add(m.group());
		}

		return numbers.get(0) + "." + numbers.get(1);
	}

	/**
	 * Writes each product's index in the given sorted vector as its position. Positions are
	 * therefore relative to one type's vector, and a chart and an app can share position 0.
	 */
	private synchronized void setProductsPositionRelativeToSpecificVector(Vector<InAppBillingProduct> specificVectorProducts)
	{
		if (specificVectorProducts.size() > 0) {
			for (int i = 0; i < specificVectorProducts.size(); i++) {
				InAppBillingProduct tmpProduct = specificVectorProducts.get(i);
				tmpProduct.setPosition(i);

			}
		}
	}
	
	/**
	 * Does nothing for a null or empty catalogue, so the previous per-type vectors and
	 * mAllProductsMap stay in place in that case. Otherwise it recreates them, fills them, sorts
	 * them and numbers them.
	 */
	private synchronized void productsOrganizationListCreation() {
		if (mAllNavProductsVector != null && mAllNavProductsVector.size() > 0) {
            mProductsChartsVector = new Vector<InAppBillingProduct>();
            mProductsAppsVector = new Vector<InAppBillingProduct>();
            mProductsUpgradesVector = new Vector<InAppBillingProduct>();
			mProductsAllUpgradesVector = new Vector<InAppBillingProduct>();
            mAllProductsMap = new HashMap<String, Vector<InAppBillingProduct>>();
			
			populateVectors();

			// Orders by product type ascending, then priority descending, then name. For example,
			// two products of type 1 with priorities 5 and 2 sort as priority 5 first, and equal
			// priorities fall back to alphabetical name.
			Comparator<InAppBillingProduct> byProductType = new Comparator<InAppBillingProduct>() {
				@Override
				public int compare(InAppBillingProduct product1, InAppBillingProduct product2) {
					if (product1.getmInApp_Product_Type() < product2.getmInApp_Product_Type()) {
						return -1;
					} else if (product2.getmInApp_Product_Type() < product1.getmInApp_Product_Type()) {
						return 1;
					} else {
						// higher priorities first
						if (product1.getmPriority() > product2.getmPriority()) {
							return -1;
						} else if (product2.getmPriority() > product1.getmPriority()) {
							return 1;
						} else {
							return product1.getmProduct_Name().compareTo(product2.getmProduct_Name());
						}
					}
				}
			};
			if (mProductsChartsVector != null && mProductsChartsVector.size() > 0)
				Collections.sort(mProductsChartsVector, byProductType);
			if (mProductsAppsVector != null && mProductsAppsVector.size() > 0)
				Collections.sort(mProductsAppsVector, byProductType);
			if (mProductsUpgradesVector != null && mProductsUpgradesVector.size() > 0)
				Collections.sort(mProductsUpgradesVector, byProductType);
			
			setProductsPositionRelativeToSpecificVector(mProductsChartsVector);
	       	setProductsPositionRelativeToSpecificVector(mProductsUpgradesVector);
	       	setProductsPositionRelativeToSpecificVector(mProductsAppsVector);
	       	
	       	mAllProductsMap.put(CHART_TYPE, mProductsChartsVector);
	       	mAllProductsMap.put(UPGRADE_TYPE, mProductsUpgradesVector);
	       	mAllProductsMap.put(APP_TYPE, mProductsAppsVector);
		}
	}
	
	/**
	 * Appends to the vector organizeProducts has just recreated; calling it alone would add
	 * duplicates.
	 */
	private synchronized void findNavProductPurchased() {
		if (mAllNavProductsVector != null) {
			for (int i = 0; i<mAllNavProductsVector.size(); i++ )
		     {
				if (mAllNavProductsVector.get(i).ismBought())
				{
					mAllNavProductsPurchasedVector.add(mAllNavProductsVector.get(i));
				}
		     }		
		}
	}
	
	/**
	 * Collects products that are purchasable and not yet bought.
	 */
	private synchronized void findNavProductPurchasable() {
		if (mAllNavProductsVector != null) {
			for (int i = 0; i<mAllNavProductsVector.size(); i++ )
		     {
				if (mAllNavProductsVector.get(i).ismIs_Purchasable())
				{
					if (!mAllNavProductsVector.get(i).ismBought()) {
						mAllNavProductsPurchasableVector.add(mAllNavProductsVector.get(i));
					}
				}
		     }		
		}
	}

    /**
     * Maps the language code to the integer that later getProducts calls send to native code. Any
     * code other than the four listed gets 1.
     */
    public int Configure(String app_name,
						 String app_version,
						 String app_language,
						 String app_token,
						 String user_token,
						 String download_path,
						 String cache_path,
						 String server_address,
                         int app_platform,
						 Vector<String> unmanagedRegions)
    {
		if(app_language.equals("IT"))
			mLanguage = 2;
		else if (app_language.equals("FR"))
			mLanguage = 3;
		else if (app_language.equals("ES"))
			mLanguage = 7;
		else if (app_language.equals("DE"))	
			mLanguage = 4;
		else
			mLanguage = 1;
		int retCode = configure(app_name, app_version, app_language, app_token, user_token, download_path, cache_path, server_address, app_platform, unmanagedRegions);

		if (retCode == 0) {
			configured = true;
		}

		// Runs whether or not configure succeeded, so the cached catalogue is loaded even when
		// server requests will be refused.
		initializeWithCachedProducts();

        return retCode;
    }

    /**
     * Returns -1 without a request when not configured, and the listener is not stored then.
     * Otherwise the listener is stored under the returned id, and handleProductsList or
     * errorUpdate calls it later.
     */
    public int GetProducts(Vector<InAppBillingProduct> outCachedCompleteProducts, boolean refreshServer, NavInAppProductsListRequest listener) {
		int id = -1;

		if (configured) {
			id = getProducts(null, mLanguage, refreshServer);
			Log.i(TAG, "Requesting products with id "+id);
			// Locks the map because handleProductsList and errorUpdate read and remove entries
			// under the same monitor.
			synchronized (mProductsListInterfaceListeners) {
				if (listener!=null) {
					mProductsListInterfaceListeners.put(id, listener);
				}
			}
		}

        return id;
    }

	/**
	 * Cached read with refreshServer false. initializeWithCachedProducts reads the vector as soon
	 * as this returns.
	 */
	public synchronized int GetCachedProducts(Vector<InAppBillingProduct> outCachedCompleteProducts)
    {
		return getProducts(outCachedCompleteProducts, mLanguage, false);
    }
			 
    public void SetUserToken(String userToken) { setUserToken(userToken); }
    
    /**
     * Answers from the local flag only. An unknown store ID counts as not purchased.
     */
    public boolean isProductPurchased(String storeID)
    {
    	boolean ret = false;
		InAppBillingProduct product = mProductsByStoreID.get(storeID);
		if (product!=null) {
			ret = product.ismBought();
		}
		return ret;
    }
    
    /**
     * A null URL returns -1 without any request. The listener is stored even when the native call
     * returns -1.
     */
    public synchronized int GetProductResource(String inProduct_StoreID, String resourceURL, NavInAppProductsResourcesRequest listener) {
   		int id = -1;
		if (resourceURL != null) {
			Vector<String> resourceURLs = new Vector<String>();
			resourceURLs.add(resourceURL);
			id = getProductResources(inProduct_StoreID, resourceURLs);
			if (listener != null) {
				mProductsResourcesInterfaceListeners.put(id, listener);
			}
		}
       	return id;
    }

	public synchronized int GetProductResources(String inProduct_StoreID, Vector<String> inResourcesPartialURL, NavInAppProductsResourcesRequest listener) {
		int id = getProductResources(inProduct_StoreID, inResourcesPartialURL);
		if (listener != null) {
			mProductsResourcesInterfaceListeners.put(id, listener);
		}
		return id;
	}


	/**
	 * Purchase starts on Play, and the outcome reaches the caller only through the OnPurchase
	 * listener. The returned 0 carries no status.
	 */
	public int GPurchaseProduct(Activity act, String storeID, GooglePlayProductsManager.OnPurchase listener) {
		Log.i(TAG, "GP Real purchasing " + storeID);
		gpProductsManager.setOnPurchaseListener(listener);
		gpProductsManager.purchase(act, 0, storeID);
		return 0;
	}
    
    /**
     * Registers the receipt with the native side. When consume is set, it also keeps the Play
     * purchase under the request id so that handleProductPurchased can consume it after
     * confirmation.
     */
    public int NPurchaseProduct(String inProduct_StoreID, String inReceipt, NavInAppProductPurchased listener, Purchase purchase,
								boolean consume, String inProducts_TransactionID) {
        Log.i(TAG, "NV Real purchasing " + inProduct_StoreID + " with receipt " + inReceipt);
    	int reqId = RegisterProductPurchase(inProduct_StoreID, inReceipt, listener, inProducts_TransactionID);
    	if (purchase!=null && consume) {
			Log.i(TAG, "Product to be consumed due to fake purchase" + inProduct_StoreID);
    		mProductsToConsume.put(reqId, purchase);
    	}
    	return reqId;
    }
    
    /**
     * Stores the listener under the native request id, so a later handleProductPurchased or
     * errorUpdate with that id reaches it.
     */
    public int RegisterProductPurchase(String inProduct_StoreID, String inReceipt, NavInAppProductPurchased listener, String linkedTransactionId) {

		int retCode = -1;

		if (configured) {
			retCode = purchaseProduct(inProduct_StoreID, inReceipt, linkedTransactionId);
			if (listener != null) {
				mProductPurchasedInterfaceListeners.put(retCode, listener);
			}
		}
    	return retCode;
    }

    /**
     * Starts a new thread for each purchase so the Play consume call does not run on the caller's
     * thread. No result is reported back.
     */
    public void consumePurchaseAsync(Purchase purchase) {
		final Purchase p =purchase;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				consumePurchase(p);
			}
		});
		thread.start();
	}

    /**
     * Records a purchase on the native side with no Play receipt, using the given transaction ID.
     * handleProductsList uses it for old bundles.
     */
    public int FakePurchaseProduct(String inProduct_StoreID, NavInAppProductPurchased listener, String inProducts_TransactionID) {

		int retCode = -1;

		if (configured) {
			retCode = fakePurchaseProduct(inProduct_StoreID, inProducts_TransactionID);
			if (listener != null) {
				mProductPurchasedInterfaceListeners.put(retCode, listener);
			}
		}

    	return retCode;
    }
	
	/**
	 * Same listener registration as purchases. Completion arrives in handleProductPurchaseDeleted.
	 */
	public int DeleteProductPurchase(String inProduct_StoreID, NavInAppProductPurchased listener) {

		int retCode = -1;

		if (configured) {
			retCode = deleteProductPurchase(inProduct_StoreID);
			if (listener != null) {
				mProductPurchasedInterfaceListeners.put(retCode, listener);
			}
		}

		return retCode;
	}

	public void setProductsSKUs(List<String> productsStoreIDs) {
		gpProductsManager.setProductsSKUs(productsStoreIDs);
	}

	/**
	 * Keeps the listener in onSetupCompleteListener as well as passing it to the Play manager.
	 * ConfigureGooglePlay passes this, so onSetupComplete receives the result.
	 */
	public void requestBillingInformationFromPlay(int id, GooglePlayProductsManager.OnSetupComplete listener) {
		onSetupCompleteListener = listener;
		gpProductsManager.requestBillingInformationFromPlay(id, listener);
	}

	public void consumePurchase(Purchase purchase) {
		gpProductsManager.consumePurchase(purchase);
	}

	/**
	 * Runs only when licensing is disabled. For each catalogue product, it consumes any Play
	 * purchase asynchronously and asks the native side to delete the record, with no listener.
	 */
	private synchronized void deleteAllPurchases() {
		if (!TargetCostants.LICENSING_ENABLED) {
			Vector<InAppBillingProduct> products = getAllNavProductsVector();
			for (InAppBillingProduct product : products) {
				Purchase p = mPurchases.get(product.getmStore_ID());
				if (p != null) {
					Log.i(TAG, "*** Deleting purchase on GP for " + product.getmStore_ID());
					consumePurchaseAsync(p);
				}
				DeleteProductPurchase(product.getmStore_ID(), null);
			}
		}
	}

	/**
	 * A product Play marks as bought but the local side does not is re-registered with a receipt
	 * built from the Play purchase. A consumable not in that state but still purchased on Play is
	 * consumed.
	 */
	public synchronized void restorePurchases() {
    	//We need to restore purchases previously done on GP Play
		Vector<InAppBillingProduct> products = getAllNavProductsVector();
		for (InAppBillingProduct product : products ) {
			boolean isConsumable = product.isConsumable();
			if (!product.ismBought() && product.isGooglePlayBought()) {
				String receipt = "";
				Purchase p = mPurchases.get(product.getmStore_ID());
				if (p!=null) {
					// Escapes quotes so the Play JSON can be embedded as a string. For example,
					// {"a":"b"} becomes {\"a\":\"b\"}, and a quote the JSON already escaped as \"
					// becomes \\\".
					String originalJson = p.getOriginalJson().replace("\"", "\\\"").replace("\\\\\"", "\\\\\\\"");
					receipt = "{\"data\":\"" + originalJson + "\",\"signature\":\"" + p.getSignature() + "\"}";
				}
				Log.i(TAG, "Restoring purchase for product " + product.getmStore_ID());
    			// Passes isConsumable as the consume flag with no Purchase object, so
    			// NPurchaseProduct stores nothing to consume here.
    			NPurchaseProduct(product.getmStore_ID(), receipt, null, null, isConsumable, "");
				// Marks the product bought locally right after sending the request, without
				// waiting for the native confirmation.
				setProductPurchaseStatus(product, true);
			}
			else {//Consume consumable products that are still in purchased state
				if (isConsumable) {
					Purchase p = mPurchases.get(product.getmStore_ID());
					// 0 = purchased
					if (p!= null && p.getPurchaseState()== 0) {
						Log.i(TAG, "Consuming " + product.getmStore_ID() + " at startup");
						consumePurchaseAsync(p);
					}
				}
			}
		}
    }

    /**
     * True only when the store ID is an old chart ID and MARINE_AND_LAKES equals the matching
     * region constant. Each clause pairs one old chart with one region constant.
     */
    public boolean isMyOldBundle(String Store_ID) {

		boolean res = (Store_ID.equals(OLD_EUROPE_HD_CHART) && MARINE_AND_LAKES.equals(MARINE_EUROPE_HD)) ||
				(Store_ID.equals(OLD_EUROPE_CHART) && MARINE_AND_LAKES.equals(MARINE_EUROPE)) ||
				(Store_ID.equals(OLD_USA_HD_CHART) && MARINE_AND_LAKES.equals(MARINE_USA_HD)) ||
				(Store_ID.equals(OLD_USA_CHART) && MARINE_AND_LAKES.equals(MARINE_USA)) ||
				(Store_ID.equals(OLD_USA_CANADA_HD_CHART) && MARINE_AND_LAKES.equals(MARINE_USA_CANADA_HD)) ||
				(Store_ID.equals(OLD_USA_CANADA_CHART) && MARINE_AND_LAKES.equals(MARINE_USA_CANADA)) ||
				(Store_ID.equals(OLD_CARIB_S_AMERICA_HD_CHART) && MARINE_AND_LAKES.equals(MARINE_CARIB_S_AMERICA_HD)) ||
				(Store_ID.equals(OLD_CARIB_S_AMERICA_CHART) && MARINE_AND_LAKES.equals(MARINE_CARIB_S_AMERICA)) ||
				(Store_ID.equals(OLD_OCEANIA_HD_CHART) && MARINE_AND_LAKES.equals(MARINE_OCEANIA_HD)) ||
				(Store_ID.equals(OLD_OCEANIA_CHART) && MARINE_AND_LAKES.equals(MARINE_OCEANIA)) ||
				(Store_ID.equals(OLD_DENMARK_GREENLAND_HD_CHART) && MARINE_AND_LAKES.equals(MARINE_DENMARK_GREENLAND_HD)) ||
				(Store_ID.equals(OLD_DENMARK_GREENLAND_CHART) && MARINE_AND_LAKES.equals(MARINE_DENMARK_GREENLAND)) ||
				(Store_ID.equals(OLD_AUSTRALASIA_AFRICA_HD_CHART) && MARINE_AND_LAKES.equals(MARINE_AUSTRALASIA_AFRICA_HD)) ||
				(Store_ID.equals(OLD_AUSTRALASIA_AFRICA_CHART) && MARINE_AND_LAKES.equals(MARINE_AUSTRALASIA_AFRICA)) ||
				(Store_ID.equals(OLD_UK_HOLLAND_HD_CHART) && MARINE_AND_LAKES.equals(MARINE_UK_HOLLAND_HD)) ||
				(Store_ID.equals(OLD_UK_HOLLAND_CHART) && MARINE_AND_LAKES.equals(MARINE_UK_HOLLAND));

		return res;
    }

    /**
     * Native callback for a product list. It fetches missing icons, fake-purchases old bundles,
     * organizes the list and applies active trials. It then either configures Play or enables
     * bought products, and finally answers the listener stored for inReqID.
     */
    synchronized void handleProductsList(int inReqID, boolean inIsModified, Vector<InAppBillingProduct> inProducts) {

		Log.d(TAG, "handleProductsList: Number of products  "+ inProducts.size());
		for (InAppBillingProduct product : inProducts) {
			String storeID = product.getmStore_ID();
			Log.d(TAG, "Store id: "+ storeID);
			// Fake products and products that already have a local icon are skipped. The icon path
			// is filled later by handleProductResource.
			if (product.getmIcon_Local_Path() == null && !product.ismFake()) {
				GetProductResource(storeID, product.getmIcon_Url(), null);
			}

			if (isMyOldBundle(product.getmStore_ID())) {
				product.setIsAnOldBundle(true);
				// An old bundle without a transaction ID is marked bought on Play and recorded on
				// the native side. The account hash is used as its transaction ID.
				if (product.getmTransaction_ID().equals("")) {
					product.setGooglePlayBought(true);
					FakePurchaseProduct(product.getmStore_ID(), null, getPrimaryAccountHash());
				}
			}
		}

		// Must run before the trial loop, because that loop looks products up by store ID and adds
		// to the purchased vector organizeProducts recreates.
		organizeProducts(inProducts);

		//Now we must set as bought products in trial state
		for (InAppBillingProduct product : inProducts) {
			// A nav-plus product with an active trial counts as bought. The first product in its
			// needs list, if found, is also marked bought and added to the purchased vector.
			if (product.isNavPlus() &&
					BackedupCountersManager.getInstance().isTrialActiveForProduct(product, 1)) {
				product.setmBought(true);
				InAppBillingProduct chart = getProductByStoreID(product.getmNeeds_Product_Vector().get(0));
				if (chart != null) {
					chart.setmBought(true);
					if (mAllNavProductsPurchasedVector!=null) {
						mAllNavProductsPurchasedVector.add(chart);
					}
				}
			}
		}

        if (mAllNavProductsVector != null) {
        	
     		// The first list after start-up hands SKUs to Play, and onSetupComplete enables
     		// products later. After that, bought products are enabled directly.
     		if (!GooglePlayInfoUpdated) {
				ConfigureGooglePlay(mAllProductsMap);
			}
			else {
				enableBoughtProducts();
			}

	        // The listener receives the shared per-type map, not a copy.
	        synchronized (mProductsListInterfaceListeners) {
				NavInAppProductsListRequest listener = mProductsListInterfaceListeners.get(inReqID);
				if (listener != null) {
					Log.i(TAG, "Found listener with id "+inReqID);
					listener.onProductsListReady(mAllProductsMap);
					mProductsListInterfaceListeners.remove(inReqID);
				}
				else {
					Log.i(TAG, "Not found listener with id "+inReqID);
				}
			}
        } else {
            synchronized (mProductsListInterfaceListeners) {
                NavInAppProductsListRequest listener = mProductsListInterfaceListeners.get(inReqID);
                if (listener != null) {
					listener.onProductsListReady(null);
					mProductsListInterfaceListeners.remove(inReqID);
                }
            }
        }

		// Runs after the listener whether or not a catalogue was loaded.
		BackedupCountersManager.getInstance().checkForTrialSession();
    }
    
    /**
     * Returns the live static vector when it exists. A new empty vector is returned only before
     * the first organizeProducts call.
     */
    public static Vector<InAppBillingProduct> getAllNavProductsPurchased() {
		if (mAllNavProductsPurchasedVector != null)
     		return mAllNavProductsPurchasedVector;
     	return new Vector<InAppBillingProduct>();
    }

	/**
	 * The condition groups as bought OR (expired AND NOT activeProductOnly). For example, an
	 * expired unbought "npl" product is included when activeProductOnly is false and excluded when
	 * it is true, and fake products are always excluded.
	 */
	private Vector<InAppBillingProduct> getAllUpgradesPurchasedAndActive(String productExtension, boolean activeProductOnly) {

		Vector<InAppBillingProduct> navUpgradesPurchasedVector = new Vector<InAppBillingProduct>();
		Vector<InAppBillingProduct> tmpProductVector = mAllNavProductsVector;
		if (tmpProductVector != null) {
			for (InAppBillingProduct tmpProduct : tmpProductVector) {
				if (tmpProduct.getmStore_ID().endsWith(productExtension) && !tmpProduct.ismFake() &&
						(tmpProduct.ismBought() || tmpProduct.ismExpired() && !activeProductOnly)) {
					navUpgradesPurchasedVector.add(tmpProduct);
				}
			}
		}
		return navUpgradesPurchasedVector;
	}

	/**
	 * Counts expired upgrades too, so a region whose upgrade has lapsed still returns true.
	 */
	public boolean isProductAvailableForRegion(String regionCode, String productExtension)
    {
    	boolean ret = false;
    	Vector<InAppBillingProduct> navUpgradesPurchasedVector = getAllUpgradesPurchasedAndActive(productExtension, false);
		if (navUpgradesPurchasedVector != null && !navUpgradesPurchasedVector.isEmpty()) {
				for (InAppBillingProduct tmpProduct : navUpgradesPurchasedVector) {
					if (tmpProduct.isForRegion(regionCode)) {
						ret = true;
						break;
					}
				}
    	}
    	return ret;
    }

	/**
	 * Counts only bought upgrades. enablePurchasedProducts and enableBoughtProducts use it to
	 * choose the region filter levels.
	 */
	public boolean isUpgradeAvailableForRegion(String regionCode, String productExtension)
	{
		boolean ret = false;
		Vector<InAppBillingProduct> navUpgradesPurchasedVector = getAllUpgradesPurchasedAndActive(productExtension, true);
		if (navUpgradesPurchasedVector != null && !navUpgradesPurchasedVector.isEmpty()) {
			for (InAppBillingProduct tmpProduct : navUpgradesPurchasedVector) {
				if (tmpProduct.isForRegion(regionCode)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
    
	public Vector<InAppBillingProduct> getAllNavProductsVector() {
     	if (mAllNavProductsVector != null)
     		return mAllNavProductsVector;
     	return new Vector<InAppBillingProduct>();
    }

    /**
     * Calls and removes the purchase listener. It then consumes the Play purchase stored for the
     * same request by NPurchaseProduct, if there is one.
     */
    void handleProductPurchased(int inReqID, String inProductID) {
		Log.d(TAG,"Resource:  "+inProductID);

		NavInAppProductPurchased listener = mProductPurchasedInterfaceListeners.get(inReqID);
        if (listener != null) {
			listener.onNPurchase(inProductID);
			mProductPurchasedInterfaceListeners.remove(inReqID);
		}

		//Check if we have to consume or not the product. If present in the consumable Hashmap then we have to
		Purchase p = mProductsToConsume.get(inReqID);
		if (p!=null) {
			Log.i(TAG, "Request to consume product "+inProductID);
			consumePurchaseAsync(p);
		}

    }

    /**
     * Native callback for DeleteProductPurchase, delivered to the listener stored under the
     * request id.
     */
    void handleProductPurchaseDeleted(int inReqID, String inProductID) {
        Log.d(TAG,"Resource:  "+inProductID + " deleted");
        NavInAppProductPurchased listener = mProductPurchasedInterfaceListeners.get(inReqID);
        if (listener != null) {
            listener.onNPurchaseDeleted(inProductID);
            mProductPurchasedInterfaceListeners.remove(inReqID);
        }
    }

    /**
     * Only paths containing "icon" are stored on the product, and only when no icon path is set
     * yet, so the first icon received is kept. The listener gets the product, or null for an
     * unknown store ID.
     */
    synchronized void handleProductResource(int inReqID, String storeID, int inResourceIdx, String inFullResourcePath) {
        NavInAppProductsResourcesRequest listener = mProductsResourcesInterfaceListeners.get(inReqID);
		InAppBillingProduct product = getProductByStoreID(storeID);
		if (inFullResourcePath.contains("icon")) {
			if (product != null && product.getmIcon_Local_Path() == null) {
				product.setmIcon_Local_Path(inFullResourcePath);
			}
		}
        if (listener != null) {
			listener.onProductResourcesAvailable(storeID, product, inFullResourcePath);
            mProductsResourcesInterfaceListeners.remove(inReqID);
        }
    }

    /**
     * The request id is checked against every listener map, so list, resource and purchase
     * listeners each receive a null result. Any pending consume for that id is dropped.
     */
    synchronized void errorUpdate(int inReqID, int inErrorCodes) {
        Log.d(TAG,"error " + inErrorCodes);
		mProductsToConsume.remove(Integer.valueOf(inReqID));

        NavInAppProductsListRequest productsListListener = mProductsListInterfaceListeners.get(inReqID);
        if (productsListListener != null) {
			productsListListener.onProductsListReady(null);
            synchronized (mProductsListInterfaceListeners) {
                mProductsListInterfaceListeners.remove(inReqID);
            }
        }

        NavInAppProductsResourcesRequest productsResourcesListener = mProductsResourcesInterfaceListeners.get(inReqID);
        if (productsResourcesListener != null) {
            productsResourcesListener.onProductResourcesAvailable(null, null, null);
            mProductsResourcesInterfaceListeners.remove(inReqID);
        }

        NavInAppProductPurchased productPurchasedListener = mProductPurchasedInterfaceListeners.get(inReqID);
        if (productPurchasedListener != null) {
			productPurchasedListener.onNPurchase(null);
            mProductPurchasedInterfaceListeners.remove(inReqID);
        }
    }

    void statusUpdate(int inReqID, int inStatusCode) {
    }

	/**
	 * Collects store IDs of chart and upgrade products, except old bundles and fake ones, for
	 * Play. Play requires the SKUs before billing information can be requested.
	 */
	private void ConfigureGooglePlay(HashMap<String, Vector<InAppBillingProduct>> productsMap)
	{
		Vector<InAppBillingProduct> products = getAllNavProductsVector();
		List<String> productsStoreIDs = new ArrayList<String>();
		for (InAppBillingProduct product : products) {
			String internalType = product.getmProductInternalType();
			if (internalType.equals(InAppProductsManager.CHART_TYPE) ||
				internalType.equals(InAppProductsManager.UPGRADE_TYPE)) {
				if (!isMyOldBundle(product.getmStore_ID()) && !product.ismFake()) {
					Log.i(TAG, "GP asking for following products " + product.getmStore_ID());
					productsStoreIDs.add(product.getmStore_ID());
				}
			}
		}
		Log.d(TAG, "setProductsSKUs from thread:" + Thread.currentThread().getId());
		// The permit starts at zero, so tryAcquire blocks until the main-thread runnable releases
		// it. The finally block releases it even if setProductsSKUs throws.
		final Semaphore semaphore = new Semaphore(0);
		Handler mainHandler = new Handler(Looper.getMainLooper());
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					setProductsSKUs(productsStoreIDs);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Log.d(TAG, "Releasing semaphore:" + semaphore.toString() + " from thread:" +
					Thread.currentThread().getId());
					semaphore.release();
				}
			}
		};
		mainHandler.post(r);

		//Wait that above operation executes on the main thread (where we are settings products SKUs on GP plugin)
		try {
			Log.d(TAG, "Acquiring semaphore:" + semaphore.toString() + " from thread:" + Thread.currentThread().getId());
			// On timeout it only logs and goes on, so billing information may be requested before
			// the SKUs are set.
			if (semaphore.tryAcquire(LOCK_TIMEOUT, TimeUnit.SECONDS)) {
				Log.d(TAG, "Acquired semaphore:" + semaphore.toString() + " from thread:" + Thread.currentThread().getId());
			} else {
				Log.d(TAG, "Time out acquiring semaphore:" + semaphore.toString() + " from thread:" + Thread.currentThread().getId());
			}
		} catch(InterruptedException e) {
			Log.e(TAG, "Interrupted thread:" + Thread.currentThread().getId(), e);
		}

		requestBillingInformationFromPlay(0, this);
    }

	/**
	 * Does nothing when the inventory is not loaded, which leaves GooglePlayInfoUpdated false, so
	 * the next product list configures Play again.
	 */
	@Override
	public void onSetupComplete(int inReqID, BillingManager billing, BillingManager.IAPSupportStatus status, boolean inventoryLoaded) {
		Log.i(TAG, "Google Play onSetupComplete " + inventoryLoaded);
		if (inventoryLoaded) {
			addGooglePlayProductsInfo(billing);

			// The presence of a "deleteAllPurchases" file in the app path switches start-up from
			// restoring purchases to deleting them all.
			File deletePurchasesFlagFile = new File(ApplicationCommonPaths.appPath, "deleteAllPurchases");
			if (deletePurchasesFlagFile.exists()) {
				deleteAllPurchases();
			} else {
				restorePurchases();
				enableBoughtProducts();
			}

			// Set after restore or delete so that later product lists skip the Play setup.
			GooglePlayInfoUpdated = true;
		}
		else {
			Log.d(TAG, "Google Play inventory not loaded");
		}
	}

	/**
	 * Applies active trials, then registers the region of each bought product in the region
	 * filter. It then starts basemap downloads for those regions.
	 */
	public void enablePurchasedProducts(Vector<InAppBillingProduct> inAppProducts)
	{
		Vector<String> regionCodes = new Vector<String>();

		for (InAppBillingProduct product : inAppProducts) {
			if (product.isNavPlus() &&
					BackedupCountersManager.getInstance().isTrialActiveForProduct(product, 1)) {
				product.setmBought(true);
				InAppBillingProduct chart = InAppProductsManager.getInstance().getProductByStoreID(product.getmNeeds_Product_Vector().get(0));
				if (chart != null) {
					chart.setmBought(true);
				}
			}
		}

		for (InAppBillingProduct product : inAppProducts ) {
			if (product.ismBought() && !product.getmRegion_Code().isEmpty())
			{
				regionCodes.add(product.getmRegion_Code());

				// A region gets filter level 3 alone, or levels 3 and 4 when a bought nav-plus
				// upgrade covers it. A region bought twice appears twice in regionCodes.
				if (!isUpgradeAvailableForRegion(product.getmRegion_Code(), NAV_PLUS))
				{
					BrinotorApplication.getNavRegionsFilter().AddRegion(product.getmRegion_Code(), 3);
				} else {
					BrinotorApplication.getNavRegionsFilter().AddRegion(product.getmRegion_Code(), 3);
					BrinotorApplication.getNavRegionsFilter().AddRegion(product.getmRegion_Code(), 4);
				}
			}
		}
		String token = GetToken.GETTOKENINSTANCE.getToken();
		// With a missing token, no downloader call is made and the regions are only added to the
		// filter.
		if (token == null || token.isEmpty()) {
			Log.e(TAG, "Error invalid token");
		}
		else {
			// When the downloader is already configured, configure is not called and downloads
			// start. Otherwise downloads start only if configure(token) returns 0.
			if (!BrinotorApplication.getNavBasemapsDownloader().isConfigured() &&
					BrinotorApplication.getNavBasemapsDownloader().configure(token) != 0) {
				Log.e(TAG, "Error in configuring basemap downloader");
			}
			else {
				Log.i(TAG, "Enabling purchased products");
				BrinotorApplication.getNavBasemapsDownloader().DownloadBasemapsForRegions(regionCodes);
				int downlaodRequResult = BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
				if (downlaodRequResult != 0) {
					Log.e(TAG, "Error in download request");
				}
			}
		}
	}

	/**
	 * Same region enabling as enablePurchasedProducts but over the whole catalogue, without trial
	 * handling or the token and configure checks. Results of the download calls are ignored.
	 */
	@Deprecated
	public void enableBoughtProducts()
	{

		Vector<InAppBillingProduct> products = getAllNavProductsVector();
		Vector<String> regionCodes = new Vector<String>();
		for (InAppBillingProduct product : products ) {
			if (product.ismBought() && !product.getmRegion_Code().isEmpty())
			{
				regionCodes.add(product.getmRegion_Code());

					if (!isUpgradeAvailableForRegion(product.getmRegion_Code(), NAV_PLUS))
					{
						BrinotorApplication.getNavRegionsFilter().AddRegion(product.getmRegion_Code(), 3);
					} else {
						BrinotorApplication.getNavRegionsFilter().AddRegion(product.getmRegion_Code(), 3);
						BrinotorApplication.getNavRegionsFilter().AddRegion(product.getmRegion_Code(), 4);
					}
			}
		}
		BrinotorApplication.getNavBasemapsDownloader().DownloadBasemapsForRegions(regionCodes);
		BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
	}

	/**
	 * The one place where the catalogue is replaced. The purchased and purchasable vectors are
	 * always recreated, even for a null list. updateProducts runs after the lists are rebuilt so
	 * Play prices and flags stick to the new product objects.
	 */
	public synchronized void organizeProducts(Vector<InAppBillingProduct> inProducts)
	{

		//Now we could have the complete products vector
		mAllNavProductsVector = inProducts;
		//refresh purchased flags
		mAllNavProductsPurchasedVector = new Vector<InAppBillingProduct>();
		mAllNavProductsPurchasableVector = new Vector<InAppBillingProduct>();
		findNavProductPurchased();
		findNavProductPurchasable();
		if (mAllNavProductsVector != null) {
			productsOrganizationListCreation();
			updateProducts();
		}
	}

	/**
	 * Counts non-fake purchasable products whose store ID ends with the extension.
	 * getAllNavProductsVector never returns null, so an empty catalogue gives 0.
	 */
	public int getPurchasableProductsCountForType(String productExtension)
	{
		int typeProductPurchasable = 0;
		Vector<InAppBillingProduct> inProducts = getAllNavProductsVector();
		if(inProducts==null) {
			return -1;
        }
        for (InAppBillingProduct product : inProducts) {
			if(product.getmStore_ID().endsWith(productExtension) 
					&& product.ismIs_Purchasable() && !product.ismFake())
				typeProductPurchasable++;
        }                    
        return typeProductPurchasable;
	}

	/**
	 * Returns the first product, in vector order, whose store ID ends with productExtension, or
	 * null when none does.
	 */
	public InAppBillingProduct getFirstUsefulProductForType(Vector<InAppBillingProduct> inProducts, String productExtension, boolean checkIfPurchasable) {
		InAppBillingProduct product;
		for (Iterator<InAppBillingProduct> iter = inProducts.iterator(); iter.hasNext();) {
			product = iter.next();
			if ((product.getmStore_ID().endsWith(productExtension) && product.ismIs_Purchasable() && checkIfPurchasable) ||
					(product.getmStore_ID().endsWith(productExtension))) {
				return product;
			}
		}
		product = null;
		return product;
	}

	/**
	 * Returns the first non-fake product whose store ID ends with the extension, or null.
	 */
	public InAppBillingProduct getUpgradeProductByStoreID(Vector<InAppBillingProduct> inProducts, String productExtension) {
		InAppBillingProduct product;
		for (Iterator<InAppBillingProduct> iter = inProducts.iterator(); iter.hasNext();) {
			product = iter.next();
			if (product.getmStore_ID().endsWith(productExtension) && !product.ismFake()){
				return product;
			}
		}
		product = null;
		return product;
	}

	/**
	 * Only NAV_PLUS has a fake store ID; any other extension gives null.
	 */
	private String initializeFakeStoreID(String productExtension) {
		String fakeStoreID = null;
		if (productExtension.equals(NAV_PLUS)) {
			fakeStoreID = FAKE_NAV_PLUS_STORE_ID;
		}
		return fakeStoreID;
	}

	/**
	 * Only NAV_PLUS has a fake name; any other extension gives null.
	 */
	private String initializeFakeProductName(String productExtension) {
		String fakeProductName = null;
		if (productExtension.equals(NAV_PLUS)) {
			fakeProductName = BRINOTOR_PLUS;
		}
		return fakeProductName;
	}

	/**
	 * Returns -1 for any extension other than NAV_PLUS.
	 */
	private int initializeFakeNavProductType(String productExtension) {
		int fakeNavProductType = -1;
		if (productExtension.equals(NAV_PLUS)) {
			fakeNavProductType = InAppBillingProduct.NAV_PLUS;
		}
		return fakeNavProductType;
	}

	/**
	 * Searches the purchased vector, which can be empty before the first catalogue.
	 */
	public boolean isAtLeastOneProductPurchasedForType(String productExtension) {
		Vector<InAppBillingProduct> inProducts = getAllNavProductsPurchased();
		for (InAppBillingProduct product : inProducts) {
			if(product.getmStore_ID().endsWith(productExtension) && product.ismBought()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Like the previous check, but expired products do not count.
	 */
	public boolean isAtLeastOneProductPurchasedAndNotExpiredForType(String productExtension) {

		Vector<InAppBillingProduct> inProducts = getAllNavProductsPurchased();
		for (InAppBillingProduct product : inProducts) {
			if(product.getmStore_ID().endsWith(productExtension) && product.ismBought() && !product.ismExpired()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches the whole catalogue and counts expired products as well as bought ones.
	 */
	public boolean isAtLeastOneProductAvailableForType(String productExtension) {
		Vector<InAppBillingProduct> inProducts = getAllNavProductsVector();
		for (InAppBillingProduct product : inProducts) {
			if(product.getmStore_ID().endsWith(productExtension) && (product.ismExpired() || product.ismBought())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Re-reads each matching product from the store ID map so current bought flags are used. An ID
	 * missing from the map makes the lookup null, and the NPE is caught and logged.
	 */
	public Vector<InAppBillingProduct> getProductsNotBoughtInThisRegion(Vector<InAppBillingProduct> productsInRegion, String productExtension) {
        Vector<InAppBillingProduct> productsNotBoughtInCurrentRect = new Vector<InAppBillingProduct>();
        Vector<InAppBillingProduct> productsInCurrentRect = productsInRegion;
        for (InAppBillingProduct product : productsInCurrentRect) {
        	if (product.getmStore_ID().endsWith(productExtension)) { 
		        try{
		            InAppBillingProduct tmpProduct = InAppProductsManager.getInstance().getProductByStoreID(product.getmStore_ID());
		            if (!tmpProduct.ismBought())
		            	productsNotBoughtInCurrentRect.add(tmpProduct);
		        }catch (NullPointerException e) {
		            Log.e("PRODUCT", product + " is missing!");
		        }
        	}
        }
        return productsNotBoughtInCurrentRect;
	}

	/**
	 * Null entries are ignored, and an empty vector returns true.
	 */
	public boolean areAllSelectedProductsPurchased(Vector<InAppBillingProduct> products) {
		for (InAppBillingProduct product : products) {
			if (product!= null && !product.ismBought()) {
				return false;
			}
		}
		return true;
	}

	public boolean isChartPurchasedForRegions(Vector<String> regions) {
		return checkForProductPurchased(regions, true);
	}

	/**
	 * With no purchased products, returns false at once. Otherwise it filters to the given regions
	 * and tests ProductIsActive on the rest.
	 */
	private boolean checkForProductPurchased(Vector<String> regions, final boolean isChart) {
		final Vector<InAppBillingProduct> purchasedProducts = getAllNavProductsPurchased();
		return purchasedProducts.isEmpty() ? false : checkSomeProductForRegionsSatisfiesPredicate(purchasedProducts, regions, new ProductIsActive(isChart));
	}

	/**
	 * Same pattern, with a predicate built from the product id and the day limit.
	 */
	public boolean checkForProductPurchasedNotExpiringWithinADaysLimit (Vector<String> regions, int brinotorProductId, int daysLimitExpiration) {

		final Vector<InAppBillingProduct> purchasedProducts = getAllNavProductsPurchased();
		return  purchasedProducts.isEmpty() ? false :
				checkSomeProductForRegionsSatisfiesPredicate(purchasedProducts,
						regions, new ProductIsActiveAndNotExpiringWithinDayLimit(brinotorProductId, daysLimitExpiration));
	}

	/**
	 * Keeps products matching any of the regions, then returns true on the first one that
	 * satisfies the predicate.
	 */
	private boolean checkSomeProductForRegionsSatisfiesPredicate(Vector<InAppBillingProduct> products, Vector<String> regions,
																 Predicate<InAppBillingProduct> predicate) {
		List<InAppBillingProduct> productsForGivenRegions =
				Lists.newArrayList(Iterables.filter(products, new ProductsForGivenRegions(regions)));
		return Iterables.any(productsForGivenRegions, predicate);
	}

	/**
	 * Tests every catalogue product, bought or not, against the region filter.
	 */
	public boolean isMapProductsAvailableForRegion (Vector<String> regions)
    {        	
    	return Iterables.any(getAllNavProductsVector(), new ProductsForGivenRegions(regions));
    }

	/**
	 * Each entry of the RegionCodes array names another array of region codes. The first inner
	 * array containing regionCode decides the result, and an unmatched code returns itself.
	 */
	public String getContainerRegionCode(Context context, String regionCode) {
		//return the original oldBundleRegionCode in which the regionCODE is included
		int idArray = context.getResources().getIdentifier("RegionCodes", "array", context.getPackageName());
		String[] oldBundleRegionCodes = context.getResources().getStringArray(idArray);
		for (int i = 0; i < oldBundleRegionCodes.length; ++i){
			int idInnerArray = context.getResources().getIdentifier(oldBundleRegionCodes[i], "array", context.getPackageName());
			// A RegionCodes entry without its own array makes getIdentifier return 0, and
			// getStringArray then throws NotFoundException, which is not caught here.
			String[] oldBundle = context.getResources().getStringArray(idInnerArray);

			for (int j = 0; j < oldBundle.length; j++) {
				if (oldBundle[j].equals(regionCode))
					return oldBundleRegionCodes[i];
 			}
		}
		return regionCode;
	}

	/**
	 * Regions are checked in the given order and products in catalogue order, so a match for an
	 * earlier region wins. Returns null when nothing matches.
	 */
	public InAppBillingProduct getFirstNavPlusProductForRegions(Vector<String> regions) {
		Vector<InAppBillingProduct> allProducts = getAllNavProductsVector();
		for (String region : regions) {
			for (Iterator<InAppBillingProduct> iterator = allProducts.iterator(); iterator.hasNext(); ) {
				InAppBillingProduct product = iterator.next();
				if (product.isForRegion(region) && product.isNavPlus()) {
					return product;
				}
			}
		}
		return null;
	}

	/**
	 * Matches by store ID in each product's needs list, so neededProduct needs only a correct
	 * store ID.
	 */
	public Vector<InAppBillingProduct> getProductsNeedingAnotherOne(InAppBillingProduct neededProduct) {
		Vector<InAppBillingProduct> allProducts = getAllNavProductsVector();
		Vector<InAppBillingProduct> productsNeeding = new Vector<InAppBillingProduct>();
		for (InAppBillingProduct product : allProducts) {
			if (product.getmNeeds_Product_Vector().contains(neededProduct.getmStore_ID())) {
				productsNeeding.add(product);
			}
		}
		return productsNeeding;
	}

	/**
	 * Returns the first nav-plus product that lists the chart's store ID among its needs, or null.
	 */
	public InAppBillingProduct getNavPlusForChart(InAppBillingProduct chart) {
		return getFirstUsefulProductForType(getProductsNeedingAnotherOne(chart), NAV_PLUS, false);
	}
}
