/*
 * Shows the running track. onCreate writes the position handed in the intent and binds
 * TrackService. Once connected, it fills in the track's name and builds the speed plot from the
 * service's running track. The delete button works through the bound service, so it deletes
 * nothing until the connection has come. setupPlot is static, so other screens can format the time
 * labels of an XYPlotHCS the same way.
 */
package it.brinotor.track;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;

import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The running track: its name, the last map position the caller hands (mSavedLastX/Y) and its
 * speed plot. Delete stops and deletes the track and returns result 100.
 */
public class SkiTrackActivity extends Activity implements ServiceConnection {

	private TrackService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ski_track);
		// Missing extras default to 0, so the position then shown is that of map point (0, 0).
		Location l = NavManager.mMtoLatLong(new Point(getIntent().getIntExtra("mSavedLastX", 0), getIntent().getIntExtra("mSavedLastY", 0)));
		((TextView) findViewById(R.id.skiTrackPosition)).setText(String.format(Locale.US, "%.5f, %.5f", l.getLatitude(), l.getLongitude()));
		findViewById(R.id.skiTrackDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the service connects mService is null: nothing is deleted, but result 100
				// is still returned.
				if (mService != null)
					mService.deleteSkiTrack();
				setResult(100);
				finish();
			}
		});
		// BIND_AUTO_CREATE creates TrackService if it is not running; after unbinding in
		// onDestroy, the service stops itself when no track is running.
		bindService(new Intent(this, TrackService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		mService = ((TrackService.TrackServiceBinder) binder).getService();
		SkiTrack track = mService.getSkiTrack();
		if (track == null)
			return;
		((TextView) findViewById(R.id.skiTrackName)).setText(track.getTrack().getName());
		Intent plotInfo = new Intent();
		// A separate SkiTrack with no globalInfo rebuilds the statistics only to fill plotInfo, so
		// the update_data extras the service broadcasts stay untouched.
		new SkiTrack(track.getTrack(), null, plotInfo).buildDataSourceAtRuntime();
		Number[] times = (Number[]) plotInfo.getSerializableExtra("time_samples");
		// plotInfo gets no samples when the track has no points, so the plot is then left undrawn.
		if (times == null)
			return;
		XYPlotHCS plot = (XYPlotHCS) findViewById(R.id.skiTrackSpeedPlot);
		setupPlot(plot, this, track.getTrackStartTime(), DateFormat.is24HourFormat(this));
		plot.addSeries(new SimpleXYSeries(Arrays.asList(times), Arrays.asList((Number[]) plotInfo.getSerializableExtra("speed_samples")),
				getString(R.string.ski_speed)), new LineAndPointFormatter(Color.rgb(200, 6, 9), null, null, null));
		plot.redraw();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	/** Domain labels show the sample times (ms) as clock times; all blank while startTime is negative (no track). */
	public static void setupPlot(XYPlotHCS plot, Activity a, final long startTime, boolean is24) {
		final SimpleDateFormat f = new SimpleDateFormat(is24 ? "HH:mm" : "h:mm a", a.getResources().getConfiguration().locale);
		plot.setDomainValueFormat(new Format() {
			private static final long serialVersionUID = 1L;

			@Override
			public StringBuffer format(Object value, StringBuffer buffer, FieldPosition field) {
				// Each domain value is read as milliseconds since the epoch and formatted as a
				// clock time.
				return startTime < 0 ? buffer : f.format(new Date(((Number) value).longValue()), buffer, field);
			}

			@Override
			public Object parseObject(String string, ParsePosition position) {
				return null;
			}
		});
	}
}
