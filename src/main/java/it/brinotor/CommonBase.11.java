package it.brinotor;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.enm.EditRouteController;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.map.SavedData;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.Cell;
import it.brinotor.track.MyDataPack;
import it.brinotor.track.MyNaviRunInfo;
import it.brinotor.track.RunKind;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.XYPlotHCS;
import java.util.Vector;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navtrack.TrackPoint;

public class CommonBase implements 
	DialogInterface.OnClickListener,
	View.OnClickListener,
	RouteManager.RouteStatesListener,
	ServiceConnection,
	XYPlotHCS.SampleChangedListener,
	NavBasemapsDownloader.onDownloadBasemapListener,
	GetTokenInterface {
	
	protected Activity mActivity;
	protected SharedPreferences mPreferences;
	
	protected NMainView mNMainView;
	
	protected NMapView mapview;
	protected NOverlayView overlayView;
	
	public SettingsData settingsData;
	
	public CheckBox locationButton;
	private LinearLayout routeEditConsoleContainer;
	private LinearLayout routeEditAdditionalControls;
	Route activeR;
	private CheckBox attentionButton;
	private boolean shouldShowAttention;
	private PopupWindow attentionWindow;
	private Handler delayedHandler;
	private Runnable delayedShowAction;
	/**
	 * Distance from the bottom of the visible frame up to the top of the button. Used as the y
	 * offset with bottom gravity, it puts the popup just above the button. Example: frame bottom
	 * 800, button top 720 give 80.
	 */
	private int calculateOffsetFromBottomForAttentionPopup() {

		final Rect rc = new Rect();
		attentionButton.getWindowVisibleDisplayFrame(rc);

		final int[] xy = new int[2];
		attentionButton.getLocationInWindow(xy);

		return rc.bottom - xy[1];
	}
	private void checkAttention() {
		final SettingsData settings = SettingsData.getInstance(mActivity);
		final float waterLevel = settings.waterLevel;
		
		final NMainView.MODE currentMode = mNMainView.getCurrentMode();
		
		if ((currentMode == NMainView.MODE.NORMAL_MODE) || (currentMode == NMainView.MODE.DOWNLOAD_INSTALL)) {
			
			// An INVISIBLE button stays hidden; only a GONE one may be shown again below.
			if (attentionButton == null || attentionButton.getVisibility() == View.INVISIBLE) return;
			
			if (waterLevel > 0.0) {
				attentionButton.setVisibility(View.VISIBLE);
				
				// While downloading, the popup is only opened when shouldShowAttention asks for
				// it.
				if (currentMode == NMainView.MODE.DOWNLOAD_INSTALL && !shouldShowAttention)
					return;
				
				if (attentionWindow == null) {
					if (shouldShowAttention) {
						delayedHandler = new Handler();
						
						delayedShowAction = new Runnable() {
							@Override
							public void run() {
								handleAttentionButton();
							}
						};
						
						final Animation bounce = AnimationUtils.loadAnimation(mActivity, R.anim.attention_bounce);
						
						final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

							@Override
							public void onAnimationEnd(Animation animation) {
								attentionButton.clearAnimation();
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
							
						};
						bounce.setAnimationListener(animationListener);
						
						attentionButton.startAnimation(bounce);
						
						// The popup opens one second after the bounce starts.
						delayedHandler.postDelayed(delayedShowAction, 1000);
					}
				} else if (attentionWindow != null) {
					updateAttention();
				}
			} else if (waterLevel <= 0.0) {
				attentionButton.setVisibility(View.GONE);
				if (attentionWindow != null)
					handleAttentionButton();
			}
		} else {
			attentionButton.setVisibility(View.GONE);
		}
	}
	private boolean MYINFO_SIGHT;
	/**
	 * The popup is dismissed first so it can be shown again at the new offset.
	 */
	private void updateAttention() {
		attentionWindow.dismiss();
		final RelativeLayout main = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
 
		final int offset = calculateOffsetFromBottomForAttentionPopup();
		
		attentionWindow.showAtLocation(main, Gravity.BOTTOM|Gravity.RIGHT, 0, offset);
	}
	private void debugScreen() {
        final DisplayMetrics metrics = new DisplayMetrics();
        
        final WindowManager windowManager = mActivity.getWindowManager();
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        defaultDisplay.getMetrics(metrics);
        
        int dp = (int) mActivity.getResources().getDimension(R.dimen.buttonPopupArrowMargin);
        
        Log.i("ScreenDebug", metrics.toString() + " Margin value: " + dp + "dip");
    }
	/**
	 * Trial flags take precedence over the action. They are removed after use so the same intent
	 * does not start them again.
	 */
	private void handleIntent(Intent intent) {
		
		final boolean enmTrial = intent.getBooleanExtra("ENM_TRIAL_STARTED", false);

		if (enmTrial) {
			createAndEditNewRoute();
			
			intent.removeExtra("ENM_TRIAL_STARTED");
		} else {
			final boolean moTrial = intent.getBooleanExtra("MO_TRIAL_STARTED", false);

			if (moTrial) {
				intent.removeExtra("MO_TRIAL_STARTED");

				final Intent intent2 = new Intent(
						mActivity.getApplicationContext(), 
						MapOptionsActivity.class);
				
				intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				mActivity.startActivity(intent2);
			} else {

				final String action = intent.getAction();

				if (action != null) {
					// Any open route is cleared before the view for the action is shown.
					removeRouteFromScreenAndDisableConsole();
					
					if (action.equals("it.brinotor.myinfo.SIGTH_ACTION")) {
						showSight();
						
						MYINFO_SIGHT = true;
						// Opening the sight view turns off the attention popup.
						shouldShowAttention = false;
					} else if (action.equals("it.brinotor.myinfo.PIN_ACTION")) {
						mapview.clearScreen();
						
						// PIN_ACTION intents must carry extras, or getExtras() returns null here.
						final int type = intent.getExtras().getInt("type");
						final int pos = intent.getExtras().getInt("position");
						
						final int x = intent.getIntExtra("x", 0);
						final int y = intent.getIntExtra("y", 0);
						
						showTideAndCurrentPin(type, pos, x, y);
					} else if (action.equals("it.brinotor.myinfo.WIND_ACTION")) {
						showWind(intent.getBundleExtra("xy"));
					}
					
					if (mActivity instanceof GoogleMapsMainActivity) {
						((GoogleMapsMainActivity)mActivity).isMyInfo = true;
					}
				}
			}
		}
	}
	/**
	 * Shifts the map centre by half the height difference between the bottom and top bars, scaled
	 * from screen to map units. Example: heights 200 and 100 give 50; with radius 1, mapSize 1000
	 * and maxSide 500 the result is 100. Needs extents to be set.
	 */
	private int calcMoveToOffsetY(float radius) {
		final View vt = mActivity.findViewById(R.id.searchcontainer_l);
		final View vb = mActivity.findViewById(R.id.sightBottom);
		
		int i;
		
		if (vt != null && vb != null && vt.getVisibility() == View.VISIBLE && vb.getVisibility() == View.VISIBLE) {
			float offset = (vb.getHeight() - vt.getHeight()) / 2.0f;
			
			float mapSize = extents.mapSize;			
			float maxSide = extents.maxSide;
			
			i = (int) (offset * (radius * mapSize / maxSide));
		} else {
			i = 0;
		}

		return i;
	}
	private void hideMenuBar() {
		final LinearLayout lowerLayout = (LinearLayout)mActivity.findViewById(R.id.lowerMenu);
		lowerLayout.setVisibility(View.GONE);
	}
	private void showMenuBar() {
		int theLayoutId;
		
		// These layouts keep the lower menu hidden.
		if (mActivity instanceof MainActivityInterface) {
			theLayoutId = ((MainActivityInterface)mActivity).getLayoutID(); 
			
			if (theLayoutId == R.layout.nearby_mainscreen ||
			    theLayoutId == R.layout.map_options_layout ||
			    theLayoutId == R.layout.map_options_advanced_layout ||
			    theLayoutId == R.layout.map_options_hd_layout ||
			    theLayoutId == R.layout.map_options_hd_advanced_layout) {
				
				return;
			}
		}
		
		final LinearLayout lowerLayout = (LinearLayout)mActivity.findViewById(R.id.lowerMenu);
		lowerLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * The console layout is only adjusted when a route is already in the console.
	 */
	private void enableRouteNavigationConsole(int w, int h) {
		
		if (mNMainView.routeInConsole) {
		
			final HCSRelativeLayout searchGroup = (HCSRelativeLayout) mActivity.findViewById(R.id.search_zoom_in_group);
			searchGroup.setRouteConsoleLayout(h);

			final HCSRelativeLayout searchGroupdown = (HCSRelativeLayout) mActivity.findViewById(R.id.search_zoom_in_group_down);
			searchGroupdown.setRouteConsoleLayout(h);
		}
		mNMainView.mEditRouteController.setRouteButton(true);

		enableRouteNavigationConsole();

		overlayView.disableEditing();
	}
	private void enableRouteNavigationConsole() {
		// Does nothing without an active route.
		if (activeR != null) {
			mNMainView.setRouteInConsole(true);
			overlayView.setRouteInConsole(true);
			overlayView.disableEditing();
			overlayView.startRouteNavigation(activeR, mActivity);
			
			//apro mappa con zoom default e centrare sulla posizione
			mNMainView.autozoom(0, 0,true, true);
		}
	}

	private void disableRouteNavigationConsole() {
		if (Utils.isNavigationModuleAvailable(mActivity)) {

			mNMainView.setRouteInConsole(false);
			overlayView.setRouteInConsole(false);

			// While exiting, the navigating keys stay saved, so navigation state outlives the
			// exit.
			if (!isExiting) {
				final SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", Context.MODE_PRIVATE);
				final Editor editor =  mPreferences.edit();
				editor.remove("NAVIGATING");
				editor.remove("NAVIGATING_OFFSET");
				editor.remove("NAVIGATING_OFFSET_X");
				editor.commit();
			}
		}
	}

	private void enableEditRouteMode() {
		if (routeEditAdditionalControls != null)
			routeEditAdditionalControls.setVisibility(View.VISIBLE);
		if (routeEditConsoleContainer != null)
			routeEditConsoleContainer.setVisibility(View.VISIBLE);
		// The editing flag is saved with commit(), which writes synchronously.
		final SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", Context.MODE_PRIVATE);
		final Editor editore =  mPreferences.edit();
		editore.putBoolean("editing_route", true);
		editore.commit();
	}

	private void disableEditRouteMode() {
		if (routeEditAdditionalControls != null)
			routeEditAdditionalControls.setVisibility(View.GONE);
		if (routeEditConsoleContainer != null) {
			routeEditConsoleContainer.findViewById(R.id.infoBox).setVisibility(View.GONE);
			routeEditConsoleContainer.findViewById(R.id.emptyRouteHint).setVisibility(View.VISIBLE);
			routeEditConsoleContainer.setVisibility(View.GONE);
		}
		final SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Boating", Context.MODE_PRIVATE);
		final Editor editore =  mPreferences.edit();
		editore.remove("editing_route");
		editore.commit();
	}

	boolean nofixalreadyshown;

	/**
	 * Shown at most once per instance; the flag is set before showing, so a failed show is not
	 * retried.
	 */
	private void noFixDialog() {
		if (nofixalreadyshown) return;
		
		nofixalreadyshown = true;
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getString(R.string.poorgpstitle));
		builder.setMessage(mActivity.getString(R.string.poorgpsmessage));

		builder.setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		try {
			// No dialog is opened on a finishing activity.
			if (!mActivity.isFinishing()) builder.show();
		} catch (Exception e) {
		}
	}
	
	private void removeRouteFromScreenAndDisableConsole() {

		FlurryAgent.endTimedEvent("2 - Time spent in Route");

		locationButton.setChecked(false);

		try {
			NLocationManager.getInstance().setAutoCenter(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		disableRouteNavigationConsole();

		mNMainView.routeDetailsController.hideUI();

		showMenuBar();

		if(activeR != null) {
			activeR.unselectAll();
			// The id -1 detaches the route object from its stored entry.
			activeR.dbId = -1;
		}
		overlayView.removeActiveRoute();
		overlayView.hideRouteNavigationConsole();

		activeR = null;
		// Reads the mPreferences field, which must be set. The saved route id is reset unless the
		// app is exiting during navigation, so that route is kept for the next start.
		final boolean isInNavigationMode = mPreferences.getBoolean("NAVIGATING", false);
		if (!isExiting || !isInNavigationMode) {
			final SavedData savedData = new SavedData ("Boating");
			savedData.routeID = -1;
			savedData.doSave();
		}
	}

	private void createAndEditNewRoute() {
		mNMainView.removeInvitationsFromScreen(false);

		overlayView.removeSpeedBannerFromScreen();
		
		mNMainView.mEditRouteController.setRouteButton( true );

		FlurryAgent.logEvent("Home Screen - New Route Button pressed");

		FlurryAgent.logEvent("2 - Time spent in Route", true);
		// The id -1 marks a new route that has not been stored yet.
		activeR = new Route(-1);
		activeR.setName(Utils.getFirstNameForKind(2, mActivity.getApplicationContext()));
		
		mNMainView.getOverlayView().enableEditing(activeR);
		mNMainView.getOverlayView().isStartPointFromGPSDeleted = false;
		

		// show route console in edit mode
		if (Utils.isNavigationModuleAvailable(mActivity)) {
			if (mNMainView.mEditRouteController == null) {
				mNMainView.mEditRouteController = new EditRouteController(mActivity, mNMainView, activeR);
			} else {
				mNMainView.mEditRouteController.setCurrentRoute(activeR);
			}
			mNMainView.mEditRouteController.startUI();
			mNMainView.mEditRouteController.startEditMode();
			// The route stays in edit mode, not in the navigation console.
			mNMainView.setRouteInConsole(false);
		}
	}
	
	private boolean touchedAtLeast;
	protected static MapInfos extents;
	private int maxSide;
	int offset;
	private boolean isExiting;
	Rect tmpRect;
	/**
	 * Needs tmpRect to be set before the first call. During playback a touch on either plot goes
	 * to both plots so they stay on the same sample, and returning true consumes the event.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (playbackMode) {
			final XYPlotHCS plot1 = (XYPlotHCS) mActivity.findViewById(R.id.altitudePlot);
			final XYPlotHCS plot2 = (XYPlotHCS) mActivity.findViewById(R.id.speedPlot);
			
			plot1.getGlobalVisibleRect(tmpRect);
			if (tmpRect.contains((int)ev.getX(), (int)ev.getY())) {
				plot1.touched(ev, mActivity.findViewById(R.id.radiogroup));
				plot2.touched(ev, mActivity.findViewById(R.id.radiogroup));
				
				touchedAtLeast = true;
				
				return true;
			} else {
				plot2.getGlobalVisibleRect(tmpRect);
				if (tmpRect.contains((int)ev.getX(), (int)ev.getY())) {
					plot1.touched(ev, mActivity.findViewById(R.id.radiogroup));
					plot2.touched(ev, mActivity.findViewById(R.id.radiogroup));
					
					touchedAtLeast = true;
					
					return true;
				}
			}
		}
		
		return false;
	}
	private boolean playbackMode;
	private SkiTrack skiTrack;
	private CenterTrackRunnable centerfortrack;
	private Handler mHandler;
	/**
	 * Finds the track point shown at currentTime: the last point whose time is not after it. The
	 * scan stops at the first later point only once an earlier candidate exists; if no later point
	 * is found, the last point of the whole track is used.
	 */
	private void updateMapAndTopBarForCurrentSample(long currentTime) {
		Log.e("SAMPLE", "CHANGED");
		final Vector<Vector<Cell>> cells = skiTrack.getDataSource();
		
		MyNaviRunInfo currentRunInfo = null;
		MyDataPack currentDataPack = null;
		TrackPoint point = null;
		int runnumber = 0;
		int liftnumber = 0;
		int numtoset = 0;
		
		TrackPoint lastCandidate = null;
		
		// The lift or run number counts groups of the same kind up to the group scanned last.
		// Example: groups run, lift, run with the point found in the third give "Run 2".
		for (int i = 0; i < cells.size() && point == null; i++) {
			// A group counts as a lift or a run by the type of its first cell only; this assumes
			// each group holds at least one cell.
			if (cells.elementAt(i).elementAt(0).info.runType == RunKind.UNKNOWN_UP || cells.elementAt(i).elementAt(0).info.runType == RunKind.CLIMB_TYPE) {
				liftnumber++;
				numtoset = liftnumber;
			} else {
				runnumber++;
				numtoset = runnumber;
			}
			
			final Vector<Cell> tmpCells = cells.elementAt(i);
			
			Log.e("EXAMINIG ", "CELL " + i);
			
			for (int j = 0; j < tmpCells.size() && point == null; j++) {
				final Cell c = tmpCells.elementAt(j);
				
				for (int k = 0; k < c.info.trackPoints.size() && point == null; k++) {
					final TrackPoint p_ = c.info.trackPoints.elementAt(k);
					
					// When even the first point is later than currentTime, point stays null, so
					// the scan goes on and the run info of later groups replaces this one.
					if (p_.getTime() > currentTime) {
						Log.e("SAMPLE FOUND", "IN CELL " + i);
						point = lastCandidate;
						currentRunInfo = c.info;
						currentDataPack = c.pack;
					} else {
						lastCandidate = p_;
					}
				}
			}
		}
		
		if (point == null) {
			point = lastCandidate;
		}

		if (point != null) {
			final Point p = new Point(point.getX(), point.getY());
			
			final boolean zoom = mNMainView.checkifShouldZoom(p);
			
			
			if (zoom) {
				mHandler.removeCallbacks(centerfortrack);
			
				centerfortrack.setPoint(p);
				
				mHandler.post(centerfortrack);
			} else {
				mHandler.post(new Runnable() {
				
					@Override
					public void run() {
						Log.e("NOT ANIMATING", "NOT ANIMATING");
						
						overlayView.getTrackPinView().setPoint(p);
						
						overlayView.multiTouchEvent(0, 0, 1, 0, 0, new Matrix());
					}
				
				});
			}
		}
		
		if (currentRunInfo != null) {
			CharSequence liftOrRunName;
			
			// Writes a generic name back into the shared run info, so later calls see this name
			// instead of null.
			if (currentRunInfo.runName == null) {
				if (currentRunInfo.runType == RunKind.CLIMB_TYPE || currentRunInfo.runType == RunKind.UNKNOWN_UP) {
					currentRunInfo.runName = mActivity.getString(R.string.lift);
				} else {
					currentRunInfo.runName = mActivity.getString(R.string.run);
				}
			}
			
			if (currentRunInfo.runType == RunKind.CLIMB_TYPE || currentRunInfo.runType == RunKind.UNKNOWN_UP) {
				liftOrRunName = mActivity.getString(R.string.lift);
			} else {
				liftOrRunName = mActivity.getString(R.string.run);
			}
			
			liftOrRunName = liftOrRunName + " " + numtoset;
			
			String runName = currentRunInfo.runName;
			
			final int difficulty = currentRunInfo.difficulty;
			
			
			int iconId;
			
			if (currentRunInfo.runType == RunKind.CLIMB_TYPE)
				iconId = R.drawable.lift_detail_icon;
			else if (currentRunInfo.runType == RunKind.UNKNOWN_UP)
				iconId = R.drawable.up_gray;
			else if (currentRunInfo.runType == RunKind.UNKNOWN_DOWN)
				iconId = R.drawable.down_gray;
			else
				iconId = Utils.getIconForDifficulty(difficulty);
				
			int arrowId;
			
			if (currentRunInfo.runType == RunKind.CLIMB_TYPE || currentRunInfo.runType == RunKind.UNKNOWN_UP) {
				arrowId = R.drawable.up_r_white;
			} else {
				arrowId = R.drawable.down_r_white;
			}
			
			int arrowId2;
			
			if (currentRunInfo.runType == RunKind.CLIMB_TYPE || currentRunInfo.runType == RunKind.UNKNOWN_UP) {
				arrowId2 = R.drawable.up_a_white;
			} else {
				arrowId2 = R.drawable.down_white;
			}
			
			final double distance = currentDataPack.distance;
			double distance2;
			// Climbs show the total height gained and descents the total height lost; the value is
			// cut to a whole number when shown.
			if (currentRunInfo.runType == RunKind.CLIMB_TYPE || currentRunInfo.runType == RunKind.UNKNOWN_UP)
				distance2 = currentDataPack.posHeightSum;
			else
				distance2 = currentDataPack.negHeightSum;
			

			final SpannableStringBuilder time = Utils.formatSKITime(mActivity, currentRunInfo.elapsedSecs, 15, 10);
			
			final TextView runOrLift = (TextView) mActivity.findViewById(R.id.liftOrRun);
			runOrLift.setText(liftOrRunName);
			
			final TextView title = (TextView) mActivity.findViewById(R.id.title);
			title.setText(runName);
			
			
			final TextView distanceTV = (TextView) mActivity.findViewById(R.id.distance);
			
			
			final float distance_ = Utils.convertDistance(settingsData.distanceUnits, (float) distance);
			
			final TextView distanceTV1 = (TextView) mActivity.findViewById(R.id.distance2);
			distanceTV.setText(String.valueOf(distance_).concat(Utils.getDistanceLabel(settingsData.distanceUnits, distance_)));
			distanceTV1.setText(String.valueOf((int)distance2).concat(Utils.getSKIDistanceLabel(settingsData.distanceUnits)));
			

			final ImageView iw = (ImageView) mActivity.findViewById(R.id.liftIcon);
			iw.setImageResource(iconId);
			
			final ImageView iw1 = (ImageView) mActivity.findViewById(R.id.arrow_pb);
			iw1.setImageResource(arrowId);
			
			final ImageView iw2 = (ImageView) mActivity.findViewById(R.id.arrow_pb2);
			iw2.setImageResource(arrowId2);
			
			final TextView timetv = (TextView) mActivity.findViewById(R.id.time);
			timetv.setText(time);
		}
	}
	@Override
	public void onRouteStart() {
		mActivity.findViewById(R.id.route_taporsearch_layout).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.GONE);
		mNMainView.mEditRouteController.setRouteButton(true);
	}
	@Override
	public void onRouteStop() {
		// INVISIBLE keeps the layout's space, unlike the GONE used on the ski route.
		Utils.setViewVisibility(mActivity, R.id.route_taporsearch_layout, View.INVISIBLE);
		Utils.setViewVisibility(mActivity, R.id.skiroute_ll, View.GONE);
		mNMainView.mEditRouteController.setRouteButton(false);
	}
	
}
