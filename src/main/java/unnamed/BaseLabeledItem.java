package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A list entry made of up to three texts (title, detail, right-hand text) and an icon.
 */
public class BaseLabeledItem extends SelectableItem {

	private String[] texts;
	private Image icon;

	public BaseLabeledItem(String title, String detail, String right, Image icon) {
		this.texts = new String[] { title, detail, right };
		this.icon = icon;
	}

	/** Index 1 is the title, 2 the detail and 3 the right-hand text. */
	public String getText(int index) {
		return Util.getStringAt(texts, index - 1);
	}

	public Image getIcon() {
		return icon == null ? Resources.blankImage : icon;
	}

	/** Matches when the title contains the query text. */
	public boolean visit(SearchQuery query) {
		return SearchQuery.isEmpty(query)
				|| getText(1).toLowerCase().indexOf(StringUtil.nullToEmpty(query.textValue).toLowerCase()) >= 0;
	}

	/** An item matches only itself. */
	public boolean handleAction(SelectableItem item, int action) {
		return item == this;
	}
}
