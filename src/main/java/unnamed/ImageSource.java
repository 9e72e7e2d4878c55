package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Supplies an Image, plus dispose() for the holder to call when done with it.
 */
public interface ImageSource {

	Image getImage();

	void dispose();

}
