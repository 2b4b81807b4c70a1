package it.brinotor.tideAndCurrent;

import it.brinotor.resources.R;

/** A current station (extras X, Y, scale, CurrentURL), shown like a tide station. */
public class CurrentActivity extends TideActivity {

	@Override
	protected int getTitleId() {
		return R.string.current_station;
	}

	@Override
	protected String getUrlKey() {
		return "CurrentURL";
	}
}
