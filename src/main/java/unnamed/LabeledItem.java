/*
 * Labels an item with the localized text for a key and for that key plus an underscore, and keeps
 * the raw key in name.
 */
package unnamed;

public final class LabeledItem extends BaseLabeledItem {

    public LabeledItem(String key) {
        super(LocalizedStrings.getString(key), LocalizedStrings.getString(key + "_"), "", Resources.blankImage);
        this.name = key;
    }

    public String name;

}
