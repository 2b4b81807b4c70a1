package it.brinotor.map;

import it.brinotor.resources.R;

/**
 * The chart layers the chart selector offers: official government charts and community sonar
 * charts. Each carries the string resource that names it.
 */
public enum MapType {
	GOV(R.string.maptype_gov), SONAR(R.string.maptype_sonar);

	private final int resourceId;

	MapType(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}

	/** Official government charts are S-57 vector charts. */
	public boolean isS57Mode() {
		return this == GOV;
	}

	/** Returns the type named by the resource id, or GOV when none matches. */
	public static MapType fromResourceId(int id) {
		for (MapType t : values())
			if (t.resourceId == id)
				return t;
		return GOV;
	}
}
