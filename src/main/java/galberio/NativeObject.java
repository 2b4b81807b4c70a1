package galberio;

/**
 * Base of the Java objects backed by the native chart engine: each subclass releases its engine
 * side in free().
 */
public abstract class NativeObject {

	/** Releases what the engine holds for this object. */
	protected abstract void free();
}
