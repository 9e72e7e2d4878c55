package unnamed;

/**
 * Single-method callback that hands an UpdateInfo to the implementer.
 */
public interface ResultListener2 {

	public abstract void onUpdate(UpdateInfo updateInfo);
}
