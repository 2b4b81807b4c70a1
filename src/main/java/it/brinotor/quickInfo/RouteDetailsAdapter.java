package it.brinotor.quickInfo;

import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import it.brinotor.enm.routedetails.RouteDetailsView.RouteInfo;
import it.brinotor.resources.R;

/**
 * The legs of a route in RouteDetailsView: waypoints, bearing, distance, time and fuel, and the
 * totals up to the leg's end; the active leg is highlighted.
 */
public class RouteDetailsAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int padding;
	private Vector<RouteInfo> legs = new Vector<RouteInfo>();

	public RouteDetailsAdapter(LayoutInflater inflater, DisplayMetrics metrics) {
		this.inflater = inflater;
		padding = Math.round(8 * metrics.density);
	}

	public void updateRouteInfo(Vector<RouteInfo> legs) {
		this.legs = legs;
	}

	public int getCount() {
		return legs.size();
	}

	public RouteInfo getItem(int position) {
		return legs.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : inflater.inflate(R.layout.route_details_leg, parent, false);
		RouteInfo leg = legs.get(position);
		v.setPadding(padding, padding, padding, padding);
		// Leg i ends at waypoint index i + 1, the index an active leg is given by.
		v.setBackgroundResource(leg.activeLeg == position + 1 ? R.color.rt_active_leg : 0);
		((TextView) v.findViewById(R.id.legWaypoints)).setText(v.getContext().getString(R.string.rt_leg, leg.startWpLabel, leg.finalWpLabel));
		((TextView) v.findViewById(R.id.legBearing)).setText(new SpannableStringBuilder(leg.bearing).append('°'));
		((TextView) v.findViewById(R.id.legDistance)).setText(leg.distance);
		((TextView) v.findViewById(R.id.legDuration)).setText(leg.duration);
		((TextView) v.findViewById(R.id.legConsume)).setText(leg.consume);
		((TextView) v.findViewById(R.id.legPartial)).setText(new SpannableStringBuilder("Σ ").append(leg.partialDistance).append("  ").append(leg.partialDuration));
		return v;
	}
}
