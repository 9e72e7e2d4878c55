/*
 * Builds an Image from length bytes of buffer, starting at offset.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageDecoder {
    Image createImage(byte[] buffer, int offset, int length);
}
