package it.brinotor;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.MapType;
import it.brinotor.map.NMainView;
import it.brinotor.map.RouteManager;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.ui.dialogs.GiftUpdateDialog;
import it.brinotor.ui.dialogs.MultiDialog;
import it.brinotor.ui.dialogs.ProductDialog;
import it.brinotor.ui.dialogs.TrialNotificationDialog;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;

/**
 * Shared map-screen logic for an activity. It listens for dialog and view clicks, route states,
 * plot samples and basemap downloads, and holds the pending install mode, the tile manager and the
 * timer for refreshing user-generated content.
 */
public class CommonBase  implements DialogInterface.OnClickListener, View.OnClickListener, RouteManager.RouteStatesListener,
ServiceConnection, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener, GetTokenInterface{

	/**
	 * The pending tile mode that initTileManager applies and then resets to NORMAL_MODE.
	 */
	public enum Mode {NORMAL_MODE, INSTALL_MODE, UNINSTALL_MODE}
	
	private static final String TAG = CommonBase.class.getSimpleName();
	protected Activity mActivity;
	protected NMainView mNMainView;
	private CheckBox distanceButton;
	protected SharedPreferences mPreferences;
	private NavTileManager tilesService;
	private static volatile TileManagerWifiLockListener wifiLockListener = null;
	private boolean sightEnabled;
	private boolean windEnabled;
	private boolean playbackMode;
	private Mode mode;
	LocalBroadcastManager mBroadcastManager;

	private ChartSelectorHandler chartSelectorHandler;
	private Timer mUgcRefreshTimer;
	protected static MapInfos extents;
	private UgcNetManagerListener mUgcListner;
	
	/**
	 * Shows the application's gift dialog if needed.
	 */
	private void showGiftDialogIfNeeded() {
		boolean giftPopupShown = mPreferences.getBoolean("gift_show_flag", false);
		// The flag is written whenever this branch runs, even when the app is not upgraded or the
		// manager is null, so the gift dialog is attempted at most once.
		if (!giftPopupShown && isInMainMap()){
			if(BrinotorApplication.isUpgradedApp()) {
				InAppProductsManager inAppProductManager = InAppProductsManager.getInstance();
				if (inAppProductManager != null) {
					boolean atLeastOneChartPurchased = inAppProductManager.isAtLeastOneProductPurchasedForType("chart");
					Intent intent = new Intent();
					Resources res = BrinotorApplication.getAppResources();
					if(!atLeastOneChartPurchased && ApplicationCommonCostants.isBoating()) {
						// Exactly three texts must be passed, because the fallback dialog reads
						// textParameters[0] to [2].
						promptMultiDialog(intent, MultiDialog.DialogType.APPLICATION_GIFT, "", 
								Html.fromHtml(res.getString(R.string.gift_dialog_short_message_never_purchased_chart)), 
								Html.fromHtml(res.getString(R.string.gift_dialog_message_never_purchased_chart)));
					}
					else {
						promptMultiDialog(intent, MultiDialog.DialogType.APPLICATION_GIFT, "OK", 
								Html.fromHtml(res.getString(R.string.gift_dialog_short_message_already_purchased_chart)), 
								Html.fromHtml(res.getString(R.string.gift_dialog_message_already_purchased_chart)));
					}
				}
			}

			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("gift_show_flag", true);
			editor.commit();
		}
	}

	/**
	 * Application method to show the "Nav+ trial end" alert.
	 */
	private void showEndNavPlusTrialNotificationIfNeeded() {
		BackedupCountersManager bcManager = BackedupCountersManager.getInstance();
		// Called with the current time before the trial queries below. The Nav module check does
		// not make this call itself.
		bcManager.checkTrialRemainingDays(System.currentTimeMillis());
		// True once the trial has started and is no longer active.
		boolean isNavPlusTrialRunning = bcManager.isTrialStartedForFeature(1) 
				&& !bcManager.isTrialActiveForFeature(1);
		if(isNavPlusTrialRunning)
		{
			boolean endNotification = mPreferences.getBoolean("NAV_PLUS_TRIAL_END_SHOWN", false);
			if (!endNotification){
				Intent intent = new Intent();
				intent.putExtra("TRIAL_NOTIFICATION_TYPE", TrialNotificationDialog.TrialNotificationType.NAV_PLUS_END);
				promptMultiDialog(intent, MultiDialog.DialogType.TRIAL_NOTIFICATION);
				// The shown flag is saved right after the prompt, whether or not the dialog
				// actually appears.
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("NAV_PLUS_TRIAL_END_SHOWN", true);
				editor.commit();
			}
		}
	}

	/**
	 * Application method to show the "Nav module trial end" alert.
	 */
	private void showEndNavModuleTrialNotificationIfNeeded() {
		BackedupCountersManager bcManager = BackedupCountersManager.getInstance();
		boolean isNavModuleTrialRunning =  bcManager.isTrialStartedForFeature(2)
				&& !bcManager.isTrialActiveForFeature(2);
		if(isNavModuleTrialRunning)
		{
			boolean endNotification = mPreferences.getBoolean("ENM_TRIAL_END_SHOWN", false);
			if (!endNotification){
				Intent enmTrialIntent = new Intent();
				enmTrialIntent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.ENM_TRIAL_END);
				enmTrialIntent.putExtra("STORE_ID", InAppProductsManager.getNavModuleStoreID());
				enmTrialIntent.putExtra("TYPE", "UPGRADE");
				promptMultiDialog(enmTrialIntent, MultiDialog.DialogType.PRODUCT_RENEW_OR_PURCHASE);

				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("ENM_TRIAL_END_SHOWN", true);
				editor.commit();
			}
		}
	}

	/**
	 * Application method to zoom the map to show the banner, if needed.
	 */
	private void zoomToShowBannerIfNeeded() {
		// Above 4000 metres per pixel the map zooms in. At 5000 m/px it calls zoomUp, at 3000 m/px
		// it only ends the animation.
		if (getMapView().getMetersPerPixel() > 4000.0) {
			getMainView().zoomUp();
		} else {
			getMainView().endAnimation();
		}
	}

	/**
	 * The instance is passed in because inside the Runnable "this" is the Runnable.
	 */
	private void startDownloadSelector(final CommonBase commonBase) {
		mActivity.runOnUiThread(
				new Runnable() {
					public void run() {
						setDownloadInstallTileMode(true);
						// Created once and reused on later calls.
						if (chartSelectorHandler == null)
							chartSelectorHandler = new ChartSelectorHandler(commonBase);
						Intent intent = new Intent("handle_chartselector");
						intent.putExtra("chartSelectorModeKey", MapType.GOV.getResourceId());
						broadcastResult(intent);
					}
				}
				);
	}
	
	private void broadcastResult(Intent intent) {
		// With no broadcast manager, the intent is dropped without notice.
		if (mBroadcastManager != null) {
			mBroadcastManager.sendBroadcast(intent);
		}
	}

	
	/**
	 * Application method to restore the distance pins after the overlay has changed.
	 */
	private void restoreDistanceAfterOverlayChanged(){
		Point p1 = ((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mDistancePin1;
		Point p2 = ((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mDistancePin2;
		mNMainView.getOverlayView().togglePins(p1, p2, ((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mBalloonPin);
		setDistanceButton(mNMainView.getOverlayView().pinsEnabled());
		distanceButton.setChecked(true);
	}
	
	private boolean isInMainMap(){
		boolean notInMapOtionFlag, notInGoogleMapOtionFlag, notInNearByFlag;
		
		notInMapOtionFlag = !(mActivity instanceof MapOptionsActivity);
		// Starts as false, so a missing Google class makes isInMainMap return false.
		notInGoogleMapOtionFlag = false;
		
		try
		{
			// When the Google Maps classes are not on the classpath, this instanceof throws
			// NoClassDefFoundError.
			notInGoogleMapOtionFlag = !(mActivity instanceof GoogleMapsMapOptionsActivity);
		}
		catch (NoClassDefFoundError e) {
			BrinotorApplication.mNoGoogleClassFound = true;
		}
		
		notInNearByFlag = !(mActivity instanceof NearbyArticlesMapActivity);
		
		// The non-short-circuit "&" always runs the lookup, so the activity must contain an
		// ImageButton with id camera.
		return notInMapOtionFlag & notInGoogleMapOtionFlag & notInNearByFlag & ((ImageButton)mActivity.findViewById(R.id.camera)).getVisibility()==View.VISIBLE;
	}

	/**
	 * Application method to set up the tile manager and the map mode matching its status.
	 */
	private void initTileManager(){
		/*
		 *   The installation mode is handled asynchronously: the map mode is chosen
		 *   from the tile manager status and the pending mode (INSTALL_MODE or
		 *   UNINSTALL_MODE), then the mode is reset to NORMAL_MODE.
		 */
		tilesService = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		// With no tile manager, nothing is applied and the pending mode is kept for a later call.
		if (tilesService != null) {
			switch(tilesService.getStatus()) {
			case DOWNLOADING:
			case INSTALLING:
				if(mode != Mode.NORMAL_MODE) {
					mNMainView.setDownloadInstallMode();
				}
				break;
			case IDLE:
				switch(mode) {
				case INSTALL_MODE:
					mNMainView.setSelectDownloadAreaMode(false);
					break;
				case UNINSTALL_MODE:
					mNMainView.setSelectUninstallAreaMode();
					break;
				default:
					// Normal mode is not forced while playback or sight is active, so those
					// displays stay as they are.
					if(!playbackMode && !sightEnabled) {
						// reset to normal mode
						mNMainView.setNormalMode();
					}
					if(windEnabled) {
						toggleButtons((RelativeLayout)mActivity.findViewById(R.id.mainarea), 8, 1);
					}
					break;
				}
				break;
			default:
				break;
			}
			tilesService.addListener(wifiLockListener);
			mNMainView.setTileManager(tilesService);
			// The mode is reset only after it has been applied above.
			mode = Mode.NORMAL_MODE;
		}
	}

	private void checkExpiredProducts() {
		
		Vector<InAppBillingProduct> productsVector = InAppProductsManager.getInstance().getAllNavProductsVector();
		Vector<InAppBillingProduct> purchaseVector = InAppProductsManager.getAllNavProductsPurchased();
		Intent intentToReport = null;
		
		for (InAppBillingProduct currentProduct : productsVector)
		{
			if (!currentProduct.isNavPlus()){
				continue;
			}
			else if (currentProduct.ismExpired() && !purchaseVector.contains(currentProduct)){
				//show prompt
				String navigationProductID = currentProduct.getmStore_ID();
				String didShowProductRenewPromptKey = "didShowProductRenewPrompt" + navigationProductID;
				boolean didShowPromptRenewPrompt = mPreferences.getBoolean(didShowProductRenewPromptKey, false);
				
				// Products already prompted are skipped, so a later expired product can still get
				// its prompt.
				if (didShowPromptRenewPrompt) {
					continue;
				}
				
				intentToReport = new Intent();
				intentToReport.putExtra("STORE_ID", navigationProductID);
				intentToReport.putExtra("TYPE", "npl");
				intentToReport.putExtra("DIALOG_TYPE", ProductDialog.DialogType.RENEW);

				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean(didShowProductRenewPromptKey, true);
				editor.commit();

				/**
				 * Do that to show only the first expired product prompt
				 * (if more than 1 product bound for this promo have expired).
				 */
				break;
			}
		}
		
		if (intentToReport != null) {
			promptMultiDialog(intentToReport, MultiDialog.DialogType.PRODUCT_RENEW_OR_PURCHASE);
		}
	}

	/**
	 * Application method to set up a multidialog with the specified parameters.
	 * Used for the in-app purchase renew prompts and for the "Gift" and
	 * "Trial" notifications. Falls back to a plain dialog on the Google map
	 * activity or when the multidialog can't be shown.
	 * @param intentToReport	the extras configuring the dialog.
	 * @param dialogType	the kind of dialog to show.
	 * @param textParameters	texts shown in the dialog.
	 */
	public void promptMultiDialog(Intent intentToReport, MultiDialog.DialogType dialogType, CharSequence... textParameters) {
		boolean isGoogleMainActivityInstance = false;
		try
		{
			// The same NoClassDefFoundError guard as in isInMainMap. On failure this falls through
			// to the MultiDialog path.
			isGoogleMainActivityInstance = (mActivity instanceof GoogleMapsMainActivity);
		}
		catch (NoClassDefFoundError e) {
			Log.e(TAG, "message = "+e.toString(),e );
			BrinotorApplication.mNoGoogleClassFound = true;
		}
		
		if(!isGoogleMainActivityInstance)
		{
			MultiDialog newDialog = MultiDialog.newInstance(dialogType, intentToReport, textParameters);
			try{
				newDialog.show(mActivity, "MultiDialog");
			}
			catch(IllegalStateException e){
				// If the MultiDialog cannot be shown, the same request is shown as a plain dialog.
				promptMultiDialogForGoogleActivity(intentToReport, dialogType, textParameters);
			}
		}
		else
		{
			promptMultiDialogForGoogleActivity(intentToReport, dialogType, textParameters);
		}	
	}
	
	private void promptMultiDialogForGoogleActivity(Intent intentToReport, MultiDialog.DialogType dialogType, CharSequence... textParameters) {
		switch (dialogType) {
		case APPLICATION_GIFT:
			GiftUpdateDialog giftUpdateDialog = new GiftUpdateDialog(mActivity, textParameters[0], textParameters[1], textParameters[2]);
			giftUpdateDialog.show();
			break;
		case TRIAL_NOTIFICATION:
			TrialNotificationDialog trialNotDialog = new TrialNotificationDialog(mActivity);
			trialNotDialog.updateConfiguration(intentToReport);
			trialNotDialog.show();
			break;
		case PRODUCT_RENEW_OR_PURCHASE:
			ProductDialog productDialog = new ProductDialog(mActivity);
			productDialog.updateConfiguration(intentToReport);
			productDialog.show();
			break;
		// Other dialog types show nothing on this path.
		default:
			break;
		}
	}

	/**
	 * Application method to determine whether a tile download is in progress.
	 * @return  true if a tile download is in progress. 
	 */
	public boolean isTileManagerDownloading() {
		boolean ret = false;
		if (tilesService != null && tilesService.getStatus() == NavTileManager.Status.DOWNLOADING) 
			ret = true;
		return ret;
	}

	
	/**
	 * Synchronized so that enabling and disabling do not race on mUgcRefreshTimer.
	 */
	private synchronized void activateUgc(boolean ugc_on) {
		final UgcNetManager instance = UgcNetManager.getInstance();
		if (!ugc_on) {
			if (mUgcRefreshTimer != null) {
				mUgcRefreshTimer.cancel();
				mUgcRefreshTimer = null;
			}
		} 
		else {
			// avoid running two refresh timers at once
			if (mUgcRefreshTimer != null) {
				// The old timer is cancelled before it is replaced, so only one refresh task runs
				// at a time.
				mUgcRefreshTimer.cancel();
			}
			mUgcRefreshTimer = new Timer();
			mUgcRefreshTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread and reads the static extents, which must be set
					// before UGC is enabled. Data is refreshed only at 13 m/px or finer.
					if (extents.metersPerPixel <= 13.0)  {
						instance.refreshUGCData(extents, mUgcListner);
					}
				}
			}, 0l, 300000L);
		}
	}

	public void extActivateUGC(boolean ugc_on) {
		activateUgc(ugc_on);
	}

}
