/*
 * Stand-in for the client's software image decoder, not the real one. Written from its caller,
 * DefaultImageDecoder: it decodes through the desktop JDK's image I/O (any format the JDK
 * reads) and hands every pixel to an ImagePixelSurface. Runs on a desktop JVM only.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageReader
{
	/** If not null, receives the progress in percent (each step of 10, ending with 100). */
	public IntCallback callback;

	public ImageReader()
	{
	}

	/**
	 * Decodes the image and calls out.create(w, h), then out.setPixel(x, y, rgb) for every
	 * pixel, row by row. rgb is 0xRRGGBB; the alpha channel is dropped.
	 *
	 * @throws Exception when the bytes are not an image the JDK can read, or on a read error
	 */
	public void decode(InputStream in, ImagePixelSurface out) throws Exception
	{
		BufferedImage image = ImageIO.read(in);
		if (image == null)
		{
			throw new Exception("unknown or unsupported image format");
		}
		int w = image.getWidth();
		int h = image.getHeight();
		out.create(w, h);

		int[] row = new int[w];
		int reported = -1;
		for (int y = 0; y < h; y++)
		{
			image.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++)
			{
				out.setPixel(x, y, row[x] & 0xFFFFFF);
			}
			int percent = (y + 1) * 100 / h;
			if (callback != null && percent / 10 > reported)
			{
				reported = percent / 10;
				callback.onIndex(reported * 10);
			}
		}
	}
}
