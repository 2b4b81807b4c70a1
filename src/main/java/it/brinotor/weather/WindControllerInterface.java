package it.brinotor.weather;

/**
 * Told by the WindBarController when the user moves the forecast time.
 */
public interface WindControllerInterface {

	/** The hour shown has changed. */
	void updateData();

	/** A balloon on the map would hide the wind: it is to be closed. */
	void dismissBaloon();
}
