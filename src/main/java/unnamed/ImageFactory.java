package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Implements the <code>ImageDecoder</code> interface by decoding images
 * with the built-in <code>Image.createImage</code> method.
 */
public final class ImageFactory implements ImageDecoder {
	/**
	 * Throws IllegalArgumentException when the bytes are not a decodable image.
	 */
	public final Image createImage(byte[] bytes, int ofs, int len) {
		return Image.createImage(bytes, ofs, len);
	}
}
