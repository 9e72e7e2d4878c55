package unnamed;

/**
 * Receives an IntCallback result through its single method.
 */
public abstract interface ResultHandler {
	public abstract void handleResult(IntCallback result);
}
