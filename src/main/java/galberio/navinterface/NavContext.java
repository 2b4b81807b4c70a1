package galberio.navinterface;

/**
 * Handle of the engine context the map is drawn with; the network modules are bound to it.
 */
public class NavContext {

	private final int mId;

	public NavContext(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}
}
