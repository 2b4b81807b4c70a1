package it.brinotor.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A latitude/longitude pair typed by the user: "45.5, -12.25", "45 30.0 N 12 15.0 W" or
 * "45°30'00\"N 12°15'00\"W" (degrees, or degrees and minutes, or degrees, minutes and seconds for
 * both; S and W make a coordinate negative).
 */
public class NavLatLon {

	private final double lat, lon;

	public NavLatLon(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	/** Parses the two coordinates; null when the text does not hold them. */
	public static NavLatLon fromString(String s) {
		if (s == null)
			return null;
		List<Double> nums = new ArrayList<Double>();
		List<Integer> signs = new ArrayList<Integer>();
		for (String t : s.toUpperCase(Locale.US).split("[\\s,;°'\"]+|(?=[NSEW])|(?<=[NSEW])")) {
			if (t.equals("N") || t.equals("E"))
				signs.add(1);
			else if (t.equals("S") || t.equals("W"))
				signs.add(-1);
			else if (t.length() > 0) {
				try {
					nums.add(Double.parseDouble(t));
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		int half = nums.size() / 2;
		if (half < 1 || half > 3 || nums.size() % 2 != 0)
			return null;
		return new NavLatLon(value(nums.subList(0, half), signs.size() > 0 ? signs.get(0) : 1),
				value(nums.subList(half, nums.size()), signs.size() > 1 ? signs.get(1) : 1));
	}

	private static double value(List<Double> dms, int sign) {
		double d = Math.abs(dms.get(0));
		for (int i = 1; i < dms.size(); i++)
			d += dms.get(i) / Math.pow(60, i);
		return (dms.get(0) < 0 ? -d : d) * sign;
	}

	public double latitudeAsDouble() {
		return lat;
	}

	public double longitudeAsDouble() {
		return lon;
	}
}
