package it.brinotor.mapoptions;

/**
 * Holder of the map overlay choices of the map options.
 */
public class MapOptionsWorker {

	/**
	 * The layer drawn under a transparent chart. The code is what the main view's OSM layer takes
	 * (enableOSMView) and what SettingsData stores.
	 */
	public enum MapOverlay {
		NONE(0), BING(1), TERRAIN(2), GOOGLE(3);

		private final int code;

		MapOverlay(int code) {
			this.code = code;
		}

		public int getOverlayCode() {
			return code;
		}

		/** The overlay with this code, NONE for an unknown one. */
		public static MapOverlay fromCode(int code) {
			for (MapOverlay o : values())
				if (o.code == code)
					return o;
			return NONE;
		}
	}
}
