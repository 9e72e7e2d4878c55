/*
 * Turns a range of a byte array into an Image by running ImageReader over it and catching each
 * decoded pixel in a mutable image through an anonymous ImagePixelSurface. When the current
 * screen's current dialog is an IntCallback, it is handed to the reader as its callback. Any
 * exception is logged, and a missing result is replaced by Resources.blankImage, so callers get
 * that image instead of null.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DefaultImageDecoder implements ImageDecoder {
    public final Image createImage(byte[] data, int offset, int length) {
        Image result = null;
        try {
            // Requests a collection before decoding allocates a full-size mutable image.
            System.gc();
            ImageReader decoder = new ImageReader();
            ImagePixelSurface pixelBuffer;
            DialogListener current;
            if ((current = BaseScreen.canvas.currentScreen.current) instanceof IntCallback) {
                decoder.callback = (IntCallback)current;
            }
            decoder.decode(new ByteArrayInputStream(data, offset, length),
                (pixelBuffer =
                    new ImagePixelSurface() {
                        private Image buffer;
                        private Graphics bufferGraphics;
                        private int width;
                        private int height;

                        public final void create(int w, int h)
                                throws Exception {
                            // create must run before setPixel, since it makes the image and its
                            // Graphics.
                            buffer = Image.createImage(w, h);
                            bufferGraphics = buffer.getGraphics();
                            width = w;
                            height = h;
                        }

                        // MIDP Graphics has no single-pixel call, so each pixel is drawn as a
                        // one-point line in its colour.
                        public final void setPixel(int x, int y, int color) {
                            if (x <= width && y <= height) {
                                bufferGraphics.setColor(color);
                                bufferGraphics.drawLine(x, y, x, y);
                            }
                        }

                        // Releases the Graphics; the image is null when create never ran, which
                        // the fallback below covers.
                        public final Image finish() {
                            bufferGraphics = null;
                            return buffer;
                        }
                    }));
            result = pixelBuffer.finish();
        } catch (Exception exception) {
            MORANGE.instance.logScreen.log(new StringBuffer().append("ImageCreator: ").append(exception).toString());
        }
        if (result == null) {
            result = Resources.blankImage;
        }
        return result;
    }
}
