package unnamed;

/**
 * Handles some data for a SmartList.
 */
public interface ItemHandler {
	
	/**
	 * Called when a SmartList clicks an item.
	 */
	public void handle(ItemCallback callback);
	
	/**
	 * Identifier for this handler, supplied by each implementation.
	 */
	public String getId();
	
}
