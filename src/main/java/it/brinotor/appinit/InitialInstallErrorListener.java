package it.brinotor.appinit;

/** Told when the application's first-start install (basemaps, regions, fonts, engine) fails. */
public interface InitialInstallErrorListener {
	void onInitialInstallError();
}
