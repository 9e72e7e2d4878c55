/*
 * Ignores its input and returns the shared blank image for every request.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PlaceholderImageDecoder implements ImageDecoder {
    public final Image createImage(byte[] buffer, int offset, int length) {
        return Resources.blankImage;
    }
}
