package unnamed;

/**
 * Anything that can be looked up by its id, e.g. in the Registry.
 */
public interface Named {

	public String getId();

}
