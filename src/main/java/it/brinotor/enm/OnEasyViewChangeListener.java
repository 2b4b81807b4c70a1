package it.brinotor.enm;

/**
 * Told when the user turns the chart's easy view on or off from the route details.
 */
public interface OnEasyViewChangeListener {
	void onEasyViewChange(boolean easyView);
}
