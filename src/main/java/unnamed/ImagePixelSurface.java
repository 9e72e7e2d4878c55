package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Target of a software image decoder: created with the image size, filled pixel by pixel, then
 * turned into an Image.
 */
public interface ImagePixelSurface {

	public void create(int width, int height) throws Exception;

	public void setPixel(int x, int y, int rgb);

	public Image finish();

}
