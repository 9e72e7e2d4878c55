package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Base class for list entries. The defaults are a blank icon, zero badges, enabled, and priority
 * 0.
 */
public abstract class SelectableItem extends BitFieldRecord {
    public boolean selected = false;

    
    /**
     * Returns the icon of this item.
     * 
     * @return The icon, blank by default.
     */
    public Image getIcon() {
        return Resources.blankImage;
    }


    /**
     * Returns the default icon of this item.
     * 
     * @return The icon, blank by default.
     */
    public Image getDefaultIcon() {
        return Resources.blankImage;
    }

    /**
     * Returns a count for the given index.
     * 
     * @param index Index of the count.
     * @return The count, zero by default.
     */
    public int getBadgeCount(int index) {
        return 0;
    }
    
    /**
     * Return text of this item of specific part.
     * 
     * @param index Part index of text.
     * @return The text.
     */
    public abstract String getText(int index);
    
    public boolean isEnabled() {
        return true;
    }
    
    public abstract boolean visit(SearchQuery query);
    
    public abstract boolean handleAction(SelectableItem screen, int action);
    
    /**
     * Returns the priority of this item, used by compareByPriority.
     */
    public int getPriority() {
    	return 0;
    }
    
    /**
     * Priority difference: for example 2 against 5 gives -3, so the lower priority sorts first.
     */
    public int compareByPriority(SelectableItem item) {
        return getPriority() - item.getPriority();
    }
}
