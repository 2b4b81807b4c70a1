package it.brinotor;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.media.ExifInterface;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import com.androidplot.xy.XYStepMode;
import com.flurry.android.FlurryAgent;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.UploadUgcData;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCounter;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.map.AutoZoomInfo;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.target.TargetCostants;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.SkiTrackActivity;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.utils.MercatorPoint;
import it.brinotor.widgets.TitleBarHandler;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Vector;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavRegionsFilter;
import galberio.navtrack.TrackPoint;

public class CommonBase implements DialogInterface.OnClickListener, View.OnClickListener, RouteManager.RouteStatesListener, ServiceConnection, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener, GetTokenInterface {
	protected Activity mActivity;
	
	private static final String TAG = CommonBase.class.getSimpleName();

	protected NMapView mapview;
	protected NOverlayView overlayView; 
	
	private TrackItem mActiveTrackItem;
	private String mLatestRegionPurchased;
	
	private SkiTrack skiTrack;
	private TitleBarHandler handler;
	private ChartSelectorHandler chartSelectorHandler;
	
	private UploadUgcData uploadUgcDataCallback;
	
	private EditText trackNameET;
	
	protected static MapInfos extents;
	protected NMainView mNMainView;
	public SettingsData settingsData;

	int t;

	private boolean MYINFO_SIGHT;
	private boolean playbackMode;

	private boolean touchedAtLeast;
	
	private boolean mIsBasemapDownloading;
	private boolean isDownloadBasemapErrorPresent;

	public enum Mode {
		NORMAL_MODE, 
		INSTALL_MODE, 
		UNINSTALL_MODE
	};
	
	UploadUgcData getUploadUgcDataCallback() {
		return uploadUgcDataCallback;
	}

	private void setUploadUgcDataCallback(UploadUgcData uploadUgcDataCallback) {
		this.uploadUgcDataCallback = uploadUgcDataCallback;
	}
	
	public void dismissChartSelectorPopup() {
		if (this.chartSelectorHandler != null) {
			this.chartSelectorHandler.dismissPopup();
		}
	}
	
	private TextView.OnEditorActionListener al;
	private void decreaseEnmTrial() {
		BackedupCountersManager bmManager = BackedupCountersManager.getInstance();
		if (bmManager.isTrialActiveForFeature(2)) {
			BackedupCounter enmCounter = bmManager.getBackedupTrialCounter(2);
			bmManager.backupTrialCounter(enmCounter.getmTrialType(), System.currentTimeMillis(), enmCounter.getmStart(), enmCounter.ismEnabled(),enmCounter.getmCounter() + 1,enmCounter.getmProductStoreID());
		}
		
	}
	
	@Override
	public void basemapsModuleDidReceiveStatusUpdateWithReqID(int reqID, int status) {
		if (status == 6) {
			mIsBasemapDownloading = true;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Showing basemap download progress bar");
					mNMainView.showNewProgressBar();
				}
			});
		} else if (status == 8) {
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ((mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE) || 
						(mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA))
						mNMainView.removeNewProgressBar();

					if (mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA)
						mNMainView.showMapDownloadButtons();
				}
			});
		} else if ((status == 7) || 
			(status == 5)) {
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ((mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE) || 
						(mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA))
						mNMainView.removeNewProgressBar();
					
					if (mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA)
						mNMainView.showMapDownloadButtons();
					
					
				
					if (isDownloadBasemapErrorPresent == false)
					{
						if(mLatestRegionPurchased.compareTo("") != 0)
						{
							MercatorPoint currentPoint = new MercatorPoint(extents.getCenterX() ,extents.getCenterY());
							NavRegionsFilter tmpRegionFilter = BrinotorApplication.getNavRegionsFilter();
							if(tmpRegionFilter !=null && !tmpRegionFilter.doesRegionContainPoint(mLatestRegionPurchased, currentPoint)) {
								MercatorPoint point = BrinotorApplication.getNavRegionsFilter().getCenterForRegion(mLatestRegionPurchased);
								android.graphics.Point regionPoint = new android.graphics.Point(point.x, point.y);
								if (mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE && !overlayView.isInUgcChartEditMode())
									mNMainView.setCenter(regionPoint, (float) extents.metersPerPixel);			
							}
						}
						
						if (mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE && !overlayView.isInUgcChartEditMode() && mLatestRegionPurchased.compareTo("") != 0)		
							setDownloadInstallTileMode(false);
						
						mLatestRegionPurchased = "";	
					}
					else
					{
						isDownloadBasemapErrorPresent = false;
						generalAlertConnectionFailed();
					}
					
					
				}
			});
		}
	}
	
	@Override
	public void basemapsModuleDidReceiveErrorUpdateWithReqID(int reqID, int errorMask) {
		isDownloadBasemapErrorPresent = true;
		if ((errorMask == 7) || 
				(errorMask == 5)){
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ((mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE) || 
						(mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA))
						mNMainView.removeNewProgressBar();
					if (mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA)
						mNMainView.showMapDownloadButtons();
				}
			});
			
		}		
	}
	
	@Override
	public void basemapInstalled() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mNMainView.refreshMap();
			}
		});
	}
	
	private class CenterTrackRunnable implements Runnable {
		private Point p;
		public void setPoint(Point po) {
			p = po;
		}
		public void run() {
			if (touchedAtLeast) {
				mNMainView.setCenter(new Point((int)p.x, (int)p.y), false, false, true);
				overlayView.getTrackPinView().setPoint(p);
			}
		}
	};
	
	private class MyTranslateAnimation extends TranslateAnimation implements Cloneable {

		public MyTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		}

		@Override
		protected Animation clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}

	public static class ExifInterfaceWrapper
	{
		private  ExifInterface mInstance;
		
		static {
			try {
				Class.forName("android.media.ExifInterface");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		public ExifInterfaceWrapper(String filename) throws IOException {
			mInstance = new ExifInterface(filename);
		}
		
		public int getAttributeInt(String tag, int defaultValue) {
			return mInstance.getAttributeInt(tag, defaultValue);
		}
		
		//Does nothing; calling it forces the static block to run, which throws if ExifInterface is unavailable
		public static void checkAvailable() {
		}
	}
	
	public void updateAllMapsPlus() {
		overlayView.disableSingleAppView();
		mNMainView.setDownloadInstallMode();
		mNMainView.startUpdateTilesThread();
	}
					
	public void updateAllMaps() {
		overlayView.disableSingleAppView();
		mNMainView.setDownloadInstallMode();
		mNMainView.startGetTilesThread();
	}
	
	public void selectDownloadArea() {
		mNMainView.setSelectDownloadAreaMode(false);
	}	

	private class PlaybackTrackLoader extends Thread {
		public void run() {

			Intent globalInfo = new Intent();
			Intent plotInfo = new Intent();
			TrackPoint first = new TrackPoint(0,0,0,0);
			TrackPoint last = new TrackPoint(0,0,0,0);
		
			mActiveTrackItem.getTrack().getFirstAndLast(first, last);
			
			long startTrackTime = first.getTime();
			
			XYPlotHCS altitudePlot = (XYPlotHCS) mActivity.findViewById(R.id.altitudePlot);
			XYPlotHCS speedPlot = (XYPlotHCS) mActivity.findViewById(R.id.speedPlot);

			altitudePlot.setIsPlayback(true);
			speedPlot.setIsPlayback(true);
			
			speedPlot.setListener(CommonBase.this);
			altitudePlot.setListener(CommonBase.this);
			
			altitudePlot.setIsSpeed(false);
			
			speedPlot.setDomainLabel("");
			altitudePlot.setDomainLabel("");
			
			Number hours[] = new Number[4];
			hours[0] = Integer.valueOf(0);
			hours[1] = Integer.valueOf(1);
			hours[2] = Integer.valueOf(2);
			hours[3] = Integer.valueOf(3);
			Number altitude[] = new Number[3];
			altitude[0] = Integer.valueOf(0);
			altitude[1] = Integer.valueOf(1);
			altitude[2] = Integer.valueOf(2);
			
			float scale =  mActivity.getResources().getDisplayMetrics().density;
				
			speedPlot.setGridPadding(0f, 5f*scale, 5f*scale, 0f);
			speedPlot.getGraphWidget().setMarginRight(22 * scale);
			speedPlot.setRangeStep(XYStepMode.SUBDIVIDE, altitude.length);
			speedPlot.setDomainStep(XYStepMode.SUBDIVIDE, hours.length);
			
			altitudePlot.getGraphWidget().setMarginRight(22 * scale);
			altitudePlot.setGridPadding(0f, 5f*scale, 5f*scale, 0f);
			altitudePlot.setRangeStep(XYStepMode.SUBDIVIDE, altitude.length);
			altitudePlot.setDomainStep(XYStepMode.SUBDIVIDE, hours.length);
			altitudePlot.setRangeValueFormat(new DecimalFormat("0"));			

			setupPlot(speedPlot, startTrackTime);
			
			SettingsData settings = SettingsData.getInstance(mActivity);
			int distanceUnit = settings.distanceUnits;
			
			String name = mActivity.getResources().getString(R.string.ski_speed);
			speedPlot.setRangeLabel(name.concat(" (" + Utils.getSpeedLabelNoSpace(distanceUnit) + ")"));

			name = mActivity.getResources().getString(R.string.altitude);
			altitudePlot.setRangeLabel(name.concat(" (").concat(Utils.getSKIDistanceLabel(distanceUnit)).concat(")"));

			skiTrack = new SkiTrack(mActiveTrackItem, globalInfo, plotInfo);
			skiTrack.buildDataSourceAtRuntime();

			long startTTime = skiTrack.getTrackStartTime();
			final Intent pinfo = plotInfo;
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					float scale =  mActivity.getResources().getDisplayMetrics().density;
					handler = TitleBarHandler.createHandler(mActivity);
					if (handler != null) {
						handler.setBackButton(mActivity.getString(R.string.back), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mActivity.finish();
								FlurryAgent.logEvent("61. Playback - Back button pressed");	
							}
						});
						LayoutInflater li = mActivity.getLayoutInflater();
						View mview = li.inflate(R.layout.track_name, null);
						trackNameET = (EditText)mview.findViewById(R.id.TrackNameEditText);
						trackNameET.setText(mActiveTrackItem.getName());
						trackNameET.setSingleLine();
						trackNameET.setOnEditorActionListener(al);
						handler.setTitle(mview);
						handler.closeHandler();
					}

					XYPlotHCS altitudePlot = (XYPlotHCS) mActivity.findViewById(R.id.altitudePlot);
					XYPlotHCS speedPlot = (XYPlotHCS) mActivity.findViewById(R.id.speedPlot);

					speedPlot.getGraphWidget().setPaddingRight(2f);
					altitudePlot.getGraphWidget().setMarginRight(22 * scale);
					altitudePlot.setGridPadding(0f, 5f*scale, 5f*scale, 0f);
					altitudePlot.setRangeValueFormat(new DecimalFormat("0"));
					setupPlot(altitudePlot, startTrackTime);
					
					altitudePlot.setDomainLabel("");

					final boolean is24 = DateFormat.is24HourFormat(mActivity);
					SkiTrackActivity.setupPlot(speedPlot, mActivity, startTTime, is24);	
					SkiTrackActivity.setupPlot(altitudePlot, mActivity, startTTime, is24);

					mNMainView.disableMainUIComponents();
					mNMainView.setTrack(mActiveTrackItem);
					mapview.setTrack(mActiveTrackItem);
					overlayView.setTrack(mActiveTrackItem, true);
					
					altitudePlot.setShouldShowPunctualValue(true);
					speedPlot.setShouldShowPunctualValue(true);
					
					altitudePlot.setColor(Color.rgb(2, 115, 225));
					speedPlot.setColor(Color.rgb(200, 6, 9));
					
					updatePlotInfos(pinfo, true, settingsData, speedPlot, altitudePlot, startTrackTime);
					AutoZoomInfo fazi = findAutoZoomForTrack(mActiveTrackItem.getTrack());
					mActivity.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
					altitudePlot.setVisibility(View.VISIBLE);
					mNMainView.setCenterForAutozoom(fazi,false,(int)mActivity.getResources().getDimension(R.dimen.track_playback_y_offset));
				}
			});
		}
	}
	
	@Override
	public void onGetTokenSucceed() {
		InAppProductsManager inAppProductManager = InAppProductsManager.getInstance();
		if (inAppProductManager != null) {
			if (!InAppProductsManager.isConfigured()) {
				String appVersion = BrinotorApplication.APP_VERSION;

	            Locale locale = Locale.getDefault();
	            String language = locale.getLanguage().toUpperCase(locale);
				if (!language.equals("IT") && !language.equals("FR") && !language.equals("ES") && !language.equals("DE")) language = "EN";
        
				Vector<String> oldBundleRegionsCodes = BrinotorApplication.getNavRegionsFilter().getRegionCodesForOldBundle();

				String token = GetToken.GETTOKENINSTANCE.getToken();

				String userToken = AccountConstants.getUserToken();
				if (userToken == null) userToken = "";
        
				inAppProductManager.Configure("Boating", appVersion, language, token, userToken, ApplicationCommonPaths.appPath+"/products_dwl/", ApplicationCommonPaths.appPath+"/products_cache/",TargetCostants.BASE_URL, 1, oldBundleRegionsCodes);
			}
			InAppProductsManager.getInstance().GetProducts(null, true, null);
		}
	}
	
	@Override
	public void onGetTokenError() {}	
	
	private static class ConnectionNotifier implements ConnectionBroadcastReceiver.ConnectionNotifier {

		private LicenseChecker mChecker;
		private WeakReference<CommonBase> mWeakBase;

		public ConnectionNotifier(CommonBase commonBase) {
			mWeakBase = new WeakReference<CommonBase>(commonBase);
		}

		public void onConnectionActive(int reason) {

			Log.i(TAG, " connection alive.... ");
			ApplicationCommonCostants.isConnectionAlive = true;
			
			CommonBase base = mWeakBase.get();
			if (base != null) {

				if (mChecker == null) {
					mChecker = new LicenseChecker(base.mActivity.getApplicationContext(),
							new ServerManagedPolicy(base.mActivity.getApplicationContext(), new AESObfuscator(SplashActivity.SALT,
									base.mActivity.getApplicationContext().getPackageName(),
									"AAAandroid_idCCC")),
									"YOUR_LICENSE_PUBLIC_KEY");
				}

				mChecker.checkAccess(new LicenseCheckerCallback(){
					@Override
					public void allow(int reason) {}
					@Override
					public void dontAllow(int reason) {}
					@Override
					public void applicationError(int errorCode) {}
				});

				UgcNetManager ugcNetManager = UgcNetManager.getInstance();
				ugcNetManager.startUGCThread();
				ugcNetManager.uploadAllData(base.uploadUgcDataCallback);
				
				if (!base.MYINFO_SIGHT && !base.playbackMode)
					base.startDownloadService();
				GetToken t = GetToken.GETTOKENINSTANCE;
				t.refreshToken(base);
			}
		}

		public void onConnectionGone() {

			Log.i(TAG, " oops.. no connection");
			ApplicationCommonCostants.isConnectionAlive = false;
		}
	}
	
	private static class UpdateReceiver extends BroadcastReceiver {
		private WeakReference<CommonBase> commonBaseRef;

		public UpdateReceiver(CommonBase commonBase) {
			commonBaseRef = new WeakReference<CommonBase>(commonBase);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String actionString = intent.getAction();
				CommonBase commonBase = commonBaseRef.get();
				if (commonBase != null) {
					if (actionString.equalsIgnoreCase("update_data"))
						commonBase.updateGeneralInfos(intent);
				}
			}
		}
	}	
	
	private static class BannerRunnable implements Runnable {

		private WeakReference<GetBanner> banner;
		private WeakReference<Location> location;

		BannerRunnable(GetBanner getBanner, Location gpsLocation) {
			banner = new WeakReference<GetBanner>(getBanner);
			location = new WeakReference<Location>(gpsLocation);
		}

		@Override
		public void run() {
			GetBanner b = banner.get();
			Location l = location.get();
			if (b != null && l != null)
				b.getBanner(l);
		}		
	}
	
}
