package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds an image with the top row and the height of the slice of it to use.
 */
public final class IconFrame {
	public Image image;
	public int top;
	public int height;
	
	public IconFrame(final Image aImage, final int aTop, final int aHeight) {
		image = aImage;
		top = aTop;
		height = aHeight;
	}
}
