package it.brinotor;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.CommonShareData;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavItem;
import it.brinotor.common.NavLatLon;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.enm.routedetails.AdvancedRouteDetailsHdController;
import it.brinotor.flurry.FlurryStrings;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.map.AutoZoomInfo;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.map.SightOverlay;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.tutorial.TutorialActivity;
import it.brinotor.widgets.RouteButton;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

import galberio.NavGeoPoint;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;

/**
 * One instance serves as the listener for views, dialogs, route states, the service connection,
 * track samples, basemap downloads and token callbacks.
 */
public class CommonBase implements DialogInterface.OnClickListener, View.OnClickListener,
        RouteManager.RouteStatesListener, ServiceConnection, XYPlotHCS.SampleChangedListener,
        NavBasemapsDownloader.onDownloadBasemapListener, GetTokenInterface {

    private static final String TAG = CommonBase.class.getSimpleName();

    protected Activity mActivity;

    protected NMainView mNMainView;

    protected static MapInfos extents;
    protected NMapView mapview;
    protected NOverlayView overlayView;
    protected SharedPreferences mPreferences;
    private static Uri picture;
    private Timer timer;
    private static Bitmap iconBitmap;
    private boolean windEnabled;
    private boolean sightEnabled;
    Route activeR;
    int b;
    int l;
    EditText searchBox;
    private String locationName;
    public CheckBox locationButton;
    private CheckBox distanceButton;
    private Dialog mSpeedDialog;
    private Dialog mVerticalDialog;
    private Dialog mTimeDialog;
    private Dialog mDistanceDialog;
    private Dialog mRunsDialog;
    private Dialog mElevationDialog;
    private View routeButton;
    private NavTileManager tilesService;
    private SightOverlay mSightOverlay;
    private boolean mIsBasemapDownloading;

    @Override
    public void onClick(View v) {
        // Runs before every click, whatever its id. An edit-route controller with no route, and no
        // route in the console, clears the route from the screen first.
        BrinotorApplication navApp = (BrinotorApplication) BrinotorApplication.getApplication();
        CommonShareData.DistanceDataForRestore distanceData = navApp.mShareData.mDistanceData;
        if (Utils.isNavigationModuleAvailable(mActivity)) {
            if (mNMainView != null && mNMainView.mEditRouteController != null) {
                if (mNMainView.mEditRouteController.getRoute() == null && !mNMainView.routeInConsole) {
                    removeRouteFromScreenAndDisableConsole();
                }
            }
        }

        switch (v.getId()) {
            case R.id.routeButton:
                FlurryAgent.logEvent("Home Screen - route button pressed");
                if (mSightOverlay.getVisibility() == View.VISIBLE) {
                    FlurryAgent.logEvent(FlurryStrings.FLURRY_ROUTE_AND_CROSSHAIR_TOGETHER);
                }
                manageRoute();
                break;
            case R.id.settingsButton:
                // Pin positions, and which pin shows its balloon, are saved before leaving the map
                // so the distance tool can be restored.
                distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
                distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
                // An active GPS follow is stopped before the menu opens: compass off, button
                // unchecked, auto-center off.
                if (locationButton.isChecked()) {
                    if (mNMainView.isCompass()) {
                        mNMainView.unregisterCompass();
                    }
                    locationButton.setChecked(false);
                    try {
                        NLocationManager.getInstance().setAutoCenter(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                FlurryAgent.logEvent("4 - Home Screen - menu button pressed");
                Intent i = new Intent(mActivity.getApplicationContext(), MenuActivity.class);
                boolean enableSA = overlayView.isSingleAppEnabled();
                // With a tile manager, downloads are flagged active if single-app mode is on,
                // tiles are downloading, or a basemap is downloading. Without one, only single-app
                // mode decides.
                if (tilesService != null) {
                    if ((enableSA || tilesService.getStatus() == NavTileManager.Status.DOWNLOADING || mIsBasemapDownloading)) {
                        enableSA = true;
                    } else {
                        enableSA = false;
                    }
                }
                i.putExtra("SETTINGS_DOWNLOAD_ACTIVE", enableSA);
                i.putExtra("centerX", extents.getCenterX());
                i.putExtra("centerY", extents.getCenterY());
                i.putExtra("s57available", mNMainView.isInsideS57());

                String textScale = overlayView.getScaleTextValue();
                i.putExtra("scaleText", textScale);

                // The result for this request comes back with code 50.
                mActivity.startActivityForResult(i, 50);
                mActivity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
                break;
            case R.id.trackButton:
                FlurryAgent.logEvent("Home Screen - track button pressed");
                try {
                    NLocationManager loc = NLocationManager.getInstance();
                    if (!loc.isEnabled()) {
                        Utils.showGpsDisabledAlert(getMainActivity());
                        // These breaks leave the switch case, so manageTrack is skipped when GPS
                        // is off or has no fix. If getting the location manager throws, the
                        // exception is only printed and the track still starts.
                        break;
                    }
                    // A last GPS point of exactly (0, 0) is treated as having no fix.
                    if (loc.getLastGpsPoint().equals(0, 0)) {
                        Utils.showGpsNoSignalAlert(getMainActivity());
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                manageTrack();
                break;
            case R.id.searchButton:
                distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
                distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
                // Without a purchased product, the tutorial is shown instead of the search.
                if (!InAppProductsManager.getInstance().hasPurchasedProduct()) {
                    showTutorial();
                    break;
                }
                boolean lognormal = true;
                try {
                    // The route button view may not be a RouteButton. In that case the cast fails
                    // and the plain home-screen event is logged.
                    RouteButton _routebutton = (RouteButton) routeButton;
                    if (_routebutton.isActiveHCS()) {
                        lognormal = false;
                        FlurryAgent.logEvent("Route - Search button pressed");
                    }
                } catch (ClassCastException e) {
                }

                if (lognormal)
                    FlurryAgent.logEvent("Home Screen - search button pressed");

                NavBasemapsDownloader baseMapLoader = BrinotorApplication.getNavBasemapsDownloader();
                // While the downloader is busy, no search starts and only a progress toast is
                // shown.
                if (!baseMapLoader.isModuleBusy()) {
                    Semaphore downloaderMutex = baseMapLoader.getNavBasemapDownloaderMutex();
                    try {
                        // The search is requested while holding the basemap downloader's mutex.
                        // The finally block gives the permit back even when onSearchRequested
                        // throws.
                        downloaderMutex.acquire();
                        onSearchRequested();
                    } catch (Exception e) {
                    } finally {
                        downloaderMutex.release();
                    }
                } else {
                    Toast.makeText(BrinotorApplication.getAppContext(), R.string.basemap_progress_bar_text, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.camera:
                distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
                distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
                FlurryAgent.logEvent("Home Screen - camera button pressed");
                try {
                    NLocationManager loc = NLocationManager.getInstance();
                    if (!loc.isEnabled()) {
                        Utils.showGpsDisabledAlert(getMainActivity());
                        // Same GPS checks as for the track button; the camera opens only after
                        // they pass.
                        break;
                    }
                    if (loc.getLastGpsPoint().equals(0, 0)) {
                        Utils.showGpsNoSignalAlert(getMainActivity());
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                camera();
                break;
            case R.id.locationButton:
                try {
                    NLocationManager loc = NLocationManager.getInstance();
                    Point o = new Point(0, 0);
                    // A last GPS point within 10 units of the origin on both axes counts as "no
                    // signal", even with GPS enabled. The button is then unchecked again.
                    if (loc.isEnabled() && Math.abs(loc.getLastGpsPoint().x - o.x) < 10
                            && Math.abs(loc.getLastGpsPoint().y - o.y) < 10) {
                        Utils.showGpsNoSignalAlert(mActivity);
                        locationButton.setChecked(false);
                    } else {
                        loc.enableGPS();
                        // The compass is toggled only on a press made while auto-center is already
                        // on, the activity was started without an intent action, and single-app
                        // mode is off. A first press just centers the map.
                        if (mActivity.getIntent().getAction() == null && !overlayView.isSingleAppEnabled()
                                && loc.isAutoCenter()) {

                            if ((!mNMainView.isCompass())) {
                                // Autozoom is switched off whenever the compass is turned on here.
                                mNMainView.registerCompass();
                                mNMainView.disableAutozoom();
                            } else {
                                mNMainView.unregisterCompass();
                            }
                        }

                        if (loc.isEnabled()) {
                            // When a route is shown in the console and the compass is off, the
                            // view autozooms to the route instead of centering on the GPS point.
                            if (mNMainView.routeInConsole && !mNMainView.isCompass()) {
                                mNMainView.autozoom(0, 0, false, true);
                            } else {
                                Point px = loc.getLastGpsPoint();
                                // The centered point is shifted up by an offset that depends on
                                // the current meters per pixel.
                                px.y -= calcMoveToOffsetY((float) extents.metersPerPixel);
                                mNMainView.setCenter(px, false);
                                if (windEnabled) {
                                    Point p = loc.getLastGpsPoint();
                                    Bundle b = new Bundle();
                                    b.putInt("x", p.x);
                                    b.putInt("y", p.y);
                                    // Any running timer is cancelled before the wind display is
                                    // shown again.
                                    if (timer != null)
                                        timer.cancel();
                                    showWind(b);
                                }
                            }
                            locationButton.setChecked(true);
                            loc.setAutoCenter(true);
                        } else {
                            locationButton.setChecked(false);
                            loc.setAutoCenter(false);
                            Utils.showGpsDisabledAlert(getMainActivity());
                        }
                    }
                    if (!mNMainView.isCompass())
                        FlurryAgent.logEvent("Home Screen - gps button pressed");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.distanceButton:
                // Pins are toggled first so the button state and the stored state both read the
                // new value.
                mNMainView.getOverlayView().togglePins();
                setDistanceButton(mNMainView.getOverlayView().pinsEnabled());
                distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
                distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
                distanceData.storeDistanceButtonState(mNMainView.getOverlayView().pinsEnabled());
                break;
            case R.id.attentionButton:
                handleAttentionButton();
                break;
            case R.id.myInfoSearch:
                searchMarinas(false);
                break;
            case R.id.myInfoSearchButton:
                searchMarinas(true);
                break;

            case R.id.ski_time_layout:
                mTimeDialog.show();
                break;
            case R.id.ski_vertical_layout:
                mVerticalDialog.show();
                break;
            case R.id.ski_distance_layout:
                mDistanceDialog.show();
                break;
            case R.id.max_speed_layout:
                mSpeedDialog.show();
                break;
            case R.id.runs_layout:
                mRunsDialog.show();
                break;
            case R.id.elevation_layout:
                mElevationDialog.show();
                break;
        }
    }

    private void showTutorial() {
        Display mDisplay = getMainActivity().getWindowManager().getDefaultDisplay();
        int width = mDisplay.getWidth();
        int height = mDisplay.getHeight();
        Intent intent = new Intent(getMainActivity(), TutorialActivity.class);
        intent.putExtra("WIDTH", width);
        intent.putExtra("HEIGHT", height);
        // A negative request code means no result is returned for the tutorial.
        getMainActivity().startActivityForResult(intent, -1);
    }

    private void camera() {
        picture = Utils.camera(mActivity);
    }

    /**
     * Selects the route button first if it is not already selected. The route-point path further
     * down is taken only when "pointsJson" is missing.
     */
    private void moveToRoute(Intent data, boolean autozoom) {
        RouteManager.getInstance().setOverlay(mNMainView.getOverlayView());
        RouteManager.getInstance().setmListener(this);
        RouteButton _routebutton = (RouteButton) routeButton;
        if (!_routebutton.isSelected()) {
            manageRoute();
        }

        Bundle bundle = data.getExtras();
        String json = bundle.getString("pointsJson");

        int startPointX = -1;
        int startPointY = -1;
        int endPointX = -1;
        int endPointY = -1;

        // Any parse failure leaves all four coordinates at -1. If "pointsJson" is absent, parsing
        // also fails here, and the X/Y extras read further down set the route point.
        try {
            JSONObject pointsJSON = new JSONObject(json);
            JSONArray segmentsArray = pointsJSON.optJSONArray("segments");
            // segments array can be empty....
            if (segmentsArray.length() == 0) {
                startPointX = pointsJSON.getInt("lowerLeftX");
                startPointY = pointsJSON.getInt("lowerLeftY");
                endPointX = pointsJSON.getInt("upperLeftX");
                endPointY = pointsJSON.getInt("upperLeftY");
            } else {
                JSONArray firstSegment = segmentsArray.getJSONArray(0);

                int lastSegmentIndex = segmentsArray.length() - 1;
                JSONArray lastSegment = null;
                if (lastSegmentIndex >= 0)
                    lastSegment = segmentsArray.getJSONArray(lastSegmentIndex);

                JSONObject firstPoint = firstSegment.getJSONObject(0);
                JSONObject lastPoint = null;
                if (lastSegment != null) {
                    int index = lastSegment.length() - 1;
                    if (index < 0)
                        index = 0;
                    // If the last segment is empty, index 0 is still requested and the resulting
                    // exception is caught below. That happens before the start point is read, so
                    // every coordinate stays -1.
                    lastPoint = lastSegment.getJSONObject(index);
                }

                startPointX = firstPoint.getInt("X");
                startPointY = firstPoint.getInt("Y");
                endPointX = startPointX;
                endPointY = startPointY;
                if (lastPoint != null) {
                    endPointX = lastPoint.getInt("X");
                    endPointY = lastPoint.getInt("Y");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        int maxX = Math.max(startPointX, endPointX);
        int minX = Math.min(startPointX, endPointX);

        int maxY = Math.max(startPointY, endPointY);
        int minY = Math.min(startPointY, endPointY);

        // Midpoint of the two ends, taken as min plus half the span. For example, start (100, 400)
        // and end (300, 200) give a center of (200, 300).
        int centerX = minX + (maxX - minX) / 2;
        int centerY = minY + (maxY - minY) / 2;

        AutoZoomInfo info = new AutoZoomInfo();
        info.p = new Point(centerX, centerY);

        float yDistance = (float) (maxY - minY);
        float xDistance = (float) (maxX - minX);
        // Zoom is the larger of the two spans divided by a third of the view size, so the route
        // fits within about a third of the view on both axes. For example, a 900-pixel-wide view
        // and an x span of 600 give 600 / 300 = 2.0; the y ratio is used instead if it is larger.
        float mpuPoint1 = xDistance / (mNMainView.getWidth() / 3);
        float mpuPoint2 = yDistance / (mNMainView.getHeight() / 3);
        float mpuFinal = (mpuPoint1 > mpuPoint2) ? (mpuPoint1) : (mpuPoint2);
        info.zoom = mpuFinal;
        if (autozoom) {
            mNMainView.setCenterForAutozoom(info, true, xDistance, yDistance);
        }
        overlayView.showLiftsBaloon(startPointX, startPointY, endPointX, endPointY);

        // A route is started only while the route manager is in state 0.
        if (RouteManager.getInstance().getCurrentState() == 0) {
            RouteManager.getInstance().startRoute(overlayView);
        }

        if (json == null) {
            int x = data.getExtras().getInt("X");
            // Same offset as in moveTo, with a fixed 1.5 instead of the current meters per pixel.
            int y = data.getExtras().getInt("Y") - calcMoveToOffsetY(1.5F);
            // Read before setNextPoint changes it. The map is centered only when the point just
            // added was not the second one.
            boolean isNext2P = RouteManager.getInstance().isNextSecondPoint();
            RouteManager.getInstance().setNextPoint(new NavGeoPoint(x, y), overlayView);
            if (!isNext2P) {
                mNMainView.setCenter(new Point(x, y), true);
            }
        }


        try {
            NLocationManager loc = NLocationManager.getInstance();
            loc.setAutoCenter(false);
        } catch (Exception e) {
            Log.e(TAG, "Can't get the location manager");
        }
    }

    private void moveTo(Intent data) {
        // A bitmap recycled elsewhere is dropped so it is never drawn.
        if (iconBitmap != null && iconBitmap.isRecycled())
            iconBitmap = null;

        mapview.clearScreen();

        String url = null;
        String cate = null;
        int catId = -1;
        Bundle bundle = data.getExtras();
        try {
            url = bundle.getString("url");
            cate = bundle.getString("cat");
            catId = bundle.getInt("catId");
            data.getExtras().getString("pointsJson");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int x = bundle.getInt("X");
        int y = bundle.getInt("Y") - calcMoveToOffsetY(1.5F);
        int iconid = bundle.getInt("iconid", -1);
        String title = bundle.getString("name");
        if (searchBox != null && sightEnabled) {
            locationName = title;
            searchBox.setHint(title);
        }

        Vector<String> latl = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(x, y)));
        String latLong = latl.elementAt(0) + " " + latl.elementAt(1);
        NavItem item = null;
        // With a url, a NavItem carrying the icon is built and kept as the balloon item. Without
        // one, only the database id is stored and the item set is null.
        if (url != null) {
            item = new NavItem(x, y, -1, title, cate, catId, url, iconid);
            mNMainView.getOverlayView().balNI = item;
            item.setIcon(iconBitmap);
        } else {
            mNMainView.getOverlayView().itemId = bundle.getInt("dbId");
        }
        mNMainView.getOverlayView().setNavItem(item);
        mNMainView.setCenter(new Point(x, y), true, true);

        int baloonType = 0;
        if (catId == 264) {
            baloonType = 7;
        }
        // The bitmap takes precedence over the icon id when both are available.
        if (iconBitmap != null) {
            mNMainView.getOverlayView().setBaloon(x, y, iconBitmap, title, latLong, baloonType, "",
                    null);
        } else {
            mNMainView.getOverlayView().setBaloon(x, y, iconid, title, latLong, baloonType, "", null);
        }

        try {
            NLocationManager loc = NLocationManager.getInstance();
            loc.setAutoCenter(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shared by all instances because the field is static. A different bitmap recycles the
     * previous one, so that old bitmap must not be drawn anywhere afterwards. Passing the current
     * bitmap again keeps it.
     */
    public static void setIconBitmap(Bitmap icon) {
        if (iconBitmap != null && icon != iconBitmap) {
            iconBitmap.recycle();
            iconBitmap = null;
            System.gc();
        }
        iconBitmap = icon;
    }

    /**
     * Places the distance pins from the last GPS point to the target and centers on the target. A
     * null intent does nothing, and errors are only printed.
     */
    private void navTo(Intent data) {
        if (data != null) {
            try {
                mNMainView.getOverlayView().movePins(
                                NLocationManager.getInstance().getLastGpsPoint().x,
                                NLocationManager.getInstance().getLastGpsPoint().y,
                        data.getExtras().getInt("X"),
                        data.getExtras().getInt("Y"));
                mNMainView.setCenter(new Point(data.getExtras().getInt("X"), data.getExtras().getInt("Y")), true);
                // The distance button is checked only if pins ended up enabled.
                if (overlayView != null && overlayView.pinsEnabled() && distanceButton != null) {
                    distanceButton.setChecked(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setRoute(int requestCode, Intent data) {
        int routeID = data.getExtras().getInt("ID");
        Route r = Route.loadRoute(routeID, mActivity.getApplicationContext());
        // A temporary route that was saved with a positive database id is removed before it is
        // replaced.
        if (activeR != null && activeR.dbId > 0 && ((Route) activeR).temp) {
            ((Route) activeR).removeFromDb(this.mActivity);
        }
        activeR = r;
        ((Route) activeR).editing = false;
        mNMainView.setRoute(r);
        if (Utils.isHDonTablet(mActivity)) {
            mNMainView.getOverlayView().addChangeWPListener((NOverlayView.OnChangedTargetWPListener) mNMainView.routeDetailsController);
        }
        mNMainView.getOverlayView().setActiveRoute(r);
        mNMainView.getOverlayView().disableEditing();

        boolean newNavigationModule = Utils.isNavigationModuleAvailable(mActivity);
        if (newNavigationModule) {
            mNMainView.mEditRouteController.setRouteButton(true);
            mNMainView.routeDetailsController.setRoute(activeR);
            enableNavigationMode();
        } else {
            // With the older module, request code 20 leaves the map where it is; other codes
            // center on the route.
            if (requestCode != 20) {
                mNMainView.setCenter(r.getPoint(), true);
            }
        }
    }

    private void enableNavigationMode() {

        enableRouteNavigationConsole();
        enableRouteDetails();
    }

    private void enableRouteDetails() {
        // Waypoint index defaults to 1 when none is stored.
        int currentWP = mPreferences.getInt("current_wp", 1);
        // The HD tablet controller also needs the active leg, using the same index as the overlay.
        if (Utils.isHDonTablet(mActivity)) {
            ((AdvancedRouteDetailsHdController) mNMainView.routeDetailsController).setActiveLeg(currentWP);
        }
        mNMainView.getOverlayView().setCurrentWaypointIndex(currentWP);
        mNMainView.routeDetailsController.startUI();
    }

    private void moveToLatLon(Intent data) {
        NavLatLon latlon = NavLatLon.fromString((data.getStringExtra("location")));
        double lat = latlon.latitudeAsDouble();
        double lon = latlon.longitudeAsDouble();
        Point toMov = new Point();
        Location l = new Location("");
        l.setLatitude(lat);
        l.setLongitude(lon);
        NavManager.latLongToMm(l, toMov);
        mNMainView.setCenter(toMov, true);
        mNMainView.getOverlayView().setBaloon(toMov.x, toMov.y, latlon);
    }

    private void setDownloadInstallTileMode(final boolean firstStart) {
        // The compass is turned off before area selection begins.
        if (mNMainView.isCompass()) {
            mNMainView.unregisterCompass();
        }
        mNMainView.setSelectDownloadAreaMode(firstStart);
        checkAttention();
    }

    /**
     * Cancel and apply both clear the UGC editing components and refresh the map, and both reset
     * the forced-discard flag.
     */
    public void moveUgcObject(final View v) {
        Log.i(TAG, "moveUgcObject " + v.getId());
        switch (v.getId()) {
            case R.id.cancel:
                overlayView.toggleUGCComponents(0, 0, "", "");
                mapview.refreshMap();

                UgcNetManager instance = UgcNetManager.getInstance();
                instance.setForceDiscardUpdate(false);
                break;
            case R.id.apply:
                Point movePoint = overlayView.applyUgcMove();
                // The target object's url travels in the view's tag.
                String url = (String) v.getTag();
                instance = UgcNetManager.getInstance();
                instance.setForceDiscardUpdate(false);
                instance.moveObjectTo(movePoint.x, movePoint.y, url, "",
                        getUploadUgcDataCallback());
                if (overlayView.blinker != null) {
                    overlayView.blinker.setXY(movePoint.x, movePoint.y);
                    overlayView.blinker.start(3, BlinkingView.BlinkColor.GREEN);
                }

                overlayView.toggleUGCComponents(0, 0, "", "");
                mapview.refreshMap();
                break;
            case R.id.gps:
                Location l = getLocation();
                // A null location, or one at exactly 0, 0 latitude and longitude, counts as no
                // signal.
                if (l != null && ((l.getLatitude() != 0.0) || (l.getLongitude() != 0.0))) {
                    Point tmpPoint = NavManager.latLongToMm(l);
                    overlayView.moveViewFinderOnGps(tmpPoint.x, tmpPoint.y);
                    mNMainView.setCenter(tmpPoint, false);
                } else {
                    Utils.showGpsNoSignalAlert(mActivity);
                }
        }
    }

    /**
     * Returns null when the location manager cannot be reached.
     */
    private Location getLocation() {
        Location l = null;
        try {
            l = NLocationManager.getInstance().getLastGpsLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return l;
    }
}
