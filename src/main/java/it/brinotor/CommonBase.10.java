package it.brinotor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.map.AutoZoomInfo;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.XYPlotHCS;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;
import galberio.navtrack.TrackSegment;

/**
 * Shared map-screen logic for UGC edits passed in by intent, ski track playback with speed and
 * altitude plots, and the water-level attention popup. It also acts as the click, route-state,
 * service-connection, sample-change, basemap-download and token callback.
 */
public class CommonBase implements DialogInterface.OnClickListener, View.OnClickListener, RouteManager.RouteStatesListener, ServiceConnection, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener, GetTokenInterface {

	protected NMainView mNMainView;
	protected NMapView mapview;
	protected NOverlayView overlayView;
	
	protected static MapInfos extents;
	protected Activity mActivity;
	public SettingsData settingsData;
	private SimpleXYSeries altitudeSeries;
	private SimpleXYSeries speedSeries;

	private ChartSelectorHandler chartSelectorHandler;
	private CheckBox attentionButton;
	private boolean shouldShowAttention;
	private PopupWindow attentionWindow;

	private boolean playbackMode;
    private TrackItem mActiveTrackItem;

    private int mapSide;
    int offset;
    
    private void deleteUgcObject(Intent intent_) {
		if (intent_ != null) {
			boolean blink = intent_.getBooleanExtra("blink", false);
			int blinkX = intent_.getIntExtra("blinkX", -1);
			int blinkY = intent_.getIntExtra("blinkY", -1);
			String url = intent_.getStringExtra("url");
			UgcNetManager ugcnet = UgcNetManager.getInstance();
			ugcnet.deleteUgcObject(blinkX, blinkY, url, getUploadUgcDataCallback());
			// Deletion blinks only when the intent asks for it; undelete always blinks.
			if (blink && overlayView.blinker != null) {
				overlayView.blinker.setXY(blinkX, blinkY);
				overlayView.blinker.start(3, BlinkingView.BlinkColor.RED);
			}
			mNMainView.getOverlayView().hideBaloon();
			mapview.refreshMap();
		}		
	}
	
	private void undeleteUgcObject(Intent intent_) {
		if (intent_ != null) {
			int blinkX = intent_.getIntExtra("blinkX", -1);
			int blinkY = intent_.getIntExtra("blinkY", -1);
			String url = intent_.getStringExtra("url");
			UgcNetManager ugcnet = UgcNetManager.getInstance();
			ugcnet.setForceDiscardUpdate(true);
			ugcnet.undeleteUgcObject(blinkX, blinkY, url, getUploadUgcDataCallback());
			if (overlayView.blinker != null) {
				overlayView.blinker.setXY(blinkX, blinkY);
				overlayView.blinker.start(3, BlinkingView.BlinkColor.GREEN);
			}
			mNMainView.getOverlayView().hideBaloon();
		}		
	}	
	
	private void moveUgcObject_(Intent intent_) {
		if (intent_ != null) {
			Bundle b = intent_.getExtras();
			int x = b.getInt("CoordX");
			int y = b.getInt("CoordY");
			String url = b.getString("url");
			String title = b.getString("title");
			// The apply button carries the object's url in its tag.
			Button apply = (Button) mActivity.findViewById(R.id.apply);
			apply.setTag(url);
			UgcNetManager ugcnet = UgcNetManager.getInstance();
			ugcnet.setForceDiscardUpdate(true);
			mNMainView.getOverlayView().toggleUGCComponents(x, y, url, title);
			mNMainView.setCenterNA(new Point(x, y));
			// A failure to turn off auto-centre is only logged, so the centring above still
			// stands.
			try {
				NLocationManager.getInstance().setAutoCenter(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void addUgcObject(Intent intent_) {
		if (intent_ != null) {
			UgcNetManager ugcnet = UgcNetManager.getInstance();
			ugcnet.setForceDiscardUpdate(true);
			int x  	  = intent_.getIntExtra("x", -1);
			int y  	  = intent_.getIntExtra("y", -1);
			String url = intent_.getStringExtra("url");
			String data = intent_.getStringExtra("data");
			ugcnet.addUgcObject(x, y, url, data, getUploadUgcDataCallback());
			ugcBlinker(intent_, BlinkingView.BlinkColor.GREEN);
		}		
	}
	
	private void editUgcObject(Intent intent_) {
		if (intent_ != null) {
			UgcNetManager ugcnet = UgcNetManager.getInstance();
			ugcnet.setForceDiscardUpdate(true);
			int x  	  = intent_.getIntExtra("x", -1);
			int y  	  = intent_.getIntExtra("y", -1);
			String url = intent_.getStringExtra("url");
			String data = intent_.getStringExtra("data");
			ugcnet.addUgcObject(x, y, url, data, getUploadUgcDataCallback());
			ugcBlinker(intent_, BlinkingView.BlinkColor.BLUE);
		}		
	}
	
	private void ugcBlinker(Intent intent_, BlinkingView.BlinkColor blinkColor) {
		int x  	  = intent_.getIntExtra("x", -1);
		int y  	  = intent_.getIntExtra("y", -1);
		// A -1 coordinate means the extra was missing, so the blink runs only when both x and y
		// were supplied.
		if (x != -1 && y != -1 && overlayView.blinker != null) {
			overlayView.blinker.setXY(x, y);
			overlayView.blinker
					.start(3, blinkColor);
		}		
	}

	public void onNewIntent(Intent intent) {
		handleIntent(intent);
	}
	
	private void manageSkiPlaybackInterface(int trackId) {
    	playbackMode = true;
    	mNMainView.setIsPlayback(true);
    	FlurryAgent.logEvent("62. Playback - Time spent using playback", true);
		RelativeLayout ll = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
    	toggleButtons(ll,View.GONE, 3);  	
    	View view = LayoutInflater.from(mActivity).inflate(R.layout.playbacktoplabel, null);
    	view.findViewById(R.id.zoomdown).setOnClickListener(mNMainView);
    	view.findViewById(R.id.zoomup).setOnClickListener(mNMainView);
    	// The bar stays invisible until the track item is built.
    	view.setVisibility(View.INVISIBLE);
    	ll.addView(view);
    	RadioGroup g = (RadioGroup) view.findViewById(R.id.radiogroup);
    	g.setOnCheckedChangeListener( new android.widget.RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio_speed) {
					mActivity.findViewById(R.id.speedPlot).setVisibility(View.VISIBLE);
					mActivity.findViewById(R.id.altitudePlot).setVisibility(View.GONE);					
					FlurryAgent.logEvent("Playback - Speed button pressed");				
				} else {
					mActivity.findViewById(R.id.speedPlot).setVisibility(View.GONE);
					mActivity.findViewById(R.id.altitudePlot).setVisibility(View.VISIBLE);					
					FlurryAgent.logEvent(" Playback - Altitude button pressed");				
				}
			}
    	}
    	);
    	// Checking altitude also fires the listener, so playback opens on the altitude plot and
    	// logs that button once.
    	g.check(R.id.radio_altitude);
    	RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	mActiveTrackItem = (TrackItem) Utils.buildGenericItemFromId(mActivity, trackId);
    	view.setVisibility(View.VISIBLE);
        new PlaybackTrackLoader().start();
	}
	

	private AutoZoomInfo findAutoZoomForTrack(Track t) {
		// Bounds start at the int extremes so the first point sets all four.
		int minx = Integer.MAX_VALUE;
    	int miny = Integer.MAX_VALUE;
    	int maxx = Integer.MIN_VALUE;
    	int maxy = Integer.MIN_VALUE;
        Vector<TrackSegment> segs = new Vector<TrackSegment>();
    	t.retrieveTrack(segs);
    	for (int i = 0 ; i < segs.size(); i++) {
    		TrackSegment seg = segs.elementAt(i);
    		List<TrackPoint> points = seg.getPointsInsideSegment();
    		for (int j = 0; j < points.size(); j++) {
    			TrackPoint p = points.get(j);
    			if (minx > p.getX()) minx = p.getX();
    			if (maxx < p.getX()) maxx = p.getX();
    			if (miny > p.getY()) miny = p.getY();
    			if (maxy < p.getY()) maxy = p.getY();
    		}
    	}
    	// Zoom is four times the larger side of the bounding box over mapSide. For example, a 2000
    	// by 1000 box on a 500 px side gives 4*2000/500 = 16. The 4f keeps the division in float.
    	float mpp = 4f*Math.max(Math.abs(minx-maxx), Math.abs(miny-maxy))/mapSide;
    	AutoZoomInfo azi = new AutoZoomInfo();
    	// The centre is taken as half the span plus the minimum, not (max+min)/2, so large
    	// coordinates cannot overflow the int sum. For example, minx 100 and maxx 300 give 200.
    	azi.p = new Point((maxx-minx)/2+minx, (maxy-miny)/2+miny);
    	azi.zoom = mpp;
		return azi;
	}

	
	
	/**
	 * Nothing changes unless speed samples are present, and the plots update only when altitude
	 * samples are present too. When both are present, each time array must be non-null and
	 * non-empty, because its last element is read as the domain end.
	 */
	private void updatePlotInfos(Intent intent, boolean adjustPlots, SettingsData settings, XYPlotHCS speedPlot, XYPlotHCS altitudePlot, long startTrackTime) {

		
		double minAltitude = intent.getDoubleExtra("KEY_MIN_ELEVATION", 0);
		double maxAltitude = intent.getDoubleExtra("KEY_MAX_ELEVATION", 0);

		Number[] timeSpeedSamplesNumber = (Number[]) intent.getSerializableExtra("time_samples");		
		Number[] speedSamplesNumber = (Number[]) intent.getSerializableExtra("speed_samples");
		double maxSpeed = 0;
		// The maximum starts at 0, so the speed range never starts below zero.
		if (null != speedSamplesNumber) {
			for (int i = 0; i < speedSamplesNumber.length; i++) {
				if (speedSamplesNumber[i].doubleValue() > maxSpeed) {
					maxSpeed = speedSamplesNumber[i].doubleValue();
				}
			}
			// The peak is converted to the user's distance units before it sets the range, so the
			// axis matches the converted samples.
			double pdMaxSpeed = Utils.convertSpeedValue((float) maxSpeed,  settings.distanceUnits);

			Number[] timeSamplesNumber = (Number[]) intent.getSerializableExtra("altitude_time_samples");		
			Number[] altitudeSamplesNumber = (Number[]) intent.getSerializableExtra("altitude_samples");		

			if (null != altitudeSamplesNumber) {
				if (adjustPlots) {
					speedPlot.setDomainBoundaries(startTrackTime, timeSpeedSamplesNumber[timeSpeedSamplesNumber.length - 1], BoundaryMode.FIXED);
					altitudePlot.setDomainBoundaries(startTrackTime, timeSamplesNumber[timeSamplesNumber.length - 1], BoundaryMode.FIXED);
					altitudePlot.setRangeBoundaries(minAltitude, maxAltitude, BoundaryMode.FIXED);
					speedPlot.setRangeBoundaries(0.0, pdMaxSpeed, BoundaryMode.FIXED);
				}
				updateSpeedPlot(timeSpeedSamplesNumber[timeSpeedSamplesNumber.length - 1].longValue(), pdMaxSpeed, startTrackTime, speedPlot, timeSpeedSamplesNumber, speedSamplesNumber);
				updateAltitudePlot(timeSamplesNumber[timeSamplesNumber.length - 1].longValue(), minAltitude, maxAltitude, startTrackTime, altitudePlot, timeSamplesNumber, altitudeSamplesNumber);
			}
		}
	}
	
	private void updateAltitudePlot(long time, double minAltitude, double maxAltitude, long startTrackTime, XYPlotHCS altitudePlot, Number[] times, Number[] vals) {
		// Widen the domain once the track is longer than three minutes
		if (time > startTrackTime + 180000L) {
			altitudePlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
		}

		altitudePlot.setRangeBoundaries(Utils.convertAltitudeValue(minAltitude, settingsData.distanceUnits), Utils.convertAltitudeValue(maxAltitude, settingsData.distanceUnits), BoundaryMode.FIXED);
		// The previous series is removed before the rebuilt one is added, so repeated updates do
		// not stack duplicate lines.
		if (altitudeSeries != null) {
			altitudePlot.removeSeries(altitudeSeries);
		}
		refreshAltitudePlot(times, vals, settingsData, altitudePlot);
	}
	private void refreshAltitudePlot(Number[] timeSamplesNumber, Number[] altitudeSamplesNumber, SettingsData settings, XYPlotHCS altitudePlot) {
		if ((timeSamplesNumber != null) && (altitudeSamplesNumber != null)) {
			// Converted values go into a new array and the input samples are left unchanged.
			Number[] tmp = new Number[altitudeSamplesNumber.length];
			for (int i = 0; i < altitudeSamplesNumber.length; i++) {
				double altitude = altitudeSamplesNumber[i].doubleValue();
				tmp[i] = Utils.convertAltitudeValue(altitude, settings.distanceUnits);
			}
			altitudeSeries = new SimpleXYSeries(Arrays.asList(timeSamplesNumber), Arrays.asList(tmp), "");
			LineAndPointFormatter formatter = new LineAndPointFormatter(Color.rgb(2, 115, 225), Color.TRANSPARENT, Color.rgb(2, 115, 225) );
			Paint alt = new Paint();
			alt.setAlpha(220);
	        float scale = mActivity.getResources().getDisplayMetrics().density;
			// The fill fades over 200 dp and then mirrors. At density 2 that is 400 px.
			alt.setShader(new LinearGradient(0, 0, 0, 200*scale, Color.rgb(2, 115, 225), Color.TRANSPARENT, Shader.TileMode.MIRROR));
			Paint linePaint = new Paint();
			linePaint.setColor(Color.rgb(2, 115, 225));
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setAntiAlias(true);
			linePaint.setStrokeJoin(Paint.Join.ROUND);
			linePaint.setStrokeWidth(4*scale);
			formatter.setLinePaint(linePaint); 
			formatter.setFillPaint(alt);	    	
			// The readout gets the converted values, so it shows the same units as the drawn line.
			altitudePlot.setCurrentSamples(tmp, timeSamplesNumber, 0);
			altitudePlot.addSeries(altitudeSeries, formatter);	
			altitudePlot.redraw();
		}
	}
	
	private void updateSpeedPlot(long time, double currentMaxSpeed, long startTrackTime, XYPlotHCS speedPlot, Number[] times, Number[] vals) {
		// Widen the domain once the track is longer than three minutes
		if (time > startTrackTime + 180000L) {
			speedPlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
		}
		
		// A zero peak leaves the range as it was rather than setting a 0..0 range.
		if (currentMaxSpeed != 0) {
			speedPlot.setRangeBoundaries(0.0, currentMaxSpeed, BoundaryMode.FIXED);
		}
		// The previous series is removed before the rebuilt one is added, so repeated updates do
		// not stack duplicate lines.
		if (speedSeries != null) {
			speedPlot.removeSeries(speedSeries);
		}
		
		refreshSpeedPlot(times, vals, settingsData, speedPlot);
	}
	
	private void refreshSpeedPlot(Number[] timeSpeedSamplesNumber, Number [] speedSamplesNumber, SettingsData settings, XYPlotHCS speedPlot) {
		if ((null != speedSamplesNumber) && (timeSpeedSamplesNumber != null)) {

			Number[] tmp = new Number[speedSamplesNumber.length];
			for (int i = 0; i < speedSamplesNumber.length; i++) {
				double speed = speedSamplesNumber[i].doubleValue();
				tmp[i] = Utils.convertSpeedValue(speed,  settings.distanceUnits);
			}

			speedSeries = new SimpleXYSeries(Arrays.asList(timeSpeedSamplesNumber), Arrays.asList(tmp), "");
			LineAndPointFormatter formatter = new LineAndPointFormatter(Color.rgb(200, 6, 9), Color.TRANSPARENT, Color.rgb(200, 6, 9));
			Paint alt = new Paint();
			alt.setAlpha(220);
	        float scale = mActivity.getResources().getDisplayMetrics().density;
			alt.setShader(new LinearGradient(0, 0, 0, 200*scale, Color.rgb(200, 6, 9), Color.TRANSPARENT, Shader.TileMode.MIRROR));
			Paint linePaint = new Paint();
			linePaint.setColor(Color.rgb(200, 6, 9));
			linePaint.setAntiAlias(true);
			linePaint.setStrokeJoin(Paint.Join.ROUND);
			linePaint.setStyle(Paint.Style.STROKE);			
			linePaint.setStrokeWidth(4 * scale);
			formatter.setLinePaint(linePaint); formatter.setFillPaint(alt);
			speedPlot.setCurrentSamples(tmp, timeSpeedSamplesNumber, 1);
			speedPlot.addSeries(speedSeries, formatter);	
			speedPlot.redraw();
		}
	}
	
	private void setupPlot(XYPlot mySimpleXYPlot, final long startTrackTime) {
        float scale = mActivity.getResources().getDisplayMetrics().density;
		mySimpleXYPlot.setBackgroundColor(Color.TRANSPARENT);
		// Setting colors
		mySimpleXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
		mySimpleXYPlot.getGraphWidget().getGridLinePaint().setColor(Color.WHITE);
	    // Dashes are one pixel on and one pixel off.
	    mySimpleXYPlot.getGraphWidget().getGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1,1}, 1));
		mySimpleXYPlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
		Paint rangeOriginLinePaint = new Paint();
		rangeOriginLinePaint.setColor(Color.WHITE);
		rangeOriginLinePaint.setStyle(Paint.Style.STROKE);
	    rangeOriginLinePaint.setPathEffect(new DashPathEffect(new float[]{1,1}, 1));
		mySimpleXYPlot.getGraphWidget().setGridRangeLinePaint(rangeOriginLinePaint);
		mySimpleXYPlot.getGraphWidget().setGridDomainLinePaint(rangeOriginLinePaint);
		mySimpleXYPlot.getGraphWidget().getGridRangeLinePaint().setColor(Color.WHITE);
		mySimpleXYPlot.getLegendWidget().setVisible(false);
		// Corner radius is 10 dp, scaled by screen density.
		mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.ROUNDED, 10f*scale, 10f*scale);
    	mySimpleXYPlot.getBorderPaint().setStrokeWidth(2*scale);
    	mySimpleXYPlot.getBorderPaint().setAntiAlias(false);
    	mySimpleXYPlot.getBorderPaint().setColor(Color.rgb(15,15, 15));
		Paint alt = new Paint();
		alt.setColor(Color.BLACK);
		Paint linePaint = new Paint();
		linePaint.setColor(Color.rgb(200, 6, 9));
		linePaint.setStrokeJoin(Paint.Join.ROUND);			
		linePaint.setStrokeWidth(4 * scale);

		LineAndPointFormatter formatter = new LineAndPointFormatter(Color.WHITE, Color.WHITE, Color.rgb(200, 6, 9) );
		formatter.setFillPaint(alt);
		formatter.setLinePaint(linePaint);
		
       mySimpleXYPlot.getGraphWidget().setPaddingRight(2);
		
		// Domain labels show the sample time as hours and minutes
		mySimpleXYPlot.setDomainValueFormat(new Format() {
			private static final long serialVersionUID = 1L;
			// Locale.US keeps the digits ASCII, and HH gives a 24-hour clock.
			private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
    		@Override
			public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
    			// A negative start time blanks every domain label.
    			if (startTrackTime < 0)
    				return new StringBuffer();

    			Calendar c = Calendar.getInstance();
    			// Labels come from absolute epoch millis shown in the device's default time zone.
    			c.setTimeInMillis(((Number) object).longValue());
				return dateFormat.format(c.getTime(), buffer, field);
			}
			@Override
			public Object parseObject(String string, ParsePosition position) {
				// Parsing is not supported; only formatting is used for labels.
				return null;
			}
		});
		mySimpleXYPlot.disableAllMarkup();
	}	

	private void handleUpdate() {
		Point ref =new Point();
		// The silent update check is made at the centre of the current map extents.
		ref.x = extents.getCenterX();
		ref.y = extents.getCenterY();
		chartSelectorHandler.initiateSilentUpdateCheck(ref);	
	}	
	
	/**
	 * The button works as a toggle: a press while the popup is open closes it. The button is
	 * always unchecked so it never stays pressed.
	 */
	private void handleAttentionButton() {
    	attentionButton.setChecked(false);
    	if(attentionWindow != null){
    		attentionWindow.dismiss();
    		attentionWindow = null;
    	}
    	else if(!mActivity.isFinishing()){
    		
			RelativeLayout main = (RelativeLayout)mActivity.findViewById(R.id.mainarea);
    		View contentView = LayoutInflater.from(mActivity).inflate(R.layout.popup_attention_layout, null, false);
    		TextView contentText = (TextView)contentView.findViewById(R.id.popup_attention_text);

    		attentionWindow = new PopupWindow(contentView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, false);
    		attentionWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Right);
    		
    		attentionWindow.setOutsideTouchable(true);
    		
    		// PopupWindow only reports outside touches when it has a background. An empty
    		// BitmapDrawable gives it one without drawing anything.
    		attentionWindow.setBackgroundDrawable(new BitmapDrawable());
    		View.OnTouchListener touchListener = new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
				    final int x = (int) event.getRawX();
				    final int y = (int) event.getRawY();
				    final Rect rect = new Rect();
				    attentionButton.getGlobalVisibleRect(rect);
				    // Touches on the button itself are left alone here, so the button's own press
				    // handles closing instead of this listener closing the popup first.
				    if (!rect.contains(x, y)) {
				        // Touches outside the button close the popup
				    	if(event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_DOWN){
				    		attentionWindow.dismiss();
				    		attentionWindow = null;
				    	}
				    }
				    return true;
				}
			};
    		attentionWindow.setTouchInterceptor(touchListener);
    		
    		SettingsData settingsData = SettingsData.getInstance(mActivity);
			int depth = settingsData.waterLevel;
			int unitValue = settingsData.depthUnits;
			String depthUnits = SettingsData.getShortDepthUnits(unitValue);
			
			CharSequence attentionMessage = mActivity.getText(R.string.water_level_attention);
			// The message is upper-cased for the default locale and followed by the level and its
			// short depth unit.
			String attMsg = attentionMessage.toString().toUpperCase(Locale.getDefault());
			contentText.setText(attMsg+" "+depth+" "+depthUnits);

    		// This local hides the field of the same name.
    		int offset = calculateOffsetFromBottomForAttentionPopup();
    		attentionWindow.showAtLocation(main, Gravity.BOTTOM | Gravity.RIGHT, 0, offset);
    		
    		// Clearing the flag after showing keeps the popup from being raised again
    		// automatically.
    		shouldShowAttention = false;
    	}
    }
}
