package unnamed;

/**
 * Receives the chosen object along with the handler it came from.
 */
public interface ItemCallback {

    /** Handler invoked with an item handler and the chosen object. */
    public void onItemAction(ItemHandler itemHandler, Object selectedItem);

}
