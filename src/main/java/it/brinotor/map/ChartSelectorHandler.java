package it.brinotor.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;

import galberio.NavGeoPoint;
import galberio.navnetwork.NavTileManager;
import galberio.navnetwork.NavTileManagerListener;
import it.brinotor.BrinotorApplication;
import it.brinotor.CommonBase;
import it.brinotor.resources.R;

/**
 * The chart selector of the map screen: the chart_selector_button opens a list of chart layers
 * (government charts, sonar charts) and the chosen one is drawn. It also runs the chart update
 * checks at a point and offers to download the updates found.
 */
public class ChartSelectorHandler {
	private static final String PREFS = "BRINOTOR_SETTINGS_Boating";
	private static final String KEY_MODE = "chartSelectorMode", KEY_SONAR = "sonarChartsButtonVisible";

	private final CommonBase mBase;
	private final Activity mActivity;
	private final SharedPreferences mPrefs;
	private final Handler mUi = new Handler(Looper.getMainLooper());
	private AlertDialog mPopup;
	private NavTileManager mTileManager;
	/** Whether the running check was asked for by the user (who then hears about "no updates" too). */
	private boolean mManualCheck;
	/** The map view that runs the downloads of the updates found. */
	private NMainView mUpdateView;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("handle_chartselector".equals(intent.getAction()))
				showPopup(MapType.fromResourceId(intent.getIntExtra("chartSelectorModeKey", MapType.GOV.getResourceId())));
		}
	};

	private final NavTileManagerListener mUpdatesListener = new NavTileManagerListener() {
		@Override
		public void onUpdatesInfoReceived(final long updatesNum, final long numBytes) {
			mUi.post(new Runnable() {
				public void run() {
					onUpdatesInfo(updatesNum, numBytes);
				}
			});
		}

		@Override
		public void onStatusUpdate(int requestID, int statusCode) {
			// Download states are shown by the map view's progress bar.
		}

		@Override
		public void onProgressUpdate(int requestID, long downloadedBytes, long totalBytes) {
			// Progress is shown by the map view's progress bar.
		}

		@Override
		public void onInstallTilesUpdate(long installedTilesCount, int inStatus) {
			// Installation is followed by the map view.
		}

		@Override
		public void onErrorUpdate(int requestID, int[] errorCodes) {
			if (mManualCheck)
				mUi.post(new Runnable() {
					public void run() {
						Toast.makeText(mActivity, R.string.alert_connection_err, Toast.LENGTH_LONG).show();
					}
				});
			mManualCheck = false;
		}
	};

	public ChartSelectorHandler(CommonBase base) {
		mBase = base;
		mActivity = base.getMainActivity();
		mPrefs = mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).registerReceiver(mReceiver,
				new IntentFilter("handle_chartselector"));
	}

	/** Wires the chart selector button; it shows once sonar charts have been made available. */
	public void setupSonarChartsButton() {
		final View b = mActivity.findViewById(R.id.chart_selector_button);
		if (b == null)
			return;
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopup(MapType.values()[mPrefs.getInt(KEY_MODE, MapType.GOV.ordinal())]);
			}
		});
		b.setVisibility(mPrefs.getBoolean(KEY_SONAR, false) ? View.VISIBLE : View.GONE);
	}

	public void setSonarButtonVisible() {
		mPrefs.edit().putBoolean(KEY_SONAR, true).commit();
		setupSonarChartsButton();
	}

	private void showPopup(MapType current) {
		dismissPopup();
		final MapType[] types = MapType.values();
		final String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++)
			names[i] = mActivity.getString(types[i].getResourceId());
		mPopup = new AlertDialog.Builder(mActivity).setTitle(R.string.nmv_chart_selector)
				.setSingleChoiceItems(names, current.ordinal(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						select(types[which]);
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, null).create();
		mPopup.show();
	}

	/** Draws the chosen chart layer: the engine gets it and the chart view redraws for it. */
	private void select(MapType type) {
		mPrefs.edit().putInt(KEY_MODE, type.ordinal()).commit();
		BrinotorApplication.getAppConfig().getNavManager().setParameterValueForKey(type.ordinal(), "chartSelector");
		final NMapView map = mBase.getMapView();
		if (map != null) {
			map.setChartSelectorChanged(true);
			map.refreshMap();
		}
	}

	public void dismissPopup() {
		if (mPopup != null && mPopup.isShowing())
			mPopup.dismiss();
		mPopup = null;
	}

	/** Checks for chart updates at p and always tells the user the outcome. */
	public void initiateManualCheckForUpdates(NMainView mainView, Point p) {
		mManualCheck = true;
		mUpdateView = mainView;
		checkForUpdates(p);
	}

	/** Checks for chart updates at p; the user hears of it only when there are updates. */
	public void initiateSilentUpdateCheck(Point p) {
		mManualCheck = false;
		mUpdateView = mBase.getMainView();
		checkForUpdates(p);
	}

	private void checkForUpdates(Point p) {
		final NavTileManager tm = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		if (tm == null)
			return;
		if (mTileManager != tm) {
			if (mTileManager != null)
				mTileManager.removeListener(mUpdatesListener);
			mTileManager = tm;
			tm.addListener(mUpdatesListener);
		}
		tm.checkForUpdate(new NavGeoPoint(p.x, p.y), NavTileManager.CheckingFor.NV2);
	}

	private void onUpdatesInfo(long updatesNum, long numBytes) {
		final boolean manual = mManualCheck;
		mManualCheck = false;
		if (mActivity.isFinishing())
			return;
		if (updatesNum <= 0) {
			if (manual)
				Toast.makeText(mActivity, R.string.nmv_no_updates, Toast.LENGTH_LONG).show();
			return;
		}
		dismissPopup();
		mPopup = new AlertDialog.Builder(mActivity).setTitle(R.string.update_all)
				.setMessage(mActivity.getString(R.string.nmv_updates_available, (int) updatesNum,
						String.format(Locale.US, "%.1f MB", numBytes / 1048576f)))
				.setPositiveButton(R.string.update_all, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mUpdateView.setDownloadInstallMode();
						mUpdateView.startUpdateTilesThread();
					}
				}).setNegativeButton(R.string.cancel, null).create();
		mPopup.show();
	}

	/** Closes the popup and stops listening; the handler is not used afterwards. */
	public void cleanUp() {
		dismissPopup();
		LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).unregisterReceiver(mReceiver);
		if (mTileManager != null)
			mTileManager.removeListener(mUpdatesListener);
		mTileManager = null;
	}
}
