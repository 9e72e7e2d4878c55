/*
 * Labeled image item whose title is passed to the base label and also kept in its own field.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TitledImage extends BaseLabeledItem {

	public String title;
	
	public TitledImage(String title, Image img) {
		super(title, "", "", img);
		this.title = title;
	}
}
