package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Image;

public final class JpegLoader {
    private static ImageDecoder decoder;
    
    /**
     * Tries ImageFactory, then DefaultImageDecoder, then PlaceholderImageDecoder. A failing decoder
     * is replaced for good in the static field, so later calls start at the fallback. An exception
     * from the placeholder propagates to the caller.
     */
    public static final Image decodeJpeg(byte[] bytes, int offset, int len) {
        if (decoder == null) {
            decoder = new ImageFactory();
        }
        
        Image image;
        
        try {
            image = decoder.createImage(bytes, offset, len);
        } catch (final Exception e) {
            decoder = new DefaultImageDecoder();
            
            try {
                MORANGE.instance.logScreen.log("Custom JPEG support.");
                image = decoder.createImage(bytes, offset, len);
            } catch (final Exception e2) {
                decoder = new PlaceholderImageDecoder();
                
                image = decoder.createImage(bytes, offset, len);
                MORANGE.instance.logScreen.log("JPEG not supported: " + e2);
            }
        }
        
        return image;
    }
}
