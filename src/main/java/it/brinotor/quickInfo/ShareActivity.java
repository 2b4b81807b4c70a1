/*
 * Loads the route and shows its name with one share button. On the click it builds a KML string
 * and offers it to any app that accepts ACTION_SEND with that type. The activity finishes with
 * RESULT_OK right after starting the chooser, whether or not anything is sent.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import it.brinotor.common.Route;
import it.brinotor.common.WayPoint;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

/**
 * Shares the route with id dbId as KML (its waypoints and its line) through the apps that send
 * text; closes with RESULT_OK once the choice of app is offered.
 */
public class ShareActivity extends Activity implements View.OnClickListener {

	private Route route;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing dbId reads as -1.
		route = Route.loadRoute(getIntent().getIntExtra("dbId", -1), this);
		TextView name = new TextView(this);
		name.setText(route.getName());
		Button share = new Button(this);
		share.setText(R.string.rt_share);
		share.setOnClickListener(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(name);
		layout.addView(share);
		setContentView(layout);
	}

	public void onClick(View v) {
		// The KML goes as plain extra text, not as an attached file.
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/vnd.google-earth.kml+xml")
				.putExtra(Intent.EXTRA_SUBJECT, route.getName()).putExtra(Intent.EXTRA_TEXT, kml(route));
		startActivity(Intent.createChooser(send, getString(R.string.rt_share)));
		setResult(RESULT_OK);
		finish();
	}

	/** The route as a KML document: a placemark per waypoint and the line through them. */
	static String kml(Route route) {
		// Escaped for XML and used for both the document name and the line placemark name.
		String name = TextUtils.htmlEncode(route.getName());
		StringBuilder points = new StringBuilder(), line = new StringBuilder();
		for (WayPoint wp : route.getPoints()) {
			Location l = NavManager.mMtoLatLong(wp.getPoint());
			// KML puts longitude before latitude, and Locale.US keeps the decimal point a dot. For
			// example, a waypoint at latitude 45.5, longitude 9.2 gives 9.200000,45.500000.
			String c = String.format(Locale.US, "%.6f,%.6f", l.getLongitude(), l.getLatitude());
			points.append("<Placemark><name>WP ").append(wp.getNo()).append("</name><Point><coordinates>").append(c)
					.append("</coordinates></Point></Placemark>\n");
			// Line coordinates are space separated; the trailing space is trimmed when the
			// document is assembled.
			line.append(c).append(' ');
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>"
				+ name + "</name>\n" + points + "<Placemark><name>" + name + "</name><LineString><coordinates>"
				+ line.toString().trim() + "</coordinates></LineString></Placemark>\n</Document></kml>\n";
	}
}
