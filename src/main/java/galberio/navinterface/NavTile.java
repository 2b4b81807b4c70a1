package galberio.navinterface;

/** Chart tiles the engine downloads and installs. */
public class NavTile {

	/** Tile kinds: NV2 charts, UGD user generated data, or both. */
	public enum TilesType {
		NV2,
		UGD,
		BOTH
	}

	/** Makes the engine re-read its coverage database of the given kind from the installed tiles. */
	public static native void flushCoverageDB(TilesType type);
}
