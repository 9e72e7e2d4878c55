package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Holds an image with the width and height to use for it.
 */
public final class IconFrame {
	public Image image;
	public int width;
	public int height;
	
	public IconFrame(final Image aImage, final int aWidth, final int aHeight) {
		image = aImage;
		width = aWidth;
		height = aHeight;
	}
}
