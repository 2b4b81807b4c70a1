package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.map.AutoZoomInfo;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.map.SavedData;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.widgets.RouteButton;
import it.brinotor.widgets.SegmentController;
import it.brinotor.widgets.TrackButton;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;

public class CommonBase implements  DialogInterface.OnClickListener, View.OnClickListener, RouteManager.RouteStatesListener, ServiceConnection, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener, GetTokenInterface{


	private final static String			TAG			= CommonBase.class.getSimpleName();
	protected Activity			mActivity;
	private boolean				trackIsRecoding;
	private TrackService		mTrackService;
	private UpdateReceiver		mReceiver;
	Runnable					flurryRunnable;
	private View				trackButton;
	private View				routeButton;
	private EditText			trackNameET;
	protected NOverlayView		overlayView;
	private SkiTrack			skiTrack;
	private int					trackID;
	private int					mProgress;
	private int					mDownloadedBytes;
	private int					mTotBytes;
	private Dialog				mElevationDialog;
	LocalBroadcastManager		mBroadcastManager;
	protected NMapView 			mapview;
	protected NMainView			mNMainView;

	private static boolean		isPreview	= false;
	private Handler				mHandler;
	private TrackItem			mActiveTrackItem;
	private int					mapSide;
	private Runnable			updateSample;
	int b;

	@Override
	public void onFirstSelected() {
		if (!((it.brinotor.widgets.RouteButton) routeButton).isSelected()) {
			((it.brinotor.widgets.RouteButton) routeButton).setRouteState(2);
		}
		((SegmentController) mActivity.findViewById(R.id.difficultyController)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.easyDifficulty:
					FlurryAgent.logEvent(" Route - Easy button pressed");
					RouteManager.getInstance().setDifficultyLevel(0, overlayView);
					break;
				case R.id.mediumDifficulty:
					FlurryAgent.logEvent("Route - Medium button pressed");
					RouteManager.getInstance().setDifficultyLevel(1, overlayView);
					break;
				case R.id.hardDifficulty:
					FlurryAgent.logEvent("Route - Difficult button pressed");
					RouteManager.getInstance().setDifficultyLevel(2, overlayView);
					break;
				}
			}
		});
		Utils.setViewVisibility(mActivity, R.id.route_taporsearch_layout, View.INVISIBLE);
		Utils.setViewVisibility(mActivity, R.id.skiroute_ll, View.VISIBLE);
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		Utils.setViewOnClickListener(mActivity, R.id.otherLoc, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RouteManager.getInstance().setSecondPointSelectable(true);
				FlurryAgent.logEvent(" Route - Other Location button pressed");
				Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
			}
		});
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		Utils.setViewOnClickListener(mActivity, R.id.gpsLoc, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					NLocationManager loc = NLocationManager.getInstance();
					if (!loc.isEnabled())
						Utils.showGpsDisabledAlert(mActivity);
					else if (loc.getLastGpsPoint().equals(0, 0))
						Utils.showGpsDisabledAlert(mActivity);
					else {
						FlurryAgent.logEvent(" Route - Current Position button pressed");
						Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
						RouteManager.getInstance().setSecondPoint(new NavGeoPoint(loc.getLastGpsPoint().x, loc.getLastGpsPoint().y), overlayView);
					}
				} catch (Exception e) { Log.e(TAG, "Can't get the location manager"); }
			}
		});
	}

	@Override
	public void onSecondSelectionError() {
		if (RouteManager.getInstance().getCurrentState() != 5)
			Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		mHandler.removeCallbacks(flurryRunnable);
		FlurryAgent.logEvent("149. Route - route not available");
	}

	@Override
	public void onCalculationError() {
        // No dialog is shown on a finishing activity, because its window is going away.
        if(!mActivity.isFinishing()) {
            final AlertDialog ad = Utils.buildErrorForMessage(mActivity, mActivity.getString(R.string.error), mActivity.getString(R.string.norouteavailable));
            ad.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ad.dismiss();
                }
            });
            ad.show();
        }
		// The analytics runnable is posted here and removed in onSecondSelectionError.
		mHandler.postDelayed(flurryRunnable, 200);
		int currentDifficulty = RouteManager.getInstance().getDifficultyLevel();
		// The segmented control is re-checked to match the stored level, with 0, 1 and 2 mapping
		// to easy, medium and hard as in onFirstSelected.
		switch (currentDifficulty) {
		case 0:
			((SegmentController) mActivity.findViewById(R.id.difficultyController)).check(R.id.easyDifficulty);
			break;
		case 1:
			((SegmentController) mActivity.findViewById(R.id.difficultyController)).check(R.id.mediumDifficulty);
			break;
		case 2:
			((SegmentController) mActivity.findViewById(R.id.difficultyController)).check(R.id.hardDifficulty);
			break;

		}
	};

	@Override
	public void onRouteCalculated(Vector<Vector<NavGeoPoint>> points) {
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
		if (points != null) {
			int llx = Integer.MAX_VALUE, lly = Integer.MAX_VALUE, tprx = Integer.MIN_VALUE, tpry = Integer.MIN_VALUE;
			for (int i = 0; i < points.size(); i++) {
				for (int j = 0; j < points.elementAt(i).size(); j++) {
					NavGeoPoint p = points.elementAt(i).elementAt(j);
					int x = (int) p.getX(), y = (int) p.getY();
					if (x < llx)
						llx = x;
					if (x > tprx)
						tprx = x;
					if (y < lly)
						lly = y;
					if (y > tpry)
						tpry = y;
				}
			}
			// Adding half the span to the low edge, rather than halving the sum of the edges,
			// keeps large coordinates from overflowing int.
			int x = llx + (tprx - llx) / 2;
			int y = lly + (tpry - lly) / 2;
			int greatestXDiff = Math.abs(x - llx);
			int greatestYDiff = Math.abs(y - lly);
			// The zoom is 6 times the half-span over mapSide. For x from 100 to 300 and y from 50
			// to 150, the centre is (200, 100), the larger half-span is 100, and with mapSide 600
			// the zoom is 1.0.
			float mpp = 6.0F * Math.max(greatestXDiff, greatestYDiff) / mapSide;
			final AutoZoomInfo azi = new AutoZoomInfo();
			azi.p = new Point(x, y);
			azi.zoom = mpp;
			final AutoZoomInfo fazi = azi;
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mNMainView.setCenterForAutozoom(fazi, true, 0);
				}
			}, 300);
			NavGeoPoint point = null;
			// The distance label goes on the middle point of the middle segment, e.g. point 3 of 7
			// in segment 2 of 5. If that segment is empty, no label is drawn.
			int psize = points.size();
			if (psize > 0) {
				int psizemezzi = psize / 2;
				int ppsize = points.elementAt(psizemezzi).size();
				if (ppsize > 0) {
					int ppsizemezzi = ppsize / 2;
					point = points.elementAt(psizemezzi).elementAt(ppsizemezzi);
				}
			}
			if (point != null) {
				Point src = new Point((int) point.getX(), (int) point.getY());
				overlayView.loadDistanceBetweenRoutePins(src, true);
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mTrackService = ((TrackService.TrackServiceBinder) service).getService();
		marineOnServiceConnected();
	}

	private void skiOnServiceConnected() {
		skiTrack = mTrackService.getSkiTrack();
		mActiveTrackItem = null;
		if (skiTrack != null) {
			// The track button state depends on whether the route button is active.
			if (((it.brinotor.widgets.RouteButton) routeButton).isActiveHCS()) {
				((TrackButton) trackButton).setTrackState(1);
			} else {
				((TrackButton) trackButton).setTrackState(2);
				Utils.setViewVisibility(mActivity, R.id.skiroute_track_components, View.VISIBLE);
			}
			trackIsRecoding = true;
			mActiveTrackItem = skiTrack.getTrack();
			IntentFilter trackFilter = new IntentFilter();
			trackFilter.addAction("update_data"); // new data arrived from the
													// device
			trackFilter.addAction("update_plot"); // the plot has been reseted;
			// Track updates are received only while a track is recording.
			mBroadcastManager.registerReceiver(mReceiver, trackFilter);
			if (mTrackService.getPauseStatus()) {
				mTrackService.sendUpdatedNotif();
			}
		} else {
			trackIsRecoding = false;
			SavedData sd = new SavedData("Boating");
			trackID = sd.trackID;
			// The saved track is loaded only for a positive id. If loading fails, -1 is saved so
			// that later starts do not try again.
			if (trackID > 0) {
				try {
					mActiveTrackItem = (TrackItem) Utils.buildGenericItemFromId(mActivity, trackID);
				} catch (Exception e) {
					trackID = -1;
					sd.trackID = -1;
					sd.doSave();
				}
			}

			removeSelectionFromTrack();
			((TrackButton) trackButton).setTrackState(0);
			if (((it.brinotor.widgets.RouteButton) routeButton).isSelected()) {
				((it.brinotor.widgets.RouteButton) routeButton).setRouteState(2);
				if (mActivity.findViewById(R.id.route_taporsearch_layout).getVisibility() != View.VISIBLE)
					mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.VISIBLE);
			}
		}
		int visibility = trackIsRecoding ? View.VISIBLE : View.GONE;
		Utils.setViewVisibility(mElevationDialog, R.id.maxElevationLine, visibility);
		Utils.setViewVisibility(mElevationDialog, R.id.maxElevationInfo, visibility);
		TextView textView = (TextView) mElevationDialog.findViewById(R.id.ski_elevation_text);
		textView.setText(trackIsRecoding ? R.string.elevation : R.string.max_elevation);
		mNMainView.setTrack(mActiveTrackItem);
		mapview.setTrack(mActiveTrackItem);
		overlayView.setTrack(mActiveTrackItem);
		if (mNMainView.getOverlayView().isTracking())
			setTrackButton(2);
	}

	private void marineOnServiceConnected() {
		SkiTrack serviceTrack = mTrackService.getSkiTrack();
		if (serviceTrack != null) {
			if (skiTrack != null) {
				// The service and this instance refer to the same track, so the service's live
				// SkiTrack replaces the local copy and recording carries on.
				if (skiTrack.getTrack().dbId == serviceTrack.getTrack().dbId) {
					trackIsRecoding = true;
					skiTrack = serviceTrack;
					mActiveTrackItem = skiTrack.getTrack();
				} else {
					// The service is recording another track. It is kept only if it has more than
					// one point, otherwise it is deleted, and the local track is shown as not
					// recording.
					if (serviceTrack.getTrack().getTrack().getPointCount() > 1) {
						mTrackService.saveSkiTrack();
					} else {
						mTrackService.deleteSkiTrack();
					}
					mActiveTrackItem = skiTrack.getTrack();
					trackIsRecoding = false;
				}
			} else {
				trackIsRecoding = true;
				skiTrack = serviceTrack;
				mActiveTrackItem = skiTrack.getTrack();
			}

		} else {
			trackIsRecoding = false;
			// With no track in the service, the last local track, if any, is still drawn, but not
			// as recording.
			mActiveTrackItem = skiTrack != null ? skiTrack.getTrack() : null;
		}
		mNMainView.setTrack(mActiveTrackItem);
		mapview.setTrack(mActiveTrackItem);
		overlayView.setTrack(mActiveTrackItem);
		if (trackIsRecoding)
			setTrackButton(2);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mBroadcastManager.unregisterReceiver(mReceiver);
	}

	@Override
	public void onSampleChanged(long sample) {
		// Only the newest sample is applied. A pending update is cancelled so that a burst of
		// changes causes one redraw.
		if(updateSample!=null)
			mHandler.removeCallbacks(updateSample);
		final long sam = sample;
		updateSample = new Runnable() {
			@Override
			public void run() {
				updateMapAndTopBarForCurrentSample(sam);
			}
		};
		mHandler.post(updateSample);
	}

	protected void saveTrackName(String strName, View view, DialogInterface toDismiss) {
		String originalName = skiTrack.getTrack().getName();
		// An empty name is refused and the field is reset to the stored name.
		if (strName.length() == 0) {
			AlertDialog.Builder alertS = new AlertDialog.Builder(mActivity);
			alertS.setTitle(mActivity.getResources().getString(R.string.error));
			alertS.setMessage(mActivity.getResources().getString(R.string.alert_insert_name));
			alertS.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alertS.show();
			if (trackNameET != null)
				trackNameET.setText(skiTrack.getTrack().getName());
		} else if (strName.toString().equals(skiTrack.getTrack().getName())) {
			skiTrack.getTrack().setName(originalName);
			skiTrack.getTrack().commitOnDb(mActivity, false);
			if (mTrackService != null)
				mTrackService.saveSkiTrack(); // salvato nel
												// service
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

			Bundle b = new Bundle();
			b.putInt("markerId", trackID);
			Intent i = new Intent();
			i.putExtras(b);
			// The caller gets the marker id with this result code, only when the save went
			// through.
			mActivity.setResult(1225341, i);
		} else {
			originalName = skiTrack.getTrack().getName();
			// A name already in use, or a failed database commit, both restore the original name
			// and show the "already exists" alert.
			boolean alreadypresent = Utils.checkIfNameExists(mActivity, strName.toString(), 3);
			boolean done = false;
			if (!alreadypresent) {
				skiTrack.getTrack().setName(strName.toString());
				// Clearing temp marks the track as kept once it has a user-given name.
				skiTrack.getTrack().temp = false;
				done = skiTrack.getTrack().commitOnDb(mActivity, false);
			}
			if (done) {
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

				Bundle b = new Bundle();
				b.putInt("markerId", trackID);
				Intent i = new Intent();
				i.putExtras(b);
				mActivity.setResult(1225341, i);
			} else {
				skiTrack.getTrack().setName(originalName);
				AlertDialog.Builder alertS = new AlertDialog.Builder(mActivity);
				alertS.setTitle(mActivity.getResources().getString(R.string.error));
				alertS.setMessage(mActivity.getResources().getString(R.string.alert_track_already_exist));
				alertS.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				alertS.show();
			}

		}
	}

	public void sendMapParameters() {
		SettingsData settings = SettingsData.getInstance(mActivity);
		NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();
		int depthUnits = settings.depthUnits;
		float safetyDepths;
		SettingsData defaults = SettingsData.buildDefault(mActivity);
		// A missing selected map is replaced by the default one and written back into the shared
		// settings object.
		if (settings.selectedMap == null) {
			settings.selectedMap = defaults.selectedMap;
		}
		if (!settings.selectedMap.isS57Mode()) {
			safetyDepths = settings.safetyDepthsV2;
		} else {
			safetyDepths = SettingsData.doDepthConversion(defaults.safetyDepthsV2, defaults.depthUnits, depthUnits);
		}

		float shallowArea = settings.shallowArea;
		float depthContours = settings.depthContours;
		float waterLevel = settings.waterLevel;
		float[] fishingRange = new float[] { settings.fishingRangeLow, settings.fishingRangeHigh };
		boolean easyView = settings.easyView;
		boolean fishingMode = settings.fishingMode;
		boolean seabedAreas = settings.seabedAreas;
		boolean advancedOverLayAllowed = true;
		InAppProductsManager inAppProductsManager = InAppProductsManager.getInstance();
		boolean isAmoTrialActive = BackedupCountersManager.getInstance().isTrialActiveForFeature(0);
		// Without the map-option purchase or an active trial, or in S57 mode, the advanced
		// overlays are turned off and their values are reset before being sent.
		if (inAppProductsManager != null &&
                ((!inAppProductsManager.isProductPurchased(InAppProductsManager.getMapOptionStoreID()) && !isAmoTrialActive) ||
                settings.selectedMap.isS57Mode())) {
			fishingMode = false;
			seabedAreas = false;
			waterLevel = 0;
			fishingRange = new float[] { 0, 0 };
			depthContours = 255;
			shallowArea = 0;
			advancedOverLayAllowed = false;
		}
		navManager.setParameterValueForKey(advancedOverLayAllowed, "advancedOverlayAllowed");
		Log.i(TAG, "sendMapParameters advancedOverLayAllowed: " + advancedOverLayAllowed);

		navManager.setParameterValueForKey(depthUnits, "depthUnit");
		navManager.setParameterValueForKey(safetyDepths, "safetyDepth");
		Log.i(TAG, "sendMapParameters safetyDepths:" + safetyDepths);
		navManager.setParameterValueForKey(shallowArea, "shallowDepthLimit");
		Log.i(TAG, "sendMapParameters shallowArea:" + shallowArea);
		navManager.setParameterValueForKey(depthContours, "contoursDepth");
		Log.i(TAG, "sendMapParameters depthContours:" + depthContours);
		navManager.setParameterValueForKey(waterLevel, "poolWaterLevel");
		Log.i(TAG, "sendMapParameters waterLevel:" + waterLevel);
		navManager.setParameterValueForKey(fishingRange, "depthStrip");
		Log.i(TAG, "sendMapParameters fishingRange: " + fishingRange[0] + " - " + fishingRange[1]);
		// EasyView status
		navManager.setParameterValueForKey(easyView, "easyView");
		Log.i(TAG, "sendMapParameters EasyView: " + settings.easyView);
		navManager.setParameterValueForKey(fishingMode, "fishingMode");
		Log.i(TAG, "sendMapParameters fishingMode: " + settings.fishingMode);
		navManager.setParameterValueForKey(seabedAreas, "colouredSeabedArea");
		Log.i(TAG, "sendMapParameters seabedAreas: " + settings.seabedAreas);
		// The attention check runs only when advanced overlays are allowed.
		if (advancedOverLayAllowed) {
			checkAttention();
		}
	}

	/**
	 * The preview flag is static, so every instance shares it.
	 */
	public static void setIsPreview(boolean preview) {
		isPreview = preview;
	}

	public static boolean isPreview() {
		return isPreview;
	}

	void startBasemapDownload(String[] regionCodes) {
		BrinotorApplication.getNavRegionsFilter().addRegions(regionCodes, 3);
		mNMainView.endAnimation();
		BrinotorApplication.getNavBasemapsDownloader().DownloadBasemapsForRegions(regionCodes);
		NavTileManager tileManager = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		// Downloaded regions are refreshed only when the tile manager is idle or absent. While it
		// is busy the refresh is skipped.
		if (tileManager != null) {
			if (tileManager.getStatus() == NavTileManager.Status.IDLE) {
				BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
			}
		} else {
			BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
		}
	}

	@Override
	public void basemapsModuleDidReceiveProgressUpdateWithReqID(int reqID, final int downloadedBytes, final int totBytes) {
		// The progress views are updated on the UI thread, whatever thread the downloader calls
		// back on.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mNMainView.showNewProgressBarIfPossible();
				float db = downloadedBytes;
				float tb = totBytes;
				float cento = 100;
				//noinspection NumericOverflow
				float floatProgress = (float) db * cento / (float) tb;
				// The cast truncates, so 99.9 shows as 99. A totBytes of 0 with nothing downloaded
				// gives NaN, which casts to 0.
				mProgress = (int) floatProgress;
				mDownloadedBytes = downloadedBytes;
				mTotBytes = totBytes;
				mNMainView.setNewProgressBarValue(mProgress, mDownloadedBytes, mTotBytes);
			}
		});
	}

	private void generalAlertConnectionFailed() {
        // The alert is shown only with a live activity. Otherwise the failure is only logged.
        if(mActivity!=null && !mActivity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(mActivity.getString(R.string.basemap_downlaod_alert_title));
            builder.setMessage(mActivity.getString(R.string.basemap_downlaod_alert_text));
            builder.setNegativeButton(mActivity.getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Log.e(TAG, "generalAlertConnectionFailed - Invalid activity");
        }
	}

}
