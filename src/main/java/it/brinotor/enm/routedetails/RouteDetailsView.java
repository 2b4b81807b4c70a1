/*
 * Shows a route's legs and totals in one Android layout: a list with one row per pair of
 * consecutive waypoints, and a footer with total distance, cruising speed, trip duration and fuel
 * use. Construction inflates the layout, sets up number formats and text sizes, then fills
 * everything through updateInfo. Rows and footer are rebuilt from the Route and SettingsData
 * whenever the route reports a change, the route is replaced or a leg is picked. Edits to the
 * route name go back into the Route, and on phones to the database, and the hosting container is
 * told of leg, checkbox and navigation choices.
 */
package it.brinotor.enm.routedetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.formatter.ShortDurationFormatter;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.quickInfo.RouteDetailsAdapter;
import it.brinotor.quickInfo.SpeedWheel;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

public class RouteDetailsView extends RelativeLayout
				implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener,
				Route.OnRouteChangeListener {
	public final static String START_FROM_GPS = "START_FROM_GPS";
	private final static String TAG = RouteDetailsView.class.getSimpleName();

	/**
	 * Display data for one leg row, built in updateRouteInfo and handed to RouteDetailsAdapter;
	 * the partial fields hold totals from the first waypoint up to the end of this leg.
	 */
	public class RouteInfo {
		public SpannableString bearing;
		public String fuelLabel;
		public String distanceUnit;
		public String timeLabel;
		public SpannableStringBuilder duration;
		public SpannableStringBuilder distance;
		public SpannableStringBuilder consume;

		public int startWpLabel;
		public int finalWpLabel;
		
		// partial
		public String partialDistanceUnit;
		public SpannableStringBuilder partialDistance;
		public SpannableStringBuilder partialDuration;
		
		/**
		 * Copy of the view's active leg when the row was built, so every row of one rebuild holds
		 * the same value.
		 */
		public int activeLeg;
	}
	
	private TextView lblDurationValue;
	private TextView lblAtDurationValue;
	private TextView lblConsumeValue;
	private TextView lblAtConsumeValue;
	private TextView lblTotalDistance;
	private ListView list;
	private CheckBox easyView;
	private CheckBox startFromGPS;
	private EditText txtRouteName;
	private TextView lblEmptyRouteHint;
	private RouteDetailsContainer container;
	private RouteDetailsAdapter adapter;
	/**
	 * US locale so the decimal separator is always a dot; at most two fraction digits, used for
	 * bearings.
	 */
	private NumberFormat numberFormat;
	/**
	 * Set from the container at construction and from list clicks; it is copied into each
	 * RouteInfo and returned in the result Intent.
	 */
	private int activeLeg;
	private int distanceUnit;
	private Route route;
    /**
     * Pattern "#####.#" with US symbols: at most one decimal, dot separator; used only for per-leg
     * consumption.
     */
    private DecimalFormat df;
	
	/**
	 * Rebuilt from scratch by resetView and updateRouteInfo, never edited in place; the adapter is
	 * given each new Vector.
	 */
	private Vector<RouteInfo> routeInfoList;
	private final SettingsData settings;
	/**
	 * Pixel sizes for AbsoluteSizeSpan: bigCharSize for numbers, smallCharSize for units; set once
	 * in initFormatting.
	 */
	private float bigCharSize;
	private float smallCharSize;
	private ShortDurationFormatter stFormatter;
    
	/**
	 * Order matters: initControls creates the labels and adapter, and initFormatting sets the
	 * sizes and stFormatter, both of which updateInfo needs. The route is not registered as a
	 * listener here, only in setRoute.
	 */
	public RouteDetailsView(RouteDetailsContainer container, Route route) {
        super(container.getContext());
        this.container = container;
        this.route = route;
        this.activeLeg = container.getActiveLeg();
        this.settings = container.getSettings();
        initControls();
        initFormatting();
        updateInfo();
    }
	
	/**
	 * A null or empty route is cleared first; a non-null empty route is then still rebuilt, which
	 * yields no rows, shows the empty hint and fills the footer from its computed total.
	 */
	private void updateInfo() {
		if (route==null || route.isEmpty())
			resetView();
		if (route!=null) {
			updateRouteInfo();
			updateFooterInfo();
		}
	}
	
	private void resetView() {
		routeInfoList = new Vector<RouteInfo>();
		adapter.updateRouteInfo(routeInfoList);
		adapter.notifyDataSetChanged();
		lblTotalDistance.setText("");
		lblAtDurationValue.setText("");
		lblAtConsumeValue.setText("");
		lblDurationValue.setText("");
		lblConsumeValue.setText("");
	}
	
	@Override
	public void onRouteChanged() {
		updateInfo();
	}
	
	/**
	 * The previous route stops notifying this view before the new one is registered; the new route
	 * must not be null, since addListener is called on it.
	 */
	public void setRoute(Route route) {
		if (this.route != null) {
			this.route.removeListener(this);
		}
		this.route = route;
		this.route.addListener(this);
		resetView();
		updateInfo();
	}
	
	private void initFormatting() {
		this.numberFormat = NumberFormat.getInstance(Locale.US);
		this.numberFormat.setMaximumFractionDigits(2);

		df = new DecimalFormat("#####.#", new DecimalFormatSymbols(Locale.US));
		
        if (Utils.isHDonTablet(container.getContext())) {
        	bigCharSize = getResources().getDimension(R.dimen.advanced_route_details_cell_number_size);
        	smallCharSize = getResources().getDimension(R.dimen.advanced_route_details_cell_unit_size);
        }
        else {
        	// Phones size numbers at 20sp. For example, scaledDensity 1.0 gives 20 px, above 18.5,
        	// so units get round(20 * 0.7) = 14 px; at 0.75 it gives 15 px and units stay at 15
        	// px, the same as numbers.
        	bigCharSize = Math.round(spToPixel(20));
        	if (bigCharSize <= 18.5f) {
        		smallCharSize = bigCharSize;
        	}
        	else
        		smallCharSize = Math.round(bigCharSize * 0.7);
        }
        stFormatter = new ShortDurationFormatter(true, true, bigCharSize, smallCharSize);

	}
	
	private void initControls()
	{
		LayoutInflater inflater = container.getLayoutInflater();
        inflater.inflate(R.layout.advanced_route_details, this, true);
        // Phones wire the back button; tablets hide it and instead commit name edits through the
        // three listeners set up below.
        if (!Utils.isHDonTablet(container.getContext()))
        	findViewById(R.id.backToMapButton).setOnClickListener(this);
        else
        	findViewById(R.id.backToMapButton).setVisibility(View.GONE);
        findViewById(R.id.consume).setOnClickListener(this);
        findViewById(R.id.duration).setOnClickListener(this);
        findViewById(R.id.shareRoute).setOnClickListener(this);
        lblTotalDistance = (TextView) findViewById(R.id.lengthValue);
        lblDurationValue = (TextView) findViewById(R.id.durationValue);
        lblAtDurationValue = (TextView) findViewById(R.id.atdurationValue);
        lblConsumeValue = (TextView) findViewById(R.id.consumeValue);
        lblAtConsumeValue = (TextView) findViewById(R.id.atconsumeValue);
        lblEmptyRouteHint = (TextView) findViewById(R.id.emptyRouteHint);
        list = (ListView) findViewById(android.R.id.list);
        View header=inflater.inflate(R.layout.advanced_route_details_listview_header, null);
        // The header is not selectable and takes list position 0, so the leg at index i of
        // routeInfoList appears at position i + 1.
        list.addHeaderView(header, null, false);
        easyView = (CheckBox) header.findViewById(R.id.easyView);
        startFromGPS = (CheckBox) header.findViewById(R.id.startFromGPS);
        // Checked states are set before the listeners are attached, so the initial values neither
        // save settings nor notify the container.
        easyView.setChecked(settings.easyView);
        startFromGPS.setChecked(container.getStartFromGpsStatus());
        easyView.setOnCheckedChangeListener(this);
        startFromGPS.setOnCheckedChangeListener(this);
        
        adapter = new RouteDetailsAdapter(container.getLayoutInflater(),container.getDisplayMetrics());
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);
        
        txtRouteName = (EditText) findViewById(R.id.NameEditText);
        
        if (Utils.isHDonTablet(container.getContext())) {
			txtRouteName.setOnKeyListener( new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ) {
						updateRouteName();
						return true;
					}
					return false;
				}
			});
        
	        txtRouteName.addTextChangedListener(new TextWatcher() {
	
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				public void afterTextChanged(Editable s) {
					// Setting the field to the route's own name, as updateRouteInfo does, matches
					// here and commits nothing; an empty field is also skipped.
					if (s.length()>0 && !s.toString().equals(route.getName()))
						updateRouteName();						
				}
			});
	        
	        txtRouteName.setOnEditorActionListener( new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if ( actionId == EditorInfo.IME_ACTION_DONE ) {
						updateRouteName();
						return true;
					}
					return false;
				}
			});
			
        }
	}
	
	
	/**
	 * Builds one RouteInfo per consecutive waypoint pair, so n waypoints give n - 1 rows and zero
	 * or one waypoint gives none, which shows the empty-route hint.
	 */
	public void updateRouteInfo(){
		if (route!=null) {
			this.routeInfoList = new Vector<RouteInfo>();			
	        txtRouteName.setText(route.getName());
	        // Puts the caret after the last character of the name just set.
	        txtRouteName.setSelection(txtRouteName.getText().length());
			distanceUnit = settings.distanceUnits;
			Vector<WayPoint> waypoints = route.getPoints();
			float partialDistance = 0;
			for (int i=0; i<waypoints.size()-1; i++) {
				RouteInfo routeInfo = new RouteInfo();
	
				WayPoint wp1 = waypoints.elementAt(i);
				WayPoint wp2 = waypoints.elementAt(i+1);
				Point p1 = wp1.getPoint();
				Point p2 = wp2.getPoint();
	
				routeInfo.startWpLabel = wp1.getNo();
				routeInfo.finalWpLabel = wp2.getNo();
	
				routeInfo.bearing = getValue(numberFormat.format(NavManager.syncGetBearing(
						p1.x, p1.y, p2.x, p2.y)));
				routeInfo.fuelLabel = getFuelLabel(settings.fuelUnits);
				float distance = NavManager.syncGetDistance(p1.x, p1.y, p2.x, p2.y);
				routeInfo.duration = getTimeInfo(distance);  // time
				routeInfo.timeLabel = getTimeLabel(distance);
				// Accumulated in the raw units returned by NavManager and converted afterwards, so
				// the partial values are running totals from the first waypoint to the end of this
				// leg.
				partialDistance += distance; // partial
				float distanceInUnit = Utils.getDistance(settings.distanceUnits, distance);
				routeInfo.distanceUnit = Utils.getDistanceLabel(settings.distanceUnits, distanceInUnit);
	
				SpannableStringBuilder distancebuilder = new SpannableStringBuilder();
				// "%3.1f" keeps one decimal, e.g. 12.345 becomes "12.3"; the width of 3 only pads
				// values shorter than three characters.
				distancebuilder.append(getValue(String.format(Locale.US, "%3.1f", distanceInUnit)));
				distancebuilder.append(getUnit(routeInfo.distanceUnit));
				routeInfo.distance = distancebuilder;
	
				SpannableStringBuilder consumebuilder = new SpannableStringBuilder();
				consumebuilder.append(getValue(getConsumeInfo(distance
						, settings.cruisingSpeedReal, settings.fuelConsumptionReal, distanceUnit)));
				consumebuilder.append(getUnit(routeInfo.fuelLabel));
				routeInfo.consume = consumebuilder;
	
				// partial
				SpannableStringBuilder partialDistanceBuilder = new SpannableStringBuilder();
				routeInfo.partialDistanceUnit = Utils.getDistanceLabel(settings.distanceUnits, partialDistance);
				float partialDistanceInUnit = Utils.getDistance(settings.distanceUnits, partialDistance);
				partialDistanceBuilder.append(getValue(String.format(Locale.US, "%3.1f", partialDistanceInUnit)));
				partialDistanceBuilder.append(getUnit(Utils.getDistanceLabel(settings.distanceUnits, partialDistanceInUnit)));
				routeInfo.partialDistance = partialDistanceBuilder;
				routeInfo.partialDuration = getTimeInfo(partialDistance); // time
				routeInfo.activeLeg = this.activeLeg;
	
				this.routeInfoList.add(routeInfo);
			}
			lblEmptyRouteHint.setVisibility(this.routeInfoList.isEmpty()?View.VISIBLE:View.GONE);
	        adapter.updateRouteInfo(routeInfoList);
	
	        adapter.notifyDataSetChanged();
		}
	}

	public void setActiveLeg(int activeLeg) {
		this.activeLeg = activeLeg;
    }
    
    /**
     * Fills the four footer labels from the route total and the cruising settings. For example, 30
     * km at 15 km/h gives 2 hours, and at 10 L/h 20 L; a speed below 0.1 leaves both at 0 instead
     * of dividing by it.
     */
    public void updateFooterInfo(){
    	float totalDistance = getTotalDistance(settings.distanceUnits);
    	float speed = settings.cruisingSpeedReal;
    	float consumePerHour = settings.fuelConsumptionReal;
    	float hours = 0;
    	float totalConsume = 0;
    	if (speed>=0.1f) {
	    	hours = totalDistance / speed;
	    	totalConsume = hours * consumePerHour;
    	}
	    
    	// One builder serves all four span labels; each helper clears it before refilling, and
    	// each label is set before the next helper runs.
    	SpannableStringBuilder b = new SpannableStringBuilder();
    	getDistanceLabelText(b, settings.distanceUnits, totalDistance);
    	lblTotalDistance.setText(b, TextView.BufferType.SPANNABLE);
    	
    	getSpeedLabelText(b, settings.distanceUnits, settings.cruisingSpeedReal);
    	lblAtDurationValue.setText(b, TextView.BufferType.SPANNABLE);
    	
    	getConsumptionLabelText(b, settings.fuelUnits, consumePerHour);
    	lblAtConsumeValue.setText(b, TextView.BufferType.SPANNABLE);
    	
    	// Hours are turned into whole seconds for the formatter, e.g. 1.5 h becomes 5400.
    	lblDurationValue.setText(getFormattedShortTimeString((long)(hours * 3600)),  TextView.BufferType.SPANNABLE);

    	getFuelLabelText(b, settings.fuelUnits, totalConsume);
    	lblConsumeValue.setText(b, TextView.BufferType.SPANNABLE);
    }
    
    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.backToMapButton:
    		updateRouteName();
    		// updateRouteName runs first and on phones may already set result 100 and finish;
    		// otherwise the container closes with 200.
    		container.finishWithResult(200);
	  		break;
        case R.id.shareRoute:
        	container.share();
        	break;
        case R.id.duration:
        {
        	Intent i = container.getNewIntent(SpeedWheel.class);
    		// Both cards open the same SpeedWheel activity with request code 102; true asks it for
    		// speed, false for consumption.
    		i.putExtra("SPEED_OR_CONSUME", true);
    		container.startActivityForResult(i,102);
        	break;
        }
        case R.id.consume:
        {
        	Intent i = container.getNewIntent(SpeedWheel.class);
    		i.putExtra("SPEED_OR_CONSUME", false);
    		container.startActivityForResult(i,102);
        	break;
        }
    	}
    }

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.easyView:
			// The easy-view choice is saved in settings and passed to the container;
			// start-from-GPS goes only to the container.
			settings.easyView = isChecked;
			settings.doSave();
			container.setEasyView(isChecked);
			break;
		case R.id.startFromGPS:
			container.setStartFromGpsStatus(isChecked);
			break;
		default:
			break;
		}
	}
	
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// Subtracting one for the header and adding it back leaves activeLeg equal to the list
		// position, so the first leg row gives 1.
		activeLeg =  position - 1 + 1;
		if (!Utils.isHDonTablet(container.getContext()))
			((AdvancedRouteDetails)container).setActiveLeg(activeLeg);
		else
			((AdvancedRouteDetailsHdController)container).getMainView().getOverlayView().setCurrentWaypointIndex(activeLeg);
		// Rebuilds the rows so each RouteInfo carries the new activeLeg.
		updateRouteInfo();
	}

	/**
	 * Three cases: an empty field shows an error dialog and changes nothing; an unchanged name on
	 * a phone returns result 100 with routeId and activeLeg and finishes; a new name is set on the
	 * route, and on a phone also marked non-temporary and written to the database. On tablets
	 * nothing else happens.
	 */
	public void updateRouteName(){
		String originalName = route.getName();
		if (txtRouteName.getText().length() == 0) {
			AlertDialog.Builder alertS = new AlertDialog.Builder(container.getContext());
			alertS.setTitle(container.getResourceString(R.string.error));
			alertS.setMessage(container.getResourceString(R.string.alert_insert_name));
			alertS.setPositiveButton(container.getResourceString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			alertS.show();
		} else if (txtRouteName.getText().toString().equals(route.getName())) {
			if (!Utils.isHDonTablet(container.getContext()))
			{
				Intent data=new Intent();
				Bundle b=new Bundle();
				b.putInt("routeId", route.dbId);
				b.putInt("activeLeg", activeLeg);
				data.putExtras(b);
				((Activity)container).setResult(100,data);
			    ((Activity)container).finish();
			}		
		} else {
			route.setName(txtRouteName.getText().toString());
			if (!Utils.isHDonTablet(container.getContext()))
			{
				route.temp = false;
				boolean done = route.commitOnDb(container.getContext());
				if (done){
					Intent data=new Intent();
					Bundle b=new Bundle();
					b.putInt("routeId", route.dbId);
					b.putInt("activeLeg", activeLeg);
					data.putExtras(b);
					((Activity)container).setResult(100,data);
				    ((Activity)container).finish();				
				}
				else {
					// The database refused the name, so the route gets back its previous name
					// before the "already exists" dialog appears, and the activity stays open.
					route.setName(originalName);
					AlertDialog.Builder alertS = new AlertDialog.Builder(container.getContext());
					alertS.setTitle(container.getResourceString(R.string.error));
					alertS.setMessage(container.getResourceString(R.string.alert_route_already_exist));
					alertS.setPositiveButton(container.getResourceString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							});
					alertS.show();
				}
			}
		}
	}
	
	public String getRouteName(){
		return txtRouteName.getText().toString();
	}
	
	/**
	 * Truncates to hundredths rather than rounding, then drops trailing zeros. Traces: 123.456
	 * gives temp 12345 and "123"; 12.5 gives 1250 and "12.5"; 10.0 gives 1000 and "10"; 2.5 gives
	 * 250 and "2.5"; 1.25 gives 125 and "1.25"; 0.004 gives 0 and "0.0".
	 */
	private String formatNumber(float number) {
		int temp = (int)(number*100);
		float correctedNumber=temp/100f;
		if (temp>9999) 
			return String.format(Locale.US, "%d", (int)correctedNumber);
		else if (temp>999) {
			int threePlacesNumber=temp/10;
			if (threePlacesNumber%10==0)
				return String.format(Locale.US, "%d", (int)correctedNumber);
			else
				return String.format(Locale.US, "%.1f", correctedNumber);					
		} else if (temp==0) {
			return "0.0";
		} else if (temp%10 == 0) {
			if (temp%100==0)
				return String.format(Locale.US, "%d", (int)correctedNumber);
			else
				return String.format(Locale.US, "%.1f", correctedNumber);
		} else
			return String.format(Locale.US, "%.2f", correctedNumber);
	}
	
	private void clearBuilder(SpannableStringBuilder builder) {
		builder.clear();
		builder.clearSpans();
	}

	private SpannableString getValue(String value) {
		SpannableString valueSpannable = new SpannableString(value);
		valueSpannable.setSpan(new AbsoluteSizeSpan((int)bigCharSize), 0, valueSpannable.length(), 0);
		return valueSpannable;
	}
	
	private SpannableString getUnit(String value) {
		// The leading space separates the unit from the number, and the smaller span covers that
		// space too.
		SpannableString unitSpannable = new SpannableString(" " + value);
		unitSpannable.setSpan(new AbsoluteSizeSpan((int)smallCharSize), 0, unitSpannable.length(), 0);
		return unitSpannable;
	}
	
	/**
	 * Unit 1 scales the route total by 1.85227 and unit 3 by 1.15119, e.g. 10 becomes 18.52 or
	 * 11.51; any other unit, including 2, keeps the raw value.
	 */
	private float getTotalDistance(int distanceUnits) {
		float distance = route.calculateTotalDistance();
		switch (distanceUnits) {
			case 1:
				distance *= 1.8522700032;
				break;
			case 3:
				distance *= 1.1511900425;
				break;
			default:
				break;
		}
		return distance;
	}
	
	private void getDistanceLabelText(SpannableStringBuilder builder, int distaceUnit, float distance) {
		clearBuilder(builder);
		String value = formatNumber(distance);
		builder.append(value)
			.setSpan(new AbsoluteSizeSpan((int)bigCharSize), 0, value.length(), 0);
		// An unknown unit leaves only the number, with no unit span.
		switch (distaceUnit) {
		case 1:
			builder.append(" km")
				.setSpan(new AbsoluteSizeSpan((int)smallCharSize), value.length(), builder.length(), 0);
			break;
		case 2:
			builder.append(" NM")
			.setSpan(new AbsoluteSizeSpan((int)smallCharSize), value.length(), builder.length(), 0);
				break;
		case 3:
			builder.append(" mi")
			.setSpan(new AbsoluteSizeSpan((int)smallCharSize), value.length(), builder.length(), 0);
			break;
		default:
			break;
		}
	}
	
	private void getSpeedLabelText(SpannableStringBuilder builder, int distanceUnits, float speed) {
		clearBuilder(builder);
		String value = formatNumber(speed);
		builder.append(value)
			.setSpan(new AbsoluteSizeSpan((int)bigCharSize), 0, value.length(), 0);
		switch (distanceUnits) {
			case 1:
				builder.append(" km/h")
					.setSpan(new AbsoluteSizeSpan((int)smallCharSize), value.length(), builder.length(), 0);
				break;
			case 2:
				builder.append(" Kts")
					.setSpan(new AbsoluteSizeSpan((int)smallCharSize), value.length(), builder.length(), 0);
				break;
			case 3:
				builder.append(" mph")
					.setSpan(new AbsoluteSizeSpan((int)smallCharSize), value.length(), builder.length(), 0);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Computes travel time in seconds, despite the name timerH, from distance in metres and speed
	 * in metres per second. For example, with unit 1, distance 10 and speed 18.5227 km/h: 18522.7
	 * m / 5.1452 m/s = 3600 s, so hh = 1, mm = 0, and consumption equals one hour's fuel.
	 */
	private String getConsumeInfo(float distance, float cruisingSpeedReal,
			float fuelConsumptionReal, int distanceUnit) {
        float timerH = 0;
        float timerM = 0;
        switch (distanceUnit){
        
        case 1:
        	float dist1=(float)(distance*1.8522700032*1000);		// mt
        	float speedKms1 = cruisingSpeedReal/3.6f;			// mt/s		
        	 timerH = dist1/speedKms1; 
        	break;
        case 2:
        	float dist2=(float)(distance*1.8522700032*1000);		// mt
        	// Unit 2 treats the speed as knots, scaling by 1.85227 to km/h and dividing by 3.6 to
        	// get metres per second.
        	float speedKms2=(float)(cruisingSpeedReal*1.8522700032/3.6f);		// mt/s
        	timerH=dist2/speedKms2;
        	break;
        case 3:
        	float miles = (float)(distance * 1.8522700032)*1000;
        	// Unit 3 divides the speed by 0.6215 to get km/h before dividing by 3.6.
        	double reductionKms3=cruisingSpeedReal/0.62150228665971619;
        	float milesS = (float)(reductionKms3/3.6f);
        	timerH=miles/milesS;
        	break;
        }
        
        // Whole hours plus minutes rounded to the nearest minute; a unit outside 1 to 3 leaves the
        // time at 0 and the consumption at 0.
        int hh = (int)timerH/3600;
     	timerM=timerH- (hh*3600);
     	int mm = Math.round(timerM/60);
     	
     	float totalConsume=hh*fuelConsumptionReal+(mm*(fuelConsumptionReal/60));
     	
     	return df.format(totalConsume);
	}
	
	private void getConsumptionLabelText(SpannableStringBuilder builder, int fuelUnits, float consumption) {
		clearBuilder(builder);
		String value = formatNumber(consumption);
		builder.append(value)
			.setSpan(new AbsoluteSizeSpan((int)bigCharSize), 0, value.length(), 0);
		switch (fuelUnits) {
			case 1:
				builder.append(" L/h");
				break;
			case 2:
				builder.append(" Gl/h");
				break;
			default:
				break;
		}
		// The small span starts after the number and covers the unit if one was appended; for an
		// unknown unit it covers nothing.
		builder.setSpan(new AbsoluteSizeSpan((int)smallCharSize), value.length(), builder.length(), 0);
	}

	private void getFuelLabelText(SpannableStringBuilder builder, int fuelUnits, float fuel) {
		clearBuilder(builder);
		String value = formatNumber(fuel);
		builder.append(value)
			.append(" ").append(getFuelLabel(fuelUnits));
		builder.setSpan(new AbsoluteSizeSpan((int)bigCharSize), 0, value.length(), 0);
		builder.setSpan(new AbsoluteSizeSpan((int)smallCharSize), value.length(), builder.length(), 0);
	}

	/**
	 * Any unit other than 2, including unknown ones, falls back to litres.
	 */
	private String getFuelLabel(int unit) {
		switch (unit) {
			case 2:
				return "Gl";
			case 1:
			default:
				return "L";
		}
	}

	/**
	 * Unit 1 scales the distance by 1.85227 and unit 3 by 1.15119 before Utils.getTotalTime; the
	 * result is passed on as seconds, as in the footer.
	 */
	private SpannableStringBuilder getTimeInfo(float distance) {
		switch (settings.distanceUnits){
	     case 2:
	   	 	break;
	     case 1:
	   	 	distance=(float)(distance*1.8522700032);
	   	 	break;
	   	 case 3:
	       	distance=(float)(distance*1.1511900425);
	    	break;
		}
		float timerH = Utils.getTotalTime(settings, distance);

      	return getFormattedShortTimeString((long)timerH);
	}
	
    private SpannableStringBuilder getFormattedShortTimeString(long timerH) {
    	return stFormatter.getFormattedShortTimeString(timerH);
	}

	/**
	 * Chooses only the time unit word. For example, 90000 s gives 25 hours and the plural days
	 * string for 25 / 24 = 1; 1 to 23 hours gives the hours string; under an hour with at least
	 * one minute gives " mins"; anything shorter gives an empty string.
	 */
	private String getTimeLabel(float distance){
		String res = "";

		float timerH = Utils.getTotalTime(settings, distance);

		int hours = (int)timerH/3600;
    	int minutes = (int)((timerH-hours*3600)/60);
	    int seconds = (int)(timerH - hours*3600 - minutes*60);

	    if (hours>0){
	    	if (hours >= 24) {
	    		res = getResources().getQuantityString(R.plurals.days, (int)(hours/24));
	    	} else {
	        	res = container.getResourceString(R.string.hrs);
	        }
	    } else {
	       	if (hours==0 && minutes>0)
	       		res=" mins";
	       	else
	       		res = "";
	    }
	    return res;
	}
	
	private float spToPixel(float sp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Scaled density includes the user's font scale setting, so the 20sp base follows that
		// setting.
		return sp * metrics.scaledDensity;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Reloads the stored easy-view flag each time visibility changes; if it differs from the
		// checkbox, the attached listener runs, saving the flag again and notifying the container.
		easyView.setChecked( (SettingsData.getInstance(getContext())).easyView );
	}

}
